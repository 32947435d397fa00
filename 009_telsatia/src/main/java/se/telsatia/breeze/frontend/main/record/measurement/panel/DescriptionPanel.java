/*
 * Shows a text description, optionally with an image loaded from
 * /images/measurewizard/<imageName>.png placed as a bottom option. When an image is given, both
 * scroll bars of the inherited scroll pane are switched off.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.Insets;

import javax.swing.JScrollPane;

import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeResizableImagePanel;

public class DescriptionPanel extends PPDescriptionPanel
{
	public DescriptionPanel()
	{
		// Empty text and no image.
		this("", null);
	}
	public DescriptionPanel(String text, String imageName)
	{
		this(text, imageName, null);
	}
	public DescriptionPanel(String text, String imageName, Insets insets)
	{
		super(text, true, insets);
		if(imageName != null)
		{
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);		
			addBottomOption(new BreezeResizableImagePanel("/images/measurewizard/" + imageName + ".png"));
		}
	}
	/**
	 * No entry data is shown; the panel content is fixed at construction.
	 */
	public void showEntry(Object obj, Object data)
	{
	}
	public String getType()
	{
		return "Description";
	}

}

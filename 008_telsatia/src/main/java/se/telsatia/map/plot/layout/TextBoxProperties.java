/*
 * Dialog with a single "Appearance" tab holding a TextProperties panel for the selected plot
 * windows; applying the dialog forwards to that panel, and cleanup drops the reference to it.
 */
package se.telsatia.map.plot.layout;

import java.util.ArrayList;

import se.telsatia.map.common.swing.AbstractPropertiesDialog;

public class TextBoxProperties extends AbstractPropertiesDialog 
{
	private TextProperties textProperties;
		
	public TextBoxProperties(ArrayList<PlotWindowInterface> selected) 
	{
		super("Plot Field Properties");
		textProperties = new TextProperties(selected);
		PropertiesTabbedPane1.add(textProperties, "Appearance");
		this.pack();
		this.setLocationRelativeTo(null);
	}
	
	@Override
	public void applyChanges() 
	{
		textProperties.applyChanges();
	}

	@Override
	protected void cleanUpChild() 
	{
		textProperties = null;
	}
}

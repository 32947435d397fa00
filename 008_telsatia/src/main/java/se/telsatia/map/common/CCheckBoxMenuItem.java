/*
 * Check box menu item that starts selected, registers itself as an item listener that does
 * nothing, and can reserve a blank 16x16 icon.
 */
package se.telsatia.map.common;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;

public class CCheckBoxMenuItem extends JCheckBoxMenuItem implements ItemListener
{
	public CCheckBoxMenuItem(String text, boolean emptyIcon)
	{
		super(text);
		setSelected(true);
		addItemListener(this);
		if(emptyIcon)
		{
			setEmptyIcon();
		}
		if(text!=null)
		{
			setText(text);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}
	public void setEmptyIcon()
	{
		setIcon(new EmptyIcon(16, 16));
	}
}

/*
 * Radio button menu item built either as a copy of a toggle button or standalone from text, in
 * which case it starts selected and listens to itself.
 */
package se.telsatia.map.common;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import se.telsatia.map.common.swing.flat.JFlatToggleButton;

public class CRadioButtonMenuItem extends JRadioButtonMenuItem implements ItemListener {
	/**
	 * Takes text from the tooltip, copies every action listener but only item listeners of type
	 * ToggleMenuAction, and copies the selection once. For a JFlatToggleButton the icon comes from
	 * getMenuIcon, otherwise it is the button's icon.
	 */
	public CRadioButtonMenuItem(JToggleButton button) {
		super(button.getToolTipText());
		ActionListener[] listeners = button.getActionListeners();
		for (ActionListener listener : listeners) {
			addActionListener(listener);
		}
		ItemListener[] iListeners = button.getItemListeners();
		for (ItemListener iListener : iListeners) {
			if (iListener instanceof JFlatToggleButton.ToggleMenuAction) {
				addItemListener(iListener);
			}
		}
		setSelected(button.isSelected());
		if (button instanceof JFlatToggleButton) {
			setIcon(((JFlatToggleButton) button).getMenuIcon());
		} else {
			this.setIcon(button.getIcon());
		}
	}

	public CRadioButtonMenuItem(String text, boolean emptyIcon) {
		super(text);
		setSelected(true);
		addItemListener(this);
		if (emptyIcon) {
			setEmptyIcon();
		}
		if (text != null) {
			setText(text);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	public void setEmptyIcon() {
		setIcon(new EmptyIcon(16, 16));
	}
}

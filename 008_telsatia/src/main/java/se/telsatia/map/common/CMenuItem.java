/*
 * Menu item that carries up to two payload objects, an optional source button and a removable flag
 * read by CMenu. Every constructor chains to (String, boolean), which registers the item as its
 * own no-op action listener. cleanUp drops the references once.
 */
package se.telsatia.map.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import se.telsatia.map.common.cleanup.CleanUpInterface;

public class CMenuItem extends JMenuItem implements ActionListener, CleanUpInterface {
	private AbstractButton button;
	private boolean removeable = false;
	private Object object = null;
	private Object object2 = null;

	private boolean hascleanup = false;

	public CMenuItem(AbstractButton button) {
		this(button, true);
	}

	/**
	 * Takes its text from the button's tooltip and the button's icon, and with copyListeners adds
	 * each of the button's action listeners so the item runs the same handlers.
	 */
	public CMenuItem(AbstractButton button, boolean copyListeners) {
		this(false);
		this.button = button;
		setText(button.getToolTipText());
		if (copyListeners) {
			for (int i = 0; i < button.getActionListeners().length; i++) {
				this.addActionListener(button.getActionListeners()[i]);
			}
		}
		setIcon(button.getIcon());
	}

	/**
	 * The cast picks the (String, boolean) constructor, where a null text leaves the label unset.
	 */
	public CMenuItem(boolean emptyIcon) {
		this((String) null, emptyIcon);
	}

	/**
	 * The label is object.toString(), so a null object throws NullPointerException.
	 */
	public CMenuItem(Object object) {
		this(object.toString(), false);
		this.object = object;
	}

	public CMenuItem(Object object, boolean emptyIcon) {
		this(object.toString(), emptyIcon);
		this.object = object;
	}

	/**
	 * No text is set; only the icon shows.
	 */
	public CMenuItem(Object object, ImageIcon icon) {
		this((String) null, false);
		this.object = object;
		setIcon(icon);
	}

	public CMenuItem(Object object, Object object2) {
		this(object.toString(), false);
		this.object = object;
		this.object2 = object2;
	}

	/**
	 * The string becomes the item text.
	 */
	public CMenuItem(Object object, String tooltip) {
		this(tooltip, false);
		this.object = object;
	}

	public CMenuItem(String text, boolean emptyIcon) {
		addActionListener(this);
		if (emptyIcon) {
			setEmptyIcon();
		}
		if (text != null) {
			setText(text);
		}
	}

	public CMenuItem(String text, ImageIcon icon) {
		this(text, false);
		setIcon(icon);
	}

	/**
	 * Always reserves the blank icon before setting the mnemonic.
	 */
	public CMenuItem(String text, int mnemonic) {
		this(text, true);
		setMnemonic(mnemonic);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public synchronized boolean cleanUp() {
		if (hascleanup) {
			return true;
		}
		hascleanup = true;
		cleanUpChild();
		return false;
	}

	/**
	 * Builds the copy through the (text, mnemonic) constructor, then replaces the blank icon and
	 * copies the object and removable flag; object2 and button are not carried over.
	 */
	@Override
	public Object clone() {
		CMenuItem cloneMenu = new CMenuItem(getText(), getMnemonic());
		cloneMenu.setIcon(getIcon());
		cloneMenu.setObject(getObject());
		cloneMenu.setRemoveAble(removeable);

		cloneMenu.addActionListener(actionListener);

		return cloneMenu;

	}

	public AbstractButton getButton() {
		return button;
	}

	public Object getObject() {
		return object;
	}

	public Object getObject2() {
		return object2;
	}

	@Override
	public boolean isCleaned() {
		return hascleanup;
	}

	public boolean isRemoveAble() {
		return removeable;
	}

	public void setEmptyIcon() {
		setIcon(new EmptyIcon(16, 16));
	}

	public void setObject(Object obj) {
		object = obj;
	}

	public void setObject2(Object obj) {
		object2 = obj;
	}

	public void setRemoveAble(boolean b) {
		removeable = b;
	}

	@Override
	public String toString() {
		return getText();
	}

	/**
	 * Nulls the references so the button and payloads are no longer held by this item.
	 */
	protected void cleanUpChild() {
		button = null;
		object = null;
		object2 = null;
	}
}

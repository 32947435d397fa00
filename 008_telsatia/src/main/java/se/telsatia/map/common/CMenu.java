/*
 * Menu that can reserve a blank 16x16 icon, avoids doubled separators, removes items flagged
 * removable, and passes a one-time cleanUp to child components that support it.
 */
package se.telsatia.map.common;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import se.telsatia.map.common.cleanup.CleanUpInterface;

public class CMenu extends JMenu implements CleanUpInterface {
	public int type;
	private boolean hascleanup = false;

	public CMenu(boolean emptyIcon) {
		this("", emptyIcon);
	}

	public CMenu(String text, boolean emptyIcon) {
		super(text);
		if (emptyIcon) {
			setIcon(new EmptyIcon(16, 16));
		}
	}

	/**
	 * Goes through the plain add, so each item keeps its own removable flag, which is false unless
	 * set.
	 */
	public void add(CMenuItem[] menuItem) {
		for (CMenuItem element : menuItem)
			add(element);
	}

	public void add(CMenuItem menuItem, boolean removeAble) {
		super.add(menuItem);
		menuItem.setRemoveAble(removeAble);

	}

	/**
	 * Nothing is added to an empty menu or after a separator; the check compares the last
	 * component's class name.
	 */
	@Override
	public void addSeparator() {
		if (this.getItemCount() <= 0)
			return;
		if (!this.getMenuComponent(this.getItemCount() - 1).getClass().toString().equals("class javax.swing.JPopupMenu$Separator")) {
			super.addSeparator();
		}
	}

	/**
	 * Returns false on the first call after cleaning the children, and true on every later call;
	 * synchronized so the children are cleaned once.
	 */
	@Override
	public synchronized boolean cleanUp() {
		if (hascleanup) {
			return true;
		}
		hascleanup = true;
		cleanUpChild();
		return false;
	}

	@Override
	public boolean isCleaned() {
		return hascleanup;
	}

	/**
	 * Walks backwards so removing item i does not shift items not yet visited. getItem returns
	 * null for non-menu-item components such as separators, and null fails instanceof, so those
	 * are removed too. Any exception from remove is ignored.
	 */
	public void removeAllRemoveAble() {
		for (int i = getItemCount() - 1; i >= 0; i--) {
			JMenuItem item = getItem(i);
			if ((item instanceof CMenuItem && !((CMenuItem) item).isRemoveAble())) {
				continue;
			}
			try {
				remove(i);
			} catch (Exception e) {
			}
		}
	}

	protected void cleanUpChild() {
		for (int j = 0; j < getMenuComponentCount(); j++) {
			if (this.getMenuComponent(j) instanceof CleanUpInterface) {
				((CleanUpInterface) this.getMenuComponent(j)).cleanUp();
			}
		}
	}
}

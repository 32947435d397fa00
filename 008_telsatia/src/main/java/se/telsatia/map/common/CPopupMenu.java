/*
 * Popup menu whose addSeparator does nothing when the menu is empty or its last component is
 * already a separator, so separators never double up.
 */
package se.telsatia.map.common;

import javax.swing.JPopupMenu;

public class CPopupMenu extends JPopupMenu{
	@Override
	public void addSeparator()
	{
		if(this.getComponentCount()<=0)
			return;
		if(!this.getComponent(this.getComponentCount()-1).getClass().toString().equals("class javax.swing.JPopupMenu$Separator"))
		{
			super.addSeparator();
		}
	}
}

/*
 * Merges menus from other menu bars into one bar, grouped by the type codes CUSTOM, PROJECT,
 * DESKTOP and HELP in ascending order. set first drops every menu of the given type, then inserts
 * the new menus just before the first menu of a higher type. Every menu in both bars is cast to
 * CMenu.
 */
package se.telsatia.map.main;

import javax.swing.JMenuBar;

import se.telsatia.map.common.CMenu;

public class MenuBarMediator extends JMenuBar {

  public static final int CUSTOM = 0;
  public static final int PROJECT = 1;
  public static final int DESKTOP = 2;
  public static final int HELP = 3;

  /**
   * A null bar only removes the menus of that type.
   */
  public void set(JMenuBar bar, int type) {
    removeType(type);
    if (bar == null) {
      return;
    }

    int index;
    for (index = 0; index < getMenuCount(); index++) {
      CMenu menu = (CMenu) getMenu(index);
      if (menu != null && menu.type > type) {
        break;
      }
    }

    // Copying from last to first at the same insert index keeps the source bar's order.
    for (int j = bar.getMenuCount() - 1; j >= 0; j--) {
      CMenu menu = (CMenu) bar.getMenu(j);
      if (menu != null) {
        menu.type = type;
        add(menu, index);
      }
    }
  }

  private void removeType(int type) {
    // Walking backwards keeps the indices of menus not yet visited valid while menus are removed.
    for (int index = getMenuCount() - 1; index >= 0; index--) {
      try {
        CMenu menu = (CMenu) getMenu(index);
        if (menu != null && menu.type == type) {
          remove(menu);
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      }
    }
  }
}

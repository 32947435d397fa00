package se.telsatia.map.common;

import java.awt.Point;

import javax.swing.JPopupMenu;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;

/**
 * Interface to implement to add actions to the popup menu. The {@link #addToPopup} is
 * called before the popup is shown. To add a new item use {@link JPopupMenu#add(javax.swing.JMenuItem)}
 */
public interface PopupInterface {

    /**
     * This method is called before the popup is shown. The popupmenu will have all the items inserted
     * earlier.
     *
     * @param project           {@link Project_GUI}
     * @param dti               {@link DataTreeInterface}
     * @param point             the point in the tree where the popup is called from
     * @param popup             the popup menu
     * @param alreadyMarkedOnly true iff the mouse click was on a item, i.e if all the items clicked are marked, otherwise one clicked unmarked all items and then marked that
     *                          i.e set to false and the item get marked.
     * @return true iff the popup menu is to be shown.
     */
    boolean addToPopup(Project_GUI project, DataTreeInterface dti, Point point, JPopupMenu popup, boolean alreadyMarkedOnly);


}

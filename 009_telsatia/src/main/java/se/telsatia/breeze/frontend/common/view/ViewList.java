/*
 * A one-row horizontal list of entries, drawn by a ViewPanel renderer, that tracks which cell is
 * under the mouse. Moving the mouse stores the cell's index on the renderer and repaints the list;
 * leaving the list sets the index to -1.
 */
package se.telsatia.breeze.frontend.common.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeListScrollButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public class ViewList extends BreezeListScrollButton {

    /**
     * One renderer draws every cell, so the hover index and main panel are stored on this single
     * object.
     */
    private final ViewPanel viewList = new ViewPanel();

    public ViewList() {
        final BreezeTheme theme = BreezeTheme.getInstance();
        setCellRenderer(viewList);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setLayoutOrientation(JList.HORIZONTAL_WRAP);
        setVisibleRowCount(1);
        setListForeground(theme.getLabelForegroundDifuse());
        setSelectionBackground(Color.white);
        setListFont(new Font("Tahoma", Font.PLAIN, 14));

        BreezeList list = getList();

        list.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // locationToIndex gives the nearest cell, or -1 when the list is empty, in which
                // case the hover stays unchanged.
                int index = list.locationToIndex(e.getPoint());
                if (index != -1) {
                    // Reads the renderer back from the list; this is the viewList field unless
                    // setCellRenderer is called again with another ViewPanel.
                    ViewPanel vl = (ViewPanel) list.getCellRenderer();
                    vl.setHoverIndex(index);
                    list.repaint();
                }

            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                ViewPanel vl = (ViewPanel) list.getCellRenderer();
                // -1 matches no cell, so no cell is drawn as hovered.
                vl.setHoverIndex(-1);
                list.repaint();
            }
        });
    }

    public Object getObjectAt(int index) {
        // The model must be an ArrayListModel, or the cast throws ClassCastException.
        ArrayListModel<?> alm = (ArrayListModel<?>) getModel();
        return alm.getElementAt(index);
    }

    public void setMainPanel(EntryMainPanelInterface mainPanel) {
        // The renderer keeps the main panel for drawing cells.
        viewList.setMainPanel(mainPanel);
    }


}

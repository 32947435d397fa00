/*
 * Scroll pane wrapping the BreezeTree that shows an entry page's items. Selection, right-click,
 * double-click and the mouse back button are forwarded to the owning EntryMainPanel. The public
 * flag updatingEntryList is raised while the model is being replaced, so the selection and
 * right-click handlers skip the events that replacement fires. Selection changes reach the main
 * panel through invokeLater, after Swing has finished its own handling.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.util.ListHelper;

public class EntryListPanel extends BreezeScrollPane {

    public final BreezeTree list = new BreezeTree();
    /**
     * True only during setEntryListModel; the listeners check it to avoid reacting to a half-built
     * model.
     */
    public boolean updatingEntryList = false;

    public EntryListPanel(EntryMainPanel mainPanel) {
        setViewportView(list);
        list.setName("entryList");
        BreezeTheme theme = BreezeTheme.getInstance();
        list.setForeground(theme.getLabelForeground());
        list.setBackground(theme.getPanelBackground());
        list.setSelectionForeground(theme.getLabelForeground());
        list.setSelectionBackground(theme.getEntrySelectionBackground());
        list.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (!updatingEntryList && SwingUtilities.isRightMouseButton(e)) {
                    // Deferred so the tree's own press handling runs first, and the row check uses
                    // the settled state.
                    SwingUtilities.invokeLater(() -> {
                        int row = list.getRowForLocation(e.getX(), e.getY());

                        // The row must also fall inside the filtered list; a click on empty space
                        // gives -1 and does nothing.
                        if (row != -1 && row < list.getFilteredList().size()) {
                            // Keeps a multi-selection when the right-click lands on it. With zero
                            // or one item selected, the clicked row becomes the selection before
                            // the menu opens.
                            if (getSelectedEntries().size() <= 1) {
                                selectItem(list.getFilteredList().get(row), true);
                            }
                            mainPanel.rightClickOnSelected(e);
                        }
                    });
                }
            }
        });
        list.addTreeSelectionListener(e -> {
            TreePath newLeadSelectionPath = e.getNewLeadSelectionPath();
            // Reports a change only when the lead path actually moves or the selection is cleared,
            // so re-selecting the same item does not reload it.
            if (!updatingEntryList && (newLeadSelectionPath == null
                    || !newLeadSelectionPath.equals(e.getOldLeadSelectionPath()))) {
                SwingUtilities.invokeLater(() -> mainPanel.showSelectedEntry(false));
            }
        });

        list.setScrollPane(this);
        list.addScroll();
        setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        new ListHelper.DoubleClickedClass(list, a -> mainPanel.entryDoubleClicked(a.getSource()));

        list.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // mouse button 4 is the "back" side button
                if (e.getButton() == 4) {
                    mainPanel.backButtonClicked();
                }
            }

        });
    }

    /**
     * Returns a new list, empty when nothing is selected; the element type is unchecked and fixed
     * by the caller.
     */
    public <T> List<T> getSelectedEntries() {
        List<T> res = new ArrayList<>();
        Object[] selectedValues = list.getSelectedValues();
        if (selectedValues != null) {
            Collections.addAll(res, (T[]) selectedValues);
        }
        return res;
    }

    /**
     * Selects the given object, or the first row when it is null. Returns false and leaves the
     * tree alone when it has no items. The focus request is deferred until after the selection
     * events.
     */
    public boolean selectItem(Object object, boolean focus) {
        if (list.getItemCount() > 0) {
            if (object != null) {
                list.setSelectedValue(object);
            } else {
                list.setSelectedIndex(0);
            }
            if (focus) {
                SwingUtilities.invokeLater(list::requestFocus);
            }
            return true;
        }
        return false;
    }

    /**
     * Sorts only when the first element is an Entry or RtWorkflow, and skips null or empty lists.
     * The flag stays raised across setModel and sort so neither step triggers the listeners.
     */
    public void setEntryListModel(List<?> entryList, ListHelper.SortType sortType,
                                  boolean sortAscending) {
        updatingEntryList = true;
        list.setModel(entryList);
        if (entryList != null && !entryList.isEmpty() && (entryList.getFirst() instanceof Entry
                || entryList.getFirst() instanceof RtWorkflow)) {
            list.sort(sortType, sortAscending);
        }
        updatingEntryList = false;
    }

    /**
     * Clears the selection first so the new item ends up as the only selected one.
     */
    public void addEntry(Object object) {
        list.insertElement(object);
        list.clearSelection();
        list.setSelectedValue(object, true);
    }

    /**
     * Expands only the first selected row, and only when the node has more than one child node and
     * the row is still collapsed.
     */
    public void expandTo(Node node) {
        if (node.getChildNodes().getLength() > 1) {
            int[] selectionRows = list.getSelectionRows();
            if (selectionRows != null && selectionRows.length > 0) {
                if (!list.isExpanded(selectionRows[0])) {
                    list.expandRow(selectionRows[0]);
                }
            }
        }
    }

}

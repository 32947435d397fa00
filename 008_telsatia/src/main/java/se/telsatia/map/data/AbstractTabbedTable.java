/*
 * A table window that shows several table editors as tabs of one tabbed pane along its bottom
 * edge. Most queries and commands go to whichever tab is selected, and fall back to the inherited
 * behaviour or to an empty value when no tab is selected. Interaction is handled differently:
 * doInteraction and getInteractiveTag visit every tab. The inner pane reports both tab switches
 * and mouse clicks, so this table becomes the selected window in either case. A clean-up global
 * message removes tabs whose data tree has been cleaned, and closes the whole table once no tab is
 * left.
 */
package se.telsatia.map.data;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * AbstractTabbedTable contains several tables in tabs
 */
public abstract class AbstractTabbedTable extends AbstractTable {

    /**
     * Tab container whose helpers only count tabs holding an AbstractDataTable. Any other
     * component gives null from getTableEditorAt and is skipped by every loop.
     */
    public class TabbedPane extends JTabbedPane {
        /**
         * Kept in a field so that cleanUp can detach it. It is null after cleanUp, which makes a
         * second cleanUp call do nothing.
         */
        private TabChangeListener tabChangeListener = null;

        public TabbedPane() {
            super(JTabbedPane.BOTTOM);
            this.tabChangeListener = new TabChangeListener();
            addChangeListener(tabChangeListener);
            // Registers the enclosing table, not this pane, as mouse listener. Clicks on the tab
            // strip therefore reach AbstractTabbedTable.mousePressed and mark the whole table as
            // the selected window.
            addMouseListener(AbstractTabbedTable.this);
        }

        public void addEditor(AbstractTable te, String title, Icon icon) {
            // Editors without a data tree are dropped without notice. The title argument is not
            // used; the tab label is the editor's own GUI name.
            if (te.getDataTreeInterface() == null) {
                return;
            }

            addTab(te.getGUI_Name(), icon, te);
        }

        /**
         * Detaches both listeners registered in the constructor, guarded by the listener field so
         * this happens at most once.
         */
        public void cleanUp() {
            if (tabChangeListener != null) {
                removeChangeListener(tabChangeListener);
                removeMouseListener(AbstractTabbedTable.this);
                tabChangeListener = null;
            }
        }

        /**
         * Find a table connected to a specific matrix
         * @param m
         * @return the tab index, or -1 if none is found
         */

        public int getMatrixIndex(AbstractDataMatrix m) {
            // Linear scan over the tabs, so if several tabs show equal matrices, the leftmost
            // index is returned.
            for (int i = 0; i < getNumberOfTables(); i++) {
                AbstractDataTable de = getTableEditorAt(i);
                if (de == null) {
                    continue;
                }
                if (de.getMatrix().equals(m))
                    return i;
            }

            return -1;
        }

        public int getNumberOfTables() {
            return getTabCount();
        }

        /**
         * get the selected simple table
         * @return the selected table, or null
         */

        public AbstractTable getSelectedTableEditor() {
            // getSelectedIndex is -1 when there are no tabs. A selected tab that is not an
            // AbstractDataTable also ends up as null through getTableEditorAt.
            int si = getSelectedIndex();
            if (si >= 0) {
                return getTableEditorAt(si);
            }

            return null;
        }

        /**
         * get the simple table at the i position from the left
         * @param i
         */

        public AbstractDataTable getTableEditorAt(int i) {
            // The bounds check turns the -1 from an empty selection into null instead of an
            // exception.
            if (i < 0 || i >= getComponentCount()) {
                return null;
            }

            Component c = getComponentAt(i);
            if (c instanceof AbstractDataTable) {
                return (AbstractDataTable) c;
            }

            return null;
        }

        /**
         * Matches with equals on the tab component and returns the first match, or -1.
         */
        public int getTableEditorIndex(AbstractTable te) {
            for (int i = 0; i < getNumberOfTables(); i++) {
                AbstractDataTable de = getTableEditorAt(i);
                if (de == null) {
                    continue;
                }
                if (de.equals(te))
                    return i;
            }

            return -1;
        }

        public boolean hasTableEditor(AbstractTable te) {
            return getTableEditorIndex(te) >= 0;
        }

        /**
         * Walks from the last tab down to the first so that removeTabAt never shifts an index
         * still to be visited. For example, with three tabs where tabs 0 and 2 are cleaned, tab 2
         * is removed first, then tab 0, and the old tab 1 is left untouched. The result is true
         * when no tab remains, which SendGlobalMessage uses to close the table.
         */
        public boolean PurgeSignal() {
            for (int i = getNumberOfTables() - 1; i >= 0; i--) {
                AbstractDataTable de = getTableEditorAt(i);
                if (de == null) {
                    continue;
                }
                DataTreeInterface dti = de.getDataTreeInterface();
                if (dti.isCleaned()) {
                    removeTabAt(i);
                }
            }

            return getNumberOfTables() == 0;
        }

        public void removeTableEditor(AbstractTable te) {
            // The editor must be present in the pane. Otherwise the -1 index makes removeTabAt
            // throw IndexOutOfBoundsException.
            removeTabAt(getTableEditorIndex(te));
        }

        public void selectTableEditor(AbstractTable te) {
            int i = getTableEditorIndex(te);
            if (i >= 0) {
                setSelectedIndex(i);
            }
        }

        /**
         * Propagates the created state to every data-table tab.
         */
        public void setCreated(AbstractWindow_GUI gui, boolean created) {
            for (int i = 0; i < getNumberOfTables(); i++) {
                AbstractDataTable de = getTableEditorAt(i);
                if (de == null) {
                    continue;
                }
                de.setCreated(gui, created);
                // getAssociatedFrame resolves to the enclosing AbstractTabbedTable, so every tab
                // gets the outer window's frame.
                de.setAssociatedFrame(getAssociatedFrame());
            }
        }

        private class TabChangeListener implements ChangeListener {
            public void stateChanged(ChangeEvent ce) {
                // window_gui is a field of the enclosing table. Tab changes are ignored while no
                // window GUI is set.
                if (window_gui != null)
                    window_gui.selectedWindowUpdated(AbstractTabbedTable.this,
                            true);
            }
        }
    }

    /**
     * Field initialisers run only after the superclass constructor returns. Any overridden method
     * the superclass constructor calls would therefore still see tabbedPane as null; the null
     * checks below cover that case and the state after cleanUpChild.
     */
    protected TabbedPane tabbedPane = new TabbedPane();

    /**
     * @param hi
     */

    public AbstractTabbedTable(DataInit hi) {
        super(hi);
        // The pane is placed only after the superclass constructor has finished, because the field
        // does not exist before then.
        init();
    }

    /**
     * Load from a property- and data- file.
     * @param dis input stream for data retrieval.
     * @param mpi tree based property file.
     * @throws java.io.IOException
     */

    public AbstractTabbedTable(RandomInputStream dis, MapProperty mpi)
            throws IOException {
        super(dis, mpi);
        init();
    }

    public boolean addToPopup(Project_GUI pro_gui, DataTreeInterface dti,
                              Point pt, JPopupMenu popup, boolean defaultItemsOnly) {
        // With no selected tab, the inherited popup items are added and false is returned,
        // whatever the superclass reports.
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te == null) {
            super.addToPopup(pro_gui, dti, pt, popup, defaultItemsOnly);
            return false;
        }

        return te.addToPopup(pro_gui, dti, pt, popup, defaultItemsOnly);
    }

    public boolean doInteraction(InteractionInterface ii) {
        boolean ret = false;

        // Unlike the other delegates, this one visits every tab. The tab that is itself the
        // interaction source is skipped by reference comparison.
        for (int i = 0; i < tabbedPane.getNumberOfTables(); i++) {
            AbstractTable te = tabbedPane.getTableEditorAt(i);
            if ((te != null) && (te != ii)) {
                // The call comes before the || so it runs for every tab even after ret is true.
                // Written the other way round, short-circuiting would skip the remaining tabs.
                ret = te.doInteraction(ii) || ret;
            }
        }

        return ret;
    }

    public void finishInteraction() {
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null) {
            te.finishInteraction();
        }
    }

    public AbstractTable getCurrentTable() {
        if (tabbedPane != null)
            return tabbedPane.getSelectedTableEditor();

        return null;
    }

    public SimpleTable getDataTable() {
        if (tabbedPane != null) {
            AbstractTable te = tabbedPane.getSelectedTableEditor();
            if (te != null) {
                return te.getSimpleTable();
            }
        }

        return null;
    }

    public String getGUI_Name() {
        // Gives an empty name both after clean-up and when nothing is selected.
        if (tabbedPane == null) {
            return "";
        }

        AbstractTable te = tabbedPane.getSelectedTableEditor();

        if (te != null) {
            return te.getGUI_Name();
        }

        return "";
    }

    public String getInformation() {
        AbstractTable hd = tabbedPane.getSelectedTableEditor();
        if (hd != null)
            return hd.getInformation();

        return "";
    }

    /**
     * find if the table is movable or resizable.
     */

    public byte getInteractionFlag() {
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null)
            return te.getInteractionFlag();
        else
            return super.getInteractionFlag();
    }

    public int getInteractiveTag() {
        int ret = 0;

        // ORs the tags of all tabs. For example, tabs with tags 1 and 4 give 5, and no tabs give
        // 0.
        for (int i = 0; i < tabbedPane.getNumberOfTables(); i++) {
            AbstractDataTable sTable = tabbedPane.getTableEditorAt(i);
            if (sTable == null) {
                continue;
            }

            ret |= sTable.getInteractiveTag();
        }

        return ret;
    }

    public JPanel getSettingsPanel() {
        if (tabbedPane == null) {
            return null;
        }

        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null)
            return te.getSettingsPanel();

        return null;
    }

    public void getToolbars(Vector<JToolBar> tlb) {
        AbstractTable te = getCurrentTable();
        if (te != null)
            te.getToolbars(tlb);
    }

    /**
     * find if the table handles interaction by itself.
     *
     * @return true if an ancestor handles interaction.
     */

    public boolean hasInteractionByAncestor() {
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null)
            return te.hasInteractionByAncestor();
        else
            return super.hasInteractionByAncestor();
    }

    public boolean hasInteractivity() {
        if (tabbedPane != null) {
            AbstractTable st = tabbedPane.getSelectedTableEditor();
            if (st != null) {
                return st.hasInteractivity();
            }
        }

        return super.hasInteractivity();
    }

    public void mousePressed(MouseEvent me) {
        // Also reached for clicks on the tab strip, because of the registration in TabbedPane.
        window_gui.selectedWindowUpdated(this, true);

        super.mousePressed(me);
    }

    public void prepareInteraction() {
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null) {
            te.prepareInteraction();
        }
    }

    public byte SendGlobalMessage(byte msg, byte bt) {
        switch (msg) {
            // clean-up message: close this table once all tabs are purged
            case 0: {
                // When every tab has been purged, the table cleans itself up and answers 2.
                // Otherwise, and for every other message, it answers 0; the second argument is not
                // used.
                if (tabbedPane.PurgeSignal()) {
                    cleanUp();

                    return 2;
                }

                break;
            }
            default:
                break;
        }

        return 0;
    }

    public void setCreated(AbstractWindow_GUI wingui, boolean creatingNow) {
        // The own state is set first, then each tab gets the same state.
        super.setCreated(wingui, creatingNow);

        tabbedPane.setCreated(wingui, creatingNow);
    }

    public void setInteractionFlag(byte bt) {
        AbstractTable te = tabbedPane.getSelectedTableEditor();
        if (te != null)
            te.setInteractionFlag(bt);
    }

    /**
     *
     * @param bln
     */

    public void setInteractive(boolean bln) {
        AbstractTable st = tabbedPane.getSelectedTableEditor();
        if (st != null) {
            st.setInteractive(bln);
        }
    }

    /**
     * if showing only selected.
     */

    public boolean showOnlySelected() {
        AbstractTable st = tabbedPane.getSelectedTableEditor();
        if (st != null) {
            return st.showOnlySelected();
        }

        return super.showOnlySelected();
    }

    /**
     * cleaning and freeing memory.
     */

    protected void cleanUpChild() {
        // The selection is cleared before the tabs are torn down. Afterwards tabbedPane is null,
        // and the getters that check for null return empty values.
        if (window_gui != null) {
            window_gui.selectedWindowUpdated(null);
        }

        super.cleanUpChild();

        if (tabbedPane != null) {
            tabbedPane.cleanUp();
            tabbedPane = null;
        }
    }

    protected AbstractWindowProperties createProperties() {
        // Returns the selected tab's properties, or null when nothing is selected, instead of the
        // DataProperties that AbstractTable creates.
        AbstractTable st = tabbedPane.getSelectedTableEditor();
        if (st != null)
            return st.createProperties();

        return null;
    }

    private void init() {
        // Centre placement in a BorderLayout makes the pane fill the whole table.
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
    }
}

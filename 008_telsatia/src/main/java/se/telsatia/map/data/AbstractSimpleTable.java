/*
 * Shows a data matrix or data set in a SimpleTable inside a scroll pane whose column header is
 * suppressed, and keeps the table's row and column selection in step with the project's
 * interaction arrays. prepareInteraction maps the current selection back to original matrix
 * indices and writes it into those arrays. doInteraction reads the arrays back and either selects
 * the matching rows and columns or, when the interaction flag is 2, narrows the model to only
 * those rows and columns. The selection is saved under "selR" and "selC" and restored by the
 * stream constructor. The panel also listens to group-column changes of the originating data set,
 * registering in init and unregistering in cleanUpChild.
 */
package se.telsatia.map.data;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.data.fixed.FixedColumnTable;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataGroupListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * Abstract class that uses SimpleTable to display data.
 */
public abstract class AbstractSimpleTable extends AbstractTable implements DataGroupListener {

    /**
     * Loaded once from the class-path resource and shared by every instance.
     */
    public static ImageIcon plotIcon = new ImageIcon(Main_GUI.class.getResource("gif/table.gif"));
    /**
     * Created in init and set to null in cleanUpChild. Several methods check for null, but
     * getRowType, getColumnType, getMatrix and both doInteraction methods do not, so they must not
     * be called after clean-up.
     */
    protected SimpleTable simpleTable;
    /**
     * Number of leading table columns that are not data columns. getSelectedColumns subtracts it
     * and setInteractionFlag adds it back, so interaction arrays always hold data-column
     * positions. With the default 0 no shift happens.
     */
    protected int firstDataColumn = 0;
    /**
     * JTable installs its header by calling setColumnHeaderView on the enclosing scroll pane.
     * Overriding that call with an empty body keeps the header out of this pane.
     */
    protected JScrollPane centerPane = new JScrollPane() {
        /* (non-Javadoc)
         * @see javax.swing.JScrollPane#setColumnHeaderView(java.awt.Component)
         */
        public void setColumnHeaderView(Component view) {
            // the column header is not shown
        }
    };

    /**
     * The superclass is built from the DataInit first, then the table is created for the tree that
     * the DataInit carries.
     */
    public AbstractSimpleTable(DataInit init) {
        super(init);
        init(init.getDataTreeInterface());
    }

    /**
     * The superclass reads its own state, including dti, from the stream. The table is built next,
     * and then the row and column selection written by SavePropertyLocal is restored.
     */
    public AbstractSimpleTable(RandomInputStream in, MapProperty aMapProperty) throws IOException {
        super(in, aMapProperty);
        init(dti);
        try {
            // The first saved index replaces any existing selection and each later index is added
            // as a one-row interval, so non-contiguous selections come back intact.
            if (aMapProperty.hasProperty("selR")) {
                int[] selR = aMapProperty.getLVIntArray();
                if (selR != null && selR.length > 0) {
                    simpleTable.setRowSelectionInterval(selR[0], selR[0]);
                    for (int i = 1; i < selR.length; i++) {
                        simpleTable.addRowSelectionInterval(selR[i], selR[i]);
                    }
                }
            }
            // Columns are restored the same way as rows, one single-column interval per saved
            // index.
            if (aMapProperty.hasProperty("selC")) {
                int[] selC = aMapProperty.getLVIntArray();
                if (selC != null && selC.length > 0) {
                    simpleTable.setColumnSelectionInterval(selC[0], selC[0]);
                    for (int i = 1; i < selC.length; i++) {
                        simpleTable.addColumnSelectionInterval(selC[i], selC[i]);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // JTable throws IllegalArgumentException for an index outside the table. It is logged,
            // and the rest of the restore is skipped, so a bad row index also leaves the columns
            // unrestored.
            ErrorHandler.logAndReportException(e);
        }
        // setInteractionFlag again
        byte flag = getInteractionFlag();
        setInteractionFlag((byte) 0);
        setInteractionFlag(flag);
    }

    /**
     * Add the given row interval to the selection.
     */
    public void addRowSelectionInterval(int index0, int index1) {
        // Does nothing once the table has been cleaned up.
        if (simpleTable != null)
            simpleTable.addRowSelectionInterval(index0, index1);
    }

    /**
     * @see se.telsatia.map.data.Table#addToPopup(se.telsatia.map.main.Project_GUI, se.telsatia.map.datasetcontainer.DataTreeInterface, java.awt.Point, javax.swing.JPopupMenu, boolean)
     */
    public boolean addToPopup(Project_GUI project_GUI, DataTreeInterface sourceObject, Point p, JPopupMenu popup, boolean old) {
        // The superclass adds its entries first, so the items below come after them in the popup.
        super.addToPopup(project_GUI, sourceObject, p, popup, old);

        final ImageIcon exportIcon = new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png"));
        // Template scripts are offered only when the popup was opened on a DataSet.
        if (sourceObject instanceof DataSet) {
            CMenu temp = new CMenu("Apply Template", true);
            ScriptManager.addScriptToMenu(temp, this, sourceObject, "table", "dataset");
            popup.add(temp);
            popup.addSeparator();
        }

        popup.add(new CMenuItem("Save As...", exportIcon) {
            public void actionPerformed(ActionEvent e) {
                exportData();
            }
        });

        // The table appends its own entries last. The method returns true whatever the source
        // object is.
        simpleTable.addToPopup(project_GUI, sourceObject, p, popup, old);

        return true;
    }

    /* (non-Javadoc)
     * @see se.telsatia.map.data.Table#binarySearch(int[], int, int)
     */
    public int binarySearch(final int[] intArray, final int toSearch, int size) {
        // Searches only the first size elements, which must be in ascending order. It returns the
        // index of a match, or -(insertion point + 1). Example: [2,5,9], size 3, search 6: mid 1
        // (5 < 6) gives low 2, mid 2 (9 > 6) gives high 1, and the result is -3. With size 0 the
        // result is -1.
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midVal = intArray[mid];
            if (midVal < toSearch) low = mid + 1;
            else if (midVal > toSearch) high = mid - 1;
            else return mid;
        }
        return -(low + 1);
    }

    /**
     * @see se.telsatia.map.datasetcontainer.event.DataGroupListener#dataGroupChanged(AbstractInnerColumn, byte)
     */
    public void dataGroupChanged(AbstractInnerColumn aColumn, byte fromType) {
        // Rebuilds the table structure, then walks the components looking for FixedColumnTables
        // inside panels of the first child's split pane. In each one, a last column with an empty
        // header gets the changed column's name.
        fireTableStructureChanged();
        // set title of the new last colunn
        try {
            // The cast assumes the first child is a JSplitPane. A ClassCastException here, or
            // getColumn(-1) on a table with no columns, is swallowed by the empty catch, so the
            // header update is best-effort.
            JSplitPane jsp = (JSplitPane) this.getComponent(0);
            for (int i = 0; i < jsp.getComponentCount(); i++) {
                if (jsp.getComponent(i) instanceof JPanel) {
                    JPanel panel = (JPanel) (jsp.getComponent(i));
                    for (int k = 0; k < panel.getComponentCount(); k++) {
                        if (panel.getComponent(k) instanceof FixedColumnTable) {
                            FixedColumnTable table = (FixedColumnTable) (panel.getComponent(k));
                            int lastCol = table.getColumnTable().getColumnCount();
                            TableColumn last = table.getColumnTable().getColumnModel().getColumn(lastCol - 1);
                            if (last.getHeaderValue().toString().equals(""))
                                last.setHeaderValue(aColumn.toString());
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
         * @see se.telsatia.map.data.Table#DataSelected()
         */
    @Override
    public void DataSelected() {
        // Without a window there is nobody to notify, and the call does nothing.
        if (window_gui != null)
            window_gui.selectedWindowUpdated(this);
    }

    /**
     * Do the interacion with the interaction array and simpletable sorting.
     *
     * @return true if a row or a column is selected.
     */
    public boolean doInteraction(InteractionInterface interactionComponent) {
        // Runs the row axis and then the column axis between beginInteraction and endInteraction.
        // Each call returns the first selected table position on that axis, or -1.
        int row = -1, col = -1;
        // currently interactionarray has the same size as the maximum selection was made
        simpleTable.beginInteraction();

        row = doInteraction(interactionComponent, getRowType());
        col = doInteraction(interactionComponent, getColumnType());
        // Under flag 2 the model has just been narrowed to the matching rows and columns, so only
        // a structure refresh is needed and there is nothing to scroll to.
        if (getInteractionFlag() == 2) {
            simpleTable.fireTableStructureChanged();
        } else {
            // If the first selected cell is even partly out of view, the view is centred on it
            // along each axis that has a selection. Example: view width 400 at x 0 and a cell at x
            // 1000 with width 100 give a new x of 1000 - 150 = 850, so the cell appears at 150 to
            // 250.
            Rectangle cellRect = simpleTable.getCellRect(row, col, true);
            Rectangle visibleCellRect = simpleTable.getVisibleRect();
            if (cellRect.x < visibleCellRect.x ||
                    cellRect.y < visibleCellRect.y ||
                    cellRect.x + cellRect.width > visibleCellRect.x + visibleCellRect.width ||
                    cellRect.y + cellRect.height > visibleCellRect.y + visibleCellRect.height) {
                if (col >= 0)
                    visibleCellRect.x = cellRect.x - (visibleCellRect.width - cellRect.width) / 2;
                if (row >= 0)
                    visibleCellRect.y = cellRect.y - (visibleCellRect.height - cellRect.height) / 2;
                simpleTable.scrollRectToVisible(visibleCellRect);
            }
        }
        simpleTable.endInteraction();

        // True when at least one axis ended with a selection.
        return (row >= 0 || col >= 0);
    }

    /**
     * Export data in the table.
     *
     */
    public void exportData() {
        AbstractExportInfo.ExportDataNow(getSimpleTable().getSimpleTableModel(), false);
    }

    /**
     * @see se.telsatia.map.data.Table#finishInteraction()
     */
    public void finishInteraction() {
    }

    /**
     * @see se.telsatia.map.data.Table#fireTableChanged()
     */
    public void fireTableChanged() {
        // The null check matters because nodeReplaced schedules this call for later, and it may
        // run after cleanUpChild.
        if (simpleTable != null)
            simpleTable.fireTableChanged();
    }

    /**
     * @see se.telsatia.map.data.Table#fireTableStructureChanged()
     */
    public void fireTableStructureChanged() {
        if (simpleTable != null)
            simpleTable.fireTableStructureChanged();
    }

    /**
     * Return column type.
     *
     * @return column type.
     */
    public int getColumnType() {
        return simpleTable.getSimpleTableModel().getColumnType();
    }

    /**
     * Return row/column count of the table.
     *
     * @param rowOrCol true if row and false if column.
     * @return row/column count.
     */
    public int getCount(boolean rowOrCol) {
        // These are the counts the view shows after any filter. getOrigCount gives the counts
        // before the filter.
        if (rowOrCol)
            return simpleTable.getRowCount();
        else
            return simpleTable.getColumnCount();
    }

    /*
     * (non-Javadoc)
     *
     * @see se.telsatia.map.datasetcontainer.DataTreeInterface#getDataTreeInterface()
     */
    public DataTreeInterface getDataTreeInterface() {
        return dti;
    }

    public String getInformation() {
        // Builds an HTML summary for tooltips or information panes. When the table has been
        // cleaned up, the result holds only the wrapper tags.
        StringBuilder sb = new StringBuilder(470);
        sb.append("<HTML><BODY>");
        if (simpleTable != null) {
            sb.append("<B>").append("Table - ").append(this).append("</B><br>");
            // The case line and the parent row are written only when a matrix exists.
            if (getMatrix() != null)
                sb.append(getMatrix().getCase()).append("<br>");
            sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
            if (getMatrix() != null) {
                DataTreeInterface parent = getMatrix().getTreeParent();
                if (parent != null)
                    sb.append("<tr><td>Parent:</td><td>")
                            .append(parent)
                            .append("</td></tr>");
            }

            // When there is no matrix, StringBuilder writes "null" in this row.
            sb.append("<tr><td>Data:</td><td>")
                    .append(getMatrix())
                    .append("</td></tr>");

            sb.append("<TR><TD>").append("Rows:").append("</TD><TD>")
                    .append(simpleTable.getRowCount())
                    .append("</TD></TR>");
            sb.append("<TR><TD>").append("Columns:").append("</TD><TD>")
                    .append(simpleTable.getColumnCount())
                    .append("</TD></TR>");

            sb.append("<TR><TD>").append("Selected rows:").append("</TD><TD>")
                    .append(simpleTable.getSelectedRowCount())
                    .append("</TD></TR>");
            sb.append("<TR><TD>").append("Selected columns:").append("</TD><TD>")
                    .append(simpleTable.getSelectedColumnCount())
                    .append("</TD></TR>");

            sb.append("<TR><TD>").append("Sort by:").append("</TD><TD>")
                    .append(simpleTable.getSortBy())
                    .append("</TD></TR>");
            sb.append("<TR><TD>").append("Order by:").append("</TD><TD>")
                    .append(simpleTable.getOrderBy())
                    .append("</TD></TR>");
        }
        sb.append("</TABLE></BODY></HTML>");
        return sb.toString();
    }

    /**
     * Return the interaction array of the project for the given row/column type.
     *
     * @param forColRow row/column type.
     * @return the interaction array, or null if there is no project.
     */
    public InteractionArray getInteractionArray(int forColRow) {
        // The model's group ID picks which project array to use. Without a project the result is
        // null, and doInteraction then skips that axis.
        SimpleTableModel model = simpleTable.getSimpleTableModel();
        if (project_GUI != null) {
            return project_GUI.getInteractionArray(forColRow, model.getGroupID());
        }
        return null;
    }

    /**
     * @see se.telsatia.map.common.interaction.InteractionInterface#getInteractiveTag()
     */
    public int getInteractiveTag() {
        // Returns 0 without a table and 1 when the table has no matrix. setInteractionFlag reads
        // bit 1 as the row axis and bit 2 as the column axis, so a tag of 1 limits it to rows.
        if (simpleTable == null) return 0;
        AbstractDataMatrix rc = simpleTable.getMatrix();
        if (rc != null) return rc.getMatrixTag();
        return 1;
    }

    /**
     * return DataMatrix of this table.
     *
     * @return table's DataMatrix.
     */
    public AbstractDataMatrix getMatrix() {
        return simpleTable.getMatrix();
    }

    /**
     * Return row/column from OriginTable count of the table before filter.
     *
     * @param rowOrCol true if row and false if column.
     * @return row/column count before filter.
     */
    public int getOrigCount(boolean rowOrCol) {
        // These are the sizes before filtering, which doInteraction uses as loop bounds over the
        // interaction arrays.
        if (rowOrCol)
            return ((SimpleTableModel) simpleTable.getModel()).getOrigRowCount();
        else
            return ((SimpleTableModel) simpleTable.getModel()).getOrigColumnCount();
    }

    /**
     * Return row type.
     *
     * @return row type.
     */
    public int getRowType() {
        return simpleTable.getSimpleTableModel().getRowType();
    }

    /**
     * Return the selected column.
     *
     * @return selected column.
     */
    public int[] getSelectedColumns() {
        // Returns null once the table is cleaned up.
        if (simpleTable == null) return null;
        int[] sel_Cols = simpleTable.getSelectedColumns();
        // Drops selected columns that sit before firstDataColumn and shifts the rest down to
        // data-column positions. Example: firstDataColumn 2 and selection [0,3,5]: sum becomes 2
        // and the result is [1,3].
        if (firstDataColumn > 0) {
            int sum = sel_Cols.length;
            for (int i : sel_Cols)
                if (i < firstDataColumn) sum--;
            int[] selIdx = new int[sum];
            int k = 0;
            for (int i : sel_Cols)
                if (i >= firstDataColumn) selIdx[k++] = i - firstDataColumn;

            sel_Cols = selIdx;
        }
        return sel_Cols;
    }

    /**
     * Get the selected row indices referring to the original index in DataMatrix.
     *
     * @param rowOrCol if true the row is selected else the columns.
     * @return selection indices of the rows.
     */
    public int[] getSelectedOrigIndex(boolean rowOrCol) {
        // Translates view positions into original matrix indices in two steps. First the model's
        // sort order is applied, giving the data row or column. Then the reference array is
        // applied when one exists. Example: view row 0 sorts to data row 4, and iRef[4] = 17 gives
        // 17. The array from getSelectedIndicis is overwritten in place.
        SimpleTableModel model = (SimpleTableModel) simpleTable.getModel();
        int[] origIdx = getSelectedIndicis(rowOrCol);
        int[] iRef = getMatrixRef(rowOrCol);
        if (iRef == null)
            for (int i = 0; i < origIdx.length; i++) {
                // Negative entries are left as they are.
                if (origIdx[i] < 0) continue;
                // the row index after sorting.
                if (rowOrCol) origIdx[i] = model.getDataRow(origIdx[i]);
                else origIdx[i] = model.getDataCol(origIdx[i]);
            }
        else
            for (int i = 0; i < origIdx.length; i++) {
                if (origIdx[i] < 0) continue;
                if (rowOrCol) {
                    int tmp = model.getDataRow(origIdx[i]);
                    // A data index outside the reference array is kept untranslated rather than
                    // throwing.
                    if (tmp < 0 || tmp >= iRef.length)
                        origIdx[i] = tmp;
                    else
                        origIdx[i] = iRef[tmp];
                } else {
                    int tmp = model.getDataCol(origIdx[i]);
                    if (tmp < 0 || tmp >= iRef.length)
                        origIdx[i] = tmp;
                    else
                        origIdx[i] = iRef[tmp];
                }
            }
        return origIdx;
    }

    /**
     * Return the selected row.
     *
     * @return selected row.
     */
    public int[] getSelectedRows() {
        if (simpleTable == null) return null;
        return simpleTable.getSelectedRows();
    }

    public SimpleTable getSimpleTable() {
        return simpleTable;
    }

    /**
     * Return SimpleTableModel of this TablePanel.
     *
     * @return SimpleTableModel.
     */
    public SimpleTableModel getSimpleTableModel() {
        if (simpleTable == null) return null;
        return simpleTable.getSimpleTableModel();
    }

    /**
     * return true after row selection is done in this Table.
     *
     * @return true after row selection is done in this Table.
     */
    public boolean hasInteraction(int forColRow) {
        // Delegates to the model; no null check, so the table must still exist.
        return simpleTable.getSimpleTableModel().hasInteraction(forColRow);
    }

    /**
     * Return true if this Table has any kind of interaction. e.g. it has the interaction set, it has other tables that have the interaction set.
     *
     * @return true if this Table has any kind of interaction.
     */
    public boolean hasInteractivity() {
        // A cleaned-up table reports no interactivity even if the superclass would report some.
        return super.hasInteractivity() && simpleTable != null;
    }

    /**
     * Return true if inteactiveSelection is done.
     *
     * @return true if inteactiveSelection is done.
     */
    public boolean interactiveSelection() {
        // The project decides whether the interaction went ahead. A table not yet placed in a
        // window always returns false.
        if (window_gui != null) {
            return window_gui.getProject_GUI().doInteraction(this);
        }
        return false;
    }

    /**
     * Called when the replace Node is run.
     *
     * @see se.telsatia.map.datasetcontainer.event.DataTreeChangeListener#nodeReplaced(se.telsatia.map.datasetcontainer.event.DataTreeEvent)
     */
    public void nodeReplaced(DataTreeEvent e) {
        // The refresh is posted to the Swing event thread instead of running on the caller's
        // thread. fireTableStructureChanged checks for null, so if the table is cleaned up before
        // it runs, nothing happens.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableStructureChanged();
            }
        });
    }

    /**
     * Initiate the interaction array with the current selection.
     *
     * @see se.telsatia.map.common.interaction.InteractionInterface#prepareInteraction()
     */
    public void prepareInteraction() {
        // The row axis is written before the column axis, using the model's own types for each.
        prepareInteraction(getRowType(), true);
        prepareInteraction(getColumnType(), false);
    }

    /**
     * Save the row and column selection of this table.
     */
    public void SavePropertyLocal(RandomOutputStream rof) throws IOException {
        // The superclass writes its properties first, then "selR" and "selC", which the stream
        // constructor reads back.
        super.SavePropertyLocal(rof);
        if (simpleTable != null) {
            int[] selRow, selCol;
            // Under flag 2 the visible selection has been cleared and the chosen rows and columns
            // live in the model's index arrays. Saving those arrays lets the constructor select
            // them and re-apply the filter through its flag reset.
            if (getInteractionFlag() == 2) {
                selRow = simpleTable.getSimpleTableModel().getRowIndex();
                selCol = simpleTable.getSimpleTableModel().getColumnIndex();
            } else {
                selRow = simpleTable.getSelectedRows();
                selCol = simpleTable.getSelectedColumns();
            }
            rof.writePropertyIntArray("selR", selRow);
            rof.writePropertyIntArray("selC", selCol);
        }
    }

    /**
     * @see se.telsatia.map.common.Exportable#SendGlobalMessage(byte, byte)
     */
    public byte SendGlobalMessage(byte messageTorun, byte messageToReturn) {
        // On message 0 the panel cleans itself up and returns 2 once its matrix reports it has
        // been cleaned. Any other case returns 0. simpleTable is not checked for null here.
        if (messageTorun == 0 && simpleTable.matrix.isCleaned()) {
            cleanUp();
            return 2;
        }
        return 0;
    }

    /**
     * set the status of this Table after it is added to the frame.
     *
     * @see se.telsatia.map.data.Table#setCreated(se.telsatia.map.main.window.AbstractWindow_GUI, boolean)
     */
    public void setCreated(AbstractWindow_GUI window_gui, boolean created) {
        // The superclass records the window first. The drop target and global mouse listener are
        // attached to that window afterwards.
        super.setCreated(window_gui, created);
        if (simpleTable != null) {
            simpleTable.addDropTarget(window_gui);
            simpleTable.addGlobalMouseListener(this);
            // The selection dialog is installed only when UpdateHelper's product check passes.
            if (UpdateHelper.Product.isRunningProductEvince())
                setSelectionDialog(new DataSelectionDialog(this));

        }
    }

    /**
     * Set interaction flag for this table.
     *
     * @param flag the new interaction flag.
     */
    public void setInteractionFlag(byte flag) {
        // Same flag means no work. The stream constructor relies on this when it steps through 0
        // to force a transition.
        byte oFlag = getInteractionFlag();
        if (oFlag == flag) return;
        SimpleTable simpleTable = getSimpleTable();

        // Keeps the table's interaction bracket around every change to model indices and selection
        // below.
        simpleTable.beginInteraction();
        SimpleTableModel model = (SimpleTableModel) simpleTable.getModel();
        // Entering flag 2 moves the current selection into the model as index arrays so that only
        // those rows and columns are shown. Then the selection is cleared. When isObsColumn is
        // false, table rows feed the model's column index and table columns feed its row index.
        // Each array is cloned so the model keeps its own copy.
        if (flag == 2) {

            // set row index of data as current selection before setting column selection
            if ((getInteractiveTag() & 1) != 0) {
                if (simpleTable.isObsColumn())
                    model.setRowIndex(getSelectedIndicis(true).clone());
                else
                    model.setColumnIndex(getSelectedIndicis(true).clone());
            }
            if ((getInteractiveTag() & 2) != 0) {
                if (simpleTable.isObsColumn())
                    model.setColumnIndex(getSelectedIndicis(false).clone());
                else
                    model.setRowIndex(getSelectedIndicis(false).clone());
            }
            simpleTable.clearSelection();
            simpleTable.fireTableStructureChanged();
        } else if (oFlag == 2) {
            int[] selRow;
            int[] selCol;
            boolean first = true;
            selRow = model.getRowIndex();
            model.setRowIndex(null);
            selCol = model.getColumnIndex();
            model.setColumnIndex(null);
            simpleTable.fireTableStructureChanged();
            if ((getInteractiveTag() & 1) != 0 && selRow != null)
                for (int i : selRow) {
                    if (first) {
                        simpleTable.setRowSelectionInterval(i, i);
                        first = false;
                    } else
                        simpleTable.addRowSelectionInterval(i, i);
                }
            first = true;
            if ((getInteractiveTag() & 2) != 0 && selCol != null)
                for (int i : selCol) {
                    if (first) {
                        simpleTable.setColumnSelectionInterval(i + firstDataColumn, i + firstDataColumn);
                        first = false;
                    } else
                        simpleTable.addColumnSelectionInterval(i + firstDataColumn, i + firstDataColumn);
                }
        }
        simpleTable.endInteraction();
        // The new flag is stored only after the model and selection have been updated, so
        // getInteractionFlag returns the old value throughout this method.
        super.setInteractionFlag(flag);
    }

    /**
     * Points the DataInit at the new matrix so later reads of the DataInit see it, then hands the
     * matrix to the table. Does nothing without a table, which is why init creates the table
     * before calling this.
     */
    public void setMatrix(AbstractDataMatrix matrix) {
        if (simpleTable != null) {
            DataInit init = getDataInit();
            if (init != null)
                init.setDataTreeInterface(matrix);
            simpleTable.setMatrix(matrix);
        }
    }

    /**
     * @see se.telsatia.map.data.Table#setRowSelectionInterval(int, int)
     */
    public void setRowSelectionInterval(int index1, int index2) {
        if (simpleTable != null)
            simpleTable.setRowSelectionInterval(index1, index2);
    }

    /**
     * @param idx
     * @return index of first row/column selected
     */
    public int setSelectIntervalFromRefOrig(int[] idx, boolean isRow) {
        // Selects runs of ascending, non-negative indices as intervals, clipped to the last row or
        // column. Example: idx [1,2,3,7,8] with 6 rows: the run 1..3 replaces the selection, then
        // 7 is past index 5, so the loop stops and 1 is returned. Negative entries end a run and
        // are skipped. The result is -1 when nothing was selected.
        int firstSel = -1;
        // last index of row or column
        int maxIdx = getCount(isRow) - 1;
        for (int i = 0; i < idx.length; i++) {
            if (idx[i] < 0) continue;
            int f = idx[i++];
            int l = f;
            while (i < idx.length && idx[i] >= 0) {
                // A gap ends the run. Stepping i back lets the outer loop's i++ land on the
                // element that starts the next run.
                if (idx[i] > l + 1) {
                    i--;
                    break;
                }
                l = idx[i++];
            }
            if (f > maxIdx)
                break;
            if (l > maxIdx)
                l = maxIdx;

            selectedInterval(firstSel == -1, f, l, isRow);

            if (firstSel == -1)
                firstSel = f;
            // An interval reaching the last index means nothing further can be selected.
            if (l == maxIdx)
                break;
        }
        return firstSel;
    }

    /**
     * Create a matrix with the size of the table.
     *
     * @return matrix.
     */
    public AbstractDataMatrix toMatrix() {
        // Only sizes a new matrix to the visible row and column counts; no cell values are copied
        // here.
        return new MVmatrix(simpleTable.getRowCount(), simpleTable.getColumnCount());
    }

    /**
     * @see se.telsatia.map.data.AbstractTable#cleanUpChild()
     */
    protected void cleanUpChild() {
        // Finds the same originating DataSet that init used — from the matrix's case, or dti
        // itself — so the listeners registered there can be removed. Both infos[0] and infos[1]
        // are read, so the info array must have at least two entries.
        DataSet set = null;
        if (dti instanceof AbstractDataMatrix) {
            Case c = ((AbstractDataMatrix) dti).getCase();
            if (c != null)
                set = c.getOriginalDataSet();
        } else if (dti instanceof DataSet)
            set = (DataSet) dti;
        if (set != null) {
            AbstractDataInfo[] infos = set.getDataInfo();
            if (infos != null) {
                // Each info's group column is checked separately, the same way as in init.
                DataGroupValues infoGroups = infos[0] != null ? infos[0].getGroupColumnByType(0) : null;
                if (infoGroups != null)
                    infoGroups.removeListener(this);
                infoGroups = infos[1] != null ? infos[1].getGroupColumnByType(0) : null;
                if (infoGroups != null)
                    infoGroups.removeListener(this);
            }
        }
        // The superclass cleans up before the table is released. Setting the fields to null
        // afterwards turns the null-checked methods into no-ops.
        super.cleanUpChild();
        if (simpleTable != null) {
            simpleTable.removeGlobalMouseListener(this);
            simpleTable.cleanUp();
            simpleTable = null;
        }
        centerPane = null;
    }

    /**
     * clear selection of the row or column
     *
     * @param isRow
     */
    protected void clearSelection(boolean isRow) {
        // The range is removed only when the axis has rows or columns, so an empty table never
        // sees an end index of -1.
        if (isRow) {
            if (simpleTable.getRowCount() > 0)
                simpleTable.removeRowSelectionInterval(0, simpleTable.getRowCount() - 1);
        } else if (simpleTable.getColumnCount() > 0)
            simpleTable.removeColumnSelectionInterval(0, simpleTable.getColumnCount() - 1);
    }

    /**
     * create SimpleTable
     *
     * @return simpletable.
     */
    protected SimpleTable createSimpleTable() {
        // Called from init before any other setup. It runs during AbstractSimpleTable's
        // constructor, so a subclass override must not rely on the subclass's own field
        // initialisers, which have not yet run.
        return new SimpleTable(centerPane, this, true, true, true);
    }

    /**
     * Do the interaction in the row/column
     *
     * @param forColRow
     * @return the first element in the interaction array selected.
     */
    protected int doInteraction(InteractionInterface interactionComponent, int forColRow) {
        // Applies one project interaction array to one axis and returns the first selected table
        // position, or -1.
        SimpleTableModel model = simpleTable.getSimpleTableModel();
        InteractionArray iArray = getInteractionArray(forColRow);
        if (iArray == null) return -1;
        boolean isRow = getRowType() == forColRow;
        byte interactionFlag = getInteractionFlag();
        int first = -1;
        // Types with bit 1 set start at position 0. Others skip the non-data leading columns.
        int firstSelected = (forColRow & 1) > 0 ? 0 : firstDataColumn;

        // size of OrginialDataMatrix.
        int len = getOrigCount(isRow);

        // if there is an refOrig array.
        int[] refM = getMatrixRef(isRow);

        // Flag 2 narrows the model instead of selecting. Table index i is tested directly in
        // iArray when there is no reference array or i lies past its end, and through refM[i]
        // otherwise. Example: refM [4,0,2] with bits 0 and 2 set gives visible indices [1,2].
        if (interactionFlag == 2) {

            // only set the visible rows/columns here.
            // count number of row/column selected in the GroupSet
            int num = 0;
            for (int i = 0; i < len - firstSelected; i++)
                // if iArray is larger than len, this might happen.
                if ((refM == null || i >= refM.length) && i < iArray.size() && iArray.get(i) ||
                        (refM != null && i < refM.length && iArray.get(refM[i])))
                    num++;

            int[] visRowCol = null;

            // With no hits the array stays null, the same value setInteractionFlag passes to clear
            // a filter.
            if (num > 0) {
                visRowCol = new int[num];
                int k = 0;
                for (int i = 0; i < len - firstSelected; i++) {
                    // This fill loop uses the same test as the counting loop.
                    if ((refM == null || i >= refM.length) && i < iArray.size() && iArray.get(i) ||
                            (refM != null && i < refM.length && iArray.get(refM[i])))
                        visRowCol[k++] = i;
                }

            }
            if (isRow)
                model.setRowIndex(visRowCol);
            else
                model.setColumnIndex(visRowCol);
            simpleTable.noSort();
        } else {

            // Walks display positions in sorted order, tests the data index behind each one, and
            // merges consecutive hits into intervals. The first interval replaces the selection
            // and later ones are added. Example: hits at 2, 3, 4 and 7 select 2..4, then add 7..7,
            // and return 2.
            int sel = -1, f = -1;
            boolean fst = true;
            for (int i = 0; i < len; i++) {
                int iOrder = getSortedColOrRow(model, i, isRow) - firstSelected;
                // if iArray is larger than len, this might happen.
                if ((refM == null || iOrder >= refM.length) && iOrder < iArray.size() && iArray.get(iOrder) ||
                        (refM != null && iOrder >= 0 && iOrder < refM.length && iArray.get(refM[iOrder]))) {

                    if (f < 0) {
                        f = i;
                        sel = i;
                    } else if (i == sel + 1)
                        sel = i;
                    else {
                        selectedInterval(fst, f, sel, isRow);
                        if (fst) {
                            first = f;
                            fst = false;
                        }
                        f = i;
                        sel = i;
                    }
                }
            }
            // Flushes the last open interval, which the loop itself never closes.
            if (f >= 0) {
                selectedInterval(fst, f, sel, isRow);
                if (fst) {
                    first = f;
                    fst = false;
                }
            }

            // When nothing matched, an empty column array selects every column; the interval
            // 0..count is clipped to the last column. Otherwise the axis selection is cleared.
            if (first < 0) {
                if (iArray.getSetCount() == 0 && !isRow)
                    selectedInterval(true, 0, getCount(false), false);
                else
                    clearSelection(isRow);
            }
        }

        return first;
    }

    /**
     * @see se.telsatia.map.common.interaction.InteractionInterface#getInteractionArray(se.telsatia.map.datasetcontainer.DataTreeInterface, int, int, int)
     */
    protected InteractionArray getInteractionArray(DataTreeInterface tree, int forColRow, int len, int groupID) {
        // Unlike the public overload, this does not check project_GUI for null.
        return project_GUI.getInteractionArray(tree, forColRow, len, groupID);
    }

    /**
     * Return the reference array that indicates the matching between rows/columns in Table and rows/columns in the original Matrix.
     * Null if no such array exists.
     *
     * @param isRow true if row and false if column.
     * @return the reference array.
     */
    protected int[] getMatrixRef(boolean isRow) {
        // A null result means table positions equal matrix positions. The model is not checked for
        // null.
        return getSimpleTableModel().getRef(isRow);
    }

    /**
     * return the selected indicis of row the simple table model or column in the simple table model.
     *
     * @param isRow if true row else column.
     * @return selection indices of the rows.
     */
    protected int[] getSelectedIndicis(boolean isRow) {
        // Goes through getSelectedRows and getSelectedColumns, so column results already have
        // firstDataColumn removed and are null once the table is cleaned up.
        int[] selIdx;
        if (isRow) selIdx = getSelectedRows();
        else selIdx = getSelectedColumns();
        return selIdx;
    }

    /**
     * return sorted row or column number in simple table.
     *
     * @param model
     * @param i
     * @param row
     * @return
     */
    protected int getSortedColOrRow(SimpleTableModel model, int i, boolean row) {
        // Maps a display position to the model's data index after sorting.
        return row ? model.getDataRow(i) : model.getDataCol(i);
    }

    /**
     * select the interval of row/column.
     *
     * @param isStart
     * @param f
     * @param sel
     * @param isRow
     */
    protected void selectedInterval(boolean isStart, int f, int sel, boolean isRow) {
        // Both ends are clamped to the last row or column, so an interval past the end is
        // shortened. Any exception, such as an empty table giving a last index of -1, is logged
        // instead of thrown.
        try {
            if (isRow) {
                int lastRow = simpleTable.getRowCount() - 1;
                if (isStart)
                    simpleTable.setRowSelectionInterval(Math.min(f, lastRow), Math.min(sel, lastRow));
                else
                    simpleTable.addRowSelectionInterval(Math.min(f, lastRow), Math.min(sel, lastRow));
            } else {
                int lastCol = simpleTable.getColumnCount() - 1;
                if (isStart)
                    simpleTable.setColumnSelectionInterval(Math.min(f, lastCol), Math.min(sel, lastCol));
                else
                    simpleTable.addColumnSelectionInterval(Math.min(f, lastCol), Math.min(sel, lastCol));
            }
        } catch (Exception ex) {
            ErrorHandler.logAndReportException(ex);
        }

    }

    /**
     * The table must exist before setMatrix, which does nothing without it. Group columns of type
     * 0 in the first two data infos get this panel as a listener, and cleanUpChild removes it from
     * the same ones.
     */
    private void init(DataTreeInterface tree) {
        simpleTable = createSimpleTable();
        DataSet originDataSet = null;
        if (tree instanceof AbstractDataMatrix) {
            AbstractDataMatrix matrix = (AbstractDataMatrix) tree;
            setMatrix(matrix);
            Case c = matrix.getCase();
            if (c != null)
                originDataSet = c.getOriginalDataSet();
        } else if (tree instanceof DataSet)
            originDataSet = (DataSet) tree;
        if (originDataSet != null) {
            AbstractDataInfo[] infos = originDataSet.getDataInfo();
            if (infos != null && infos[0] != null) {
                DataGroupValues infoGroups = infos[0].getGroupColumnByType(0);
                if (infoGroups != null) {
                    infoGroups.addListener(this);
                }
            }
            if (infos != null && infos[1] != null) {
                DataGroupValues infoGroups = infos[1].getGroupColumnByType(0);
                if (infoGroups != null) {
                    infoGroups.addListener(this);
                }
            }
        }
        setLayout(new BorderLayout());
        centerPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        centerPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // Popup handling is checked on both press and release because Swing platforms differ in
        // which event reports isPopupTrigger. Both forward to this panel's mousePressed.
        centerPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    AbstractSimpleTable.this.mousePressed(me);
                }
            }

            public void mouseReleased(MouseEvent me) {
                if (me.isPopupTrigger()) {
                    AbstractSimpleTable.this.mousePressed(me);
                }
            }
        });
    }

    /**
     * Copies one axis's selection into the project's interaction arrays. Selection type 3 only
     * clears the array through a zero-length request. Type 1 first selects every row and column so
     * that the whole axis is copied. Type 2 inverts, in setInteractionArray. A forColRow of 16 is
     * skipped.
     */
    private void prepareInteraction(int forColRow, boolean isRow) {
        SimpleTableModel model = (SimpleTableModel) simpleTable.getModel();
        if (model == null || forColRow == 16) return;
        byte selType = getSelectionType();
        int[] selIdx;
        int groupID = model.getGroupID();
        // clear all interaction set.
        if (selType == 3) {
            getInteractionArray(null, forColRow, 0, groupID);
            return;
        }

        // select everything
        if (selType == 1) {
            simpleTable.beginInteraction();
            if (simpleTable.getRowCount() > 0)
                simpleTable.setRowSelectionInterval(0, simpleTable.getRowCount() - 1);
            if (simpleTable.getColumnCount() > 0)
                simpleTable.setColumnSelectionInterval(0, simpleTable.getColumnCount() - 1);
            simpleTable.endInteraction();
        }
        // The indices are original matrix positions, so the arrays line up with the data whatever
        // the sort or filter.
        selIdx = getSelectedOrigIndex(isRow);
        setInteractionArray(forColRow, isRow, selType, selIdx, groupID);
        // For row type 1 on a grouped model, the group rows behind the selection are also written,
        // to group ID 0.
        if (forColRow == 1 && model.isGroup()) {
            int[] groupRows = model.getGroupRow(selIdx);
            if (groupRows != null)
                setInteractionArray(forColRow, isRow, selType, groupRows, 0);
        }
    }

    /**
     * Type 2 sets every bit up to the original count and then clears the selected ones. Example:
     * count 5 and selection [1,3] leave 0, 2 and 4 set. Other types request an array one longer
     * than the largest index, so [4,1] asks for length 5, and then set each selected index. An
     * empty selection asks for length 0.
     */
    private void setInteractionArray(int forColRow, boolean isRow, byte selType, int[] selIdx, int groupID) {
        if (selType == 2) {
            //invert selection
            int nvar = getOrigCount(isRow);
            BooleanArray array = getInteractionArray(null, forColRow, nvar, groupID);
            for (int i = 0; i < nvar; i++)
                array.set(i);
            for (int i : selIdx)
                array.set(i, false);

        } else {
            int sel = -1;
            for (int i : selIdx)
                if (i > sel) sel = i;
            sel++;
            InteractionArray array = getInteractionArray(null, forColRow, sel, groupID);
            for (int i : selIdx)
                array.set(i);
        }
    }
}

/*
 * Shows a prediction result as a cell-selectable Swing table whose data come from a
 * PredictionTableModel built over the node in dti, either a PLS model's local prediction node or a
 * prediction itself. The cut-off getters and setters read and write that model directly, so the
 * settings panel edits the model. A custom renderer colours cells by comparing row and column
 * against the class count of the model's SharedPredictionTable. prepareInteraction turns the
 * selected cells into object ids through the model and marks them in the interaction array, and
 * SendGlobalMessage cleans the window up once its node is gone.
 */
package se.telsatia.mda.model.PLS.predictiontable;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.data.AbstractDataTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.DataTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;

public class PredictionTable extends AbstractDataTable implements DataTreeExtLibInterface {

    private class CustomTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {


            Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String valueString = String.valueOf(value);
            // The foreground is reset to black on every call because DefaultTableCellRenderer
            // reuses one component for all cells.
            renderer.setForeground(Color.black);
            SharedPredictionTable stvt = ((PredictionTableModel) table.getModel()).getPredictionTable();

            if (isSelected) {
                renderer.setBackground(table.getSelectionBackground());
                renderer.setForeground(table.getSelectionForeground());
            } else {
                renderer.setBackground(Color.white);
                if (stvt != null) {
                    if (stvt.hasActual()) {
                        // For rows below the class count minus one, the cell whose column is one
                        // past the row turns green and any other non-empty cell after column 0
                        // turns red; with 3 classes, rows 0 and 1 are coloured this way, so cell
                        // (1,2) is green and a non-empty (1,3) is red.
                        if (row < stvt.getNumberClasses() - 1) {

                            // check if column is named by row
                            if (row == (column - 1)) {
                                renderer.setBackground(correctColor);
                            } // non-empty cell in a column of another class
                            else if (column > 0 && valueString.length() > 0) {
                                renderer.setBackground(incorrectColor);
                            }

                            // total row
                        } else if (row == stvt.getNumberClasses()) {
                            renderer.setBackground(Color.orange);
                        }
                        // if class model no actual values
                    } else {

                        // With no actual values no cell can be judged right or wrong, so every
                        // unselected cell is orange.
                        renderer.setBackground(Color.orange);

                    }
                }
            }
            return renderer;
        }
    }
    /**
     * Static, so every PredictionTable paints with the same two colours.
     */
    private static Color correctColor = new Color(0.4f, 1.0f, 0.4f); //pale green
    private static Color incorrectColor = new Color(1.0f, 0.4f, 0.4f); //pale red

    /**
     * Creates a new instance of PredictionTable
     *
     * @param init
     */
    public PredictionTable(DataInit init) {
        super(init);
    }

    public PredictionTable(RandomInputStream in, MapProperty map) throws IOException {
        super(in, map);
    }

    @Override
    public boolean doInteraction(InteractionInterface ii) {
        // There is currently no interaction for this table.
        return false;
    }

    /**
     * Both cut-off getters cast the model, so they need createSimpleTable to have installed a
     * PredictionTableModel first.
     */
    public double getCutOffHigh() {
        return ((PredictionTableModel) simpleTable.getModel()).getCutOffHigh();
    }

    public double getCutOffLow() {
        return ((PredictionTableModel) simpleTable.getModel()).getCutOffLow();
    }

    @Override
    public String getDefaultTitle() {
        return "Prediction Table";
    }

    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.MDA;
    }

    @Override
    public String getGUI_Name() {
        // When dti is set its string form is added in parentheses after the title.
        if (dti != null) {
            return "Prediction Table (" + dti + ")";
        } else {
            return "Prediction Table";
        }
    }

    @Override
    public String getInformation() {
        StringBuilder sb = new StringBuilder(470);
        sb.append("<HTML><BODY>");
        if (simpleTable != null) {

            sb.append("<B>").append("Prediction Table").append(" - ").append(this).append("</B>").append("<br>");
            PLSModel mdaModel = getModel();
            // The case line appears only when getModel resolves a PLSModel, directly or through a
            // PLSpredictionNode.
            if (mdaModel != null) {
                sb.append(mdaModel.getCase()).append("<br>");
            }
            sb.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
            sb.append("<TR><TD>").append("Rows:").append("</TD>").append("<TD>").append(simpleTable.getRowCount()).append("</TD></TR>");
            sb.append("<TR><TD>").append("Columns:").append("</TD>").append("<TD>").append(simpleTable.getColumnCount()).append("</TD></TR>");
            sb.append("<TR><TD>").append("Selected rows:").append("</TD>").append("<TD>").append(simpleTable.getSelectedRowCount()).append("</TD></TR>");
            sb.append("<TR><TD>").append("Selected columns:").append("</TD>").append("<TD>").append(simpleTable.getSelectedColumnCount()).append("</TD></TR>");
        }

        sb.append("</TABLE></BODY></HTML>");
        return sb.toString();
    }

    @Override
    public byte getNodeType() {
        return 5;
    }

    @Override
    public byte getTreeType() {
        return 7;
    }

    @Override
    public void prepareInteraction() {
        byte selectionType = getSelectionType();

        // tree cleaning in progress
        if (selectionType == 3) {
            // Called with a null ancestor and size 0, then the local selection is cleared and the
            // method returns before any ids are collected.
            getInteractionArray(null, 1, 0, 0);
            simpleTable.clearSelection();
            return;
        }

        // inverse selection
        if (selectionType == 1) {
            simpleTable.beginInteraction();
            // Each interval is guarded because an empty table has no valid interval from 0 to -1,
            // which JTable rejects.
            if (simpleTable.getRowCount() > 0) {
                simpleTable.setRowSelectionInterval(0, simpleTable.getRowCount() - 1);
            }
            if (simpleTable.getColumnCount() > 0) {
                simpleTable.setColumnSelectionInterval(0, simpleTable.getColumnCount() - 1);
            }
            simpleTable.endInteraction();
        }

        // remove selection
        if (selectionType == 2) {
            // The current selection is saved before everything is selected, then each saved row
            // and column is removed, leaving the complement; with 4 rows and row 1 selected, rows
            // 0, 2 and 3 end up selected.
            int[] selectedRows = getSelectedRows();
            int[] selectedColumns = getSelectedColumns();
            simpleTable.beginInteraction();
            if (simpleTable.getRowCount() > 0) {
                simpleTable.setRowSelectionInterval(0, simpleTable.getRowCount() - 1);
            }
            if (simpleTable.getColumnCount() > 0) {
                simpleTable.setColumnSelectionInterval(0, simpleTable.getColumnCount() - 1);
            }

            for (int sRow : selectedRows) {
                simpleTable.removeRowSelectionInterval(sRow, sRow);
            }

            for (int sCol : selectedColumns) {
                simpleTable.removeColumnSelectionInterval(sCol, sCol);
            }

            simpleTable.endInteraction();
        }

        // Every type except 3 reaches here; each selected row-column pair is queried, so 2 rows
        // and 3 columns give six lookups, and ids repeated across cells are kept.
        int[] sRows = getSelectedRows();
        int[] sCols = getSelectedColumns();


        PredictionTableModel pTable = (PredictionTableModel) simpleTable.getModel();

        List<Integer> idVector = new ArrayList<Integer>();

        for (int sRow : sRows) {
            for (int sCol : sCols) {
                List<Integer> tmpVector = pTable.getObjects(sRow, sCol);

                if (tmpVector != null) {
                    idVector.addAll(tmpVector);
                }
            }
        }

        // maxId starts at size minus one, rises to the largest id and is then incremented into a
        // length covering every id; ids {4, 7} give max(1, 7) + 1 = 8, and no ids give 0.
        int maxId = idVector.size() - 1;
        for (Integer id : idVector) {
            if (id > maxId) {
                maxId = id;
            }
        }
        maxId++;

        // The array is sized by that length against the ancestor of dti, so each gathered id below
        // is within range when set.
        BooleanArray ba = getInteractionArray(DataTreeManager.getAncestor(dti), 1, maxId, 0);


        for (int id : idVector) {
            ba.set(id);
        }


    }

    @Override
    public void SavePropertyLocal(RandomOutputStream out) throws IOException {
        super.SavePropertyLocal(out);
    }

    @Override
    public byte SendGlobalMessage(byte message, byte type) {
        // Cleanup happens only for message 0 when there is no node or the node reports itself
        // cleaned; 2 is returned then, 0 otherwise.
        if (message == 0 && (dti == null || dti.isCleaned())) {
            cleanUp();
            return 2;
        }

        return 0;
    }

    public void setCutOffHigh(double d) {
        ((PredictionTableModel) simpleTable.getModel()).setCutOffHigh(d);
    }

    public void setCutOffLow(double d) {
        ((PredictionTableModel) simpleTable.getModel()).setCutOffLow(d);
    }

    /**
     * createSimpleTable installs this for String cells; being protected, a subclass can override
     * it to change the colouring.
     */
    protected DefaultTableCellRenderer createDefaultRenderer() {
        return new CustomTableCellRenderer();
    }

    @Override
    protected AbstractWindowProperties createProperties() {
        return new PredictionProperties(this);
    }

    @Override
    protected SimpleTable createSimpleTable() {
        SimpleTable st = super.createSimpleTable();
        // Cell selection lets single cells, not whole rows, feed the id collection in
        // prepareInteraction.
        st.setCellSelectionEnabled(true);

        // A PLSModel contributes its local prediction node; anything else is cast to
        // AbstractPrediction, so a non-null dti of another type throws ClassCastException.
        if (dti instanceof PLSModel) {
            st.setModel(createTableModel(((PLSModel) dti).getLocalPredictionNode()));
        } else {
            st.setModel(createTableModel((AbstractPrediction)dti));
        }
        st.setDefaultRenderer(String.class, createDefaultRenderer());

        if (st instanceof DataTable) {

            ((DataTable) st).getFixedTable(1).getTable().removeColListener();
        }
        return st;
    }

    protected PredictionTableModel createTableModel(AbstractPrediction p) {
        return new PredictionTableModel(this,p);
    }

    /**
     * Resolves the PLS model whether dti is the model or one of its prediction nodes, and returns
     * null otherwise, in which case getInformation leaves out the case line.
     */
    private PLSModel getModel() {
        if (dti instanceof PLSModel) {
            return (PLSModel) dti;
        } else if (dti instanceof PLSpredictionNode) {
            return (PLSModel) ((PLSpredictionNode) dti).getModel();
        }
        return null;
    }

}

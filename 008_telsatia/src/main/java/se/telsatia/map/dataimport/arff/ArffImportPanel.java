/*
 * Import panel for ARFF files: it parses the first chosen file into an ArffDataSource as soon as
 * it is constructed and hands that same model to the table view. It has no settings and no
 * preloading, and clean-up drops the model reference.
 */
package se.telsatia.map.dataimport.arff;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Class that represent the Arff Panel.
 *
 *
 */
public class ArffImportPanel extends AbstractImportPanel {

    /**
     * Instance of ArffDataSource.
     */
    private ArffDataSource arffModel;

    /**
     * Constructor.
     *
     * @param iinterface Class with information about the import.
     */
    public ArffImportPanel(ImportInterface iinterface) {
        super(iinterface.getFiles());
        // A parse or IO failure is logged and shown to the user, and arffModel stays null, so
        // getTableModel then returns null.
        try {
            arffModel = new ArffDataSource(iinterface.getFiles(), iinterface);
        } catch (Exception ee) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(ee);
        }
    }

    @Override
    public CellIdentifierModel getTableModel(ProgressManager pm, boolean useNumericTable) {
        // Returns the model built in the constructor; neither the progress manager nor the
        // numeric-table flag changes it.
        return arffModel;
    }

    @Override
    public String getType() {
        return "Attribute-Relation File Format";
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    protected boolean isMultiLayer() {
        return false;
    }

    @Override
    protected void cleanUpChild() {
        // Releases the parsed rows so they can be collected after the panel is cleaned up.
        arffModel = null;
    }

    protected boolean preLoadData() {
        return false;
    }

}

/*
 * Builds the import panel for Raman text files. A RamanDataSource over the chosen files feeds a
 * DelimiterPanel, where the user picks the delimiter and sees a preview. updateInfo loads new
 * files into the same data source, reruns delimiter analysis and refreshes the preview.
 * getTableModel indexes the data source with the panel's current delimiter settings and returns
 * it. canFinish always returns false.
 */
package se.telsatia.image.dataimport.raman;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.raw.DelimiterPanel;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class RamanImportPanel extends AbstractImportPanel {

    private DelimiterPanel delimiterPanel;
    private RamanDataSource dsciModel;

    public RamanImportPanel(final ImportInterface ii) {
        super(new BorderLayout(), ii.getFiles());

        try {
            // If this throws, the error is shown and delimiterPanel stays null. analyseDelimiter
            // and getCashedCiModel check for that case.
            this.dsciModel = new RamanDataSource(filenames, ii.getMergeType(),
                ii.includeFileNames());
            // The anonymous subclass sends the delimiter panel's preview refreshes back to this
            // panel.
            delimiterPanel = new DelimiterPanel(dsciModel) {
                public void updatePreviewTable() {
                    RamanImportPanel.this.updatePreviewTable();
                }
            };

            // The first build passes true to the analysis, and updateInfo passes false.
            analyseDelimiter(true);

            this.add(delimiterPanel, BorderLayout.CENTER);
        } catch (IOException e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    public boolean canFinish() {
        return false;
    }

    public CellIdentifierModel getCashedCiModel() {
        if (delimiterPanel != null) {
            TableModel tm = delimiterPanel.getTableModel();
            if (tm instanceof CellIdentifierModel) {
                return (CellIdentifierModel) tm;
            }
        }
        return null;
    }

    public CellIdentifierModel getTableModel(ProgressManager pm, boolean useThread) {
        System.gc();

        // Whether this runs in a thread decides whether the data source reshapes itself into image
        // rows and columns before being returned.
        dsciModel.indexDataSource(pm, delimiterPanel.getDelimiterIndex(),
            delimiterPanel.treatConsecutiveDelimitersAsOne(), useThread);

        return dsciModel;
    }

    public String getType() {
        return "Text";
    }

    public boolean hasSettings() {
        return true;
    }

    /**
     * Set delimiter string as a String object
     *
     * @param delimiter The delimiter
     */
    public void setDelimiter(String delimiter) {
        delimiterPanel.setDelimiter(delimiter);
    }

    public void updateInfo(ImportInterface ii) {
        // Clears the preview first so the old table is not shown while the new files load.
        delimiterPanel.setTableModel(new DefaultTableModel());
        super.updateInfo(ii);
        try {
            dsciModel.set(ii.getFiles(), ii.getMergeType(), ii.includeFileNames());
        } catch (IOException e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }

        analyseDelimiter(false);
        updatePreviewTable();
    }

    public void updatePreviewTable() {
        // The work is queued on the Swing event thread. A null model from getCellIdentifierModel
        // leaves the current preview in place.
        SwingUtilities.invokeLater(new ProgressManagerImpl() {

            @Override
            public Object doWork() {
                setInfoText("Checking file");
                CellIdentifierModel tmp = RamanImportPanel.this.getCellIdentifierModel(this, true);

                if (tmp != null) {
                    delimiterPanel.setTableModel(tmp);
                }

                return null;
            }
        });

    }

    protected void cleanUpChild() {
        // The parent's cleanup runs first, then the references are dropped and the delimiter panel
        // releases its own resources.
        super.cleanUpChild();
        dsciModel = null;
        if (delimiterPanel != null) {
            delimiterPanel.cleanUp();
            delimiterPanel = null;
        }
    }

    /**
     * Update the delimiter. The method does not update any preview table.
     */
    private void analyseDelimiter(boolean epocReader) {
        if (delimiterPanel != null) delimiterPanel.analyzeDelimiter(epocReader);
    }
}

package se.telsatia.image.dataimport.hips;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * JPanel responsible for the import panel for a HIPS data file type.
 * <p>
 * The panel has no settings; the data source is read directly from the file.
 *
 *
 */
@SuppressWarnings("serial")
public class HIPSImportPanel extends AbstractImportPanel {

    /**
     * Built once in the constructor and returned directly as the table model.
     */
    private HIPSDataSource HIPSModel;

    /**
     * Constructor
     *
     * @param importInterface
     * @throws IOException
     */
    public HIPSImportPanel(ImportInterface importInterface) throws IOException {
        super(importInterface.getFiles());
        // Merge type 0 is passed because the panel offers no settings to choose one.
        HIPSModel = new HIPSDataSource(importInterface.getFiles(), (byte) 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CellIdentifierModel getTableModel(ProgressManager pm, boolean runThread) {
        return HIPSModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return "HIPS Data File";
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void cleanUpChild() {
        // Drops the data source so it can be collected when the panel is discarded.
        HIPSModel = null;
    }

}

/*
 * Import panel that wraps a BreezeDataSource built from the import interface's files and the given
 * measurement, and serves it as the table model whatever progress manager or raw flag is passed.
 */
package se.telsatia.breeze.evince.datasource.image;

import java.io.File;
import java.io.IOException;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class BreezeImportPanel extends AbstractImportPanel{

    /**
     * Created once in the constructor; getTableModel returns this same instance, and null after
     * cleanUpChild.
     */
    private AbstractDataSource breezeModel;

    public BreezeImportPanel(ImportInterface sif, Measurement measurement) throws IOException {
        super(sif.getFiles());
        File[] inputFiles = sif.getFiles();
        breezeModel = new BreezeDataSource(inputFiles, (byte) 0, measurement);
    }

    public CellIdentifierModel getTableModel(ProgressManager pm, boolean raw) {
            return breezeModel;
    }

    @Override
    public String getType() {
        return "Breeze Data File";
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    protected void cleanUpChild() {
        breezeModel=null;
    }
}

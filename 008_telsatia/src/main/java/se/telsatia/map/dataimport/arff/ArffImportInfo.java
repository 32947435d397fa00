/*
 * Registers ARFF as an import option: it supplies the file-filter description and the "arff"
 * extension, reports no data-source support and neither image nor multi-layer content, and creates
 * an ArffImportPanel for the chosen files.
 */
package se.telsatia.map.dataimport.arff;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * Class for importing ARFF files.
 *
 *
 */
public class ArffImportInfo extends AbstractImportInfo {

    @Override
    public String getDescription() {
        return "Attribute-Relation File Format (*.arff)";
    }

    @Override
    public String[] getExt() {
        return new String[]{"arff"};
    }

    @Override
    public boolean supportDataSource() {
        // Reports that this format does not support use as a data source.
        return false;
    }

    @Override
    protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface iinterface) {
        // The progress manager is not used here; only the import interface is passed to the panel.
        return new ArffImportPanel(iinterface);
    }

    @Override
    protected boolean isImage() {
        return false;
    }

    @Override
    public boolean isMultiLayer() {
        return false;
    }

}

/*
 * Registers ".ram" Raman text files, reports data source support and merge type 4 for several
 * files, and creates a RamanImportPanel that lets the user pick a delimiter.
 */
package se.telsatia.image.dataimport.raman;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

public class RamanImportInfo extends AbstractImportInfo {

    @Override
    public String getDescription() {
        return "Raman Files (*.ram)";
    }

    @Override
    public String[] getExt() {
        return new String[] { "ram" };
    }

    @Override
    public byte getMultipleMergeTypes() {
        return 4;
    }

    @Override
    public boolean supportDataSource() {
        return true;
    }

    @Override
    protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface importInterface) {
        return new RamanImportPanel(importInterface);
    }
}

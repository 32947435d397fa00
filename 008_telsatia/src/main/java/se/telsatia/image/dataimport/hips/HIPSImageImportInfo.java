/*
 * Registers HIPS image files with the import framework by advertising the "hips" extension and its
 * description, reporting support for calibration, data sources and several layers, and building an
 * HIPSImportPanel for the chosen files.
 */
package se.telsatia.image.dataimport.hips;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;

/**
 * ImportInfo for HIPS image files
 *
 *
 */
public class HIPSImageImportInfo extends AbstractImportInfo {

    /**
     * {@inheritDoc}
     */
    public String getDescription() {
        return "HIPS File (*.hips)";
    }

    /**
     * {@inheritDoc}
     */
    public String[] getExt() {
        return new String[] { "hips" };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportCalibration() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportDataSource() {
        return true;
    }

    /**
     * Returns "HIPS"
     * 
     * @return "HIPS"
     */
    public String toString() {
        return "HIPS";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractImportPanel createImportPanel(ProgressManager pm, ImportInterface importInterface) throws Exception {
        // The panel's constructor builds an HIPSDataSource at once, which reads the header from
        // the first file, so a missing file or an unreadable header surfaces here as an
        // IOException instead of a panel.
        return new HIPSImportPanel(importInterface);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMultiLayer() {
        return true;
    }
}

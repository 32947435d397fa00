package se.telsatia.image.dataimport.calibration;

import javax.swing.JPanel;

import se.telsatia.map.common.AbstractPanelInfo;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.dataimport.AbstractImportInfo;

public class CalibrationPanelInfo extends AbstractPanelInfo {
    /**
     * create new instance of Panel
     * 
     * @param parendWizard
     * @return panel
     */
    @Override
    public JPanel createPanel(final Object parendWizard) {
        // The wizard argument is cast without a check, so callers must pass an AbstractWizard or a
        // ClassCastException is thrown.
        return new CalibrationPanel((AbstractWizard) parendWizard);
    }

    /**
     * get the type (position) of Panel
     * 
     * @return type INPUT, OUTPUT, CALIBRATION, or
     *         PREPROCESSING
     */
    @Override
    public byte getType() {
        return 1;
    }

    @Override
    public boolean supportObject(final Object parendWizard) {
        // Only import infos that report calibration support get this panel; any other object is
        // rejected.
        if (parendWizard instanceof AbstractImportInfo) {
            return ((AbstractImportInfo) parendWizard).supportCalibration();
        }
        return false;
    }
}

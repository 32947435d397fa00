/*
 * Groups the settings for one measurement: mover behaviour, scan length, saving and references.
 * Only the length settings can be replaced after construction, since the other three fields are
 * final. getScanLength reads the current length settings on each call, so a replacement made
 * through setLengthSettings takes effect on its next call.
 */
package se.telsatia.breeze.backend.measure.settings;

import se.telsatia.breeze.common.hardware.settings.MeasureLengthSettings;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.hardware.HardwareRegistry;

public class MeasureSettings {

    private final MoverMeasureSettings sampleMoverSettings;
    private final MeasureSaveSettings saveSettings;
    private final ReferenceSettings referenceSettings;
    private MeasureLengthSettings lengthSettings;

    public MeasureSettings(MoverMeasureSettings sampleMoverSettings,
                           MeasureLengthSettings lengthSettings,
                           MeasureSaveSettings saveSettings,
                           ReferenceSettings referenceSettings) {
        this.sampleMoverSettings = sampleMoverSettings;
        this.lengthSettings = lengthSettings;
        this.saveSettings = saveSettings;
        this.referenceSettings = referenceSettings;
    }

    public MoverMeasureSettings sampleMoverSettings() {
        return sampleMoverSettings;
    }

    public MeasureLengthSettings lengthSettings() {
        return lengthSettings;
    }

    public void setLengthSettings(MeasureLengthSettings lengthSettings) {
        this.lengthSettings = lengthSettings;
    }

    /**
     * Get the SampleMover scan length. With multi-mode cameras this includes the maximum camera offset.
     *
     * @return The length of the scan
     */
    public LengthValue getScanLength() {
        LengthValue sampleMoverScanLength = lengthSettings().sampleMoverScanLength();
        // The static check runs first, so the registry instance is asked for its maximum offset
        // only when multi-mode cameras exist. Otherwise the mover scan length from the length
        // settings is returned unchanged.
        if (HardwareRegistry.hasMultiModeCameras()) {
            sampleMoverScanLength = sampleMoverScanLength.withOffset(HardwareRegistry.getInstance().getMaxOffset());
        }
        return sampleMoverScanLength;
    }

    public MeasureSaveSettings getSaveSettings() {
        return saveSettings;
    }

    public ReferenceSettings referenceSettings() {
        return referenceSettings;
    }

}

/*
 * Integer input fields for spatial and spectral binning of a RemoteCamera, each accepting 1 to 12
 * and writing changes into the camera's settings. The local setting is always updated. Only when
 * the camera is connected is the value also pushed to the remote settings, and the settings panel
 * is then asked to reload its information.
 */
package se.telsatia.breeze.hardware.camera.component;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public abstract class BinningInputField extends BreezeInputField.Number {

    public static class BinningSpatialInputField extends BinningInputField {

        public BinningSpatialInputField(RemoteCamera camera, Hardware.SettingsPanelCallback reloadProvider) {
            super("Binning Spatial (Pixels)", camera.getSettings().getBinningSpatial(), event -> {
                camera.getSettings().setBinningSpatial(event.getValueInt());
                if (camera.isConnected()) {
                    camera.getRemoteSettings().setBinningSpatial(event.getValueInt());
                    reloadProvider.reloadInformation();
                }
            });
        }
    }

    public static class BinningSpectralInputField extends BinningInputField {

        public BinningSpectralInputField(RemoteCamera camera, Hardware.SettingsPanelCallback reloadProvider) {
            super("Binning Spectral (Bands)", camera.getSettings().getBinningSpectral(), event -> {
                camera.getSettings().setBinningSpectral(event.getValueInt());
                if (camera.isConnected()) {
                    camera.getRemoteSettings().setBinningSpectral(event.getValueInt());
                    reloadProvider.reloadInformation();
                }
            });
        }
    }

    /**
     * Subclasses pass their label, the current setting and the listener that stores edits. The
     * validator bounds every entry to 1..12, so 0 or 13 fails validation.
     */
    public BinningInputField(String label, int value, TextActionEvent.TextActionListener changeListener) {
        super(label, value, "");
        addChangeListener(changeListener);
        addValidator(new NumericMinMaxValidator(1.0, 12.0));
    }
}

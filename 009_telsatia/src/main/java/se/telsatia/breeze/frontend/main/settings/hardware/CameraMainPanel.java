/*
 * Top-level maintenance view for cameras, stacking a tabbed set of per-camera panels above a
 * multi-camera settings panel. The public initiating flag is true while the constructor builds the
 * child panels. CameraPanel checks it to ignore selection events fired while its combo box is
 * being filled. When the view is shown, hardware detection runs inside a progress dialog, and the
 * panel stays hidden until the tabs have been refreshed.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.BorderLayout;

import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;

public class CameraMainPanel extends AbstractViewPanel {
    private final TabbedCameraPanel cameraTabPanel;
    private final MultiCameraSettingsPanel multiCameraSettingsPanel;
    /**
     * CameraPanel.cameraComboBoxItemStateChanged reads this flag to skip events raised during
     * construction.
     */
    public boolean initiating;

    public CameraMainPanel(final MaintenancePanel mainPanel) {
        super(mainPanel);
        initiating = true;
        this.setLayout(new BorderLayout());
        this.multiCameraSettingsPanel = new MultiCameraSettingsPanel(this.getFrame(), true);
        cameraTabPanel = new TabbedCameraPanel(mainPanel, this, mainPanel.getHardwareSidePanel()) {
            @Override
            protected void onChange(final boolean reload) {
                // The multi-camera settings panel is resynced after every tab change so it
                // reflects the current selection.
                super.onChange(reload);
                multiCameraSettingsPanel.updatedSelected();
            }
        };
        this.add(cameraTabPanel, "Center");
        this.add(multiCameraSettingsPanel, "Last");

        initiating = false;
    }

    @Override
    public String getType() {
        return "Cameras";
    }

    @Override
    public void showEntry(final Object oldParams, final Object newParams) {
        // The view is hidden first and only made visible again by the progress action, once
        // cameraTabPanel.showEntry has finished.
        this.setVisible(false);
        // The multi-camera settings are only offered when more than one camera is configured.
        multiCameraSettingsPanel.setVisible(BreezeProperties.getInstance().getNumberOfCameras() > 1);
        BreezeProgressDialog.startProgress(this.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                setInfoText("Detecting hardware... Please wait");
                cameraTabPanel.showEntry();
                CameraMainPanel.this.setVisible(true);
            }
        }, "Loading available cameras");
    }

    @Override
    public boolean showRightSettingsPanel() {
        return BreezeProperties.getInstance().isShowHardwareSettings();
    }

    public void reloadHardwareInformation() {
        if (cameraTabPanel != null) {
            cameraTabPanel.reloadInformation();
        }
    }

    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }

    @Override
    public String toString() {
        // The selected camera's own text is used only when the runtime is on the local host and a
        // camera is selected; otherwise the fixed label is returned.
        if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
            final Camera selectedCamera = this.getSelectedCamera();
            if (selectedCamera != null) {
                return selectedCamera.toString();
            }
        }
        return "Remote Camera";
    }
}

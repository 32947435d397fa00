package se.telsatia.breeze.frontend.main.settings.sidepanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeBadgeOverlay;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.live.LiveEnumCameraProperty;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopsCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexTelopsCamera.CalibrationStatus;
import se.telsatia.breeze.hardware.tcp.TcpManager;

/**
 * Component that displays calibration status of a Telops camera.
 */
public class HySpexTelopsCalibrationComponent extends JPanel
{
    /**
     * Create a calibration status component for a given Telops camera.
     *
     * @param frame   The main GUI frame.
     * @param camera  The underlying camera object.
     */
    public HySpexTelopsCalibrationComponent(BreezeFrame frame, final HySpexTelopsCamera camera){
        super(new BorderLayout(0, 0));
        setOpaque(false);
        CalibrationStatus calibrationStatus = camera.getCalibrationStatus();
        // When the camera reports no FTIR calibration, the panel stays empty and both fields stay
        // null. Later calls rely on this null check.
        if (calibrationStatus == CalibrationStatus.FTIR_CALIBRATION_NA) {
            liveEventProperty = null;
            labelWithBadge = null;
            return;
        }
        // The enum name is the string form used by the live property. stateToColor parses it back
        // with valueOf, so it must match a CalibrationStatus constant exactly.
        String initialValue = calibrationStatus.name();
        liveEventProperty = new LiveEnumCameraProperty("TelopsCameraCalibrationStatus", initialValue, camera.getId());
        // After binding, backend status updates go to handlePropertyChange. The binding is
        // released in removeNotify.
        liveEventProperty.bind(this::handlePropertyChange);
        final BreezeButton button = EntryMainHelper.createSmallTextButton("Calibrate", () -> {
            BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                @Override
                public void runAction(){
                    // Runs inside the progress dialog's action, with its progress manager, so the
                    // calibration can be cancelled from the dialog.
                    TcpManager.getInstance().startCameraProcess(getProgressManager(), camera, "TelopsStartCalibration", "");
                }
            }, "Calibrating Telops");
        });
        labelWithBadge = new BreezeBadgeOverlay(button, initialValue);
        Color badgeColor = stateToColor(initialValue);
        labelWithBadge.updateBadge(null, badgeColor, initialValue);
        // The initial state can raise a toast at once, just as a later change would.
        showToast(badgeColor);
        add(labelWithBadge, BorderLayout.CENTER);
    }


    /**
     * Handle a property change event.
     *
     * @param propertyValue The new value of the property.
     */
    public void handlePropertyChange(String propertyValue){
        // The field is null when the component was built for an FTIR_CALIBRATION_NA camera. No
        // badge exists then, so updates are ignored.
        if (labelWithBadge == null) {
            return;
        }
        Color c = stateToColor(propertyValue);
        showToast(c);
        labelWithBadge.updateBadge(null, c, propertyValue);
    }


    /**
     * Show a toast message at certain calibration status states.
     *
     * @param c The badge color of the current calibration status.
     */
    private void showToast(Color c){
        // This compares by identity, which works because stateToColor only returns the Color
        // constants. Gray and green show no toast.
        if (c == Color.RED) {
            ToastHandler.getInstance().showToast("Telops calibration required!", Toast.IconType.Warning);
        } else if (c == Color.YELLOW) {
            ToastHandler.getInstance().showToast("Telops calibration recommended", Toast.IconType.Info);
        }
    }


    /**
     * Convert a calibration status name to a color for the badge overlay.
     *
     * @param statusName The calibration status name.
     * @return The corresponding color.
     */
    public Color stateToColor(String statusName){
        // valueOf throws IllegalArgumentException for a name with no matching constant, and
        // NullPointerException for null.
        CalibrationStatus status = CalibrationStatus.valueOf(statusName);
        // The switch is exhaustive over CalibrationStatus, so a new constant fails compilation
        // until it is mapped here.
        return switch (status) {
            case FTIR_CALIBRATION_NA, FTIR_CALIBRATION_UNKNOWN -> Color.gray;
            case FTIR_CALIBRATION_NOMINAL -> Color.GREEN;
            case FTIR_CALIBRATION_RECOMMENDED -> Color.YELLOW;
            case FTIR_CALIBRATION_REQUIRED_A, FTIR_CALIBRATION_REQUIRED_B -> Color.RED;
        };
    }


    /**
     * On destroy methods to clean up resources.
     */
    @Override
    public void removeNotify(){
        // The field is null in the NA case, where nothing was bound.
        if (liveEventProperty != null) {
            liveEventProperty.unbind();
        }
        super.removeNotify();
    }


    // The live event property to listen for calibration status updates from backend.
    private final LiveEnumCameraProperty liveEventProperty;

    // The component to display the calibration button and status.
    private final BreezeBadgeOverlay labelWithBadge;
}

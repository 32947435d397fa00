/*
 * Builds the settings screen: a list of pages (Cameras with indented sub-pages, Sample mover,
 * General, and the admin-only Runtime and Users pages), a camera selector in the top panel, and a
 * hardware side panel beside the central view. The selector's index is kept in cameraId. Page
 * panels read it through getCameraId and getSelectedCamera. Pages start and stop live streaming by
 * calling enterPanel, toggleCamera and leavePanel with their own grabber and a ConnectCallback;
 * connectedCamera records the camera being streamed. Leaving the screen runs a progress dialog
 * that parks the sample mover before the base back action.
 */
package se.telsatia.breeze.frontend.main.settings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;

import lombok.Getter;

import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.focus.FocusPanel;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.frontend.main.settings.hardware.CameraMainPanel;
import se.telsatia.breeze.frontend.main.settings.hardware.StageSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.integration.IntegrationPanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferencesSettingsPanel;
import se.telsatia.breeze.frontend.main.settings.sensor.SensorPanel;
import se.telsatia.breeze.frontend.main.settings.testscan.TestScanPanel;
import se.telsatia.breeze.frontend.main.settings.user.UserPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class MaintenancePanel extends EntryMainPanel
{
    /**
     * Only the progress constructor and FakeMaintenancePanel assign this; the frame-only
     * constructor leaves it null, which is why reloadHardwareSidePanel checks for null.
     */
    @Getter private HardwareSidePanel hardwareSidePanel;
    /**
     * Set when toggleCamera finishes connecting and cleared when it stops the grabber; enterPanel
     * compares it with the selected camera to decide whether to toggle.
     */
    private Camera connectedCamera = null;
    @Getter private final BreezeComboBoxInputField<String> selectedCameraInputField = new BreezeComboBoxInputField<>("Active camera");

    /**
     * Zero-based index of the selector's chosen item, since item i is built from
     * StringHelper.numberToOrdinal(i); updated only by the selector's listener.
     */
    protected int cameraId;

    public static class SettingsViewClass extends ViewClass
    {
        public SettingsViewClass(String name, String subTitle, AbstractViewPanel viewPanel, String iconName)
        {
            super(name, subTitle, viewPanel, viewPanel);
            setIcon(ImageHelper.getResourceIcon("maintenance/" + iconName));
        }
    }

    /**
     * Sub-pages of Cameras use this class so the entry list draws them 15 pixels further in than
     * top-level pages.
     */
    private static class SettingsIndentationViewClass extends SettingsViewClass
    {
        public SettingsIndentationViewClass(String name, String subTitle, AbstractViewPanel viewPanel, String iconName)
        {
            super(name, subTitle, viewPanel, iconName);
        }

        @Override
        public int getIndentation() {
            return 15;
        }
    }

    /**
     * Sets up only the base panel, with no pages, selector items or side panel;
     * FakeMaintenancePanel builds on this alone.
     */
    public MaintenancePanel(BreezeFrame frame)
    {
        super(frame, BreezeType.Settings, "Hardware and workspace settings", false, false, 320);
    }

    /**
     * updateFromCamera gets forced true from onFirstConnection and false otherwise;
     * afterConnection runs once the dark reference check is done and before grabbing starts.
     */
    public interface ConnectCallback
    {
        void updateFromCamera(Camera camera, boolean forced);
        void afterConnection(Camera camera);
    }

    /**
     * pManager reports progress while a local runtime starts, before any page panel is created.
     */
    public MaintenancePanel(BreezeProgress pManager, BreezeFrame frame)
    {
        this(frame);

        verticalLabelPanel.setVisible(false);

        // Hardware changes refresh the whole side panel; the lambda reads the field, which is
        // assigned before any change can be reported.
        hardwareSidePanel = new HardwareSidePanel(this, HardwareSidePanel.HardwareType.Hardware, new CameraStreamGrabber(), hardware -> {
            hardwareSidePanel.updateAll();
        });

        BreezeRuntime runtime = TcpManager.getInstance().getBreezeRuntimeManager();
        // The runtime is started here only when it is configured to run locally; a remote runtime
        // is left alone.
        if (runtime != null && BreezeProperties.getInstance().isBreezeRuntimeLocal())
        {
            pManager.setInfoText("Connecting to Breeze Runtime");
            runtime.startRuntime( pManager);
        }

        List<ViewClass> viewList = new ArrayList<>();
        viewList.add(new SettingsViewClass("Cameras", "Select cameras", new CameraMainPanel(this), "videocam"));
        viewList.add(new SettingsIndentationViewClass("Focus", "Set focus and field of view", new FocusPanel(this), "Focus"));
        viewList.add(new SettingsIndentationViewClass("Integration time", "Set integration time", new IntegrationPanel(this), "Time"));
        viewList.add(new SettingsIndentationViewClass("Test scan", "Test scan image", new TestScanPanel(this), "scan"));
        viewList.add(new SettingsIndentationViewClass("References", "Set reference settings", new ReferencesSettingsPanel(this), "Measurement"));
        viewList.add(new SettingsIndentationViewClass("Sensor", "Diagnostics of sensor frame", new SensorPanel(this), "Sensor"));

        viewList.add(new SettingsViewClass("Sample mover", "Select sample mover stage, if any", new StageSettingsPanel(this), "flip"));

        viewList.add(new SettingsViewClass("General", "General settings", new SettingsPanel(this), "general.png"));

        // Runtime and Users pages are added only for administrators, so the list has eight pages
        // otherwise and ten for admins.
        BreezeUser user = BreezeUserManager.getBreezeUser();
        if (user.isAdmin())
        {
            viewList.add(new SettingsViewClass("Runtime", "Breeze Runtime settings", new BreezeRuntimeSettingsPanel(this), "BreezeRuntime"));
        }

        if (user.isAdmin())
            viewList.add(new SettingsViewClass("Users", "Add, remove and change users", new UserPanel(this), "User"));

        // The same list is passed in both list parameters.
        setLists(viewList, viewList, null);

        //Select camera - add as top panel

        selectedCameraInputField.getComboBox().setMinimumSize(new Dimension(250, 25));
        selectedCameraInputField.getComboBox().setPreferredSize(new Dimension(250, 25));
        // One item per configured camera; with zero cameras the selector is empty.
        for (int i = 0; i < BreezeProperties.getInstance().getNumberOfCameras(); ++i)
            selectedCameraInputField.addItem(StringHelper.numberToOrdinal(i));
        // Fires only for SELECTED events, ignoring the matching DESELECTED event, so each change
        // is handled once.
        selectedCameraInputField.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                // Assumes every page in the list is a SettingsViewClass, which holds for all pages
                // added above.
                SettingsViewClass viewClass = (SettingsViewClass)getSelectedEntry();
                //Exit from existing and enter again to update camera

                viewClass.getPanel().leaveEntry(() -> {});
                // The page is left before cameraId changes, so it shuts down against the old
                // camera and re-enters against the new one.
                cameraId = selectedCameraInputField.getSelectedIndex();

                // While a camera is streaming, the stored camera follows the new selection so
                // enterPanel sees it as the connected one.
                if (connectedCamera != null)
                    connectedCamera = getSelectedCamera();

                viewClass.getPanel().showEntry(null, null);

                repaintEntryList();

                hardwareSidePanel.setActiveCamera(cameraId);
            }
        });

        selectedCameraInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);

        // Starting visibility; repaintEntryList later resets it from whether the registry has a
        // second camera.
        selectedCameraInputField.setVisible(BreezeProperties.getInstance().getNumberOfCameras() == 1);

        selectedCameraInputField.setRenderer(new MultiCameraListCellRenderer());

        //Replace center with our panel
        Component centerComponent = ((BorderLayout)rightPanel.getLayout()).getLayoutComponent(BorderLayout.CENTER);

        AbstractViewPanel viewPanel = new AbstractViewPanel() {
                    @Override
                    public boolean showRightSettingsPanel() {
                        return true;
                    }

                    @Override
                    public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel holder) {
                        return hardwareSidePanel;
                    }

                    @Override
                    public String getType() {
                        return "MaintenanceMainPanel";
                    }

                    // Empty because the wrapped component is managed by the base panel and its
                    // pages.
                    @Override
                    public void showEntry(Object entrydata, Object viewdata) {

                    }
                };
        viewPanel.setMinimumSize(new Dimension(200, 200));
        viewPanel.setLayout(new BorderLayout());
        viewPanel.add(centerComponent);

        MainViewPanel mainViewPanel = new MainViewPanel(viewPanel, 0);
        rightPanel.add(mainViewPanel, BorderLayout.CENTER);
        // Each page shows its settings in a view panel of its own, so the side panel is shown here.
        mainViewPanel.showEntrySettings(null, null);
    }

    @Override
    protected int getMainHeight()
    {
        return 70;
    }

    @Override
    public void showSelectedEntry(boolean init)
    {
        super.showSelectedEntry(init);
        // The selector is added only while the custom panel is empty, so repeated calls do not add
        // it twice.
        if (topPanel!= null && topPanel.getCustomPanel().getComponentCount() == 0)
            topPanel.getCustomPanel().add(selectedCameraInputField, BorderLayout.CENTER);

        repaintEntryList();
    }

    @Override
    public void repaintEntryList()
    {
        super.repaintEntryList();
        if (selectedCameraInputField != null) {
            // Visible exactly when a second camera is registered; when hidden, the side panel
            // shows no active camera, otherwise it marks the selected index.
            selectedCameraInputField.setVisible(HardwareRegistry.getInstance().getSecondCamera() != null);

            if (!selectedCameraInputField.isVisible())
                hardwareSidePanel.clearActiveCamera();
            else
                hardwareSidePanel.setActiveCamera(selectedCameraInputField.getSelectedIndex());
        }
    }

    /**
     * Returns 0 while the selector is hidden, so single-camera setups always use the first camera
     * even if cameraId holds an older index.
     */
    public int getCameraId()
    {
        if (selectedCameraInputField.isVisible())
            return cameraId;
        else
            return 0;
    }

    /**
     * Shows the hardware again in the side panel, after a camera or sample mover changed.
     */
    public void reloadHardwareSidePanel()
    {
        if (hardwareSidePanel != null)
        {
            hardwareSidePanel.updateAll();
        }
    }

    public Camera getSelectedCamera()
    {
        return HardwareRegistry.getInstance().getCamera(getCameraId());
    }

    @Override
    public void backButtonClicked() {
        requestFocusInWindow();
        // Runs inside a progress dialog with the title Exit, so the sample mover is stopped and
        // moved before the screen is left.
        BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                setInfoText("Exiting");
                SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
                // Only a connected mover is stopped, taken out of white reference state and sent
                // to its return position.
                if (sampleMover != null && sampleMover.isConnected()) {
                    sampleMover.stop();
                    sampleMover.exitWhiteRefState();
                    setInfoText("Moving to sample position");
                    sampleMover.moveToReturnPosition(null);
                }

                // Qualified super reaches the base implementation from the anonymous class instead
                // of calling this override again.
                MaintenancePanel.super.backButtonClicked();
            }
        }, "Exit");
    }

    public void enterPanel(BreezeDescriptionButton captureButton, CameraStreamGrabber grabber, ConnectCallback callback)
    {
        Camera camera = getSelectedCamera();

        // Re-entering with the camera that is already streaming hands over to toggleCamera; any
        // other camera just untoggles the button and updates the page from the camera without
        // connecting.
        if (connectedCamera != null && camera == connectedCamera)
        {
            toggleCamera(captureButton, grabber, callback);
        }
        else
        {
            captureButton.setToggled(false);
            callback.updateFromCamera(camera, false);
        }
    }

    public void toggleCamera(BreezeDescriptionButton captureButton, CameraStreamGrabber grabber, ConnectCallback callback)
    {
        // Disabled until the action ends; each path re-enables it: afterConnection,
        // onFailedConnection and the stop branch.
        captureButton.setEnabled(false);

        if (!grabber.isRunning())
        {
            captureButton.setToggled(true);

            // The connection for the selected camera is driven by
            // ConnectProgressAction.ConnectCamera, which calls back into these methods.
            new ConnectProgressAction.ConnectCamera(getFrame(), getSelectedCamera()) {
                @Override
                public void onFirstConnection(Camera camera) {
                    callback.updateFromCamera(camera, true);
                }

                @Override
                public void afterConnection(BreezeProgress pManager, Camera camera) {
                    // A dark reference is taken before the page is updated and grabbing starts,
                    // whenever ReferenceHelper asks for one.
                    if (ReferenceHelper.shouldTakeNewDark(camera))
                        ReferenceHelper.takeDarkReference(pManager, camera);

                    // Stored before the callbacks run, so code they call sees this camera as the
                    // connected one.
                    connectedCamera = camera;
                    callback.updateFromCamera(connectedCamera, false);

                    callback.afterConnection(connectedCamera);

                    grabber.startGrab(camera);
                    captureButton.setEnabled(true);
                    MaintenancePanel.this.repaintEntryList();
                }

                @Override
                public void onFailedConnection(Exception e) {
                    captureButton.setToggled(false);
                    captureButton.setEnabled(true);
                }
            };
        }
        else
        {
            // Stopping also clears connectedCamera, so the next enterPanel treats the selected
            // camera as not streaming.
            captureButton.setToggled(false);
            grabber.stop();
            captureButton.setEnabled(true);
            connectedCamera = null;
        }
    }

    public void leavePanel(CameraStreamGrabber grabber)
    {
        // Stops only a running grabber; connectedCamera is left as it is.
        if (grabber.isRunning())
            grabber.stop();
    }

    /**
     * A maintenance page on a frame with no window and no views, but with the hardware side panel
     * the single panels use, for tests of single panels.
     */
    public static class FakeMaintenancePanel extends MaintenancePanel
    {
        public FakeMaintenancePanel()
        {
            // The cast is needed because a private field is not inherited, so this subclass can
            // reach it only through a MaintenancePanel reference.
            super(new BreezeFrame.FakeBreezeFrame());
            ((MaintenancePanel) this).hardwareSidePanel = new HardwareSidePanel(this, HardwareSidePanel.HardwareType.Hardware,
                    new CameraStreamGrabber(), hardware -> getHardwareSidePanel().updateAll());
        }
    }

    /**
     * Shows readable camera names in place of the selector's raw items, which are ordinal strings
     * or MultiCameraSetting values.
     */
    public static class MultiCameraListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            return super.getListCellRendererComponent(list, getCameraName(value), index, isSelected, cellHasFocus);
        }

        private Object getCameraName(Object value) {
            // Merged modes show "Merge", Single shows the type name of the camera at its index
            // with "N/A" as fallback, and other modes show the mode itself.
            if (value instanceof Camera.MultiCameraSetting) {
                Camera.MultiCameraMode mode = ((Camera.MultiCameraSetting) value).mode();
                switch (mode) {
                    case ScaleUp:
                    case ScaleDown:
                        return "Merge";
                    case Single:
                        return Camera.getCameraTypeName(
                                HardwareRegistry.getInstance().getCamera(((Camera.MultiCameraSetting) value).index()), "N/A");
                    default:
                        return mode;
                }
            }
            if (value != null) {
                // The ordinal label is turned back into a camera index; a negative result means
                // the text is not an ordinal, and the value is shown unchanged.
                int number = StringHelper.ordinalToNumber(value.toString());
                if (number >= 0)
                    return Camera.getCameraTypeName(
                            HardwareRegistry.getInstance().getCamera(number), "N/A");
            }
            return value;
        }

    }
}

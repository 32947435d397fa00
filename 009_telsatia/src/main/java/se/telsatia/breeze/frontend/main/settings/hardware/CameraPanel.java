/*
 * Settings page for one camera slot, identified by cameraId. It offers a combo box of the cameras
 * available to that slot, connect and disconnect buttons, an optional settings panel for remote
 * cameras, and an information list. Choosing a camera in the combo switches the slot in
 * HardwareRegistry, then updateCameraPanel rebuilds the settings area and button states.
 * updateCameraPanel also calls reloadInformation, which refreshes the information list, the entry
 * list and the hardware side panel. Connect and disconnect go through progress dialogs, and when
 * they finish they rerun the same refresh plus the parent's reloadHardwareInformation.
 * CameraTypeCallback tells the owner whenever the slot's camera or its settings change.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.frontend.main.settings.sidepanel.HardwareSidePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public class CameraPanel extends JPanel {
    private static final String NoneItem = "None";
    private final HardwareComboBox cameraComboBox;
    private final InformationPanel cameraInformationPanel;
    private final JPanel cameraSettingsPanel;
    private final BreezeButton connectCameraButton;
    private final BreezeButton disconnectCameraButton;
    private final MaintenancePanel mainPanel;
    private final CameraMainPanel hardwarePanel;
    private final int cameraId;
    private final HardwareSidePanel hardwareRightPanel;
    private final CameraTypeCallback callback;

    public CameraPanel(final MaintenancePanel mainPanel, final CameraMainPanel hardwarePanel, final int cameraId,
                       final HardwareSidePanel hardwareRightPanel, final CameraTypeCallback callback) {
        // The layout is a vertical stack: row 0 holds the combo and buttons, row 1 the camera
        // settings, row 6 the information list, and row 100 an empty filler.
        super(new GridBagLayout());
        this.mainPanel = mainPanel;
        this.hardwarePanel = hardwarePanel;
        this.cameraId = cameraId;
        this.hardwareRightPanel = hardwareRightPanel;
        this.callback = callback;
        this.setBackground(BreezeTheme.getInstance().getPanelBackground());
        final JPanel panel = new JPanel();
        this.cameraComboBox = new HardwareComboBox();
        this.cameraInformationPanel = new InformationPanel();
        this.cameraSettingsPanel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());

        this.cameraComboBox.addItemListener(this::cameraComboBoxItemStateChanged);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        panel.add(this.cameraComboBox, gridBagConstraints);

        this.connectCameraButton = EntryMainHelper.createTextButton("Connect", "connectCamera", null);
        this.connectCameraButton.setBackground(BreezeTheme.getInstance().getWizardFinishButtonBackground());
        this.connectCameraButton.setDescForegroundReal(BreezeTheme.getInstance().getWizardFinishButtonForeground());
        this.connectCameraButton.addClickCallBack(() -> {
            connectCameraButton.requestFocus();
                // Only afterConnection is overridden. It refreshes this panel and the parent's
                // hardware information for the camera that was handled.
                new ConnectProgressAction.ConnectCamera(mainPanel.getFrame(), cameraComboBox.getSelectedCamera()) {
                    @Override
                    public void afterConnection(final BreezeProgress progress, final Camera camera) {
                        updateCameraPanel(camera);
                        hardwarePanel.reloadHardwareInformation();
                    }
                };
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 20, 0, 0);
        gridBagConstraints.weightx = 1.0;
        panel.add(this.connectCameraButton, gridBagConstraints);

        this.disconnectCameraButton = EntryMainHelper.createTextButton("Disconnect",
                "disconnectCamera", () -> BreezeProgressDialog.startProgress(mainPanel.getFrame(), manager -> {
                    final Camera camera = cameraComboBox.getSelectedCamera();
                    camera.disconnect(manager);
                    updateCameraPanel(camera);
                    hardwarePanel.reloadHardwareInformation();
                }, "Disconnecting"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12, 20, 0, 0);
        gridBagConstraints.weightx = 1.0;
        panel.add(this.disconnectCameraButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        this.add(panel, gridBagConstraints);

        this.cameraSettingsPanel.setOpaque(false);
        this.cameraSettingsPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10, 20, 0, 0);
        this.add(this.cameraSettingsPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(20, 20, 0, 0);
        this.add(this.cameraInformationPanel, gridBagConstraints);
        this.cameraComboBox.setName("cameras");
        // Only slots numbered 1 and up get a "None" entry, which lets those slots be left without
        // a camera. Slot 0 lists cameras only.
        if (cameraId >= 1) {
            this.cameraComboBox.addItem("None");
            this.cameraComboBox.addSeparator();
        }
        for (final Camera camera : HardwareRegistry.getInstance().getAvailableCameras(cameraId)) {
            this.cameraComboBox.addItem(camera);
        }
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 100;
        gridBagConstraints.weighty = 1.0;
        // The filler's weighty of 1.0 takes the spare height, which keeps the real content pinned
        // to the top.
        this.add(new JLabel(""), gridBagConstraints);
    }

    private void cameraComboBoxItemStateChanged(final ItemEvent evt) {
        // Changing the selection fires both a DESELECTED and a SELECTED event, so only the
        // SELECTED one is acted on. Events raised while the parent is still constructing are
        // ignored as well.
        if (!hardwarePanel.initiating && evt.getStateChange() == ItemEvent.SELECTED) {
            // This is null when "None" or any other item that is not a camera is selected. That
            // null is passed on to the registry and the refresh.
            final Camera selectedCamera = cameraComboBox.getSelectedCamera();
            HardwareRegistry.getInstance().switchToCamera(selectedCamera, cameraId);
            this.updateCameraPanel(selectedCamera);
            callback.onChanged();
        }
    }

    public void reloadInformation() {
        final Camera camera = HardwareRegistry.getInstance().getCamera(cameraId);
        reloadInformation(camera);
    }

    public void reloadInformation(final Camera camera) {
        // The list is built for any camera, including null, but details are added only for a
        // connected camera.
        final InformationPanel.InformationList informationList = new InformationPanel.InformationList(camera);

        if (camera != null && camera.isConnected()) {
            // Remote cameras add their own entries before the common ones.
            if (camera instanceof RemoteCamera) {
                ((RemoteCamera) camera).add(informationList);
            }
            informationList.add("PixelsPerLine", camera.getWidth().value + (camera.isFlipped() ? " (Mirrored)" : ""));
            informationList.add("Wavelength", camera.getBandCount().value);
            informationList.add("RgbBands", camera.getRgbBands().toCommaSeparatedString());
            informationList.add("MaxSignal", camera.getMaxSignal().value);
            final LengthValue offset = camera.getOffset();
            // The offset is listed only when it is positive, so zero or negative offsets are
            // hidden.
            if (offset.value > 0) {
                informationList.add("Offset", offset.toString());
            }
        }

        this.cameraInformationPanel.setInformation(informationList);
        mainPanel.repaintEntryList();
        hardwareRightPanel.updateAll();
    }

    public void updateCameraPanel() {
        this.updateCameraPanel(this.cameraComboBox.getSelectedCamera());
    }

    /**
     * Whatever was in the settings area is cleared first, so switching from a remote camera to any
     * other camera leaves it empty.
     */
    private void updateCameraPanel(final Camera camera) {
        // Camera settings
        this.cameraSettingsPanel.removeAll();
        //Ok, so this is the remote camera
        if (camera instanceof RemoteCamera) {
            // The remote camera's settings panel is given a callback through which it can refresh
            // hardware information, clear cached references for this camera, enable or disable the
            // connect button, and notify the owner.
            this.cameraSettingsPanel.add(((RemoteCamera) camera).getCameraSettingsPanel(mainPanel.getFrame(), new Hardware.SettingsPanelCallback() {
                @Override
                public void reloadInformation() {
                    hardwarePanel.reloadHardwareInformation();
                }

                @Override
                public void clearReferenceCache() {
                    ReferenceHelper.clearReferenceCache(camera);
                }

                @Override
                public void setEnabled(final boolean enabled) {
                    connectCameraButton.setEnabled(enabled);
                }

                @Override
                public void reloadSubsequentTabs() {
                    callback.onChanged();
                }
            }), "Center");
        }
        this.reloadInformation(camera);
        mainPanel.repaintEntryList();
        // Camera settings
        this.cameraSettingsPanel.revalidate();

        // A null camera hides everything. A connected camera shows Disconnect and the information
        // list. A disconnected camera shows only Connect.
        if (camera == null) {
            this.connectCameraButton.setVisible(false);
            this.disconnectCameraButton.setVisible(false);
            this.cameraInformationPanel.setVisible(false);
        } else if (camera.isConnected()) {
            this.connectCameraButton.setVisible(false);
            this.disconnectCameraButton.setVisible(true);
            this.cameraInformationPanel.setVisible(true);
        } else {
            this.connectCameraButton.setVisible(true);
            this.disconnectCameraButton.setVisible(false);
            this.cameraInformationPanel.setVisible(false);
        }
        this.repaint();
    }

    public void showEntry() {
        final Camera camera = HardwareRegistry.getInstance().getCamera(cameraId);
        // In GUI test mode, the registry's camera is added to the combo if it is not there yet, so
        // it can be selected.
        if (WorkspaceManager.GUITEST) {
            if (camera != null && !cameraComboBox.hasItem(camera)) {
                cameraComboBox.addItem(camera);
            }
        }
        // When the registry has no camera for this slot, the "None" entry is selected instead.
        this.cameraComboBox.setSelectedItemAndTrigger(Objects.requireNonNullElse(camera, "None"));
    }

    public interface CameraTypeCallback {
        void onChanged();
    }

    /**
     * Combo box used for camera lists, with a fixed font and row height.
     */
    public static class HardwareComboBox extends BreezeComboBox {
        public HardwareComboBox() {
            this.setFont(new Font("Tahoma", 0, 16));
            this.setPreferredSize(new Dimension(34, 30));
            final BreezeComboBox.ComboBoxListCellRenderer breezeListCellRenderer = new BreezeComboBox
                    .ComboBoxListCellRenderer(5) {
                @Override
                public Component getListCellRendererComponent(final JList list, final Object value,
                                                              final int index, final boolean isSelected,
                                                              final boolean cellHasFocus) {
                    final Component c = super.getListCellRendererComponent(list, value, index, isSelected,
                            cellHasFocus);
                    // Hardware items are shown with their icon and display name. Other items, such
                    // as the "None" string, keep the default rendering.
                    if ((c instanceof JLabel) && value instanceof Hardware) {
                        final JLabel label = (JLabel) c;
                        final Hardware camera = (Hardware) value;
                        label.setIcon(camera.getIcon());
                        this.setText(camera.getDisplayName());
                    }
                    return c;
                }
            };
            this.setMaximumRowCount(20);
            breezeListCellRenderer.setIconTextGap(8);
            this.setRenderer(breezeListCellRenderer);
        }

        public Camera getSelectedCamera() {
            // Returns null for any selected item that is not a Camera, such as "None".
            if (this.getSelectedItem() instanceof Camera) {
                return (Camera) this.getSelectedItem();
            }
            return null;
        }
    }
}

/*
 * Settings view for choosing, connecting and inspecting the active sample mover. A combo box holds
 * a placeholder entry followed by every mover from the hardware registry. Picking an entry makes
 * it the registry's active mover and calls updateSampleMoverPanel, which swaps in the mover's own
 * settings panel, rebuilds the information list and shows only the buttons that fit the mover's
 * connection state. showEntry pushes the registry's current mover back into the combo box, so the
 * view follows changes made elsewhere.
 */
package se.telsatia.breeze.frontend.main.settings.hardware;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ConnectProgressAction;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.RemoteCamera;

public class StageSettingsPanel extends AbstractViewPanel {

    /**
     * Shown as the first combo entry and returned by toString when the registry has no active
     * mover.
     */
    private static final String noSampleMover = "No sample mover";

    /**
     * While true, the combo box listener ignores selection events, so the registry and panels are
     * not touched.
     */
    public boolean initiating;

    private final CameraPanel.HardwareComboBox sampleMoverComboBox;
    private final InformationPanel sampleMoverInformationPanel;
    private final JPanel sampleMoverSettingsPanel;
    private final BreezeButton connectMoverButton;
    private final BreezeButton disconnectMoverButton;
    private final BreezeButton refreshMoverButton;

    /**
     * The outer panel uses GridBagLayout, where only the order of gridy values matters and empty
     * rows collapse. The rows are therefore the control row (1), the mover settings (2), the
     * information list (8) and the refresh button (9).
     */
    public StageSettingsPanel(MaintenancePanel mainPanel) {
        super(mainPanel);

        setLayout(new BorderLayout());

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(BreezeTheme.getInstance().getPanelBackground());
        BreezeScrollPane sp = new BreezeScrollPane.VerticalOnly(panel);
        add(sp, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints;

        //STAGE
        sampleMoverSettingsPanel = new JPanel();
        sampleMoverInformationPanel = new InformationPanel();

        sampleMoverComboBox = new CameraPanel.HardwareComboBox();

        // Holds the combo box, Connect and Disconnect side by side as columns 0, 1 and 2 of a
        // single row.
        JPanel controlPanel = new JPanel(new GridBagLayout());
        controlPanel.setOpaque(false);


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10,10,0,10);
        controlPanel.add(sampleMoverComboBox, gridBagConstraints);


        // The button only constructs the connect action. The override then refreshes this panel
        // with the mover handed back once connecting has run.
        connectMoverButton = EntryMainHelper.createTextButton("Connect", "connectSampleMover",
            () -> {
                new ConnectProgressAction.ConnectMover(getFrame(), "Connect") {
                    @Override
                    public void afterConnectionInProgress(BreezeProgress progress, SampleMover mover) {
                        updateSampleMoverPanel(mover);
                    }
                };
            });
        connectMoverButton.setBackground(BreezeTheme.getInstance().getWizardFinishButtonBackground());
        connectMoverButton.setDescForegroundReal(BreezeTheme.getInstance().getWizardFinishButtonForeground());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(12,20,0,0);
        controlPanel.add(connectMoverButton, gridBagConstraints);

        // The cast depends on updateSampleMoverPanel showing this button only for a connected
        // mover that came from the combo selection. After disconnecting, the refresh hides this
        // button and shows Connect again.
        disconnectMoverButton = EntryMainHelper.createTextButton("Disconnect", "disconnectSampleMover",
            () -> {
                SampleMover mover = (SampleMover) sampleMoverComboBox.getSelectedItem();
                mover.disconnect(BreezeProgressManager.createEmpty());
                updateSampleMoverPanel(mover);
            });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(12,20,0,0);
        controlPanel.add(disconnectMoverButton, gridBagConstraints);


        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        panel.add(controlPanel, gridBagConstraints);

        sampleMoverSettingsPanel.setOpaque(false);
        sampleMoverSettingsPanel.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(10,20,0,10);
        panel.add(sampleMoverSettingsPanel, gridBagConstraints);



        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(20,20,0,0);
        panel.add(sampleMoverInformationPanel, gridBagConstraints);

        // Visible only while the shown mover is connected, so the selected item is a SampleMover
        // here.
        refreshMoverButton =  EntryMainHelper.createTextButton("Refresh", "refreshSampleMover",
            () -> reloadHardwareInformation((SampleMover) sampleMoverComboBox.getSelectedItem()));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10,35,0,0);
        panel.add(refreshMoverButton, gridBagConstraints);


        // Index 0 is the placeholder that showEntry falls back to when no mover is active.
        sampleMoverComboBox.addItem(noSampleMover);
        sampleMoverComboBox.addSeparator();

        for (SampleMover mover : HardwareRegistry.getInstance().getSampleMoverList())
            sampleMoverComboBox.addItem(mover);

        // Registered after the items are added, so filling the list cannot switch the registry's
        // active mover.
        sampleMoverComboBox.addItemListener(this::sampleMoverComboBoxItemStateChanged);

        // An invisible filler at a far row with full weight takes up all spare space, which keeps
        // the real rows packed at the top left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 100;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        panel.add(new JLabel(""), gridBagConstraints);

        initiating = false;
    }

    /**
     * JComboBox fires a DESELECTED event for the old item as well, so only SELECTED is handled.
     * Any selection that is not a SampleMover, such as the placeholder string, clears the
     * registry's active mover and blanks the panel.
     */
    private void sampleMoverComboBoxItemStateChanged(ItemEvent evt) {
        if (!initiating && evt.getStateChange() == ItemEvent.SELECTED) {
            if (sampleMoverComboBox.getSelectedItem() instanceof SampleMover) {
                SampleMover mover = (SampleMover) sampleMoverComboBox.getSelectedItem();
                HardwareRegistry.getInstance().switchToSampleMover(mover);
                updateSampleMoverPanel(mover);
            }
            else {
                HardwareRegistry.getInstance().switchToSampleMover(null);
                updateSampleMoverPanel(null);
            }
        }
    }


    @Override
    public String getType() {
        return "Stage";
    }

    /**
     * When the runtime is local, this returns the registry's active mover rather than the combo
     * selection. In every other case it returns fixed text.
     */
    @Override
    public String toString() {
        if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
            SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
            return mover != null ? mover.toString() : noSampleMover;
        }
        else
            return "Remote sample mover";
    }

    /**
     * Selecting the registry's mover, or the placeholder at index 0 when there is none, keeps the
     * combo box in line with mover changes made outside this view.
     */
    @Override
    public void showEntry(Object tag, Object db) {

        SampleMover mover = HardwareRegistry.getInstance().getSampleMover();
        if (mover != null) {
            // for gui test: the connected entries may not be restored already,
            // so be sure it is in the list
            if (WorkspaceManager.GUITEST && !sampleMoverComboBox.hasItem(mover))
                sampleMoverComboBox.addItem(mover);
            sampleMoverComboBox.setSelectedItemAndTrigger(mover);
        }
        else
            sampleMoverComboBox.setSelectedItemAndTrigger(sampleMoverComboBox.getItemAt(0));

        setVisible(true);
    }


    /**
     * Rebuilds everything that depends on the chosen mover; a null mover means "none". The
     * settings sub-panel is cleared first and refilled only when the combo selection is a mover
     * that supplies its own panel.
     */
    private void updateSampleMoverPanel(SampleMover mover) {
        sampleMoverSettingsPanel.removeAll();

        if (sampleMoverComboBox.getSelectedItem() instanceof SampleMover) {
            if (mover instanceof SampleMover.SettingsPanelSampleMover) {
                 JPanel panel = ((SampleMover.SettingsPanelSampleMover) mover)
                     .getSettingsPanel(getFrame(),
                         new Hardware.SettingsPanelCallback() {
                             @Override
                             public void reloadInformation() {
                                 reloadHardwareInformation(mover);
                             }

                             @Override
                             public void reloadSubsequentTabs() {
                             }

                             @Override
                             public void clearReferenceCache() {
                             }

                             @Override
                             public void setEnabled(boolean flag) {
                                 connectMoverButton.setEnabled(flag);
                             }
                         });
                sampleMoverSettingsPanel.add(panel, BorderLayout.CENTER);
            }
        }
        reloadHardwareInformation(mover);
        mainpanel.repaintEntryList();

        // Required after removeAll and add so the layout picks up the replaced settings panel.
        sampleMoverSettingsPanel.revalidate();

        // A connected mover shows Disconnect, Refresh and the information list. A known but
        // disconnected mover shows only Connect. With null, for example the placeholder, all four
        // are hidden.
        if (mover != null && mover.isConnected()) {
            connectMoverButton.setVisible(false);
            disconnectMoverButton.setVisible(true);
            refreshMoverButton.setVisible(true);
            sampleMoverInformationPanel.setVisible(true);
        }
        else {
            connectMoverButton.setVisible(mover != null);
            disconnectMoverButton.setVisible(false);
            refreshMoverButton.setVisible(false);
            sampleMoverInformationPanel.setVisible(false);
        }
        repaint();
    }


    /**
     * Supplies the camera used for the calculated recording speed line.
     */
    private Camera getSelectedCamera() {
        return ((MaintenancePanel) mainpanel).getSelectedCamera();
    }


    /**
     * Builds the list only for a connected mover. Otherwise an empty list is set, which clears
     * earlier entries. The side panel and entry list are refreshed in both cases.
     */
    private void reloadHardwareInformation(final SampleMover mover) {
        InformationPanel.InformationList information = new InformationPanel.InformationList();
        if (mover != null && mover.isConnected()) {
            // A mover that is also a RemoteCamera adds its own entries first.
            if (mover instanceof RemoteCamera) {
                ((RemoteCamera) mover).add(information);
            }
            if (SampleMover.isTray(mover))
                information.add("Type", mover.getType());
            LengthValue min = mover.minLength();
            // Any non-zero minimum is listed, negative ones included. The maximum is listed only
            // when it is positive.
            if (min.value != 0) {
                information.add("Min length", min.toString());
            }
            LengthValue max = mover.maxLength();
            if (max.value > 0) {
                information.add("Max length", max.toString());
            }
            information.add("Max speed", mover.maxSpeed().toString());

            information.add("Travel speed", mover.movementSpeed().toString());

            Camera camera = getSelectedCamera();

            String unit = mover.getUnit();

            // The speed comes from the active camera together with the mover's unit. A
            // disconnected camera gives explanatory text in place of a number.
            information.add("Calculated recording speed", (camera.isConnected() ? Speed.withUnit(camera, unit).toString() : "Camera not connected") + " (using the active camera's Frame rate and Field of view)");

            if (SampleMover.isTray(mover))
                information.add("Current position", RtDataFormat.toString(mover.getPosition()));

            ComPort comPort = mover.getComPort();
            // Listed only when a port is assigned and its name is not empty.
            if (comPort != null && !comPort.name.isEmpty()) {
                information.add("COM port", comPort.name);
            }
            // The mover appends its own extra entries last, after the common ones.
            mover.addAddtionalInformation(information);
        }
        sampleMoverInformationPanel.setInformation(information);

        ((MaintenancePanel) mainpanel).reloadHardwareSidePanel();
        mainpanel.repaintEntryList();
    }
}

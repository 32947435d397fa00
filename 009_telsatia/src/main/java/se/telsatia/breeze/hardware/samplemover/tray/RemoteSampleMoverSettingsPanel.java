/*
 * Builds the Swing settings panel for a remote sample mover. The constructor adds connection-time
 * fields only while the mover is disconnected. A caller then invokes addAdvancedAndFill() to
 * append the mode selector, an Advanced section and a bottom filler. Each field's callback writes
 * straight into the mover's settings, and some of them ask the listener to reload displayed
 * information.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.GridBagLayout;
import java.util.Arrays;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.hardware.ComPortComboBox;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;

public class RemoteSampleMoverSettingsPanel extends JPanel {
    /**
     * Set by the constructor and read later by addAdvancedAndFill(), which therefore relies on the
     * constructor having run first.
     */
    private RemoteSampleMover<? extends RemoteSampleMoverSettings> sampleMover;

    public RemoteSampleMoverSettingsPanel(RemoteSampleMover<? extends RemoteSampleMoverSettings> sampleMover1, Hardware.SettingsPanelCallback listener, boolean showAllSettings) {
        setLayout(new GridBagLayout());
        sampleMover = sampleMover1;

        // The port, homing direction and mode can only be edited while disconnected. Once
        // connected, none of these fields are added.
        if (!sampleMover1.isConnected()) {
            InputFieldHelper.addPanel(this, new ComPortComboBox("Serial port", sampleMover1.getSettings().port(), true, port -> sampleMover1.getSettings().changePort(port)));

            // The homing direction picker appears only when the caller asks for all settings; both
            // simulator movers pass false.
            if (showAllSettings) {
                InputFieldHelper.addPanel(this, new BreezeComboBoxInputField<>("Homing direction", Arrays.asList(RemoteMotor.MotorDirection.Reverse, RemoteMotor.MotorDirection.Forward), sampleMover1.getSettings().homingDirection(), dir -> {
                    sampleMover = sampleMover1;
                    sampleMover1.getSettings().changeHomingDirection(dir);
                }));
            }

            if (BreezeFrame.isModeFeature()) {
                InputFieldHelper.addPanel(this, new BreezeComboBoxInputField<>("Mode", RemoteSampleMoverSettings.Mode.list(), sampleMover1.getSettings().reflectanceTransmittanceMode(), mode -> {
                    sampleMover1.getSettings().setTransmittanceReflectanceMode(mode);
                }));
            }
        }

        setOpaque(false);
    }

    /**
     * Appends the remaining content in a fixed order: the mover mode field, the expanded Advanced
     * section, an optional More section inside it, and finally the bottom fill panel. The fill
     * panel goes last so it follows every added field.
     */
    public CollapsePanel addAdvancedAndFill(Hardware.SettingsPanelCallback listener) {
        if (BreezeFrame.isModeFeature()) {
            InputFieldHelper.addPanel(this, new MoverMode.MoverModeInputField(MoverMode.list(), sampleMover.getSettings().getMode(), mode -> sampleMover.getSettings().setMode(mode)));
        }

        CollapsePanel advancedPanel = createAdvancedPanel(sampleMover, listener, false);
        InputFieldHelper.addPanel(this, advancedPanel);

        // The manual button is offered only for movers that do not home automatically on connect.
        // Its label reads Set zero for rotation movers and Homing for the others, and either way
        // it calls home().
        if (!sampleMover.automaticHomingOnConnect()) {
            CollapsePanel morePanel = new CollapsePanel("More");
            morePanel.addPanelNoFillHorizontal(EntryMainHelper.createTextButton(sampleMover.getType().isRotation() ? "Set zero" : "Homing", () -> sampleMover.home()));
            advancedPanel.addPanel(morePanel);
        }

        InputFieldHelper.addBottomFillPanel(this);
        return advancedPanel;
    }

    /**
     * Every field is seeded from the settings at build time, so values changed elsewhere
     * afterwards are not shown until the panel is rebuilt.
     */
    public static CollapsePanel createAdvancedPanel(RemoteSampleMover<? extends RemoteSampleMoverSettings> sampleMover, Hardware.SettingsPanelCallback listener, boolean collapsed) {
        CollapsePanel collapsePanel = new CollapsePanel("Advanced");
        collapsePanel.setUnitWidth(40);
        collapsePanel.setCollapsed(collapsed);
        collapsePanel.addPanel(new BreezeCheckBox("Take automatic white reference on \"White reference location\"", sampleMover.getSettings().useWhiteRefLocation(), useWhiteRefLocation -> sampleMover.getSettings().changeUseWhiteRefLocation(useWhiteRefLocation)));

        PositionInputField.TrayCallback trayCallback = new PositionInputField.TrayCallback() {
            @Override
            public void moveToPosition(float position) {
                // Position fields drive the motor to the typed position as an absolute Forward
                // move at the configured movement speed, then ask the listener to refresh.
                sampleMover.getRemoteMotor().move(sampleMover.getSettings().movementSpeed(), position, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
                listener.reloadInformation();
            }

            @Override
            public void stop() {
                sampleMover.getRemoteMotor().stopMotor();
            }
        };

        // Max length and movement speed edits refresh the listener after saving; the location
        // fields below save without a refresh.
        collapsePanel.addPanel(new SampleMover.MaxLengthInputField(sampleMover.getSettings().maxLength(), sampleMover), newLength -> {
            sampleMover.getSettings().changeMaxLength(newLength.getValueFloat());
            listener.reloadInformation();
        });

        collapsePanel.addPanel(new SampleMover.MovementInputField(sampleMover.getSettings().movementSpeed(), sampleMover), newMovementSpeed -> {
            sampleMover.getSettings().changeMovementSpeed(newMovementSpeed.getValueFloat());
            listener.reloadInformation();
        });

        collapsePanel.addPanel(new PositionInputField("Focus location", sampleMover.getSettings().focusLocation(), trayCallback, sampleMover), newLocation -> sampleMover.getSettings().changeFocusLocation(newLocation.getValueFloat()));
        collapsePanel.addPanel(new PositionInputField("White reference location", sampleMover.getSettings().whiteRefLocation(), trayCallback, sampleMover), newLocation -> sampleMover.getSettings().changeWhiteRefLocation(newLocation.getValueFloat()));
        // The scan length is a plain number in the mover's unit, without move or stop buttons,
        // because it is a length rather than a position.
        collapsePanel.addPanel(new BreezeInputField.Number("White reference scan length", sampleMover.getSettings().whiteRefScanLength(), sampleMover.getUnit()), newLength -> sampleMover.getSettings().changeWhiteRefScanLength(newLength.getValueFloat()));
        collapsePanel.addPanel(new PositionInputField("Scan start location", sampleMover.getSettings().scanStartLocation(), trayCallback, sampleMover), newLocation -> sampleMover.getSettings().changeScanStartLocation(newLocation.getValueFloat()));
        collapsePanel.addPanel(new PositionInputField("Return location", sampleMover.getSettings().returnLocation(), trayCallback, sampleMover), newLocation -> sampleMover.getSettings().changeReturnLocation(newLocation.getValueFloat()));
        return collapsePanel;
    }
}

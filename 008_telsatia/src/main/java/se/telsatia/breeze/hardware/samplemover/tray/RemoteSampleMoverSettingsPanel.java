/*
 * Builds the Swing editors for a remote sample mover's settings, with each editor writing its new
 * value straight into the mover's RemoteSampleMoverSettings. The constructor adds the serial port,
 * an optional homing direction and, with the mode feature on, a reflectance or transmittance
 * combo, but only while the mover is disconnected. addAdvancedAndFill then appends the mover-mode
 * selector, the collapsible Advanced section, a homing button when needed and a bottom filler, so
 * it belongs after the constructor. The static createAdvancedPanel builds the Advanced section,
 * whose position fields move hardware through SampleMoverTrayCallback, which looks up the motor to
 * drive each time it is used.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.function.Function;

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
     * Kept so addAdvancedAndFill can reach the same mover after construction.
     */
    private RemoteSampleMover<? extends RemoteSampleMoverSettings> sampleMover;

    public RemoteSampleMoverSettingsPanel(RemoteSampleMover<? extends RemoteSampleMoverSettings> sampleMover, Hardware.SettingsPanelCallback callback, boolean showHomingDirection) {
        setLayout(new GridBagLayout());
        this.sampleMover = sampleMover;
        // Port, homing direction and mode are offered only while disconnected; a connected mover
        // shows none of these three.
        if (!sampleMover.isConnected()) {
            // The chosen port is saved with changePort as soon as the combo changes.
            InputFieldHelper.addPanel(this, new ComPortComboBox("Serial port", sampleMover.getSettings().port(), true, port -> sampleMover.getSettings().changePort(port)));

            if (showHomingDirection) {
                // Reverse is listed before Forward, and the pick is saved through
                // changeHomingDirection, which flips signed locations in the settings.
                InputFieldHelper.addPanel(this,
                        new BreezeComboBoxInputField<>("Homing direction",
                                Arrays.asList(RemoteMotor.MotorDirection.Reverse, RemoteMotor.MotorDirection.Forward),
                                sampleMover.getSettings().homingDirection(),
                                direction -> {
                                    this.sampleMover = sampleMover;
                                    this.sampleMover.getSettings().changeHomingDirection(direction);
                                })
                );

            }

            // The Mode combo exists only when the mode feature is on.
            if (BreezeFrame.isModeFeature()) {
                InputFieldHelper.addPanel(this,
                        new BreezeComboBoxInputField<>("Mode",
                                            RemoteSampleMoverSettings.Mode.list(),
                                            sampleMover.getSettings().reflectanceTransmittanceMode(),
                                            mode -> {
                                                sampleMover.getSettings().setTransmittanceReflectanceMode(mode);
                                            }));
            }
        }

        // Not opaque, so the parent's background shows behind the fields.
        setOpaque(false);
    }

    /**
     * The Advanced section is built expanded here, and the same section is returned so a caller
     * can add more to it.
     */
    public CollapsePanel addAdvancedAndFill(Hardware.SettingsPanelCallback callback) {
        if (BreezeFrame.isModeFeature()) {
            InputFieldHelper.addPanel(this, new MoverMode.MoverModeInputField<>(MoverMode.list(),
                    sampleMover.getSettings().getMode(),
                    mode -> sampleMover.getSettings().setMode(mode)));
        }

        CollapsePanel advanced = createAdvancedPanel(sampleMover, callback, false);
        InputFieldHelper.addPanel(this, advanced);

        // The extra section appears only when the mover does not home on connect; rotation movers
        // label the button "Set zero", others "Homing".
        if (!sampleMover.automaticHomingOnConnect()) {
            CollapsePanel more = new CollapsePanel("More");
            more.addPanelNoFillHorizontal(EntryMainHelper.createTextButton(sampleMover.getType().isRotation() ? "Set zero" : "Homing", () -> sampleMover.home()));
            advanced.addPanel(more);
        }

        InputFieldHelper.addBottomFillPanel(this);
        return advanced;
    }

    /**
     * Static so the Advanced section can be built for any remote mover; collapsed sets its
     * starting state.
     */
    public static CollapsePanel createAdvancedPanel(RemoteSampleMover<? extends RemoteSampleMoverSettings> mover,
                                                                   Hardware.SettingsPanelCallback callback, boolean collapsed) {
        CollapsePanel advancedPanel = new CollapsePanel("Advanced");
        advancedPanel.setUnitWidth(40);
        advancedPanel.setCollapsed(collapsed);
        // The checkbox text depends on whether the white reference motor is connected when the
        // panel is built and does not update afterwards.
        String whiteRefWithMotor = RemoteSampleMover.isConnected(mover.getWhiteReferenceMotor()) ?
                "Take automatic white reference with white reference motor" :
                "Take automatic white reference on \"White reference location\"";
        BreezeCheckBox useWhiteRefCheckBox = new BreezeCheckBox(whiteRefWithMotor, mover.getSettings().useWhiteRefLocation(), use -> mover.getSettings().changeUseWhiteRefLocation(use));
        advancedPanel.addPanel(useWhiteRefCheckBox);
        SampleMoverTrayCallback trayCallback = new SampleMoverTrayCallback(mover, callback, RemoteSampleMover::getRemoteMotor);
        // True when disconnected, or when connected and enabled; a connected but disabled mover
        // hides max length, speed, focus, scan start and return fields, while both white reference
        // fields always show.
        boolean positionsEnabled = !mover.isConnected() || mover.isEnabled();
        if (positionsEnabled) {
            SampleMover.MaxLengthInputField maxLength = new SampleMover.MaxLengthInputField(mover.getSettings().maxLength(), mover);
            // Max length and speed changes also call reloadInformation so other displayed data is
            // refreshed; the position fields below only save.
            advancedPanel.addPanel(maxLength, event -> {
                mover.getSettings().changeMaxLength(event.getValueFloat());
                callback.reloadInformation();
            });

            SampleMover.MovementInputField movementSpeed = new SampleMover.MovementInputField(mover.getSettings().movementSpeed(), mover);
            advancedPanel.addPanel(movementSpeed, event -> {
                mover.getSettings().changeMovementSpeed(event.getValueFloat());
                callback.reloadInformation();
            });

            advancedPanel.addPanel(new PositionInputField("Focus location", mover.getSettings().focusLocation(), trayCallback, mover), event -> mover.getSettings().changeFocusLocation(event.getValueFloat()));
        }

        // This callback picks the white reference motor when it is connected and the main motor
        // otherwise, checked on each move rather than once.
        advancedPanel.addPanel(new PositionInputField("White reference location",
                        mover.getSettings().whiteRefLocation(),
                        new SampleMoverTrayCallback(mover, callback, (m) -> RemoteSampleMover.isConnected(m.getWhiteReferenceMotor()) ? m.getWhiteReferenceMotor() : m.getRemoteMotor()),
                        mover),
                event -> mover.getSettings().changeWhiteRefLocation(event.getValueFloat()));
        // A plain number field, with no move or stop controls, in the mover's own unit.
        advancedPanel.addPanel(new BreezeInputField.Number("White reference scan length", mover.getSettings().whiteRefScanLength(), mover.getUnit()), event -> mover.getSettings().changeWhiteRefScanLength(event.getValueFloat()));

        if (positionsEnabled) {
            advancedPanel.addPanel(new PositionInputField("Scan start location",
                            mover.getSettings().scanStartLocation(),
                            trayCallback,
                            mover),
                    event -> mover.getSettings().changeScanStartLocation(event.getValueFloat()));

            advancedPanel.addPanel(new PositionInputField("Return location",
                            mover.getSettings().returnLocation(),
                            trayCallback,
                            mover),
                    event -> mover.getSettings().changeReturnLocation(event.getValueFloat()));
        }

        return advancedPanel;
    }

    /**
     * Connects a position field to a real motor: moving goes to an absolute position at the stored
     * movement speed, and stopping halts the same resolved motor.
     */
    public static class SampleMoverTrayCallback implements PositionInputField.TrayCallback {
        private final RemoteSampleMover<?> sampleMover;
        private final Hardware.SettingsPanelCallback callback;
        private final Function<RemoteSampleMover<?>, RemoteMotor> motorResolver;
        public SampleMoverTrayCallback(RemoteSampleMover<?> sampleMover, Hardware.SettingsPanelCallback callback, Function<RemoteSampleMover<?>, RemoteMotor> motorResolver) {
            this.sampleMover = sampleMover;
            this.callback = callback;
            this.motorResolver = motorResolver;
        }

        /**
         * The resolver is applied on every call, so a motor connected or replaced after the panel
         * was built is still used.
         */
        private RemoteMotor getMotor() {
            return motorResolver.apply(sampleMover);
        }

        @Override
        public void moveToPosition(float position) {
            // Always Forward in Absolute mode, so the position is a target rather than a distance;
            // with no motor nothing moves, but the reload below still runs.
            RemoteMotor motor = getMotor();
            if (motor != null) {
                motor.move(sampleMover.getSettings().movementSpeed(), position, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
            }

            // A null callback is allowed and skips the refresh.
            if (callback != null) {
                callback.reloadInformation();
            }
        }

        @Override
        public void stop() {
            // Stops only the motor the resolver gives now, which may differ from the one that
            // started moving if the white reference motor connected in between.
            RemoteMotor motor = getMotor();
            if (motor != null) {
                motor.stopMotor();
            }
        }
    }
}

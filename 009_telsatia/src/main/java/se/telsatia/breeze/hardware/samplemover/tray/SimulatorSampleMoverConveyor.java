/*
 * Provides a simulated conveyor-style sample mover built on the remote sample mover base, with its
 * own settings subclass and its own property node name. Its settings panel reuses the shared
 * remote panel without the homing direction field. Continuous running is passed straight to the
 * remote motor.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.hardware.Conveyor;

public class SimulatorSampleMoverConveyor extends RemoteSampleMover<SimulatorSampleMoverConveyor.SimulatorSampleMoverConveyorRemoteSettings> implements Conveyor {
    /**
     * Only read by hasWhiteRefState(); nothing here assigns it, so it stays false.
     */
    private boolean hasWhiteRefState;

    public SimulatorSampleMoverConveyor() {
        super("TestSampleMoverConveyor");
    }

    @Override
    public String toString() {
        return "Telsatia Simulator Conveyor";
    }

    @Override
    public String getXmlNodeName() {
        return "testSampleMoverConveyor";
    }

    @Override
    protected SimulatorSampleMoverConveyorRemoteSettings createSettings() {
        return new SimulatorSampleMoverConveyorRemoteSettings(this);
    }

    @Override
    public boolean hasWhiteRefState() {
        return hasWhiteRefState;
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback listener) {
        // Passing false for showAllSettings leaves out the homing direction picker, and
        // addAdvancedAndFill() must follow to add the Advanced section.
        RemoteSampleMoverSettingsPanel panel = new RemoteSampleMoverSettingsPanel(this, listener, false);
        panel.addAdvancedAndFill(listener);

        return panel;
    }

    @Override
    public boolean isConveyor() {
        return true;
    }

    @Override
    public void runContinuously(Speed movementSpeed) {
        // Hands the speed straight to the inherited remote motor with no settings lookup or
        // conversion.
        remoteMotor.runContinuously(movementSpeed);
    }

    /**
     * Adds nothing to the base settings; it exists so the generic type parameter of the mover has
     * its own settings class.
     */
    public static class SimulatorSampleMoverConveyorRemoteSettings extends RemoteSampleMoverSettings {
        public SimulatorSampleMoverConveyorRemoteSettings(RemoteSampleMover<SimulatorSampleMoverConveyorRemoteSettings> mover1) {
            super(mover1);
        }
    }
}

/*
 * Provides a simulated tray-style sample mover on the remote sample mover base, with its own
 * settings subclass, property node name and settings panel. Its only state of its own is a mutable
 * flag reported through isAlaskaCoreScanner(), which starts false.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;

public class SimulatorSampleMoverTray extends RemoteSampleMover<SimulatorSampleMoverTray.SimulatorSampleMoverTrayRemoteSettings> {
    /**
     * Starts false and changes only through setAlaskaCoreScanner(), and it is not persisted to the
     * properties.
     */
    private boolean alaskaCoreScanner = false;

    public SimulatorSampleMoverTray() {
        super("TestSampleMoverTray");
    }

    @Override
    public String toString() {
        return "Telsatia Simulator Tray";
    }

    @Override
    public String getXmlNodeName() {
        return "testSampleMoverTray";
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback listener) {
        // Same layout as the simulator conveyor: no homing direction picker, then the advanced
        // section and the bottom filler added by addAdvancedAndFill().
        RemoteSampleMoverSettingsPanel panel = new RemoteSampleMoverSettingsPanel(this, listener, false);
        panel.addAdvancedAndFill(listener);

        return panel;
    }

    @Override
    protected SimulatorSampleMoverTrayRemoteSettings createSettings() {
        return new SimulatorSampleMoverTrayRemoteSettings(this);
    }

    public void setAlaskaCoreScanner(boolean alaskaCoreScanner) {
        this.alaskaCoreScanner = alaskaCoreScanner;
    }

    @Override
    public boolean isAlaskaCoreScanner() {
        return alaskaCoreScanner;
    }

    /**
     * An empty subclass of the base settings whose type matches the mover's generic parameter.
     */
    public static class SimulatorSampleMoverTrayRemoteSettings extends RemoteSampleMoverSettings {
        public SimulatorSampleMoverTrayRemoteSettings(RemoteSampleMover<SimulatorSampleMoverTrayRemoteSettings> mover1) {
            super(mover1);
        }
    }
}

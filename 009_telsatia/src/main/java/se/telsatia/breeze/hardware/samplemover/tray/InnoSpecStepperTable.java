/*
 * Configures a stepper table driven through the remote sample mover under the device name
 * StepperTableNtMotor. It uses its own motor naming, reverse default homing and a settings panel
 * that only adds the advanced section.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;

public class InnoSpecStepperTable extends RemoteSampleMover<InnoSpecStepperTable.InnoSpecTableSettings> {
    public InnoSpecStepperTable() {
        super("StepperTableNtMotor");
    }

    @Override
    public String toString() {
        return "INNO-SPEC Speccer";
    }

    @Override
    public String getXmlNodeName() {
        return "InnoSpecStepperTable";
    }

    /**
     * The motor gets this table's display name, "INNO-SPEC Speccer", as its second constructor
     * argument.
     */
    @Override
    protected RemoteMotor createRemoteMotor(String motorName) {
        return new RemoteMotor(motorName, toString());
    }

    @Override
    protected InnoSpecTableSettings createSettings() {
        return new InnoSpecTableSettings(this);
    }

    @Override
    public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
        RemoteSampleMoverSettingsPanel settingsPanel = new RemoteSampleMoverSettingsPanel(this, callback, false);
        CollapsePanel advancedPanel = settingsPanel.addAdvancedAndFill(callback);
        // While disconnected, an empty label is added inside the advanced section.
        if (!isConnected()) {
            InputFieldHelper.addPanel(advancedPanel.getPanel(), new BreezeLabel(""));
        }

        return settingsPanel;
    }

    public static class InnoSpecTableSettings extends RemoteSampleMoverSettings {
        public InnoSpecTableSettings(RemoteSampleMover sampleMover) {
            super(sampleMover);
        }

        /**
         * Homing defaults to the reverse direction for this table.
         */
        @Override
        protected RemoteMotor.MotorDirection getDefaultHomingDirection() {
            return RemoteMotor.MotorDirection.Reverse;
        }
    }
}

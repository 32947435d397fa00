/*
 * Presents the Schneider motor tray with its own display and XML node names, and builds its
 * settings from fixed constructor values.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import se.telsatia.breeze.hardware.samplemover.tray.schneidermotor.SchneiderMotorTrayRemote;

public class LabScanner extends SchneiderMotorTrayRemote {
    @Override
    public String toString() {
        return "Specim Lab Scanner";
    }

    @Override
    public String getXmlNodeName() {
        return "LabScanner";
    }

    @Override
    protected SchneiderMotorTrayRemote.SchneiderMotorTrayRemoteSettings createSettings() {
        return new SchneiderMotorTrayRemote.SchneiderMotorTrayRemoteSettings(this, 5000, 2500000, 50, 0);
    }

}

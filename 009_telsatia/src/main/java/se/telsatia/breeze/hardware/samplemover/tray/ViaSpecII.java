/*
 * Defines a Schneider-motor remote tray variant that reports a white reference state, uses fixed
 * constructor numbers for its settings, and gives separate display and XML names.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import se.telsatia.breeze.hardware.samplemover.tray.schneidermotor.SchneiderMotorTrayRemote;

public class ViaSpecII extends SchneiderMotorTrayRemote {

  @Override
  public boolean hasWhiteRefState() {
    return true;
  }

  @Override
  public String toString() {
    return "ViaSpec II";
  }

  /**
   * Unlike toString, the XML node name has no space.
   */
  @Override
  public String getXmlNodeName() {
    return "ViaSpecII";
  }

  @Override
  protected SchneiderMotorTrayRemoteSettings createSettings() {
    return new SchneiderMotorTrayRemoteSettings(this, 20000, 500_000, 30, 1);
  }
}

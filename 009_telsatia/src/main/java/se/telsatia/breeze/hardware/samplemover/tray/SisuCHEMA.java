/*
 * Specialises the Schneider-motor remote tray with a white-reference state, display and XML names,
 * and fixed motor settings.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import se.telsatia.breeze.hardware.samplemover.tray.schneidermotor.SchneiderMotorTrayRemote;

public class SisuCHEMA extends SchneiderMotorTrayRemote {

	@Override
	public boolean hasWhiteRefState() {
		return true;
	}

	@Override
	public String toString() {
		return "Specim SisuCHEMA";
	}

	@Override
	public String getXmlNodeName() {
		return "SisuCHEMA";
	}

	@Override
	protected SchneiderMotorTrayRemoteSettings createSettings() {
		return new SchneiderMotorTrayRemoteSettings(this, 5000, 1000000, 50, 1);
	}

}

/*
 * Settings bound to a remote camera of this settings type; the scan mode always reports fixed
 * length.
 */
package se.telsatia.breeze.hardware.camera;

import se.telsatia.breeze.hardware.camera.component.IScanMode;

public class SonyCameraSettings extends RemoteCameraTypeSettingsWithRoi implements IScanMode {
    public SonyCameraSettings(final RemoteCamera<SonyCameraSettings> camera) {
        super(camera);
    }

    @Override
    public boolean fixedLength() {
		return true;
	}

	/**
	 * Ignores the requested value, so fixedLength keeps returning true after any call.
	 */
	@Override
	public void setFixedLength(final boolean fixedLength) {
	}
}

/*
 * Abstract remote camera settings that add a lookup of every band name the camera reports over
 * TCP.
 */
package se.telsatia.breeze.hardware.camera;

import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public abstract class RemoteCameraTypeSettingsWithRoi<T extends RemoteCameraTypeSettings<T>> extends RemoteCameraTypeSettings<T> {
	public RemoteCameraTypeSettingsWithRoi(RemoteCamera<T> remoteCamera) {
		super(remoteCamera);		
	}
	public BandNames getAllBandNames() {
		// Splits the AllWavelengths property on semicolons; for example, a;b;c gives three names.
		return new BandNames(
				TcpManager.getInstance().getCameraProperty(camera, "AllWavelengths").split(";"));		
	}
}

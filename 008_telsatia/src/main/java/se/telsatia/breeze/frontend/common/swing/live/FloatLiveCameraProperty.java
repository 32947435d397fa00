package se.telsatia.breeze.frontend.common.swing.live;

import org.json.JSONObject;

/**
 * Incoming camera live data is either JSON or [cameraID;MEASUREMENT] as a
 * string, where cameraID is the id of the camera and MEASUREMENT is the
 * measured float value.
 */
public class FloatLiveCameraProperty extends LiveProperty<Float> {
	private final int cameraId;

	public FloatLiveCameraProperty(String name, float value, int cameraId) {
		super(name, 6003, value);
		this.cameraId = cameraId;
	}

	@Override
	public Float transformValue(String value) {
		// JSON input takes the float from Message; plain input must be "id;value", e.g. "3;12.5"
		// yields 12.5.
		if (value.trim().startsWith("{")) {
			JSONObject json = new JSONObject(value);
			return json.getFloat("Message");
		} else {
			return Float.parseFloat(value.split(";")[1]);
		}
	}

	@Override
	public boolean filterMessage(String message) {
		// The JSON branch compares Message itself to the camera id, unlike the plain branch which
		// takes the id before the semicolon.
		if (message.trim().startsWith("{")) {
			JSONObject json = new JSONObject(message);
			return json.getInt("Message") == cameraId;
		} else {
			return Integer.parseInt(message.split(";")[0]) == cameraId;
		}
	}
}

package se.telsatia.breeze.entry.application;

import org.json.JSONObject;

import lombok.Getter;

/**
 * A measurement the runtime has saved, as told in a "Measurement" event: the name of its folder in
 * the group and the camera that took it.
 */
@Getter
public class RuntimeMeasurement {
    /**
     * Folder name of the measurement within the group, as given in the event.
     */
    private final String name;
    private final int cameraId;

    public RuntimeMeasurement(String name, int cameraId) {
        this.name = name;
        this.cameraId = cameraId;
    }

    /**
     * "Name" and "CameraId" are required.
     */
    public static RuntimeMeasurement fromJSON(String content) {
        JSONObject json = new JSONObject(content);
        return new RuntimeMeasurement(json.getString("Name"), json.getInt("CameraId"));
    }
}

/*
 * Reads code-6003 events of the given type with messages "cameraId;value", keeps those for this
 * camera, and stores the second field as text. For example, "3;on" gives "on" for camera 3.
 */
package se.telsatia.breeze.frontend.common.swing.live;

public class LiveEnumCameraProperty extends LiveProperty<String>{

    private final int cameraId;

    public LiveEnumCameraProperty(String type, String initialValue, int cameraId) {
        super(type, 6003, initialValue);
        this.cameraId = cameraId;
    }

    @Override
    public String transformValue(String event) {
        return event.split(";")[1];
    }

    @Override
    public boolean filterMessage(String type) {
        return Integer.parseInt(type.split(";")[0]) == this.cameraId;
    }
}

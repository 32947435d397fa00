/*
 * Tracks one camera's float from code-6003 events of the given type whose messages read
 * "cameraId;value". Only messages whose first field equals cameraId pass, and the second field is
 * converted with RtDataFormat.
 */
package se.telsatia.breeze.frontend.common.swing.live;

import se.telsatia.breeze.common.util.RtDataFormat;

public class FloatLiveCameraProperty extends LiveProperty<Float> {

    private final int cameraId;

    public FloatLiveCameraProperty(String type, float initialValue, int cameraId) {
        super(type, 6003, initialValue);
        this.cameraId = cameraId;
    }

    @Override
    public Float transformValue(String event) {
        return RtDataFormat.toNumberFloat(event.split(";")[1]);
    }

    @Override
    public boolean filterMessage(String event) {
        return Integer.parseInt(event.split(";")[0]) == this.cameraId;
    }
}

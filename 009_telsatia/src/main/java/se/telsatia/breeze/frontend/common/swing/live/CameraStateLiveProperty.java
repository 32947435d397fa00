/*
 * Turns MotorPositionReached events with code 6002 into true, but only when the whole message
 * parses as an integer equal to this camera id. The value starts as false.
 */
package se.telsatia.breeze.frontend.common.swing.live;

public class CameraStateLiveProperty extends LiveProperty<Boolean> {

    private final int cameraId;

    public CameraStateLiveProperty(int cameraId) {
        super("MotorPositionReached", 6002, false);
        this.cameraId = cameraId;
    }

    @Override
    public Boolean transformValue(String event) {
        return true;
    }

    @Override
    public boolean filterMessage(String event) {
        return Integer.parseInt(event) == this.cameraId;
    }
}

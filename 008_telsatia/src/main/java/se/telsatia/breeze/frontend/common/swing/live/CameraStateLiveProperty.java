/*
 * Reports a Boolean live value that turns true when an incoming message names this camera:
 * filterMessage picks the messages that apply, and transformValue maps every accepted payload to
 * true.
 */
package se.telsatia.breeze.frontend.common.swing.live;

import org.json.JSONObject;

public class CameraStateLiveProperty extends LiveProperty<Boolean> {
    private final int cameraId;
    private final String motorGuid;

    public CameraStateLiveProperty(int cameraId, String motorGuid) {
        super("MotorPositionReached", 6002, false);
        this.cameraId = cameraId;
        this.motorGuid = motorGuid;
    }

    @Override
    public Boolean transformValue(String value) {
        return true;
    }

    @Override
    public boolean filterMessage(String message) {
        if (message.trim().startsWith("{")) {
            JSONObject json = new JSONObject(message);
            boolean guidMatched = true;
            // A null motorGuid accepts messages from any motor; otherwise the Guid key must be
            // present and match.
            if (motorGuid != null) {
                guidMatched = json.getString("Guid").equals(motorGuid);
            }
            // In JSON form the camera id is read as a string under Message, so {"Message":"3"}
            // matches camera 3.
            return guidMatched && Integer.parseInt(json.getString("Message")) == cameraId;
        } else {
            // Non-JSON input must be the bare id, such as "3"; any other text makes parseInt
            // throw.
            return Integer.parseInt(message) == cameraId;
        }
    }
}

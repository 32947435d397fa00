/*
 * Tracks a motor position as a Float read from the Message field of JSON messages. A guid can
 * limit the updates to one motor.
 */
package se.telsatia.breeze.frontend.common.swing.live;

import org.json.JSONObject;

public class LiveMotorPosition extends LiveProperty<Float> {
    private final String guid;

    public LiveMotorPosition(String name, float value) {
        // With a null guid, every JSON message passes the filter.
        this(null, name, value);
    }

    public LiveMotorPosition(String guid, String name, float value) {
        super(name, value);
        this.guid = guid;
    }

    @Override
    public boolean filterMessage(String message) {
        if (message.trim().startsWith("{")) {
            JSONObject json = new JSONObject(message);
            boolean guidMatched = true;
            if (guid != null) {
                guidMatched = json.getString("Guid").equals(guid);
            }
            return guidMatched;
        }
        // Non-JSON messages are always rejected, so only JSON input passes this filter.
        return false;
    }

    @Override
    public Float transformValue(String value) {
        JSONObject json = new JSONObject(value);
        return json.getFloat("Message");
    }

}

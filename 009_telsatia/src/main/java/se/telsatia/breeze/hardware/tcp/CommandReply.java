/*
 * Wraps one JSON reply and reads its fields on demand. Every getter except getMessage reads a
 * required key with org.json's get methods, which throw JSONException when the key is missing.
 * getMessage falls back to an empty string instead. isReply counts an object as a reply when it
 * has no "Type" key, or when its "Type" equals "Reply" in any letter case.
 */
package se.telsatia.breeze.hardware.tcp;

import org.json.JSONObject;

public class CommandReply {
    private final JSONObject json;

    public CommandReply(JSONObject json) {
        this.json = json;
    }

    public CommandReply(String json) {
        // Parses the text at once, so text that is not valid JSON fails here rather than in a
        // getter.
        this(new JSONObject(json));
    }

    public String getId() {
        return json.getString("Id");
    }

    public boolean hasSucceded() {
        return json.getBoolean("Success");
    }

    public String getMessage() {
        if (json.has("Message")) {
            return json.getString("Message");
        }
        return "";
    }

    public String getError() {
        return json.getString("Error");
    }

    public int getCode() {
        return json.getInt("Code");
    }

    public String getStackTrace() {
        return json.getString("StackTrace");
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static boolean isReply(JSONObject object) {
        if (object.has("Type")) {
            return "Reply".equalsIgnoreCase(object.getString("Type"));
        } else {
            return true;
        }
    }
}

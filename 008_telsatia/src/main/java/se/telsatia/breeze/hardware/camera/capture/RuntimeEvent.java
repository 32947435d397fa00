/*
 * Wraps one JSON event from the Breeze Runtime event server. The constructor reads the required
 * Event and Code keys and the optional Message and Error keys. The predicates then classify the
 * event by type, message text or code range. handleAsError narrows isError by skipping two known
 * messages, toException turns the event into an unchecked exception, and the static awaitEvent
 * waits up to five seconds for a matching event in a shared list.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.util.Holder;

@Getter
public class RuntimeEvent
{
    private final String type;
    private final String message;
    private final int code;
    private final String error;

    /**
     * Codes 6002 and 6003 mark live-update events; each instance holds its own copy of this set.
     */
    private Set<Integer> liveEventCodes = Set.of(6002, 6003);

    public RuntimeEvent(JSONObject object)
    {
        // org.json's getString and getInt throw JSONException when the key is missing, so Event
        // and Code are mandatory.
        this.type = object.getString("Event");
        this.code = object.getInt("Code");
        // Without a Message key the type doubles as the message, so message is never null after
        // construction.
        if (object.has("Message"))
            this.message = object.getString("Message");
        else
            this.message = type;
        if (object.has("Error"))
            this.error = object.getString("Error");
        else
            this.error = null;
    }

    public boolean isWorkflowLoaded()
    {
        return "WorkflowLoaded".equals(message);
    }

    public boolean isWorkflowListChanged()
    {
        return "WorkflowListChanged".equals(message);
    }

    public boolean isError()
    {
        return type.equals("Error");
    }

    public boolean isWarning()
    {
        return type.equals("Warning");
    }

    public boolean isObject()
    {
        return type.equals("Object") || type.equals("PredictionObject");
    }

    public boolean isLiveUpdateEvent()
    {
        return liveEventCodes.contains(this.code);
    }

    public boolean isMeasurement()
    {
        return type.equals("Measurement");
    }

    /**
     * Example: message "Timeout" with error "disk" gives "Timeout: disk"; a blank message with
     * that error gives ": disk"; no error gives just the message.
     */
    public String getMessageError()
    {
        StringBuilder b = new StringBuilder();
        if (StringUtils.isNotBlank(message))
            b.append(message);
        if (error != null)
        {
            b.append(": ");
            b.append(error);
        }
        return b.toString();
    }


    @Override
    public String toString()
    {
        return type + ":" + message;
    }

    public boolean handleAsError()
    {
        // Errors whose message mentions a frame queue overflow or a camera not streaming are still
        // errors by isError, but callers using this test do not treat them as failures.
        if (isError())
        {
            if (message != null)
            {
                if (message.contains("Frame queue overflow"))
                    return false;
                if (message.contains("Camera not streaming"))
                    return false;
            }
            return true;
        } else
            return false;
    }

    public EventErrorException toException()
    {
        return new EventErrorException(this);
    }

    public static RuntimeEvent awaitEvent(List<RuntimeEvent> events, String type, String message)
    {
        Holder<RuntimeEvent> value = new Holder<>();
        ThreadUtil.awaitOrThrow(() ->
        {
            for (RuntimeEvent e : events)
            {
                // A null message matches any message of the given type; the first match in list
                // order is returned.
                if (e != null && e.getType().equals(type) && (message == null || e.getMessage().equals(message)))
                {
                    value.setValue(e);
                    return true;
                }
            }
            return false;
        }, Time.FiveSeconds, String.format("Timeout waiting for event server event with type '%s' and message '%s'", type, message));
        return value.getValue();
    }


    /**
     * Example: code 5000 or 5999 counts as progress, but 6000 does not.
     */
    public boolean isProgress()
    {
        return this.code < 6000 && this.code >= 5000;
    }

    public static class EventErrorException extends RuntimeException
    {
        public EventErrorException(RuntimeEvent e)
        {
            super(formatMessage(e));
        }

        private static String formatMessage(RuntimeEvent e)
        {
            // Example: error "Busy", code 7001 and message "Error" give "Error in Breeze Runtime -
            // Busy(Code 7001): Error"; a missing error prints as "null".
            return String.format("Error in Breeze Runtime - %s(Code %d): %s", e.error, e.code, e.message);
        }
    }
}

/*
 * Wraps one JSON event from the runtime. The constructor pulls out type, code, message and error,
 * and the predicates classify the event by type string, message text or code range. awaitEvent
 * polls a shared event list for a match, and toException turns an event into a RuntimeException
 * carrying its error, code and message.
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
public class RuntimeEvent {

  private final String type;
  private final String message;
  private final int code;
  private final String error;
  /**
   * The codes that isLiveUpdateEvent reports as live updates.
   */
  private static final Set<Integer> LIVE_EVENT_CODES = Set.of(6002, 6003);

  /**
   * "Event" and "Code" are required: org.json's getString and getInt throw JSONException when
   * either is absent. "Message" falls back to the type, so message is never null. "Error" stays
   * null when absent.
   */
  public RuntimeEvent(JSONObject json) {
    this.type = json.getString("Event");
    this.code = json.getInt("Code");
    if (json.has("Message")) {
      this.message = json.getString("Message");
    } else {
      this.message = type;
    }

    if (json.has("Error")) {
      this.error = json.getString("Error");
    } else {
      this.error = null;
    }
  }

  /**
   * Compares the message, not the type, so an event matches whatever its type if its message is
   * exactly this word.
   */
  public boolean isWorkflowLoaded() {
    return "WorkflowLoaded".equals(message);
  }

  public boolean isWorkflowListChanged() {
    return "WorkflowListChanged".equals(message);
  }

  public boolean isError() {
    return type.equals("Error");
  }

  public boolean isWarning() {
    return type.equals("Warning");
  }

  public boolean isObject() {
    return type.equals("Object") || type.equals("PredictionObject");
  }

  public boolean isLiveUpdateEvent() {
    return LIVE_EVENT_CODES.contains(code);
  }

  public boolean isMeasurement() {
    return type.equals("Measurement");
  }

  /**
   * A message of "Load failed" with an error of "disk" gives "Load failed: disk". A blank message
   * with the same error gives ": disk". An event with no error gives the message alone.
   */
  public String getMessageError() {
    StringBuilder str = new StringBuilder();
    if (StringUtils.isNotBlank(message)) {
      str.append(message);
    }
    if (error != null) {
      str.append(": ").append(error);
    }
    return str.toString();
  }

  @Override
  public String toString() {
    return type + ":" + message;
  }

  /**
   * Only Error events count. Even those are not handled as errors when their message mentions a
   * frame queue overflow or a camera not streaming.
   */
  public boolean handleAsError() {
    if (isError()) {
      if (message != null) {
        if (message.contains("Frame queue overflow")) {
          return false;
        }
        return !message.contains("Camera not streaming");
      }
      return true;
    }
    return false;
  }

  public EventErrorException toException() {
    return new EventErrorException(this);
  }


  public static class EventErrorException extends RuntimeException {

    public EventErrorException(RuntimeEvent event) {
      super(formatMessage(event));
    }

    private static String formatMessage(RuntimeEvent event) {
      return String.format(
          "Error in Breeze Runtime - %s(Code %d): %s", event.getError(), event.getCode(),
          event.getMessage());
    }
  }

  /**
   * On each poll, scans the list in order and keeps the first event whose type matches and whose
   * message matches exactly, unless message is null. Null entries are skipped. Waits up to five
   * seconds via awaitOrThrow, passing the formatted text as the timeout message.
   */
  public static RuntimeEvent awaitEvent(List<RuntimeEvent> events, String type, String message) {
    Holder<RuntimeEvent> ref = new Holder<>();
    ThreadUtil.awaitOrThrow(() -> {
          for (RuntimeEvent event : events) {
            if (event != null && event.getType().equals(type) && (message == null
                || event.getMessage().equals(message))) {
              ref.setValue(event);
              return true;
            }
          }
          return false;
        }, Time.FiveSeconds,
        String.format("Timeout waiting for event server event with type '%s' and message '%s'",
            type, message));
    return ref.getValue();
  }

  /**
   * True for codes 5000 through 5999. A code of 6000 falls outside the range.
   */
  public boolean isProgress()
  {
    return code >= 5000 && code < 6000;
  }
}

/*
 * Builds a TcpManager with a null argument and uses only its listener bookkeeping.
 * sendEventToAllListeners delivers each event to the listeners added with addListener and to the
 * one set with setListener.
 */
package se.telsatia.breeze.hardware.tcp;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;

/**
 * setListener keeps one replaceable listener beside those added with addListener.
 */
public class TcpManagerListenerTest {

    private static RuntimeEvent event(String message) {
        // The text is placed under "Message", which the listeners read back through getMessage.
        return new RuntimeEvent(new JSONObject().put("Event", "Info").put("Code", 1).put("Message", message));
    }

    @Test
    public void setListenerReplacesTheEarlierOneAndKeepsAddedListeners() {
        TcpManager tcpManager = new TcpManager(null);
        List<String> received = new ArrayList<>();
        tcpManager.addListener(e -> received.add("added:" + e.getMessage()));
        tcpManager.setListener(e -> received.add("first:" + e.getMessage()));
        tcpManager.setListener(e -> received.add("second:" + e.getMessage()));

        tcpManager.sendEventToAllListeners(event("a"));

        // Sorting removes any delivery order between the two kinds of listener. The first set
        // listener must not receive anything once replaced.
        assertThat(received.stream().sorted().toList(), contains("added:a", "second:a"));
    }

    @Test
    public void setListenerNullRemovesTheListener() {
        TcpManager tcpManager = new TcpManager(null);
        List<String> received = new ArrayList<>();
        tcpManager.setListener(e -> received.add(e.getMessage()));
        // Passing null clears the set listener without installing a new one.
        tcpManager.setListener(null);

        tcpManager.sendEventToAllListeners(event("b"));

        assertThat(received, empty());
    }
}

/*
 * Runs a TCP listener on a background thread that accepts one client at a time. Each line the
 * client sends is parsed as a JSONObject and passed to onJson. The base onJson does nothing.
 * EventServer listens on port 4000, turns each object into a RuntimeEvent, calls an optional
 * callback and appends the event to a copy-on-write list that other threads read or wait on.
 * close() ends the loop by clearing running and closing the sockets, which unblocks the thread.
 */
package se.telsatia.breeze;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import se.telsatia.breeze.hardware.camera.capture.RuntimeEvent;

@SuppressWarnings("EmptyMethod")
public class JsonServer implements Closeable {

    private final Thread thread;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private BufferedReader in;
    /**
     * True from accept until a SocketException or the thread's exit.
     */
    private boolean connected = false;
    private boolean running = true;

    private static final boolean debug = false;

    /**
     * Starts a thread that listens on the given port for newline separated JSON objects.
     *
     * @param port
     */
    public JsonServer(int port) {
        // The thread starts inside the constructor, so the socket fields are filled in
        // asynchronously and may still be null right after construction.
        thread = new Thread(() -> {
            try {
                // BindException is a SocketException, so a port already in use prints a stack
                // trace and ends the thread.
                serverSocket = new ServerSocket(port);
                try {
                    // persistent loop (tolerate some exceptions)
                    while (running) {
                        try {
                            // Only one client is served at a time; the next accept happens only
                            // after the current stream ends.
                            clientSocket = serverSocket.accept();
                            connected = true;
                            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

                            // repeating received line
                            String readLine = null;

                            // connection loop
                            while ((readLine = in.readLine()) != null) {
                                // Each line must hold one complete JSON object.
                                onJson(new JSONObject(readLine));
                            }

                        } catch (SocketException ignored) {
                            // Closing the sockets from close() lands here; the outer loop then
                            // checks running again and exits.
                            connected = false;
                        }
                    }
                } finally {
                    serverSocket.close();
                }
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException f) {
                throw new RuntimeException(f);
            } finally {
                connected = false;
            }
        });

        thread.start();
    }

    @SuppressWarnings({"unused", "EmptyMethod"})
    protected void onJson(JSONObject event) {
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void close() {
        // running is cleared before the sockets close, so the SocketException they cause ends the
        // loop instead of leading to another accept.
        running = false;

        if (clientSocket != null) {
            try {
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            } catch (IOException ignored) {
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {

            }
        }

        thread.interrupt();
    }


    /**
     * Always uses port 4000; the callback may be null.
     */
    public static class EventServer extends JsonServer {
        private final List<RuntimeEvent> eventList = new CopyOnWriteArrayList<>();
        private final OnEventCallback callback;

        public interface OnEventCallback {
            void onEvent(RuntimeEvent event);
        }

        public EventServer() {
            this(null);
        }

        public EventServer(OnEventCallback callback) {
            super(4000);
            this.callback = callback;
        }


        @Override
        protected void onJson(JSONObject json) {
            RuntimeEvent event = new RuntimeEvent(json);

            // notify the callback
            if (callback != null) {
                // The callback runs on the server thread before the event is stored.
                callback.onEvent(event);
            }

            // Events are added on the server thread, while awaitEvent and getLastEvent read the
            // same copy-on-write list from other threads.
            eventList.add(event);
        }

        public void awaitEventType(String type) {
            awaitEvent(type, null);
        }

        public void awaitEvent(String type, String message) {
            RuntimeEvent.awaitEvent(eventList, type, message);
        }

        /**
         * Returns null when no event has arrived yet, otherwise the most recently added event.
         */
        public RuntimeEvent getLastEvent() {

            if (eventList.isEmpty()) {
                return null;
            }

            return eventList.get(eventList.size() - 1);
        }
    }
}

/*
 * Defines a polled frame source with connect/disconnect, a per-call getFrame, an end-of-stream
 * flag and a queue that can be sized or cleared, plus an in-memory FakeStream for tests.
 * FakeStream hands back one reusable frame stack holding whatever ShortFrame was last set, reports
 * an empty queue and never ends, and can run a one-shot callback once frames start being pulled.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;

@SuppressWarnings({"UnusedDeclaration", "BooleanMethodIsAlwaysInverted"})
public interface TcpStream {
    void connect();

    void disconnect();

    FrameStack getFrame();

    boolean isEndOfStream();

    int getQueueSize();

    void clearQueue();

    class FakeStream implements TcpStream {
        private final RawFrameStack returnFrame = new RawFrameStack();
        private AfterFrameCallback afterFirstFrameCallback = null;
        private boolean hasReturnedFrame = false;

        @Override
        public void clearQueue() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isEndOfStream() {
            return false;
        }

        /**
         * Returns the same RawFrameStack on every call, never null. A registered callback fires at
         * the start of the second call, not the first, and is then cleared so it runs only once;
         * for calls 1, 2 and 3 it fires only during call 2.
         */
        @Override
        public FrameStack getFrame() {
            FrameStack frame = returnFrame;
            if (hasReturnedFrame && afterFirstFrameCallback != null) {
                afterFirstFrameCallback.afterFrame();
                afterFirstFrameCallback = null;
            }
            hasReturnedFrame = true;
            return frame;
        }

        @Override
        public int getQueueSize() {
            return 0;
        }

        @Override
        public void connect() {
        }


        public void returnFrame(ShortFrame fakeFrame) {
            returnFrame.setRawFrame(fakeFrame);
        }

        public void afterFirstFrame(AfterFrameCallback callback) {
            this.afterFirstFrameCallback = callback;
        }

        public interface AfterFrameCallback {
            void afterFrame();
        }
    }
}

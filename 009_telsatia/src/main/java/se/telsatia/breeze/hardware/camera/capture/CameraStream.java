/*
 * Runs one frame capture at a time over a TCP frame queue. startCapture clears queued frames and
 * creates a Capture, whose constructor tells the camera callbacks to start. Callers then poll
 * grabNextFrameOrTimeout until captureFinished. stopCapture detaches the session and tells the
 * callbacks to stop. The first wait uses the timeout passed to startCapture, and every wait after
 * a received frame uses the static CAPTURE_TIMEOUT_MS, which all instances share. breakStream
 * makes a waiting poll return null.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.hardware.BasicCamera;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.map.common.error.Logg;

public class CameraStream {
    public static final int DEFAULT_CAPTURE_TIMEOUT_FIRST_FRAME_MS = 10000;
    public static final int DEFAULT_CAPTURE_TIMEOUT_MS = 5000;
    public static int CAPTURE_TIMEOUT_FIRST_FRAME_MS = DEFAULT_CAPTURE_TIMEOUT_FIRST_FRAME_MS;
    /**
     * Read each time a frame arrives, so a change affects running captures from their next frame
     * on.
     */
    public static int CAPTURE_TIMEOUT_MS = DEFAULT_CAPTURE_TIMEOUT_MS;

    private final TcpStream streamManager;
    private final TcpStreamCaptureSession.CameraCallbacks cameraCallbacks;

    /* State */
    private Capture captureSession; // The active capture session

    /* Constructor */
    public CameraStream(TcpStream stream, TcpStreamCaptureSession.CameraCallbacks cameraCallbacks) {
        this.streamManager = stream;
        this.cameraCallbacks = cameraCallbacks;
    }


    public void clearIncomingFrameQueue() {
        Logg.trace("Clearing incoming frame queue, count was {}", this.streamManager.getQueueSize());
        this.streamManager.clearQueue();
    }

    public int getCapturedFramesCount() {
        // Falls back to 0 once stopCapture has cleared the session, so the count does not survive
        // a stop.
        return captureSession != null ? captureSession.capturedFramesCount : 0;
    }

    public void startCapture(FrameCount frameCount, int postTriggerTimeoutMs) {
        // A second start without stopCapture in between throws.
        if (this.captureSession != null) {
            throw new RuntimeException("Capture already in progress");
        }
        // Dropping frames queued before the start makes the session's count begin with fresh
        // frames.
        this.streamManager.clearQueue();
        this.captureSession = new Capture(frameCount, postTriggerTimeoutMs);

    }

    public FrameStack grabNextFrameOrTimeout() throws BasicCamera.CaptureFrameTimeoutException {
        if (this.captureSession != null) {
            return this.captureSession.grabNextFrameOrTimeout();
        }
        else {
            throw new RuntimeException("No camera capture started");
        }
    }

    public boolean captureFinished() {
        // Reports true when no session exists, so polling loops also end after a stop.
        return this.captureSession == null || this.captureSession.captureFinished();
    }

    public void stopCapture() {
        // The session is read before the lock and cleared under it, and the callbacks are then
        // notified outside the lock; with no session this throws.
        Capture cacheCaptureSession = captureSession;
        synchronized ( this ) {
            if (captureSession != null) {
                this.captureSession = null;
            }
        }
        if (cacheCaptureSession != null) {
            cacheCaptureSession.stopCapture();
        }
        else {
            throw new RuntimeException("Cant stop capture - not capturing");
        }
    }

    public void breakStream() {
        // Only sets a flag, which the polling loop sees after its next empty poll.
        if(captureSession != null) {
            captureSession.breakStream();
        }
    }

    public class Capture {
        private final FrameCount framesToCapture;
        private boolean finished = false;
        private boolean stopped = false;
        private boolean breakStream = false;
        private int capturedFramesCount = 0;
        private FrameStack lastFrame;
        private int timeOutMs;

        public Capture(FrameCount frameCount, int timeOutMs) {
            this.timeOutMs = timeOutMs;
            this.framesToCapture = frameCount;

            // Creating a Capture is what starts capture on the camera side.
            cameraCallbacks.startCapture(frameCount);
        }

        public boolean captureFinished() {
            return this.finished;
        }

        public FrameStack grabNextFrameOrTimeout() throws BasicCamera.CaptureFrameTimeoutException {
            // Checks the queue about every millisecond; e.g. with postTriggerTimeoutMs 10000 the
            // first frame may take 10 s, then each later one 5 s by default.
            long timeEnterWaitPeriod = System.currentTimeMillis();
            while ( true ) {
                FrameStack nextFrame = streamManager.getFrame();
                if (nextFrame != null) {

                    this.capturedFramesCount++;

                    // A value of 0 or less means no frame limit; with 3, the third frame sets
                    // finished but is still returned.
                    if (this.framesToCapture.value > 0 && this.capturedFramesCount >= this.framesToCapture.value) {
                        this.finished = true;
                    }

                    this.timeOutMs = CAPTURE_TIMEOUT_MS;
                    this.lastFrame = nextFrame;

                    return nextFrame;
                } else {
                    ThreadUtil.sleep(1);
                    long msInWaitPeriod = System.currentTimeMillis() - timeEnterWaitPeriod;
                    if (msInWaitPeriod > this.timeOutMs) {
                        // A timeout ends the session and reports the frames captured against those
                        // requested, plus the last frame number if any arrived.
                        this.finished = true;
                        String lastFrameStr = this.lastFrame != null ? (", last frame number: " + this.lastFrame.getFrameNumber()) : "";
                        throw new BasicCamera.CaptureFrameTimeoutException(this.capturedFramesCount, this.framesToCapture.value, lastFrameStr, timeOutMs);
                    }
                }
                // Reached only after an empty poll, since a received frame returns above; the flag
                // is never cleared, so later calls also return null.
                if(this.breakStream) {
                    this.finished = true;
                    return null;
                }
            }
        }

        public void breakStream() {
            this.breakStream = true;
        }

        public void stopCapture() {
            Logg.trace("CameraStream.Capture.stopCapture()");
            // A second stop throws, but CameraStream clears its field first, so it stops each
            // session only once.
            if (!this.stopped) {
                this.stopped = true;
                cameraCallbacks.stopCapture();
            } else {
                throw new RuntimeException("Cant stop capture - already stopped");
            }
        }
    }

}

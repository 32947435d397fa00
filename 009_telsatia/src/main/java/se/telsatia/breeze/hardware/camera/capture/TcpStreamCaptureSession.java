/*
 * Drives one capture from a TcpStream. runBlocking notifies the capture callback, optionally
 * clears queued frames, starts the camera, then polls frames and passes each to onFrame until the
 * session is stopped. grabNextFrameOrTimeout counts frames and sets the shared stop flag itself
 * once a positive frame count is reached. The callback can also stop the session through the
 * CaptureControl handed to it. Camera stop and onStop always run in the finally block, also after
 * an error is logged, reported and rethrown.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class TcpStreamCaptureSession {
    private final TcpStream stream;
    private final FrameCount frameCount;
    private final Camera.CaptureCallback callback;
    private final Camera.CaptureControl control;
    private int capturedFramesCount = 0;
    private boolean stop = false;
    private final CameraCallbacks cameraCallbacks;
    /**
     * Static and mutable, so every session shares it; it is only consulted when running as the
     * Breeze client.
     */
    public static int CAPTURE_TIMEOUT_MS = 5000;

    public TcpStreamCaptureSession(TcpStream stream, FrameCount frameCount, CameraCallbacks cameraCallbacks, Camera.CaptureCallback callback) {
        this.stream = stream;
        this.frameCount = frameCount;
        this.cameraCallbacks = cameraCallbacks;
        this.callback = callback;
        control = this::stop;
    }

    public void runBlocking() {
        runBlocking(true);
    }

    public void runBlocking(boolean clearQueue) {
        callback.onStart(control);
        if (clearQueue) {
            stream.clearQueue();
        }
        cameraCallbacks.startCapture(frameCount);
        try {
            FrameStack frame;
            do {
                frame = grabNextFrameOrTimeout();
                if (frame != null) {
                    callback.onFrame(frame, control);
                    frame.reuse();
                }
            } while (!stop || (!frameCount.isContinuously() && frame != null && !isAllFramesReceived()));
        } catch (Exception e) {
            Logg.error("Error receiving frame", e);
            callback.onError(control, e);
            throw e;
        } finally {
            cameraCallbacks.stopCapture();
            callback.onStop();
        }
    }

    public FrameStack grabNextFrameOrTimeout() {
        long startTime = System.currentTimeMillis();
        while (true) {
            FrameStack frame = stream.getFrame();
            if (frame != null) {
                capturedFramesCount++;
                if (isAllFramesReceived()) {
                    stop();
                }
                return frame;
            }

            ThreadUtil.sleep(1);

            if (System.currentTimeMillis() - startTime > CAPTURE_TIMEOUT_MS
                    && UpdateHelper.Product.isRunningProductBreezeClient()) {
                ToastHandler.getInstance()
                        .showToast("Breeze Runtime not streaming", Toast.IconType.Info);
                return null;
            }

            // Keeps polling while the stream is live or still has queued frames; null is returned
            // only once it has ended and its queue is drained.
            if (!stream.isEndOfStream() || stream.getQueueSize() != 0) {
                continue;
            }

            return null;
        }
    }

    private boolean isAllFramesReceived() {
        // A count of zero or less never completes; with a value of 10, the tenth captured frame
        // makes this true.
        return frameCount.value > 0 && capturedFramesCount >= frameCount.value;
    }

    public interface CameraCallbacks {
        void startCapture(FrameCount frameCount);

        void stopCapture();
    }

    public final void stop() {
        stop = true;
    }
}

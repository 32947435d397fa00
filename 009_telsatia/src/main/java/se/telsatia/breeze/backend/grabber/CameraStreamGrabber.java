/*
 * Runs camera capture on a background thread and passes every captured frame stack to a list of
 * registered add-ons. startGrab initializes the add-ons on the calling thread, then starts a
 * thread that can wait for the toggle flag before starting the camera. The camera callbacks send
 * frames to the add-ons, and on stop they stop the add-ons and run the finish callback. stop()
 * ends capture through the control handed over in onStart, or through the flag that the frame
 * callback checks, and then joins the thread. Add-ons must be registered before startGrab, because
 * init runs only there.
 */
package se.telsatia.breeze.backend.grabber;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ExceptionHandlingThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.hardware.Camera;

public class CameraStreamGrabber {

    private ExceptionHandlingThread grabbingThread = null;
    private final AddOnList addOnList = new AddOnList();

    /**
     * Boxed flag that stays null until the first startGrab. The grab thread reads it to leave the
     * start wait early and to end capture after the next frame.
     */
    private Boolean stop = null;
    /**
     * Set from outside through setToggle. With waitForStart, the thread starts capture only after
     * this becomes true or a stop is requested, and gives up after two minutes.
     */
    private boolean toggle;
    /**
     * Handed over by the camera in onStart so that stop() can end capture directly. It is cleared
     * after use, so a second stop does not call it again.
     */
    private Camera.CaptureControl captureControl;

    public void startGrab(Camera camera) {
        startGrab(camera, false);
    }

    public void startGrab(Camera camera, boolean waitForStart) {
        startGrab(camera, FrameCount.Continuously, null, false, waitForStart);
    }

    public void startGrab(Camera camera, FrameCount frameCount) {
        startGrab(camera, frameCount, null, false, false);
    }

    public void startGrab(Camera camera, FrameCount frameCount, Runnable onFinished, boolean useSynchronizer,
            boolean waitForStart) {
        // Add-ons are initialized before the thread exists, so they are ready before the first
        // frame can arrive.
        this.addOnList.init(camera, frameCount);
        // Both flags are reset on each start, so a toggle or stop left over from an earlier grab
        // neither skips the wait nor ends the new capture at once.
        toggle = false;
        this.stop = false;
        this.grabbingThread = new ExceptionHandlingThread("CameraStreamGrabber", () -> {
            if (waitForStart) {
                ThreadUtil.awaitOrThrow(() -> toggle || stop, new Time.Minutes(2.0), "Timeout waiting for OnScanStarted Event");
                if (stop) {
                    return;
                }
            }
            camera.startCapture(frameCount, new Camera.DefaultCaptureCallback() {

                @Override
                public void onStart(Camera.CaptureControl captureControl) {
                    CameraStreamGrabber.this.captureControl = captureControl;
                }

                @Override
                public void onFrame(FrameStack frame, Camera.CaptureControl captureControl) {
                    addOnList.apply(frame);
                    // Checked after the add-ons run, so the frame that arrives after a stop
                    // request still reaches them.
                    if (stop) {
                        captureControl.stop();
                    }
                }

                @Override
                public void onStop() {
                    addOnList.stop();
                    if (onFinished != null) {
                        onFinished.run();
                    }
                }
            }, new Camera.StartCaptureOptions(useSynchronizer));

        }, ex -> {
            // The exception callback rethrows the failure instead of handling it.
            throw ex;
        });
        this.grabbingThread.start();
    }

    public void setToggle(boolean toggle) {
        this.toggle = toggle;
    }

    public void stop() {
        if (captureControl != null) {
            captureControl.stop();
            captureControl = null;
        }
        // The flag is set after the capture control is used, so a grab still waiting for the
        // toggle returns without starting capture. The join then blocks until the thread has
        // ended.
        stop = true;
        if (grabbingThread != null) {
            this.grabbingThread.joinOrThrow();
        }

    }

    public boolean isRunning() {
        // False before the first startGrab. After that it reports whether the grab thread is
        // alive, which can still be true while the finish callback runs.
        if (grabbingThread == null) {
            return false;
        }
        return grabbingThread.isAlive();
    }

    public void addOn(CameraStreamAddOn addOn) {
        addOnList.addOn(addOn);
    }

    /**
     * Passes each lifecycle call to every add-on in the order they were added, on whatever thread
     * makes the call.
     */
    public static class AddOnList {

        private final List<CameraStreamAddOn> list = new ArrayList<>();

        public void addOn(CameraStreamAddOn addOn) {
            list.add(addOn);
        }

        public void init(Camera camera, FrameCount frameCount) {
            list.forEach(addOn -> addOn.init(camera, frameCount));
        }

        public void apply(FrameStack frame) {
            list.forEach(addOn -> addOn.apply(frame));
        }

        public void stop() {
            list.forEach(CameraStreamAddOn::stop);
        }
    }
}

/*
 * Checks the order of callbacks when the fake camera captures three frames through the Camera
 * interface: one start, one frame call per requested frame, then one stop. The callback writes
 * each call's name into a list. The assertion follows startCapture directly, so the test relies on
 * the capture having finished before startCapture returns.
 */
package se.telsatia.breeze.hardware.camera;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.test.MockBreezeTestProperties;

/**
 * A capture of a fixed number of frames from the fake camera, through the Camera interface.
 */
public class CameraCaptureTest extends MockBreezeTestProperties {

    @Test
    public void captureDeliversTheRequestedFramesBetweenStartAndStop() {
        Camera camera = new FakeCamera();
        List<String> calls = new ArrayList<>();
        camera.startCapture(new FrameCount(3), new Camera.DefaultCaptureCallback() {
            @Override
            public void onStart(Camera.CaptureControl captureControl) {
                calls.add("start");
            }

            @Override
            public void onFrame(FrameStack frameStack, Camera.CaptureControl stopControl) {
                calls.add("frame");
            }

            @Override
            public void onStop() {
                calls.add("stop");
            }
        }, new Camera.StartCaptureOptions(false));

        // contains matches the whole list in order, so an extra frame, a missing frame or a stop
        // before the last frame fails.
        assertThat(calls, contains("start", "frame", "frame", "frame", "stop"));
    }
}

/*
 * Tests that the grabber hands its camera to registered add-ons at start, and hands them a frame
 * served by a fake TCP stream. Each test builds its own fake stream, fake camera, grabber and fake
 * add-on, wired together by the setup class.
 */
package se.telsatia.breeze.backend.grabber;

import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.camera.capture.TcpStream;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.util.datacreation.ShortFrameCreator;

@Category(SlowTestCategory.class)
public class CameraStreamGrabberTest {

    private static class GrabberTestSetup {
        private final TcpStream.FakeStream stream = new TcpStream.FakeStream();
        private final FakeCamera camera = new FakeCamera(this.stream);
        private final CameraStreamGrabber grabber = new CameraStreamGrabber();
        private final CameraStreamAddOn.FakeAddOn addOn = new CameraStreamAddOn.FakeAddOn();

        public GrabberTestSetup() {
            this.grabber.addOn(this.addOn);
        }
    }

    @Test
    public void shouldInitAddons() {
        GrabberTestSetup setup = new GrabberTestSetup();
        setup.grabber.startGrab(setup.camera);
        // Can be checked right after startGrab returns, because add-on init runs on the calling
        // thread before the grab thread starts.
        MatcherAssert.assertThat("addon was inititialized with correct camera", setup.addOn.initCalledWith(setup.camera));
    }

    @Test
    public void shouldApplyAddons() {
        GrabberTestSetup setup = new GrabberTestSetup();
        ShortFrame frame = ShortFrameCreator.create(10, 10, 1F);
        setup.stream.returnFrame(frame);
        setup.grabber.startGrab(setup.camera);
        BoolHolder holder = new BoolHolder(false);
        // Once the stream has delivered its first frame, this stops the grabber and raises the
        // flag the test waits on for up to one second.
        setup.stream.afterFirstFrame(() -> {
            setup.grabber.stop();
            holder.setTrue();
        });
        ThreadUtil.awaitOrThrow(holder::getValue, Time.Second);
        // stop() joins the grab thread, so by the time the flag is set the frame has already been
        // applied.
        MatcherAssert.assertThat("addon was applied with frame", setup.addOn.appliedWith(frame));
    }
}

/*
 * Tests RemoteCameraCaptureSession against fakes. A FakeTcpManager records commands, a
 * FakeBufferedTcpStream yields one prepared frame stack and then reports end of stream, and
 * VerifyingCaptureCallback records the events the session raises. Each test runs a one-frame
 * session with runBlocking and then checks one effect: the start command, the start event, the
 * stop event, or that the prepared frame reached the callback.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.tcp.FakeTcpManager;
import se.telsatia.breeze.util.datacreation.ShortFrameCreator;

public class RemoteCameraCaptureSessionTest {

  @Test
  public void itSendsStartCaptureOnStartCapture() {
    FakeBufferedTcpStream tcpStream = new FakeBufferedTcpStream();
    FakeTcpManager tcpManager = new FakeTcpManager(tcpStream);

    RemoteCameraCaptureSession remoteCameraCaptureSession =
        new RemoteCameraCaptureSession(
            tcpManager, tcpStream, new VerifyingCaptureCallback(), 0, new FrameCount(1));
    // The fake stream holds one stack, and isEndOfStream turns true once it is taken, so the
    // one-frame session has nothing more to read.
    remoteCameraCaptureSession.runBlocking();
    tcpManager.assertStartCaptureSent();
  }

  @Test
  public void itSendsStartEventOnStartCapture() {
    FakeBufferedTcpStream tcpStream = new FakeBufferedTcpStream();
    FakeTcpManager tcpManager = new FakeTcpManager(tcpStream);
    VerifyingCaptureCallback callback = new VerifyingCaptureCallback();
    RemoteCameraCaptureSession remoteCameraCaptureSession =
        new RemoteCameraCaptureSession(tcpManager, tcpStream, callback, 0, new FrameCount(1));
    remoteCameraCaptureSession.runBlocking();
    callback.assertStartEventSent();
  }

  @Test
  public void itSendsStopEventWhenCaptureDone() {
    FakeBufferedTcpStream tcpStream = new FakeBufferedTcpStream();
    FakeTcpManager tcpManager = new FakeTcpManager(tcpStream);
    VerifyingCaptureCallback callback = new VerifyingCaptureCallback();
    RemoteCameraCaptureSession remoteCameraCaptureSession =
        new RemoteCameraCaptureSession(tcpManager, tcpStream, callback, 0, new FrameCount(1));
    remoteCameraCaptureSession.runBlocking();
    callback.assertStopEventSent();
  }

  @Test
  public void itForwardsCapturedFramesToCallbackOnCapture() {
    // A 1 × 1 frame with value 0.0. The hasItem check below finds it by equals, comparing it
    // against the frames the callback stored.
    ShortFrame frame = ShortFrameCreator.create(1, 1, 0.0F);
    FakeBufferedTcpStream tcpStream = new FakeBufferedTcpStream(frame);
    FakeTcpManager tcpManager = new FakeTcpManager(tcpStream);
    VerifyingCaptureCallback callback = new VerifyingCaptureCallback();
    RemoteCameraCaptureSession remoteCameraCaptureSession =
        new RemoteCameraCaptureSession(tcpManager, tcpStream, callback, 0, new FrameCount(1));
    remoteCameraCaptureSession.runBlocking();
    callback.assertReceivedFrame(frame);
  }

  /**
   * Records the start call, the stop call and every frame passed to onFrame, so tests can assert
   * on them after runBlocking returns.
   */
  public static class VerifyingCaptureCallback implements Camera.CaptureCallback {

    private boolean startCalled;
    private final List<Frame> receivedFrames = new ArrayList<>();
    private boolean stopCalled;

    @Override
    public void onStart(Camera.CaptureControl control) {
      startCalled = true;
    }

    @Override
    public void onFrame(FrameStack frameStack, Camera.CaptureControl control) {
      // Stores the stack's frame rather than the stack itself, so assertions compare frames.
      receivedFrames.add(frameStack.getFrame());
    }

    /**
     * Errors are ignored, so these assertions see only start, frame and stop events.
     */
    @Override
    public void onError(Camera.CaptureControl control, Exception e) {
    }

    @Override
    public void onStop() {
      stopCalled = true;
    }

    public void assertStartEventSent() {
      MatcherAssert.assertThat("callback start called", startCalled);
    }

    public void assertReceivedFrame(ShortFrame frame) {
      MatcherAssert.assertThat(receivedFrames, CoreMatchers.hasItem(frame));
    }

    public void assertStopEventSent() {
      MatcherAssert.assertThat("callback stopped called", stopCalled);
    }
  }

  private static class FakeBufferedTcpStream extends BufferedTcpStream {

    /**
     * The single stack to hand out. It becomes null once getFrame has been called.
     */
    private RawFrameStack frameStack = new RawFrameStack();

    public FakeBufferedTcpStream(RawFrame rawFrame) {
      // Describes a 1-band, 1-pixel, 2-byte little-endian line. The host and port go to the base
      // stream, while the overrides below decide which frames are returned and when the stream
      // ends.
      super(
          new RawHandleFrame(DataSize.SHORT_2, new BandCount(1), new PixelWidth(1),
              BandNames.fromIndex(1), RtInterleave.BIL, RtByteOrder.LittleEndian, false),
          "localhost", 1111);
      frameStack.setRawFrame(rawFrame);
    }

    public FakeBufferedTcpStream() {
      this(ShortFrameCreator.create(1, 1, 0.0F));
    }

    @Override
    public FrameStack getFrame() {
      // The first call returns the prepared stack and clears the field. Every later call returns
      // null.
      RawFrameStack toReturn = frameStack;
      frameStack = null;
      return toReturn;
    }

    @Override
    public boolean isEndOfStream() {
      // Turns true once the stack has been taken, so the stream ends after one frame.
      return frameStack == null;
    }
  }
}

/*
 * Frame stack holding a single RawFrame. RawHandleFrame replaces that frame on each decoded line,
 * and getFrame hands it back.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;

public class RawFrameStack extends FrameStack {

  private RawFrame frame;

  /**
   * Creates a stack with no pool or header, as the test fake does.
   */
  public RawFrameStack() {
  }

  public RawFrameStack(OverflowReuseQueue pool, BufferedTcpStream.TcpHeader header) {
    super(pool, header);
  }

  public final void setRawFrame(RawFrame frame) {
    this.frame = frame;
  }

  @Override
  public final RawFrame getFrame() {
    return frame;
  }

  /**
   * Has the same effect as setRawFrame.
   */
  public void setFrame(RawFrame frame) {
    this.frame = frame;
  }
}

/*
 * Frame stack holding one RawFrame per line type of a runtime workflow stream, in the order the
 * handler decodes them, plus an optional object border array.
 */
package se.telsatia.breeze.hardware.camera.capture;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;

public class RuntimeWorkflowFrameStack extends FrameStack {

  private final RawFrame[] frames;
  /**
   * Set only by setObjectBorder, and null until it is called.
   */
  private int[][] objectBorderArray;

  /**
   * The first frame stands for the whole stack wherever a single frame is asked for.
   */
  @Override
  public RawFrame getFrame() {
    return frames[0];
  }

  public RuntimeWorkflowFrameStack(OverflowReuseQueue pool, BufferedTcpStream.TcpHeader header,
      int size) {
    super(pool, header);
    this.frames = new RawFrame[size];
  }

  public void setFrame(int i, RawFrame frame) {
    frames[i] = frame;
  }

  /**
   * An index past the end falls back to the first frame. A negative index still throws.
   */
  @Override
  public RawFrame getFrame(int i) {
    if (i < frames.length) {
      return frames[i];
    }
    return frames[0];
  }

  public int getSize() {
    return frames.length;
  }

  public void setObjectBorder(int[][] objectBorderArray)
  {
      this.objectBorderArray = objectBorderArray;
  }

  public int[][] getObjectBorder()
  {
      return objectBorderArray;
  }
}

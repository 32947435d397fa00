/*
 * Abstract holder of one captured frame together with the arrival time and frame number taken from
 * a TCP header; subclasses supply getFrame. update copies both header values, and reuse hands the
 * stack back to its OverflowReuseQueue when one was given.
 */
package se.telsatia.breeze.common.realtime.frame;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;

public abstract class FrameStack {
  private OverflowReuseQueue queue;

  private BufferedTcpStream.HeaderTime inTime;
  private long frameNumber;

  /**
   * Leaves queue and inTime null, so reuse does nothing and getInTime throws NullPointerException
   * until update is called.
   */
  public FrameStack() {}

  public FrameStack(OverflowReuseQueue queue, BufferedTcpStream.TcpHeader header) {
    this.queue = queue;
    update(header);
  }
  
  public long getInTime() {
    return inTime.getValue();
  }
  
  public BufferedTcpStream.HeaderTime getInHeaderTime() {
    return inTime;
  }

  public long getFrameNumber() {
    return frameNumber;
  }

  public abstract RawFrame getFrame();
  public RawFrame getFrame(int idx) {
    return getFrame();
  }
  
  public void update(BufferedTcpStream.TcpHeader header) {
    inTime = header.getInTime();
    frameNumber = header.getFrameNumber();
  }

  public void reuse() {
    if(queue != null) {
      queue.returnToReuse(this);
    }
  }
}

/*
 * Decodes raw pixel lines from the TCP stream. Each read pulls one fixed-size line into a reused
 * byte buffer, converts it with a FrameType built from the camera format, and queues the result in
 * a pooled RawFrameStack.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.IOException;

import se.telsatia.breeze.common.frame.FrameType;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;

public class RawHandleFrame implements BufferedTcpStream.HandleFrame {

  private final FrameType frameType;
  private final byte[] buffert;

  public RawHandleFrame(DataSize dataType, BandCount bandCount, PixelWidth pixelWidth,
      BandNames bandNames, RtInterleave rtInterleave, RtByteOrder rtByteOrder, boolean rgbFrame) {
    // One line holds every band for every pixel. For example, 3 bands × 640 pixels × 2-byte
    // samples = 3840 bytes. getDataSize reports this length.
    this.buffert = new byte[bandCount.value * pixelWidth.value * dataType.size];
    this.frameType = FrameType
        .createFrameHandle(dataType, bandCount, pixelWidth, bandNames, rtInterleave, rtByteOrder,
            rgbFrame);
  }

  @Override
  public void read(
      OverflowReuseQueue<FrameStack> pool,
      BufferedTcpStream.SocketStreamListener inputStream, BufferedTcpStream.TcpHeader header)
      throws IOException {
    BufferedTcpStream.HeaderType type = header.getType();
    if (type.equals(BufferedTcpStream.HeaderType.RawPixelLine)) {
      // Fills the whole buffer with one line's worth of data before a stack is taken from the
      // pool.
      inputStream.readData(buffert);
      // Reuses a pooled stack when one is free, or else makes one bound to this pool and header.
      // The cast relies on the pool holding RawFrameStack objects.
      RawFrameStack frame =
          (RawFrameStack) pool.dequeueReuseOrCreate(() -> new RawFrameStack(pool, header));
      frame.update(header);
      // The stack's previous frame, which is null on a freshly created stack, is passed to
      // FrameType.read with the buffer at offset 0. Whatever read returns is stored back in the
      // stack.
      RawFrame readFrame = frameType.read(frame.getFrame(), buffert, 0);
      frame.setFrame(readFrame);
      pool.add(frame);
    } else {
      // Any other header type is rejected with a RuntimeException, and its payload is left unread.
      throw new RuntimeException("Please handle stream type " + type);
    }
  }

  @Override
  public int getDataSize() {
    return buffert.length;
  }

  @Override
  public BufferedTcpStream.HeaderType getType() {
    return BufferedTcpStream.HeaderType.RawPixelLine;
  }
}

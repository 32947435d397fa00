/*
 * Handles RgbPixelLine TCP records, where each record is one line of 8-bit red, green and blue
 * bytes. read fills a single buffer owned by the instance, decodes it as a one-band byte frame,
 * flags the frame as RGB and queues it inside a frame stack. Stacks come from the overflow reuse
 * queue when one is free. getDataSize tells the stream how many bytes one record holds. Each read
 * overwrites the same buffer.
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

public class RgbHandleFrame implements BufferedTcpStream.HandleFrame {

    /**
     * Holds three bytes per pixel, so a width of 640 gives a 1920-byte line.
     */
    private final byte[] buffert;
    private final FrameType frameType;

    public RgbHandleFrame(PixelWidth pixelWidth) {
        //8-bit rgb values r, g, b
        this.buffert = new byte[pixelWidth.value * 3];
        // The RGB line is described as one band, buffert.length bytes wide, in BIL order. Byte
        // order has no effect on single-byte values.
        this.frameType = FrameType.createFrameHandle(DataSize.BYTE_1, new BandCount(1), new PixelWidth(buffert.length),
                BandNames.fromIndex(1), RtInterleave.BIL, RtByteOrder.LittleEndian, false);
    }

    @Override
    public void read(OverflowReuseQueue<FrameStack> frameQueue, BufferedTcpStream.SocketStreamListener socketListener,
                     BufferedTcpStream.TcpHeader tcpHeader) throws IOException {
        BufferedTcpStream.HeaderType headerType = tcpHeader.getType();

        switch (headerType) {
            case RgbPixelLine:
                socketListener.readData(buffert);

                // A free stack is reused if available; otherwise a new one is created and bound to
                // this queue and header.
                RawFrameStack frameStack = (RawFrameStack) frameQueue.dequeueReuseOrCreate(() -> new RawFrameStack(frameQueue, tcpHeader));
                // A reused stack still carries the previous header, so it is refreshed with the
                // current one before the frame is decoded.
                frameStack.update(tcpHeader);
                // A reused stack's frame is written into; a new one has none, leaving frameType.read
                // to supply the frame itself.
                RawFrame rgbFrame = frameType.read(frameStack.getFrame(), buffert, 0);
                rgbFrame.rgbFrame = true;
                frameStack.setFrame(rgbFrame);
                // The stack goes back into the queue that supplied it.
                frameQueue.add(frameStack);

                break;
            default:
                // Any header type other than RgbPixelLine stops reading with an unchecked
                // exception.
                throw new RuntimeException("Please handle stream type " + headerType);
        }
    }

    @Override
    public int getDataSize() {
        // Equals three times the pixel width given to the constructor.
        return buffert.length;
    }

    @Override
    public BufferedTcpStream.HeaderType getType() {
        return BufferedTcpStream.HeaderType.RgbPixelLine;
    }
}

/*
 * Keeps a fixed ring of reusable three-band ShortFrames whose capacity grows with the camera
 * width. rasterNext fills the next slot through a caller's rasterer and tags it with the frame
 * stack's number, and getFilled and getFrame let a renderer read the slots back.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.hardware.camera.frame.RingBuffer;

public class CameraStreamFrameBuffer {

    /**
     * Fills one buffered frame. The panel's CameraStreamPanel.RgbFrameRasterer writes into the
     * byte frames of PushbroomStreamImage; this buffer holds three-band ShortFrames, so it takes
     * its own rasterer, which also gets the captured frame.
     */
    public interface FrameRasterer {
        void rasterIntoRgbFrame(RgbFrame rgbFrame, FrameStack frameStack, Frame frame);
    }

    private final RingBuffer<RgbFrame> buffer;


    private final PixelWidth width;

    public CameraStreamFrameBuffer(int frameCount, PixelWidth width) {
        this.width = width;
        // Capacity is frameCount scaled by width / 400 but never below frameCount: 1000 frames at
        // width 800 give 2000 slots, and at width 200 stay 1000.
        this.buffer = new RingBuffer<>(RgbFrame.class, (int) (frameCount * Math.max(1.0, ((double)width.value)/(400))));
    }

    public void rasterNext(FrameRasterer frameRasterer, FrameStack frameStack, Frame frame) {

        // Use existing or create new
        RgbFrame rgbFrame = buffer.getNext();
        // A null slot has not been allocated yet, so a new frame is stored there; otherwise the
        // frame already in the slot is reused and overwritten.
        if (rgbFrame == null) {
            buffer.putDirect(rgbFrame = new RgbFrame(new BandCount(3), this.width, BandNames.fromIndex(3)));
        } else {
            buffer.nextPos();
        }

        // Set fields
        if (frameStack != null) {
            // Runs only when a stack is given; otherwise a reused frame keeps the number it held
            // before.
            rgbFrame.frameNumber = frameStack.getFrameNumber();
        }

        // Raster values
        frameRasterer.rasterIntoRgbFrame(rgbFrame, frameStack, frame);
    }

    public int getFilled() {
        return buffer.getFilled();
    }

    public RgbFrame getFrame(int nth) {
        return buffer.get(nth);
    }

    public void setEmpty() {
        buffer.clear();
    }

    public static class RgbFrame extends ShortFrame {

        public long frameNumber;

        public RgbFrame(BandCount bandCount, PixelWidth width, BandNames names) {
            super(bandCount, width, names);
        }
    }

}

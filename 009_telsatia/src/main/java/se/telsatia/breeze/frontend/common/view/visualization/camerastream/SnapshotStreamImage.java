/*
 * Builds a display image from an area camera that delivers each snapshot as cameraHeight
 * consecutive line frames. rasterNext places each frame into one of five SnapshotImageBuffer slots
 * by its frame number modulo the snapshot height, and starts a new slot whenever that index
 * returns to zero. render copies the slot before the one being filled into a camera-sized RGB
 * image without scaling. draw then scales, rotates and positions that image on the panel according
 * to the ImageDirection. getFrameNumberLineIndex maps a frame number to a row and an age using the
 * same modulo arithmetic.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import lombok.Getter;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.hardware.Camera;

/**
 * Creates a display image from the camera streamed snapshot images. Each frame read becomes a line
 * in the image.
 */
public class SnapshotStreamImage implements CameraStreamPanel.StreamImage {
    private final PixelWidth cameraWidth;
    private final FrameCount cameraHeight;

    // complete image to present, fully rendered/filled
    private BufferedImage image;

    // dimension of the image panel [pixels]
    private int panelWidth;
    // -- " --
    private int panelHeight;
    // -- " --
    private float imageScale;

    // raw buffer of unadjusted byte arrays
    private final SnapshotImageBuffers offscreenBuffer;

    // track frame# of topmost line to be able to tell if an image is inside or outside the stream
    private long startFrameNumber;

    private PushbroomStreamImage.ImageDirection imageDirection = PushbroomStreamImage.ImageDirection.Up;

    public SnapshotStreamImage(final PixelWidth cameraWidth, final FrameCount cameraHeight) {
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        // Allocates five snapshots' worth of frames up front: 5 * cameraHeight RgbFrames of
        // cameraWidth pixels each.
        this.offscreenBuffer = new SnapshotImageBuffers(cameraWidth, cameraHeight);
    }

    @Override
    public void rasterNext(
            final CameraStreamPanel.RgbFrameRasterer byteFrameRasterer, final FrameStack frameData) {
        offscreenBuffer.rasterNext(byteFrameRasterer, frameData);
    }


    @Override
    public void render(final int newPanelWidth, final int newPanelHeight) {
        // The image is always camera width by camera height, so row y of the snapshot becomes
        // image row y with no scaling.
        checkImageSize(newPanelWidth, newPanelHeight);

        final int[] imgData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int width = image.getWidth();

        final PushbroomStreamImage.RgbFrame[] frames = offscreenBuffer.getActual().frames;

        // Records the number of the displayed snapshot's first row, which getFrameNumberLineIndex
        // uses to tell how many snapshots away a frame is.
        startFrameNumber = frames[0].frameNumber;

        for (int y = 0; y < frames.length; y++) {
            final PushbroomStreamImage.RgbFrame rgbFrame = frames[y];
            if (rgbFrame == null) {
                continue;
            }
            final byte[] origframe = rgbFrame.origframe;
            final int rowOffset = y * width;
            // Rows are copied straight with no mirroring, using the same 0xRRGGBB packing as
            // PushbroomStreamImage.
            for (int x = 0; x < width; x++) {
                final int origFrameIndex = x * 3;
                imgData[rowOffset + x] = ((origframe[(origFrameIndex)] & 0xff) << 16)
                        | ((origframe[(origFrameIndex + 1)] & 0xff) << 8)
                        | (origframe[(origFrameIndex + 2)] & 0xff);
            }

        }
    }

    @Override
    public void draw(final Graphics g, final int panelWidth, final int panelHeight) {
        // Fill with background first (letterbox for fill mode).
        final Graphics2D g2 = (Graphics2D) g;
        // The whole panel is filled first, so any area the scaled image does not cover is cleared.
        g2.fillRect(0, 0, panelWidth, panelHeight);
        
        if(image == null) {
        	// no image to draw
            return;
        }

        // The scale fits the camera width to the panel width in vertical modes or to the panel
        // height in horizontal ones, floored at 1e-6. A 1000x800 panel with a 2000x500 camera
        // gives 0.5, so the image is drawn at 1000x250.
        final double scale;
        if (imageDirection.isVertical()) {
            scale = Math.max(1e-6, (double) panelWidth / cameraWidth.value);
        } else {
            scale = Math.max(1e-6, (double) panelHeight / cameraWidth.value);
        }

        final int drawW = Math.max(1, (int) Math.round(cameraWidth.value * scale));
        final int drawH = Math.max(1, (int) Math.round(cameraHeight.value * scale));

        //  "camera upright" (camera X along panel width):
        //  - Up:    0°
        //  - Down:  180°
        //  "camera on side" (camera X along panel height):
        //  - Right: -90°
        //  - Left:  +90°
        final double rotation;
        // Vertical forward rotates 180 degrees and vertical otherwise 0. Horizontal forward
        // rotates +90 and otherwise -90, matching the table above, with Down and Left as the
        // forward modes.
        if (imageDirection.isVertical()) {
            rotation = imageDirection.isForward() ? Math.PI : 0.0;
        } else {
            rotation = imageDirection.isForward() ? (Math.PI / 2.0) : -(Math.PI / 2.0);
        }

        // At plus or minus 90 degrees the rotated image covers drawH by drawW, so the bounds used
        // for placement are swapped.
        final boolean isRot90or270 =
                (Math.abs(rotation - (Math.PI / 2.0)) < 1e-6) || (Math.abs(rotation + (Math.PI / 2.0)) < 1e-6);

        final int boundsW = isRot90or270 ? drawH : drawW;
        final int boundsH = isRot90or270 ? drawW : drawH;

        // Place in a corner according to the selected mode (forward == bottom/right by convention).
        final int x;
        final int y;
        // Forward modes anchor to the bottom or right edge, clamped at 0 when the image is larger
        // than the panel. Down with 250-high bounds on an 800-high panel gives y = 550.
        if (imageDirection.isVertical()) {
            x = 0;
            y = imageDirection.isForward() ? Math.max(0, panelHeight - boundsH) : 0;
        } else {
            x = imageDirection.isForward() ? Math.max(0, panelWidth - boundsW) : 0;
            y = 0;
        }

        final double cx = x + (boundsW / 2.0);
        final double cy = y + (boundsH / 2.0);

        final AffineTransform oldTx = g2.getTransform();
        // The steps apply to image points in reverse order: scale to drawW x drawH, centre on the
        // origin, rotate, then move to the centre of the bounds box. This keeps the rotated image
        // inside that box.
        final AffineTransform tx = new AffineTransform();
        tx.translate(cx, cy);
        if (rotation != 0.0) {
            tx.rotate(rotation);
        }
        tx.translate(-drawW / 2.0, -drawH / 2.0);
        tx.scale(((double) drawW) / image.getWidth(), ((double) drawH) / image.getHeight());

        g2.drawImage(image, tx, null);
        // Puts back the transform saved before drawing, leaving g as the caller passed it.
        g2.setTransform(oldTx);
    }

    @Override
    public void clear() {
        offscreenBuffer.setEmpty();
    }

    @Override
    public void setImageDirection(final PushbroomStreamImage.ImageDirection direction) {
        // A null direction is ignored and the previous one is kept.
        if (direction == null) {
            return;
        }
        this.imageDirection = direction;
    }

    @Override
    public Graphics2D getGraphics() {
        return (Graphics2D) image.getGraphics();
    }

    @Override
    public PushbroomStreamImage.ImageDirection getImageDirection() {
        return imageDirection;
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getMaxSize() {
        // TODO should return number of max number of frames that can be
        // stored in this type of buffer.
        return 0;
    }

    @Override
    public Camera.CameraCaptureType getType() {
        return Camera.CameraCaptureType.Snapshot;
    }

    @Override
    public float getImageScale() {
        return imageScale;
    }

    @Override
    public CameraStreamPanel.TrackInfo getFrameNumberLineIndex(final long frameNumber) {
        // dif is the number of whole snapshots between the requested frame and the displayed
        // snapshot's first row, truncated toward zero. Only ages above -MaxAge and below 10 are
        // served.
        final long dif = (frameNumber - startFrameNumber) / cameraHeight.value;
        if ((dif > -CameraStreamPanel.TrackInfo.MaxAge) && (dif < 10)) {
            final Long bufferStartFrameNumber = offscreenBuffer.getStartFrameNumber();
            if (bufferStartFrameNumber == null) {
                return null;
            }
            // The row uses the first frame ever buffered as its origin, the same one rasterNext's
            // modulo uses, so it matches the slot row the frame was written to.
            final long actualOffset = frameNumber - bufferStartFrameNumber;
            // With height 100, displayed start 1000 and buffer start 0: frame 850 gives dif -1 and
            // TrackInfo(50, 2); frame 1050 gives dif 0 and TrackInfo(50, 1); frame 1250 gives dif
            // 2 and TrackInfo(50, 0). Because of truncation, frames 901 to 1099 all get dif 0.
            if (dif <= 0) {
                // start frame number is the frame number of index 0
                final long rIndex = actualOffset;
                return new CameraStreamPanel.TrackInfo((int) (rIndex % cameraHeight.value),
                        (int) Math.abs(dif) + 1);
            }
            return new CameraStreamPanel.TrackInfo((int) (actualOffset % cameraHeight.value), 0);
        } else {
            return null;
        }
    }

    @Override
    public boolean isInside(final long frameNumber) {
        // This might be one shot image, no way to know.
        return false;
    }

    /**
     * The image size never follows the panel; a panel change only recomputes imageScale, and only
     * from the width.
     */
    private void checkImageSize(final int newPanelWidth, final int newPanelHeight) {
        // resize main image buffer
        if (image == null || panelWidth != newPanelWidth || panelHeight != newPanelHeight) {
            panelWidth = Math.max(1, newPanelWidth);
            panelHeight = Math.max(1, newPanelHeight);
            final int newW = cameraWidth.value;
            final int newH = cameraHeight.value;
            // buffer is oriented vertically.
            image = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);

            // reset scaling if image not needing scaling
            imageScale = 1;
            if (panelWidth < cameraWidth.value) {
                imageScale = cameraWidth.value / (float) panelWidth;
            }
        }
    }

    @Override
    public void cleanUp() {
        offscreenBuffer.cleanUp();
    }

    /**
     * Holds five snapshot slots written in rotation. current is the slot being filled and stays -1
     * until the first frame arrives.
     */
    private static class SnapshotImageBuffers {
        private final FrameCount cameraHeight;
        private final SnapshotImageBuffer[] buffers;
        // The index of the buffer currently being rasterized into
        private int current = -1;
        // if all buffers have been rendered
        private boolean allBuffersRendered;

        // Frame number of the first frame is saved - all others must be in correct order after
        @Getter
        private Long startFrameNumber;

        public SnapshotImageBuffers(final PixelWidth cameraWidth, final FrameCount cameraHeight) {
            this.cameraHeight = cameraHeight;
            this.buffers = new SnapshotImageBuffer[5];
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = new SnapshotImageBuffer(cameraWidth, cameraHeight);
            }
        }

        public void setEmpty() {
            startFrameNumber = null;
            current = -1;
            allBuffersRendered = false;
        }

        public void rasterNext(
                final CameraStreamPanel.RgbFrameRasterer byteFrameRasterer, final FrameStack frameData) {
            final long currentFrameNumber = frameData.getFrameNumber();
            // The first frame after construction or setEmpty defines the modulo origin, so it
            // always lands in row 0 of a new slot.
            if (startFrameNumber == null) {
                startFrameNumber = currentFrameNumber;
            }
            // ensures that images are handled correctly, even when multiple images are stored in the
            // same buffer.
            final int currentFrameIndex = (int) ((currentFrameNumber - startFrameNumber)
                    % cameraHeight.value);
            // Each time the row index returns to 0 the next slot starts. After the fifth slot it
            // wraps to slot 0, and allBuffersRendered records that every slot has been used.
            if ((currentFrameIndex == 0) && (++current >= buffers.length)) {
                current = 0;
                allBuffersRendered = true;
            }
            // frames are skipped until the start of the first image has been seen
            if (current >= 0) {
                buffers[current].rasterNext(byteFrameRasterer, frameData, currentFrameIndex);
            }
        }

        public SnapshotImageBuffer getActual() {
            // Returns the slot before the current one. Current 3 gives slot 2; current 0 gives
            // slot 4 once all slots have been used, or slot 0 before then.
            int current_ = current - 1;
            if (current_ < 0) {
                if (allBuffersRendered) {
                    current_ = buffers.length - 1;
                } else {
                    current_ = 0;
                }
            }
            return buffers[current_];
        }

        public void cleanUp() {
            // Nulls out all slots, so render and rasterNext must not be called after cleanUp.
            Arrays.fill(buffers, null);
        }


    }

    /**
     * One snapshot: cameraHeight preallocated RgbFrames, one per image row.
     */
    private static class SnapshotImageBuffer {
        private final PushbroomStreamImage.RgbFrame[] frames;

        public SnapshotImageBuffer(final PixelWidth cameraWidth, final FrameCount cameraHeight) {
            this.frames = new PushbroomStreamImage.RgbFrame[cameraHeight.value];
            for (int i = 0; i < cameraHeight.value; i++) {
                frames[i] = new PushbroomStreamImage.RgbFrame(cameraWidth);
            }
        }

        public void rasterNext(
                final CameraStreamPanel.RgbFrameRasterer byteFrameRasterer, final FrameStack frameData,
                final int frameIndex) {
            // Indexes outside the slot are ignored, such as the negative values a frame numbered
            // below startFrameNumber can produce.
            if ((frameIndex < 0) || (frameIndex >= frames.length)) {
                return;
            }
            final PushbroomStreamImage.RgbFrame frame = frames[frameIndex];
            byteFrameRasterer.rasterIntoRgbFrame(frame, frameData);
            // Stored after rastering, so each row keeps the number of the last frame written into
            // it.
            frame.frameNumber = frameData.getFrameNumber();
        }
    }
}

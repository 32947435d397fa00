/*
 * Keeps recent line-scan frames in a ring buffer and turns them into a panel-sized RGB image, one
 * buffer frame per display row or column. rasterNext fills the next ring slot through the supplied
 * rasterer. render rebuilds the image if the panel size or direction changed, subsamples frames
 * and pixels through the shared imageScaleArray, and packs each three-byte pixel into the image
 * raster. While rendering it also rebuilds frameNumberIndexMap and startFrameNumber, which
 * getFrameNumberLineIndex and isInside read, so their answers reflect the last render call. draw
 * then stretches the finished image over the panel.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.frame.RingBuffer;

/**
 * Pushbroom image backed by a fixed-size ring buffer of frames. The pushbroom image represents the
 * line-scanned image from a linescan camera.
 */
public class PushbroomStreamImage implements CameraStreamPanel.StreamImage {
    /**
     * Base ring-buffer length in frames when no fixed height is given; the constructor scales it
     * up for cameras wider than 400 pixels.
     */
    public static final int IMAGE_MIN_HEIGHT = 2500;
    // complete image to present, fully rendered/filled
    private BufferedImage image;
    // length of each added line in the image - camera frame width [pixels]
    private final PixelWidth cameraWidth;
    // dimension of the image panel [pixels]
    private int panelWidth;
    // -- " --
    private int panelHeight;
    // -- " --
    private float imageScale;
    // map to construct a subsampled version of the image
    private int[] imageScaleArray;

    /**
     * Display orientation of the scan. Vertical modes put each frame on an image row and
     * horizontal ones on a column. forward, flipped and flow decide which end new lines start
     * from, whether pixels are mirrored, and whether frames are read from the far end of the
     * filled range.
     */
    public enum ImageDirection {
        Up(true, false),
        Down(true, true),
        Right(false, false),
        Left(false, true),

        /** Special mode for Process Analytics. **/
        FocusDownFlow(true, false, false, true);

        private final boolean vertical; // image is printed on paper in vertical direction
        private final boolean forward; // direction of camera is in swipe-direction, not against
        private final boolean flipped; // image x-direction is deviating from camera x-direction
        private final boolean flow; // image axis pointed in camera movement direction (not backwards)
        // ImageDirection.Up and ImageDirection.Right depicts image as captured by the linescan camera

        private ImageDirection(final boolean vertical, final boolean forward) {
            // Modes built with two arguments take flipped as the opposite of forward and never set
            // flow, so Up and Right are flipped while Down and Left are not.
            this(vertical, forward, !forward, false);
        }

        private ImageDirection(final boolean vertical, final boolean forward,
                               final boolean flipped, final boolean flow) {
            this.vertical = vertical;
            this.forward = forward;
            this.flipped = flipped;
            this.flow = flow;
        }

        public boolean isVertical() {
            return vertical;
        }

        public boolean isForward() {
            return forward;
        }

        public boolean isFlipped() {
            return flipped;
        }

        public boolean isFlow() {
            return flow;
        }

        /**
         * Gives true for Down, Right and FocusDownFlow and false for Up and Left, following from
         * the flipped values set by the constructors.
         */
        public boolean shouldRotate() {
            if (this.isVertical()) {
                return !this.isFlipped();
            } else {
                return this.isFlipped();
            }
        }

        public static ImageDirection getDefaultVertical(boolean defaultVertical, boolean defaultForward) {
            return (defaultForward) ? ImageDirection.Up :
                    ImageDirection.Down;
        }

        public static ImageDirection getDefaultHorizontal(
                boolean defaultHorizontal, boolean defaultForward) {
            return (defaultForward) ? ImageDirection.Right :
                    ImageDirection.Left;
        }
    }

    private ImageDirection imageDirection = ImageDirection.Up;
    /**
     * Set by setImageDirection so the next checkImageSize rebuilds the image and scale map even
     * when the panel size is unchanged.
     */
    private boolean directionChanged = false;

    // optimize drawing with mapping so we only have to look up it by frame-number once
    private final NavigableMap<Long, CameraStreamPanel.TrackInfo> frameNumberIndexMap =
            new TreeMap<>();

    // track frame# of topmost line to be able to tell if an image is inside or outside the stream
    private long startFrameNumber;

    // raw buffer of unadjusted line-scan frames
    private final PushbroomFrameBuffer offscreenBuffer;

    /**
     * A fixed FrameCount sets the ring length directly. Otherwise it is derived from the camera
     * width: a 1024-pixel camera gives 2500 * 2.56 = 6400 frames, and any width up to 400 gives
     * 2500.
     */
    public PushbroomStreamImage(final FrameCount imageHeight, final PixelWidth cameraWidth) {
        this.cameraWidth = cameraWidth;
        if (imageHeight != null && imageHeight.isFixed()) {
            this.offscreenBuffer = new PushbroomFrameBuffer(imageHeight.value, cameraWidth);
        } else {
            // set image height as proportional to the camerawidth
            this.offscreenBuffer = new PushbroomFrameBuffer(
                    (int) (IMAGE_MIN_HEIGHT * Math.max(1.0, cameraWidth.value / 400.0)), cameraWidth);
        }
    }

    @Override
    public int getHeight() {
        // image is created only inside render, so the size getters and getGraphics need render to
        // have run at least once.
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public float getImageScale() {
        return imageScale;
    }

    @Override
    public int getMaxSize() {
        return offscreenBuffer.getSize();
    }

    @Override
    public Camera.CameraCaptureType getType() {
        return Camera.CameraCaptureType.Linescan;
    }

    @Override
    public void clear() {
        // Only the ring buffer is reset; the last rendered image and the frame index map stay as
        // they are until the next render.
        offscreenBuffer.setEmpty();
    }

    @Override
    public Graphics2D getGraphics() {
        return (Graphics2D) image.getGraphics();
    }

    /**
     * Only stores the frame in the ring buffer; nothing reaches the displayed image until render
     * runs.
     */
    @Override
    public void rasterNext(
            final CameraStreamPanel.RgbFrameRasterer byteFrameRasterer, final FrameStack frameData) {
        // Prepare offscreen buffer rendering
        offscreenBuffer.rasterNext(byteFrameRasterer, frameData);
    }

    @Override
    public void render(final int newPanelWidth, final int newPanelHeight) {
        // Must run first, because the width, height and imageScaleArray read below come from the
        // image it may replace.
        checkImageSize(newPanelWidth, newPanelHeight);
        final int filled = offscreenBuffer.getFilled();
        final int[] imgData = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int width = image.getWidth();
        final int height = image.getHeight();

        // recreate mapping look-up-table for the panel currently being on display
        frameNumberIndexMap.clear();
        // update the top-frame number
        if (filled > 0) {
            // Frame 0 seeds startFrameNumber, but the indexing loops below overwrite it with each
            // frame they map, so after a render it holds the last mapped frame number.
            final RgbFrame topFrame = offscreenBuffer.getFrame(0);
            if (topFrame != null) {
                startFrameNumber = topFrame.frameNumber;
            }
        }

        // some parameters for increased speed below
        final boolean flipped = imageDirection.isFlipped();
        final boolean flow = imageDirection.isFlow();
        final boolean forward = imageDirection.isForward();

        // Vertical modes turn each buffered frame into an image row and subsample camera pixels
        // across the width; the else branch swaps rows and columns.
        if (imageDirection.isVertical()) {
            // we're counting lines of image!
            int j;
            // At most one frame per image row is drawn, and never more than the buffer holds.
            final int frames_to_rasterize = Math.min(filled, height);
            for (int i = 0; i < frames_to_rasterize; i++) {
                // Forward modes put the first rendered line at the bottom row and build upward;
                // the other modes start at the top.
                final int row = (forward) ? (height - i - 1) : i;
                // The same scale map picks source frames here and source pixels below. With scale
                // 2.56, row 1 reads buffer frame 2 and row 2 reads frame 5, so the frames in
                // between are not drawn.
                final int imageHeightIndex = imageScaleArray[i];
                // With a scale above 1 the mapped index can pass the filled count before i does;
                // those rows are not written and keep whatever the previous render left there.
                if (imageHeightIndex < filled) {
                    // Flow mode counts back from the end of the filled range instead of forward
                    // from index 0.
                    final RgbFrame linescan =
                            offscreenBuffer.getFrame((flow) ? (filled - imageHeightIndex - 1) :
                                    imageHeightIndex);
                    if (linescan != null) {
                        final byte[] origframe = linescan.origframe;
                        final int rowOffset = row * width;
                        // count columns
                        for (j = 0; j < width; j++) {
                            // Non-flipped modes write pixels right to left, mirroring the camera
                            // line; flipped ones keep camera order.
                            final int column = (flipped) ? j : (width - j - 1);
                            // Each camera pixel occupies three bytes, packed into 0xRRGGBB with
                            // the first byte as red, the layout TYPE_INT_RGB uses.
                            final int origFrameIndex = imageScaleArray[j] * 3;
                            imgData[rowOffset + column] =
                                    ((origframe[(origFrameIndex)] & 0xff) << 16) |
                                            ((origframe[(origFrameIndex + 1)] & 0xff) << 8) |
                                            (origframe[(origFrameIndex + 2)] & 0xff);
                        }
                        for (j = imageHeightIndex; j < imageScaleArray[i + 1]; j++) {
                            final RgbFrame linescanForIndexing =
                                    offscreenBuffer.getFrame((flow) ? (filled - j - 1) : j);
                            if (linescanForIndexing != null) {
                                frameNumberIndexMap.put(linescanForIndexing.frameNumber,
                                        new CameraStreamPanel.TrackInfo(i, 0));
                                startFrameNumber = linescanForIndexing.frameNumber;
                            }
                        }
                    }
                }
            }
        } else {
            int j;
            // we're counting columns of image!
            int frames_to_rasterize = Math.min(filled, width);
            for (int i = 0; i < frames_to_rasterize; i++) {
                // Mirrors the vertical branch: flipped modes fill columns left to right and others
                // right to left. Here forward decides whether camera pixels run top to bottom
                // within each column.
                final int column = (flipped) ? i : (width - i - 1);
                final int imageHeightIndex = imageScaleArray[i];
                if (imageHeightIndex < filled) {
                    final RgbFrame linescan =
                            offscreenBuffer.getFrame((flow) ? (filled - imageHeightIndex - 1) :
                                    imageHeightIndex);
                    if (linescan != null) {
                        final byte[] origframe = linescan.origframe;
                        // count rows
                        for (j = 0; j < height; j++) {
                            final int row = (forward) ? j : (height - j - 1);
                            final int origFrameIndex = imageScaleArray[j] * 3;
                            imgData[row * width + column] =
                                    ((origframe[(origFrameIndex)] & 0xff) << 16) |
                                            ((origframe[(origFrameIndex + 1)] & 0xff) << 8) |
                                            (origframe[(origFrameIndex + 2)] & 0xff);
                        }
                        for (j = imageHeightIndex; j < imageScaleArray[i + 1]; j++) {
                            final RgbFrame linescanForIndexing =
                                    offscreenBuffer.getFrame((flow) ? (filled - j - 1) : j);
                            if (linescanForIndexing != null) {
                                frameNumberIndexMap.put(linescanForIndexing.frameNumber,
                                        new CameraStreamPanel.TrackInfo(i, 0));
                                startFrameNumber = linescanForIndexing.frameNumber;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the vertical/horizontal line number in displayed image for the frame number provided.
     * Checks the frame precisely, else accepts the nearest lower known frame within 5 frames.
     *
     * @param frameNumber frame number to look for
     * @return null if frame number is not found
     */
    @Override
    public CameraStreamPanel.TrackInfo getFrameNumberLineIndex(final long frameNumber) {
        // The map holds only frames indexed by the last render. With frame 100 mapped, a request
        // for 104 returns the line of 100 and a request for 106 returns null.
        final CameraStreamPanel.TrackInfo trackInfo = frameNumberIndexMap.get(frameNumber);
        if (trackInfo != null) {
            return trackInfo;
        } else {
            // try to find something in the same area
            final Map.Entry<Long, CameraStreamPanel.TrackInfo> lowerElement =
                    frameNumberIndexMap.floorEntry(frameNumber);
            if (lowerElement == null) {
                return null;
            }
            // accept lines
            if (frameNumber - lowerElement.getKey() <= 5) {
                return lowerElement.getValue();
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean isInside(final long frameNumber) {
        // startFrameNumber is the last frame mapped by render, so only frames at or after it count
        // as inside.
        return frameNumber >= startFrameNumber;
    }

    /**
     * Rebuilds the image, the scale and the scale map only on first use, when the panel size
     * changes, or after setImageDirection.
     */
    private void checkImageSize(final int newPanelWidth, final int newPanelHeight) {
        // resize main image buffer
        if (image == null || panelWidth != newPanelWidth || panelHeight != newPanelHeight ||
                directionChanged) {
            // Zero or negative panel sizes are clamped to 1, so the image can be created and the
            // scale divisions stay finite.
            panelWidth = Math.max(1, newPanelWidth);
            panelHeight = Math.max(1, newPanelHeight);
            // buffer is oriented vertically.
            int newW = panelWidth;
            int newH = panelHeight;
            // When the panel is larger than the camera line, the image is capped at the camera
            // width along the line axis and the other axis shrinks by the same ratio. For example,
            // a vertical 3000x1000 panel with a 2048-pixel camera gives a 2048x683 image at scale
            // 1, and draw stretches it back.
            if (imageDirection.isVertical()) {
                if (panelWidth > cameraWidth.value) {
                    newW = cameraWidth.value;
                    newH = (int) Math.ceil(panelHeight * ((float) cameraWidth.value / panelWidth));
                }
            } else {
                if (panelHeight > cameraWidth.value) {
                    newW = (int) Math.ceil(panelWidth * ((float) cameraWidth.value / panelHeight));
                    newH = cameraWidth.value;
                }
            }

            image = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);

            // reset scaling if image not needing scaling
            imageScale = 1;

            // The scale is camera pixels per panel pixel along the line axis and is set only when
            // the panel is smaller. A 2048-pixel camera on an 800-wide vertical panel gives 2.56,
            // and the image stays 800 wide.
            if (imageDirection.isVertical()) {
                if (panelWidth < cameraWidth.value) {
                    imageScale = cameraWidth.value / (float) panelWidth;
                }
            } else {
                if (panelHeight < cameraWidth.value) {
                    imageScale = cameraWidth.value / (float) panelHeight;
                }
            }
            // create scaling map for rendering images (float -> int map)
            imageScaleArray = new int[Math.max(panelWidth, panelHeight) + 1];
            // The entry one past the larger panel side lets the indexing loops read
            // imageScaleArray[i + 1] for the last line.
            for (int i = 0; i < imageScaleArray.length; i++) {
                imageScaleArray[i] = (int) (i * imageScale);
            }
            directionChanged = false;
        }
    }

    @Override
    public void draw(final Graphics g, final int panelWidth, final int panelHeight) {
        if (image != null) {
            // The image is stretched to the panel, undoing the size reduction made in
            // checkImageSize.
            g.drawImage(image, 0, 0, panelWidth, panelHeight, null);
        } else {
            g.fillRect(0, 0, panelWidth, panelHeight);
        }
    }

    @Override
    public void setImageDirection(final ImageDirection imageDirection) {
        this.imageDirection = imageDirection;
        // Only flags the change; the image and scale map are rebuilt on the next render.
        directionChanged = true;
    }

    @Override
    public ImageDirection getImageDirection() {
        return imageDirection;
    }

    @Override
    public void cleanUp() {
        offscreenBuffer.cleanUp();
        frameNumberIndexMap.clear();
    }

    public PushbroomFrameBuffer getOffscreenBuffer() {
        return offscreenBuffer;
    }

    /**
     * Wraps a RingBuffer of RgbFrame objects that the constructor preallocates to the camera
     * width.
     */
    public static class PushbroomFrameBuffer {
        private final RingBuffer<RgbFrame> buffer;

        public PushbroomFrameBuffer(final int height, final PixelWidth width) {
            buffer = new RingBuffer<>(RgbFrame.class, height);
            // fill buffer full
            if (height > 0)
                while (buffer.getNext() == null) {
                    // Slots are filled until getNext stops returning null, giving each ring
                    // position an RgbFrame of camera width, and the clear that follows resets the
                    // ring before use. A zero or negative height skips the filling.
                    buffer.putDirect(new RgbFrame(width));
                }
            // reset ringbuffer to use those resources
            buffer.clear();
        }

        public void rasterNext(
                final CameraStreamPanel.RgbFrameRasterer byteFrameRasterer, final FrameStack frameData) {
            // If getNextInc gives null the incoming frame is dropped. Otherwise the frame number
            // is stored with the pixels so render can build the index map from it.
            final RgbFrame current = buffer.getNextInc();
            if (current != null) {
                current.frameNumber = frameData.getFrameNumber();
                // Prepare buffer rendering
                byteFrameRasterer.rasterIntoRgbFrame(current, frameData);
            }
        }

        public int getFilled() {
            return buffer.getFilled();
        }

        public RgbFrame getFrame(final int index) {
            return buffer.get(index);
        }

        public void setEmpty() {
            buffer.clear();
        }

        public int getSize() {
            return buffer.getSize();
        }

        public void cleanUp() {
            buffer.cleanUp();
        }
    }

    /**
     * One camera line as three bytes per pixel, plus the frame number it came from;
     * SnapshotStreamImage uses the same type.
     */
    public static class RgbFrame {
        public long frameNumber;
        public final int columns; // cameraWidth
        public final byte[] origframe;

        public RgbFrame(final PixelWidth cameraWidth) {
            this.columns = cameraWidth.value;
            origframe = new byte[3 * cameraWidth.value];
        }

        public void copyFrame(final ByteFrame byteFrame) {
            // Copies exactly columns * 3 bytes from the first plane of the ByteFrame, so that
            // plane must hold at least that many bytes.
            System.arraycopy(byteFrame.origframe[0], 0, origframe, 0, columns * 3);
        }
    }
}

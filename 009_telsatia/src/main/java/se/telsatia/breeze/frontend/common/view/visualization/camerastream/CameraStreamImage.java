/*
 * Paints buffered camera frames into an RGB BufferedImage, one frame per image row when the
 * direction is vertical or per column when horizontal, and draw stretches the result over a panel.
 * render first lets checkImageSize rebuild the image and its index scale table when the panel size
 * or direction changed, then copies pixels and records which line each frame number landed on for
 * getFrameNumberLineIndex and isInside. The image exists only after the first render, so render
 * must come before getWidth, getHeight, getGraphics and draw.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.HashMap;

import se.telsatia.breeze.common.util.type.PixelWidth;

public class CameraStreamImage {

    public static final int IMAGE_MIN_HEIGHT = 2500;

    /**
     * Four flags steer render: vertical picks rows or columns, forward and flipped choose which
     * end of each axis is drawn first, and flow reverses the order buffer indices are read.
     */
    public enum ImageDirection {
        Up(true, true),
        Down(true, false),
        Left(false, false),
        Right(false, true),
        DownScan(true, false, true, false),
        RightScan(false, false, true, false),
        ;

        private final boolean vertical;
        private final boolean forward;
        private final boolean flipped;
        private final boolean flow;

        ImageDirection(boolean vertical, boolean forward) {
            // The short form copies forward into flipped and turns flow on; only DownScan and
            // RightScan set them apart.
            this(vertical, forward, forward, true);
        }

        ImageDirection(boolean vertical, boolean forward, boolean flipped, boolean flow) {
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

        public static ImageDirection getDefaultVertical(boolean normal) {
            return normal ? Up : Down;
        }
        public static ImageDirection getDefaultHorizontal(boolean normal) {
            return normal ? Right : Left;
        }

    }

    private BufferedImage image;
    private final PixelWidth cameraWidth;
    private int panelWidth, panelHeight;
    private float imageScale;
    /**
     * Maps a line or pixel index i to a source index (int) (i * imageScale); it has one entry more
     * than the larger panel side so render can read entry i + 1.
     */
    private int[] imageScaleArray;
    private ImageDirection imageDirection = ImageDirection.Up;
    private boolean directionChanged = false;

    /**
     * Frame number to loop counter i, not the drawn row; rebuilt from empty on each render.
     */
    private final HashMap<Long, Integer> frameNumberIndexHashMap = new HashMap<>();
    private long startFrameNumber;


    public CameraStreamImage(PixelWidth cameraWidth) {
        this.cameraWidth = cameraWidth;
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public float getImageScale() {
        return imageScale;
    }

    public Graphics2D getGraphics() {
        return (Graphics2D)image.getGraphics();
    }

    public void render(final CameraStreamFrameBuffer offscreenRingBuffer, final int panelWidth, final int panelHeight) {

        checkImageSize(panelWidth, panelHeight);
        int filled = offscreenRingBuffer.getFilled();

        SampleModel sampleModel = image.getRaster().getSampleModel();
        DataBuffer dataBuffer = image.getRaster().getDataBuffer();


        // startFrameNumber starts as the number at buffer index 0 and is overwritten by every
        // frame mapped below, ending as the last one visited.
        frameNumberIndexHashMap.clear();
        if(filled > 0){
            CameraStreamFrameBuffer.RgbFrame frame = offscreenRingBuffer.getFrame(0);
            if(frame != null){
                startFrameNumber = frame.frameNumber;
            }
        }


        if (imageDirection.isVertical()) {
            int min = Math.min(filled, getHeight());
            for (int i = 0; i < min; i++) {
                int im = imageDirection.isForward() ? getHeight() - i - 1 : i;
                int io = imageScaleArray[i];
                // With imageScale above 1, io reaches filled before i does; such rows are skipped
                // and keep their earlier pixels.
                if (io < filled) {
                    CameraStreamFrameBuffer.RgbFrame frame = offscreenRingBuffer.getFrame(imageDirection.isFlow() ? filled-io-1 : io);
                    if (frame != null) {

                        for (int x = 0; x < image.getWidth(); x++) {
                            // Unflipped directions mirror columns; column x reads frame pixel
                            // imageScaleArray[x], so at scale 2 column 10 samples pixel 20.
                            int xm =  imageDirection.isFlipped() ? x : getWidth() - x - 1;
                            int xo = imageScaleArray[x];

                            for (int w = 0; w < 3; w++) {
                                sampleModel.setSample(xm, im, w, (int) frame.getFrameValue(w, xo), dataBuffer);
                            }
                        }

                        for(int j = io; j < imageScaleArray[i+1]; j++){
                            CameraStreamFrameBuffer.RgbFrame f = offscreenRingBuffer.getFrame(imageDirection.isFlow() ? filled-j-1 : j);
                            if (f != null) {
                                frameNumberIndexHashMap.put(f.frameNumber, i);
                                startFrameNumber = f.frameNumber;
                            }
                        }
                    }
                }
            }
        } else {
            int min = Math.min(filled, getWidth());
            for (int i = 0; i < min; i++) {
                // Mirrors the vertical case: frames become columns placed by flipped, and each
                // frame's pixels run down rows placed by forward.
                int im = imageDirection.isFlipped() ? i : getWidth()-i-1;
                int io = imageScaleArray[i];
                if (io < filled) {
                    CameraStreamFrameBuffer.RgbFrame frame = offscreenRingBuffer.getFrame(imageDirection.isFlow() ? filled-io-1 : io);
                    if (frame != null) {
                        for (int y = 0; y < image.getHeight(); y++) {
                            int ym = imageDirection.isForward() ? y : getHeight() - y - 1;
                            int yo = imageScaleArray[y];

                            for (int w = 0; w < 3; w++) {
                                sampleModel.setSample(im, ym, w, (int) frame.getFrameValue(w, yo), dataBuffer);
                            }
                        }

                        for(int j = io; j < imageScaleArray[i+1]; j++){
                            CameraStreamFrameBuffer.RgbFrame f = offscreenRingBuffer.getFrame(imageDirection.isFlow() ? filled-j-1 : j);
                            if (f != null) {
                                frameNumberIndexHashMap.put(f.frameNumber, i);
                                startFrameNumber = f.frameNumber;
                            }

                        }

                    }
                }
            }
        }
    }

    public Integer getFrameNumberLineIndex(long frameNumber){
        return  frameNumberIndexHashMap.get(frameNumber);
    }

    /**
     * Compares against the number of the last frame visited by render.
     */
    public boolean isInside(long frameNumber){
        return  frameNumber >= startFrameNumber;
    }

    /**
     * Rebuilds only when the image is missing, the panel size changed or a direction was set; zero
     * or negative sizes become 1.
     */
    private void checkImageSize(int inPanelWidth, int inPanelHeight) {
        if (image == null || panelWidth != inPanelWidth || panelHeight != inPanelHeight || directionChanged) {
            panelWidth = Math.max(1, inPanelWidth);
            panelHeight = Math.max(1, inPanelHeight);

            int imageWidth = panelWidth;
            int imageHeight = panelHeight;

            // The frame-pixel axis never exceeds the camera width: a 1000 by 600 vertical panel
            // with a 500-pixel camera gives a 500 by 300 image.
            if (imageDirection.isVertical()) {
                if (panelWidth > cameraWidth.value) {
                    imageWidth = cameraWidth.value;
                    imageHeight = (int) Math.ceil(panelHeight * ((float) cameraWidth.value / panelWidth));
                }
            } else {
                if (panelHeight > cameraWidth.value) {
                    imageWidth = (int) Math.ceil(panelWidth * ((float) cameraWidth.value / panelHeight));
                    imageHeight = cameraWidth.value;
                }
            }
            image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

            imageScale = 1;
            // Scale exceeds 1 only when the panel is narrower than the camera along the pixel
            // axis: 250 panel pixels and 500 camera pixels give 2, applied to both frames and
            // pixels.
            if (imageDirection.isVertical()) {
                if (panelWidth < cameraWidth.value) {
                    imageScale = (float) cameraWidth.value / panelWidth;
                }
            } else {
                if (panelHeight < cameraWidth.value) {
                    imageScale = (float) cameraWidth.value / panelHeight;
                }

            }

            int max = Math.max(panelWidth, panelHeight);
            imageScaleArray = new int[max + 1];
            for(int i = 0; i < imageScaleArray.length; i++){
                imageScaleArray[i] = (int) (i * imageScale);
            }

            directionChanged = false;
        }
    }

    /**
     * Stretching back to panel size undoes the shrink checkImageSize makes when the panel is wider
     * than the camera.
     */
    public void draw(Graphics g, int width, int height) {
        g.drawImage(image, 0, 0, width, height, null);
    }

    /**
     * Only flags the change; the image is rebuilt on the next render.
     */
    public void setImageDirection(ImageDirection imageDirection) {
        this.imageDirection = imageDirection;
        directionChanged = true;
    }

    public ImageDirection getImageDirection() {
        return imageDirection;
    }
}

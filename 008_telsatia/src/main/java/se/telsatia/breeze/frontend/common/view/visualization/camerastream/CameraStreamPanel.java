/*
 * Shows a live camera stream. Incoming frame stacks are rastered into a StreamImage, and a 40 ms
 * Swing timer renders that image at the panel's size, optionally post-processes it and repaints.
 * An inner render panel then draws the image with a measured frame rate, or draws the info text
 * when there is no image. apply and the timer do nothing while image is null, so init must run
 * first; it picks a pushbroom or snapshot image from the camera's capture type. The constructor
 * calls the two factory methods, so subclass overrides of them run before the subclass's own
 * fields are set.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Timer;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.grabber.CameraStreamAddOn;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.performance.MeasuredFps;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage.ImageDirection;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage.RgbFrame;
import se.telsatia.breeze.frontend.main.play.realtime.SampleTrackRenderer;
import se.telsatia.breeze.hardware.Camera;

public abstract class CameraStreamPanel extends AbstractViewPanel implements CameraStreamAddOn {

    /**
     * apply counts frames into this, and paintComponent reads and resets it.
     */
    private final MeasuredFps measuredFps = new MeasuredFps();

    public boolean showFps = true;

    private final RgbFrameRasterer frameRasterer;

    @Getter private final ImagePostProcessor postProcessor;

    private final Timer refreshTimer;

    private final Font font = new Font(Font.DIALOG, Font.PLAIN, 18);
    private CameraPanelInfoText infoText;
    /**
     * Counts frames applied since the last clearCapturedFrames or init.
     */
    private long capturedFrames;
    /**
     * Frame number of the most recent stack, passed to the post-processor on each timer tick.
     */
    private long lastFrameNumber;
    @Getter private StreamImage image;
    private Camera camera;
    private String fps;
    private boolean isPushbroom;
    /**
     * Set only for snapshot cameras; the fps display divides the measured rate by it.
     */
    private FrameCount cameraHeight;
    @Getter private int maxSize;
    
    @Setter private boolean doPostProcessing = true;

    public CameraStreamPanel(CameraPanelInfoText infoText) {
        setLayout(new BorderLayout());
        var renderPanel = new CameraRenderPanel();
        renderPanel.setDoubleBuffered(true);
        this.add(renderPanel, BorderLayout.CENTER);
        this.infoText = infoText;

        frameRasterer = createFrameRasterer();
        postProcessor = createPostProcessor();
        // 40 ms gives about 25 render-and-repaint cycles per second, run on the Swing event
        // thread.
        refreshTimer = new Timer(40, e -> {
            if (image != null) {
                image.render(getWidth(), getHeight());
                if (doPostProcessing) {
                    postProcessor.postProcessImage(image, lastFrameNumber);
                }
                repaint();
            }
        });
        // Rendering runs only while the panel is showing, so hidden panels cost nothing. Simple
        // scroll mode makes an enclosing viewport repaint its whole view on scroll instead of
        // copying pixels.
        addHierarchyListener(e -> {
            if (isShowing()) {
                if (getParent() instanceof JViewport viewport) {
                    viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
                }
                refreshTimer.start();
            } else {
                refreshTimer.stop();
            }
        });
        // Started at once as well; the hierarchy listener stops it at the first change that leaves
        // the panel not showing.
        refreshTimer.start();
    }

    public CameraStreamPanel() {
        this(CameraPanelInfoText.WaitingForCamera);
    }

    protected ImagePostProcessor createPostProcessor() {
        // The default post-processor leaves the image untouched.
        return (frame, lastFrameNumber) -> {};
    }

    protected RgbFrameRasterer createFrameRasterer() {
        return new DefaultRasterer();
    }

    public void setInfoText(CameraPanelInfoText infoText) {
        this.infoText = infoText;
        repaint();
    }

    @Override
    public void init(Camera camera, FrameCount frameCountOfFuture) {
        // Uses the camera's own width as the image width.
        init(camera, frameCountOfFuture, camera.getWidth());
    }

    public void init(Camera camera, FrameCount frameCountOfFuture, PixelWidth savedWidth) {
        this.camera = camera;
        isPushbroom = camera.getCaptureType().isPushbroom();
        // Counters restart so frame counts and frame numbers refer only to this camera session.
        clearCapturedFrames();
        lastFrameNumber = 0;
        ImageDirection imageDirection = getImageDirection();
        // The old image's resources are released before it is replaced.
        if (image != null) {
            image.cleanUp();
        }
        if (isPushbroom) {
            image = new PushbroomStreamImage(frameCountOfFuture, savedWidth);
        } else {
            cameraHeight = camera.getHeight();
            image = new SnapshotStreamImage(savedWidth, cameraHeight);
        }
        // Applies the direction read before the old image was replaced, so the new image keeps the
        // orientation the user had; with no previous image this is Up.
        setImageDirection(imageDirection);
        maxSize = image.getMaxSize();
        // Clearing the shown rate hides the fps text until a new measurement is made.
        fps = null;
        measuredFps.reset();
    }

    public void clearCapturedFrames() {
        capturedFrames = 0;
    }

    @Override
    public void apply(FrameStack frameStack) {
        // Frames that arrive before init or after reset are dropped and not counted.
        if (image != null) {
            ++capturedFrames;
            lastFrameNumber = frameStack.getFrameNumber();
            image.rasterNext(frameRasterer, frameStack);
            measuredFps.increase();
        }
    }

    public long getCapturedFramesCount() {
        return capturedFrames;
    }

    public void reset() {
        // Without an image, the timer skips rendering and the render panel shows the info text.
        image = null;
        if (postProcessor instanceof SampleTrackRenderer renderer) {
            renderer.reset();
        }
        repaint();
    }

    public void clear() {
        // Calls the image directly, so init must have run and reset must not have run since.
        image.clear();
    }

    public boolean isCleaned() {
        return false;
    }

    public Camera camera() {
        return camera;
    }

    @Override
    public String getType() {
        return "CameraStreamPanel";
    }

    @Override
    public void showEntry(Object key, Object value) {
    }

    public void setImageDirection(ImageDirection imageDirection) {
        if (image != null) {
            image.setImageDirection(imageDirection);
        }
    }

    public ImageDirection getImageDirection() {
        if (image != null) {
            return image.getImageDirection();
        }
        // Up is the default when there is no image yet.
        return ImageDirection.Up;
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // Frees the current image's resources after the parent's own cleanup.
        if (image != null) {
            image.cleanUp();
        }
    }

    public interface RgbFrameRasterer {
        void rasterIntoRgbFrame(RgbFrame rgbFrame, FrameStack frameStack);
    }

    public interface ImagePostProcessor {
        void postProcessImage(StreamImage frame, long lastFrameNumber);
    }

    public interface StreamImage {

        void rasterNext(RgbFrameRasterer frameDrawer, FrameStack frameStack);

        void render(int screenWidth, int screenHeight);

        void draw(Graphics g, int screenWidth, int screenHeight);

        void clear();

        void setImageDirection(ImageDirection imageDirection);

        Graphics2D getGraphics();

        ImageDirection getImageDirection();

        float getImageScale();

        int getWidth();

        int getHeight();

        TrackInfo getFrameNumberLineIndex(long frameNumber);

        boolean isInside(long frameNumber);

        Camera.CameraCaptureType getType();

        int getMaxSize();

        void cleanUp();
    }

    public record TrackInfo(int line, int age) {
        public static int MaxAge = 5;
    }

    /**
     * Inner class, so it reads the enclosing panel's camera and needs init to have run. For each
     * pixel column x, it reads the camera's three RGB band values and scales them by the camera's
     * inverted maximum signal. BreezeColor.toRGB converts each scaled value, which is written as
     * interleaved bytes at x*3, x*3+1 and x*3+2; for x = 2 these are bytes 6, 7 and 8.
     */
    public class DefaultRasterer implements RgbFrameRasterer {

        @Override
        public void rasterIntoRgbFrame(RgbFrame frame, FrameStack frameStack) {
            var frameData = frameStack.getFrame();
            RgbBands cameraRgbBands = camera.getRgbBands();
            int red = cameraRgbBands.get(0);
            int green = cameraRgbBands.get(1);
            int blue = cameraRgbBands.get(2);
            float scaler = camera.getMaxSignal().inverted();
            for (int x = 0; x < camera.getWidth().value; ++x) {
                int baseIndex = x * 3;
                frame.origframe[baseIndex] = (byte) BreezeColor.toRGB(frameData.getFrameValue(red, x) * scaler);
                frame.origframe[baseIndex + 1] = (byte) BreezeColor.toRGB(frameData.getFrameValue(green, x) * scaler);
                frame.origframe[baseIndex + 2] = (byte) BreezeColor.toRGB(frameData.getFrameValue(blue, x) * scaler);
            }
        }
    }

    private class CameraRenderPanel extends JPanel {

        /**
         * A zero reading replaces the shown rate only after more than five zero readings in a row.
         * Starting from 0, six zero readings raise the counter to 6, and the seventh shows zero
         * and resets it.
         */
        private static final int ZERO_DEBOUNCE_THRESHOLD = 5;
        private int zeroDebounce = 0;

        @Override
        protected void paintComponent(Graphics g) {
            if (image != null) {
                image.draw(g, getWidth(), getHeight());
                if (showFps) {
                    g.setColor(Color.white);
                    g.setFont(font);
                    FontMetrics fontMetrics = g.getFontMetrics();
                    if (fps != null) {
                        var rect = getVisibleRect();
                        // Drawn relative to the visible rectangle, so the text stays in the
                        // top-left corner while scrolled.
                        g.drawString(fps, rect.x + 10, rect.y + 10 + fontMetrics.getHeight());
                    }
                    // The rate is recalculated only after more than one second of measurement.
                    if (measuredFps.getTime().ms > 1000) {
                        float actualFps = measuredFps.getActual().value;
                        if (isPushbroom) {
                            // Zero readings only replace the shown value after several consecutive ones
                            if (actualFps > 0 || zeroDebounce > ZERO_DEBOUNCE_THRESHOLD) {
                                fps = RtDataFormat.toString(actualFps, 4, false) + " fps";
                                zeroDebounce = 0;
                            } else {
                                ++zeroDebounce;
                            }
                            measuredFps.reset();
                        } else if (measuredFps.getFrameIndex() > cameraHeight.value) {
                            fps = RtDataFormat.toString(actualFps / cameraHeight.value, 4, false) + " fps";
                            measuredFps.reset();
                        }
                    }
                }
            } else {
                infoText.draw(g, getWidth(), getHeight());
            }
        }
    }

}

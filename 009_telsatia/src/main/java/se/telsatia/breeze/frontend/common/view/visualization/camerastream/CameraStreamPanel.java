/*
 * Shows a live camera stream in Swing. Frames arrive through apply and are rasterised into a
 * StreamImage by an RgbFrameRasterer. A 40 ms timer renders that image to the panel size, runs the
 * post-processor with the latest frame number, and repaints; the inner render panel then draws the
 * image plus an fps overlay. The image stays null until init, and reset sets it back to null, so
 * in those states frames are dropped and the info text is painted instead.
 */
package se.telsatia.breeze.frontend.common.view.visualization.camerastream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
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
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.play.realtime.SampleTrackRenderer;
import se.telsatia.breeze.hardware.Camera;

@SuppressWarnings("SuspiciousNameCombination")
public abstract class CameraStreamPanel extends AbstractViewPanel implements CameraStreamAddOn {
    private final RgbFrameRasterer frameRasterer;
    @Getter private final ImagePostProcessor postProcessor;
    /**
     * Runs only while the panel is showing, under the hierarchy listener set up in the
     * constructor.
     */
    private final Timer refreshTimer;
    private CameraPanelInfoText infoText;
    /**
     * Counts frames accepted by apply since the last init or clearCapturedFrames.
     */
    private long capturedFrames;
    private long lastFrameNumber;
    /**
     * Null before init and after reset; while it is null, apply drops frames, the timer does
     * nothing, and painting falls back to infoText.
     */
    @Getter private StreamImage image;
    private Camera camera;
    /**
     * Increased once per accepted frame and reset after each displayed value and on init.
     */
    private final MeasuredFps measuredFps = new MeasuredFps();
    public boolean showFps = true;
    private final Font font = new Font(Font.DIALOG, Font.PLAIN, 18);
    /**
     * Null after init until the first measurement finishes, so no fps text is drawn before then.
     */
    private String fps;
    private boolean isPushbroom;
    /**
     * Set only for snapshot (non-pushbroom) cameras and read only in the snapshot fps branch.
     */
    private FrameCount cameraHeight;
    @Getter private int maxSize;
    @Setter private boolean doPostProcessing = true;

    public interface RgbFrameRasterer {
        void rasterIntoRgbFrame(PushbroomStreamImage.RgbFrame rgbFrame, FrameStack frameStack);
    }

    public interface ImagePostProcessor {
        void postProcessImage(StreamImage image, long lastframenumber);
    }

    public interface StreamImage {
        void rasterNext(RgbFrameRasterer rasterer, FrameStack frameStack);

        void render(int width, int height);

        void draw(Graphics g, int width, int height);

        void clear();

        void setImageDirection(PushbroomStreamImage.ImageDirection imageDirection);

        Graphics2D getGraphics();

        PushbroomStreamImage.ImageDirection getImageDirection();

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
     * Renders an image from a camera stream.
     */
    @SuppressWarnings("CanBeFinal")
    private class CameraRenderPanel extends JPanel {

        public CameraRenderPanel() {
            super();
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The image is drawn at the inner panel's own size.
            if (image != null) {

                image.draw(g, getWidth(), getHeight());

                // Show FPS?
                if (showFps) {
                    g.setColor(Color.white);
                    g.setFont(font);
                    FontMetrics fmetrics = g.getFontMetrics();

                    // We keep showing the same FPS UNTIL we have a new value
                    if (fps != null) {
                        g.drawString(fps, 10, 10 + fmetrics.getHeight());
                    }

                    // This slows down updates on how fast fps is observed
                    if (measuredFps.getTime().ms > 1_000) {
                        float fpsVal = measuredFps.getActual().value;
                        // For pushbroom cameras each apply is one line, so the measured rate is
                        // shown directly.
                        if (isPushbroom) {
                            fps = RtDataFormat.toString(fpsVal, 4, false) + " fps";
                            measuredFps.reset();
                        } else {
                            // We accept fps when we've exceeded the total line count
                            if (measuredFps.getFrameIndex() > cameraHeight.value) {
                                fps = RtDataFormat.toString(fpsVal / cameraHeight.value, 4, false) + " fps";
                                measuredFps.reset();
                            }
                        }
                    }
                }
            } else {
                infoText.draw(g, getWidth(), getHeight());
            }
        }
    }

    public CameraStreamPanel(CameraPanelInfoText text) {
        setLayout(new BorderLayout());
        {
            var cameraRenderPanel = new CameraRenderPanel();
            cameraRenderPanel.setDoubleBuffered(true);
            add(cameraRenderPanel, BorderLayout.CENTER);
        }

        infoText = text;

        // Both factories run inside this constructor, before a subclass constructor body, so
        // overrides cannot rely on fields that the subclass constructor sets.
        frameRasterer = createFrameRasterer();
        postProcessor = createPostProcessor();

        // Swing timers fire on the event dispatch thread, so rendering and post-processing run
        // alongside painting rather than on the thread that calls apply.
        refreshTimer = new Timer(40, action -> {
            if (image != null) {
                image.render(getWidth(), getHeight());
                if (doPostProcessing) postProcessor.postProcessImage(image, lastFrameNumber);
                repaint();
            }
        });

        // Only refresh while the panel is showing
        addHierarchyListener(evt -> {
            if (isShowing()) {
                refreshTimer.start();
            } else {
                refreshTimer.stop();
            }
        });

        // Started at once; the listener stops it if the panel is not yet showing.
        refreshTimer.start();

    }

    public CameraStreamPanel() {
        this(CameraPanelInfoText.WaitingForCamera);
    }

    /**
     * The default post-processor does nothing; subclasses override it.
     */
    protected ImagePostProcessor createPostProcessor() {
        return (image1, lastframenumber) -> {
        };
    }

    protected RgbFrameRasterer createFrameRasterer() {
        return new DefaultRasterer();
    }

    public void setInfoText(CameraPanelInfoText infoText) {
        this.infoText = infoText;
        repaint();
    }

    @Override
    public void init(Camera camera, FrameCount lineCount) {
        // Uses the camera's own width as the image pixel width.
        init(camera, lineCount, camera.getWidth());
    }

    public void init(Camera camera, FrameCount lineCount, PixelWidth pixelWidth) {
        this.camera = camera;
        this.isPushbroom = camera.getCaptureType().isPushbroom();

        clearCapturedFrames();

        lastFrameNumber = 0;

        PushbroomStreamImage.ImageDirection imageDirection = getImageDirection();
        // The old image is cleaned up before it is replaced, once its direction has been read.
        if (image != null) {
            image.cleanUp();
        }
        // The capture type decides the image kind: line-by-line pushbroom or whole-frame snapshot.
        if (isPushbroom) {
            image = new PushbroomStreamImage(lineCount, pixelWidth);
        } else {
            cameraHeight = camera.getHeight();
            image = new SnapshotStreamImage(pixelWidth, cameraHeight);
        }

        // Passes the old image's direction, read before it was replaced, to the new one; with no
        // earlier image this applies Up.
        setImageDirection(imageDirection);

        maxSize = image.getMaxSize();

        // Reset the measured fps
        fps = null;
        measuredFps.reset();
    }

    public void clearCapturedFrames() {
        capturedFrames = 0;
    }

    @Override
    public void apply(FrameStack frameStack) {
        // Frames that arrive before init or after reset are ignored and not counted.
        if (image != null) {
            capturedFrames++;
            // The timer reads this number for post-processing on its next tick.
            lastFrameNumber = frameStack.getFrameNumber();
            image.rasterNext(frameRasterer, frameStack);
            measuredFps.increase();
        }
    }

    public long getCapturedFramesCount() {
        return capturedFrames;
    }

    /**
     * Clears the screen; does not clear the image data
     */
    public void reset() {
        // After this, frames are dropped and infoText is shown until init runs again; the
        // post-processor is reset only when it is a SampleTrackRenderer.
        image = null;
        if (postProcessor instanceof SampleTrackRenderer str) str.reset();
        repaint();
    }

    /**
     * Clears the image data; does not clear the screen
     */
    public void clear() {
        // Calls the image directly, so it expects init to have run with no reset since.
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
    public void showEntry(Object metaTopic, Object data) {
        // NA
    }

    public void setImageDirection(PushbroomStreamImage.ImageDirection imageDirection) {
        // Does nothing before init; init reapplies the direction to each new image.
        if (image != null) image.setImageDirection(imageDirection);
    }

    public PushbroomStreamImage.ImageDirection getImageDirection() {
        // Falls back to Up when there is no image, which is also what init passes on for a first
        // image.
        return image != null ? image.getImageDirection() : PushbroomStreamImage.ImageDirection.Up;
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (image != null) image.cleanUp();
    }

    /**
     * Reads the panel's camera, so it can only work after init.
     */
    public class DefaultRasterer implements RgbFrameRasterer {

        @Override
        public void rasterIntoRgbFrame(PushbroomStreamImage.RgbFrame rgbFrame, FrameStack frameStack) {
            var frame = frameStack.getFrame();
            var rgbBands = camera.getRgbBands();
            int redBand = rgbBands.get(0);
            int greenBand = rgbBands.get(1);
            int blueBand = rgbBands.get(2);
            // Each raw band value is multiplied by this factor before BreezeColor.toRGB turns it
            // into a colour byte.
            float maxSignal = camera.getMaxSignal().inverted();

            // Loops over the camera's full width, not the pixel width given to init.
            for (int idx = 0; idx < camera.getWidth().value; idx++) {
                // The output is interleaved RGB with three bytes per pixel, so pixel 5 fills bytes
                // 15, 16 and 17.
                int rgbIndex = idx * 3;
                rgbFrame.origframe[rgbIndex] = (byte) BreezeColor.toRGB(frame.getFrameValue(redBand, idx)
                        * maxSignal);
                rgbFrame.origframe[rgbIndex + 1] = (byte) BreezeColor.toRGB(frame.getFrameValue(greenBand, idx)
                        * maxSignal);
                rgbFrame.origframe[rgbIndex + 2] = (byte) BreezeColor.toRGB(frame.getFrameValue(blueBand, idx)
                        * maxSignal);
            }
        }
    }
}

/*
 * Shows a test scan as it is captured, as a scrolling pushbroom image next to a rule panel, and
 * keeps every captured frame so the scan can be redrawn later. TestScanCameraStream draws each
 * incoming line through Renderer, which turns one raw frame into three bytes per pixel using the
 * dark matrix, the inverse correction matrix and the current RenderMode. RawFrameListAddOn
 * collects the frames. stop() hands them to the callback, and reRender() replays them through the
 * same renderer when the mode or band changes. The outer fields (cameraWidth, grayArray,
 * maxSignal, maxSignal99, rgbArray) are set in TestScanCameraStream.init. The dark reference has
 * to be set through setDarkReference before any frame is drawn. The "vertical" flag, read from
 * BreezeProperties, decides the layout, the scroll axis and which panel extent the length formulas
 * use.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ScrollPaneConstants;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.grabber.CameraStreamAddOn;
import se.telsatia.breeze.backend.grabber.CameraStreamGrabber;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.LongHolder;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtThreader;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.recorder.RenderMode;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Scroll pane whose viewport is contentPane. During a scan its scroll position is moved so that
 * the newest frame stays in view.
 */
public class TestScanRealTimePanel extends BreezeScrollPane {

    /**
     * Read by Renderer for every line it draws. A change only affects frames drawn afterwards,
     * unless reRender replays the stored frames.
     */
    @Getter
    @Setter
    private RenderMode mode = RenderMode.Rgb;

    @Getter
    private final TestScanCameraStream cameraStream = new TestScanCameraStream();

    /**
     * Holds the frame list that stop() passes to the callback and that reRender() replays.
     */
    @Getter
    private final RawFrameListAddOn rawFrames = new RawFrameListAddOn();

    /**
     * Set from the camera in TestScanCameraStream.init. It stays 0 before that, which
     * updatePreferredSize checks so it never divides by zero.
     */
    private int cameraWidth;

    private final RulePanel rulePanel = new RulePanel(cameraStream);

    /**
     * Both matrices are indexed [band][pixel column] and come from setDarkReference. darkMatrix is
     * subtracted from each raw value, and reMatrixInversed multiplies the result.
     */
    private float[][] darkMatrix;
    private float[][] reMatrixInversed;
    /**
     * Three band indices used for the red, green and blue channels. It is refreshed in init and
     * reRender from camera.getRgbBands().
     */
    private int[] rgbArray;

    /**
     * Band used by Gray mode and for the gray background in Saturation mode. Negative values are
     * clamped to band 0 where it is used.
     */
    private int band;

    /**
     * Colour table indexed by a 0..254 value from BreezeColor.toRGB. Each entry supplies three
     * colour components.
     */
    final private int[][] jetColorScale;

    private final JPanel contentPane = new JPanel(new BorderLayout());

    /**
     * True when the visualisation direction property is "vertical" (case-insensitive). It is
     * re-read on every changeDirection call.
     */
    private boolean vertical;
    private final TestScanRenderCallback callback;
    private final CameraStreamGrabber grabber;

    public TestScanRealTimePanel(TestScanRenderCallback callback, CameraStreamGrabber grabber) {
        this.callback = callback;
        this.grabber = grabber;
        // Called before setViewportView so contentPane already holds the rule panel and the stream
        // when it becomes the view.
        changeDirection();

        this.setViewportView(contentPane);

        jetColorScale = BreezeProperties.getInstance().getColorScale().create().createColorIndex(false);

        // When resized - need to change logic to get the correct scrolling
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent event) {
                updatePreferredSize();
            }
        });
    }

    /**
     * Can be called again after the direction property changes. removeAll clears the old placement
     * so the rule panel can move between WEST and SOUTH.
     */
    public void changeDirection() {
        vertical = BreezeProperties.getInstance().getVisualisationDirection().equalsIgnoreCase("vertical");
        rulePanel.setOrientation(vertical ? RulePanel.Orientation.Vertical : RulePanel.Orientation.Horizontal);
        contentPane.removeAll();
        contentPane.add(rulePanel, vertical ? BorderLayout.WEST : BorderLayout.SOUTH);
        contentPane.add(cameraStream, BorderLayout.CENTER);

        // Only the scan axis scrolls; the scroll bar across the image is never shown.
        if (vertical) {
            this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        } else {
            this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
            this.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        }
    }

    /**
     * Scroll offset that brings the newest frame into view. Each frame is drawn (panel extent
     * across the image / cameraWidth) pixels thick, times the number of frames, minus the visible
     * extent. Example, vertical: stream width 800, cameraWidth 400, 500 frames gives 2 × 500 − 600
     * = 400.
     */
    private int getFramesLength() {
        if (vertical) {
            return (int) ((double) cameraStream.getWidth() / cameraWidth * rawFrames.frames.size())
                    - getHeight();
        } else {
            return (int) ((double) cameraStream.getHeight() / cameraWidth * rawFrames.frames.size())
                    - getWidth();
        }
    }

    /**
     * Sizes contentPane along the scan axis for the expected frame count rather than the frames
     * recorded so far, so the scroll range covers the whole scan from the start. Example,
     * horizontal: height 300, cameraWidth 600, frameCount 100 gives a width of 50.
     */
    private void updatePreferredSize() {
        if (cameraWidth > 0) {
            if (vertical) {
                int length = (int) ((double) cameraStream.getWidth() / cameraWidth * cameraStream
                        .getFrameCount().value);
                contentPane.setPreferredSize(new java.awt.Dimension(100, length));
            } else {
                int length = (int) ((double) cameraStream.getHeight() / cameraWidth * cameraStream
                        .getFrameCount().value);
                contentPane.setPreferredSize(new java.awt.Dimension(length, 100));
            }
            // Revalidating lets the scroll pane pick up the new preferred size and scroll range.
            contentPane.revalidate();
        }
    }

    /**
     * Switching mode throws away the previous scan. The rule panel is shown only in Normal mode,
     * and reset() puts frameCount back to 100 before the size is recomputed.
     */
    public void setScanMode(TestScanPanel.TestScanMode newMode) {
        rulePanel.setVisible(newMode.equals(TestScanPanel.TestScanMode.Normal));
        rawFrames.frames.clear();
        cameraStream.reset();
        updatePreferredSize();
    }

    /**
     * The band is stored even when nothing is redrawn, so later live frames still use it.
     * Redrawing happens only with a connected camera, stored frames and a stopped grabber, so
     * replayed frames never mix with live ones.
     */
    public void reRender(BreezeProgress progress, int band) {
        this.band = band;
        Camera camera = cameraStream.camera();
        if (camera != null && camera.isConnected() && !rawFrames.frames.isEmpty() && !grabber.isRunning()) {
            // Refreshed so the replay uses the camera's current RGB band selection.
            this.rgbArray = camera.getRgbBands().getArray(3);
            cameraStream.reRender(progress, rawFrames.frames);
        }
    }

    /**
     * Stream add-on that appends frame.getFrame().copy() for each applied frame stack, in arrival
     * order.
     */
    public static class RawFrameListAddOn implements CameraStreamAddOn {

        @Getter
        private final List<RawFrame> frames = new ArrayList<>();

        @Override
        public void init(Camera camera, FrameCount frameCount) {
            // Each new scan starts with an empty list.
            frames.clear();
        }

        @Override
        public void apply(FrameStack frame) {
            frames.add(frame.getFrame().copy());
        }

        /**
         * Nothing to release; the list is kept until the next init or setScanMode.
         */
        @Override
        public void stop() {

        }

    }

    /**
     * Presents an in-memory frame list as a RawFile. There is no file behind it, so readRawHeader
     * and file return null.
     */
    public static class FramesRawFile implements RawFile {

        private final List<RawFrame> frames;
        private final RawHeader header;

        public FramesRawFile(List<RawFrame> frames, RgbBands rgbBands) {
            this.frames = frames;
            // An empty recording is reported as an information message, before getFirst, which
            // would otherwise throw on an empty list.
            if (frames.isEmpty()) {
                throw new ErrorHandler.InformationMessageException("No data has been recorded");
            }
            RawFrame firstFrame = frames.getFirst();
            // Rows, columns and type are taken from the first frame only, with the list size as
            // the frame count; later frames are not checked against them.
            header = new RawHeader(new FrameCount(frames.size()), firstFrame.rows, firstFrame.columns, firstFrame.getType());
            header.setBandNames(firstFrame.bandNames);
            header.setRgbBands(rgbBands);
        }

        @Override
        public RawHeader header() {
            return header;
        }

        @Override
        public ByteBuffer readRawHeader() {
            return null;
        }

        @Override
        public List<RawFrame> readFrames() {
            // Returns the list given to the constructor.
            return frames;
        }

        @Override
        public File file() {
            return null;
        }

    }

    /**
     * Inner (non-static) class so it can reach the outer fields that the renderer and the layout
     * share.
     */
    public class TestScanCameraStream extends CameraStreamPanel {

        /**
         * Placeholder of 100 until init supplies the scan's real frame count; it drives
         * updatePreferredSize.
         */
        @Getter
        private FrameCount frameCount = new FrameCount(100);

        public TestScanCameraStream() {
            super(new CameraPanelInfoText("Turn on the Scan switch to capture image data"));
            this.showFps = false;
        }

        @Override
        protected RgbFrameRasterer createFrameRasterer() {
            return new Renderer();
        }

        /**
         * Scroll bar along the scan axis chosen by "vertical".
         */
        public JScrollBar getScrollBar() {
            if (vertical) {
                return getVerticalScrollBar();
            }
            return getHorizontalScrollBar();
        }

        /**
         * The post-processor can run for the same frame number more than once. The captured
         * LongHolder remembers the last number handled, so scrolling and the rule repaint happen
         * once per new frame.
         */
        @Override
        protected ImagePostProcessor createPostProcessor() {
            LongHolder lastFrame = new LongHolder(0L);
            return (image, frameNumber) -> {
                if (lastFrame.getValue() != frameNumber) {
                    lastFrame.setValue(frameNumber);
                    getScrollBar().setValue(getFramesLength());
                    rulePanel.repaint();
                }
            };
        }

        /**
         * super.init runs first, then the fields Renderer reads are filled in. grayArray gets one
         * slot per pixel column, and maxSignal99 is a 99% threshold (maxSignal 4000 gives 3960).
         * Saturated pixels are marked red only for non-RGB cameras. The callback is cleared and
         * the scroll bar goes back to the start.
         */
        @Override
        public void init(Camera camera, FrameCount frameCount) {
            super.init(camera, frameCount);
            this.frameCount = frameCount;
            cameraWidth = camera.getWidth().value;
            grayArray = new int[cameraWidth];
            maxSignal = camera.getMaxSignal().value;
            shouldRenderSaturatedPixelsAsRed = !camera.isRgb();
            maxSignal99 = maxSignal * 0.99f;
            rgbArray = camera.getRgbBands().getArray(3);
            // The image grows downward for vertical layout and to the right otherwise, matching
            // the scroll axis set in changeDirection.
            cameraStream.setImageDirection(vertical ? PushbroomStreamImage.ImageDirection.Down
                    : PushbroomStreamImage.ImageDirection.Right);
            updatePreferredSize();
            rulePanel.repaint();
            callback.clear();
            getScrollBar().setValue(0);
        }

        /**
         * Must run before any frame is drawn, because every RenderMode branch indexes darkMatrix
         * and reMatrixInversed.
         */
        public void setDarkReference(Camera camera) {
            DrReMatrix drReMatrix = camera.getDrReMatrix();
            darkMatrix = drReMatrix.getDarkMatrix();
            reMatrixInversed = drReMatrix.getReMatrixInversed();
        }

        @Override
        public void reset() {
            super.reset();
            // Restores the placeholder count so the size no longer reflects the discarded scan.
            frameCount = new FrameCount(100);
        }

        @Override
        public void stop() {
            super.stop();
            // Once the parent stream has stopped, the recorded frames and camera are handed to the
            // callback.
            callback.onRendered(getRawFrames().getFrames(), this.camera());
        }

        /**
         * Clears the image and feeds every stored frame back through apply, with its list index as
         * the frame number. One RtFrameStack is reused for every frame. The progress maximum is
         * the frame count, with one step per frame.
         */
        public void reRender(BreezeProgress progress, List<RawFrame> frames) {
            this.clear();
            RtFrameStack stack = new RtFrameStack();
            progress.setMaximumAndReset(frames.size());
            for (int i = 0; i < frames.size(); i++) {
                stack.setFrame(frames.get(i));
                stack.setFrameNumber(i);
                this.apply(stack);
                progress.incStep();
            }
        }

    }

    /**
     * Declared in the outer class so init (which writes them) and Renderer (which reads them)
     * share them.
     */
    private int[] grayArray;
    private float maxSignal;
    private float maxSignal99;
    private boolean shouldRenderSaturatedPixelsAsRed;

    /**
     * Writes one frame line into frame.origframe as three bytes per pixel column. The byte -1 is
     * 255 when read unsigned, so (-1, 0, 0) is pure red and (-1, -1, -1) is white.
     */
    private class Renderer implements CameraStreamPanel.RgbFrameRasterer {

        @Override
        public void rasterIntoRgbFrame(PushbroomStreamImage.RgbFrame frame, FrameStack frameStack) {
            // Local width from the camera, shadowing the field, sets how many columns are written.
            final int cameraWidth = cameraStream.camera().getWidth().value;
            final RawFrame rawFrame = frameStack.getFrame();
            final int frameHeight = rawFrame.rows.value;

            // Gray mode: signal = (raw − dark) × inverse factor / (maxSignal − dark). Example: raw
            // 2100, dark 100, factor 1, maxSignal 4100 gives 2000 / 4000 = 0.5 before
            // BreezeColor.toRGB. Only the band-0 row of each matrix is used when band is negative.
            if (mode.equals(RenderMode.Gray)) {
                int grayBand = Math.max(0, band);
                float[] curReMatrixInv = reMatrixInversed[grayBand];
                float signal;
                float[] curDMatrix = darkMatrix[grayBand];
                for (int bx = 0; bx < cameraWidth; bx++) {
                    float dark = curDMatrix[bx];
                    signal = rawFrame.getFrameValue(grayBand, bx) - dark;

                    signal = signal * curReMatrixInv[bx];
                    signal /= maxSignal - dark;
                    grayArray[bx] = BreezeColor.toRGB(signal);
                }

                // A value of 255 is drawn as pure red; every other value as an equal-channel gray.
                for (int bx = 0; bx < cameraWidth; bx++) {
                    int gray = grayArray[bx];
                    int xx = bx * 3;
                    if (gray == 255) {
                        frame.origframe[xx] = -1;
                        frame.origframe[xx + 1] = 0;
                        frame.origframe[xx + 2] = 0;
                    } else {
                        frame.origframe[xx] = (byte) gray;
                        frame.origframe[xx + 1] = (byte) gray;
                        frame.origframe[xx + 2] = (byte) gray;
                    }
                }

            } else if (mode.equals(RenderMode.Rgb)) {
                /* Rendering of RGB is slightly different.
                    The bands which will be used for rgb needs to be on the same base line
                    also we need to be able to find saturated areas which is done by checking
                    for alot == 255 */

                float dark;
                // Each of the three RGB bands is normalised as in Gray mode. When red marking is
                // on and any channel reaches 255, the whole pixel becomes red, and break skips the
                // remaining channels.
                for (int bx = 0; bx < cameraWidth; bx++) {
                    int pos = bx * 3;
                    for (int i = 0; i < 3; ++i) {
                        int band = rgbArray[i];
                        dark = darkMatrix[band][bx];
                        float signal = rawFrame.getFrameValue(band, bx) - dark;

                        signal = signal * reMatrixInversed[band][bx];
                        signal /= maxSignal - dark;
                        int alot = BreezeColor.toRGB(signal);
                        if (shouldRenderSaturatedPixelsAsRed && alot == 255) {
                            frame.origframe[pos] = -1;
                            frame.origframe[pos + 1] = 0;
                            frame.origframe[pos + 2] = 0;
                            break;
                        }
                        frame.origframe[pos + i] = (byte) alot;
                    }
                }

            } else if (mode.equals(RenderMode.RgbSquareRoot)) {
                /* Rendering of RGB is slightly different.
                    The bands which will be used for rgb needs to be on the sqrt line
                    also we need to be able to find saturated areas which is done by checking
                    for alot >= 254 */

                float dark;
                // Square-root scaling: sqrt(signal) / sqrt(maxSignal − dark). Example: 1000 over
                // 4000 gives 0.5. Values of 254 or more are marked red whether or not
                // shouldRenderSaturatedPixelsAsRed is set.
                for (int bx = 0; bx < cameraWidth; bx++) {
                    int pos = bx * 3;
                    for (int i = 0; i < 3; ++i) {
                        int band = rgbArray[i];
                        dark = darkMatrix[band][bx];
                        float signal = rawFrame.getFrameValue(band, bx) - dark;
                        signal = signal * reMatrixInversed[band][bx];
                        int alot = BreezeColor.toRGB(Math.sqrt(signal) / Math.sqrt(maxSignal - dark));
                        if (alot >= 254) {
                            frame.origframe[pos] = -1;
                            frame.origframe[pos + 1] = 0;
                            frame.origframe[pos + 2] = 0;
                            break;
                        }
                        frame.origframe[pos + i] = (byte) alot;
                    }
                }

            } else if (mode.equals(RenderMode.Intensity)) {
                // Intensity mode: for each column, execute(cameraWidth) runs doOp over start..end
                // column ranges. doOp takes the highest normalised signal across all bands (rows).
                // Example: maxSignal99 4054, dark 54 gives an allowed 4000, so a signal of 3000
                // becomes 0.75.
                new RtThreader() {

                    @Override
                    protected void doOp(boolean main, int start, int end) {
                        float dark;
                        for (int bx = start; bx < end; bx++) {
                            int pos = bx * 3;
                            float maxIntensity = 0;
                            for (int band = 0; band < frameHeight; band++) {
                                float value = rawFrame.getFrameValue(band, bx);
                                dark = darkMatrix[band][bx];
                                float maxAllowedSignal = maxSignal99 - dark;
                                // A band whose dark value reaches the 99% threshold has no usable
                                // range and is left out of the maximum.
                                if (maxAllowedSignal <= 0) {
                                    // The Dark Reference has a higher value than the maxallowedsignal, skip this test.
                                    continue;
                                }
                                float signal = value - dark;

                                signal = signal * reMatrixInversed[band][bx]; // apply the inverted correction factors
                                // Anything at or above the threshold is clipped to exactly 1.0,
                                // which the early exit below relies on.
                                if (signal >= maxAllowedSignal) {
                                    signal = 1.0f;
                                } else {
                                    signal /= maxAllowedSignal;
                                }

                                if (signal > maxIntensity) {
                                    maxIntensity = signal;
                                }

                                // Short-cut: if something is 100 % saturated,
                                // no need to continue searching:
                                if (signal == 1.0f) {
                                    break;
                                }
                            }
                            // A full 255 is drawn white; anything lower is looked up in the jet
                            // colour table.
                            int alot = BreezeColor.toRGB(maxIntensity);
                            if (alot == 255) {
                                frame.origframe[pos] = -1;
                                frame.origframe[pos + 1] = -1;
                                frame.origframe[pos + 2] = -1;
                            } else {
                                int[] color = jetColorScale[alot];
                                frame.origframe[pos] = (byte) color[0];
                                frame.origframe[pos + 1] = (byte) color[1];
                                frame.origframe[pos + 2] = (byte) color[2];
                            }
                        }
                    }
                }.execute(cameraWidth);

            } else if (mode.equals(RenderMode.Saturation)) {

                // Saturation mode: counts the bands in each column whose dark-subtracted value
                // reaches the 99% threshold. The count divided by the number of bands picks a jet
                // colour; for example, 30 of 120 bands gives 0.25.
                new RtThreader() {

                    @Override
                    protected void doOp(boolean main, int start, int end) {
                        float dark;
                        for (int bx = start; bx < end; bx++) {
                            int pos = bx * 3;
                            int satCount = 0;
                            for (int band = 0; band < frameHeight; band++) {
                                float value = rawFrame.getFrameValue(band, bx);
                                dark = darkMatrix[band][bx];
                                float maxAllowedSignal = maxSignal99 - dark;
                                if (maxAllowedSignal <= 0) {
                                    // The Dark Reference has a higher value than the maxallowedsignal,
                                    // skip this pixel.
                                    continue;
                                }
                                float signal = value - dark;
                                // Unlike Intensity, no correction factor is applied before this
                                // comparison.
                                if (signal >= maxAllowedSignal) {
                                    satCount += 1;
                                }
                            }
                            float relativeSaturation = satCount / (float) frameHeight;
                            int satColor = BreezeColor.toRGB(relativeSaturation);
                            // Columns with no saturated band are drawn in gray from the selected
                            // band instead of a jet colour, normalised against the same 99%
                            // threshold.
                            if (satCount == 0) {
                                // Never saturated.
                                // Show as gray background from the selected band:
                                int grayBand = Math.max(0, band);
                                float value = rawFrame.getFrameValue(grayBand, bx);
                                dark = darkMatrix[grayBand][bx];
                                float maxAllowedSignal = maxSignal99 - dark;
                                // With no usable range in the chosen band, the pixel is drawn
                                // black.
                                if (maxAllowedSignal <= 0) {
                                    // The Dark Reference has a higher value than the maxallowedsignal, set to black
                                    frame.origframe[pos] = 0;
                                    frame.origframe[pos + 1] = 0;
                                    frame.origframe[pos + 2] = 0;
                                    continue;
                                }
                                float signal = value - dark;
                                signal = signal * reMatrixInversed[grayBand][bx]; // apply the inverted correction factors
                                if (signal >= maxAllowedSignal) {
                                    signal = 1.0f;
                                } else {
                                    signal /= maxAllowedSignal;
                                }
                                grayArray[bx] = BreezeColor.toRGB(signal);
                                frame.origframe[pos] = (byte) grayArray[bx];
                                frame.origframe[pos + 1] = (byte) grayArray[bx];
                                frame.origframe[pos + 2] = (byte) grayArray[bx];
                                continue;
                            }
                            // Every band saturated gives 255, drawn white.
                            if (satColor == 255) {
                                frame.origframe[pos] = -1;
                                frame.origframe[pos + 1] = -1;
                                frame.origframe[pos + 2] = -1;
                            } else {
                                int[] color = jetColorScale[satColor];
                                frame.origframe[pos] = (byte) color[0];
                                frame.origframe[pos + 1] = (byte) color[1];
                                frame.origframe[pos + 2] = (byte) color[2];
                            }

                        } // x
                    }
                }.execute(cameraWidth);
            }
        }
    }

    /**
     * Implemented by the owner of this panel: onRendered receives the frames and camera when the
     * stream stops, and clear is called when a new scan is initialised.
     */
    public static interface TestScanRenderCallback {
        public void onRendered(List<RawFrame> frames, Camera camera);

        public void clear();
    }

}

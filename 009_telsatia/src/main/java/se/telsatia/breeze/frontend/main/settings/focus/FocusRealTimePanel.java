/*
 * Hosts the live camera stream on the focus settings page and turns each rendered line into a
 * focus rate and a count of dark lines. init copies the camera's size, signal limits, bad pixels
 * and calibration matrices into fields. FocusPanelRenderer then reads those fields on every frame,
 * so init has to run before frames are rasterised. The renderer fills grayArray and focusHistogram
 * and calls updateFocusRate, which reads both back and writes the results into the FocusPanel's
 * labels and colours.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import lombok.Getter;

import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraPanelInfoText;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.PushbroomStreamImage;
import se.telsatia.breeze.frontend.main.settings.integration.IntegrationPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.map.common.NiceDataFormat;

class FocusRealTimePanel extends CameraStreamPanel {
    @Getter
    private final FocusPanel focusPanel;
    @Getter
    private final int[] focusHistogram;
    @Getter
    private int[] grayArray;
    @Getter
    private long lastUpdateTime;
    @Getter
    private float factor;
    @Getter
    private float[][] darkMatrix;
    @Getter
    private float[][] reMatrixInverted;
    @Getter
    private MaxSignal maxSignal;
    @Getter
    private PixelWidth pixelWidth;
    @Getter
    private BandCount bandCount;
    @Getter
    private BadPixels badPixels;

    public FocusRealTimePanel(final FocusPanel focusPanel) {
        super(CameraPanelInfoText.PressCameraStart);
        // There is one bin per possible grey level, 0 to 255, and the renderer indexes the bins
        // directly by grey value.
        focusHistogram = new int[256];
        // Zero makes the renderer's first timing check pass at once.
        lastUpdateTime = 0L;
        this.focusPanel = focusPanel;
    }

    @Override
    protected RgbFrameRasterer createFrameRasterer() {
        return new FocusPanelRenderer(this);
    }

    @Override
    public void init(final Camera cameraToUse, final FrameCount maxRows) {
        super.init(cameraToUse, maxRows);
        this.pixelWidth = this.camera().getWidth();
        this.bandCount = this.camera().getBandCount();
        this.maxSignal = this.camera().getMaxSignal();
        // There is one grey value per pixel across the line, so the array is reallocated whenever
        // a camera is initialised.
        this.grayArray = new int[pixelWidth.value];
        this.factor = this.maxSignal.inverted();
        this.badPixels = cameraToUse.getBadPixels();
        final DrReMatrix drReMatrix = cameraToUse.getDrReMatrix();
        this.darkMatrix = drReMatrix.getDarkMatrix();
        this.reMatrixInverted = drReMatrix.getReMatrixInversed();
        setImageDirection(PushbroomStreamImage.ImageDirection.FocusDownFlow);
    }

    public void updateLineMatrix(final Frame frame) {
        final int curLine = focusPanel.getCurrentBand();
        focusPanel.getFocusLinePlot().setData(frame, curLine);
    }

    public void updateFocusRate(final int sum, final int noRows) {

        // The integer mean grey level, for example a sum of 51200 over 512 pixels, gives 100.
        final int meanVal = sum / pixelWidth.value;
        final int base = meanVal - noRows;
        double s = 0;
        for (int i = 0; i < focusHistogram.length; ++i) {
            for (int j = 0; j < focusHistogram[i]; ++j) {
                // (base - i) + noRows reduces to meanVal - i. Each histogram entry adds its
                // squared distance from the mean once per pixel counted in it.
                final double val = (base - i) + noRows;
                s += val * val;
            }
        }
        // This is the sample standard deviation of the grey line divided by noRows, as a
        // percentage. A deviation of 20 with noRows 100 gives 20.
        final double r = Math.sqrt(s / (pixelWidth.value - 1)) / noRows * 100.0;
        // The best rate seen so far is kept on the FocusPanel and only ever raised here.
        if (focusPanel.getMaxfocusrate() < r) {
            focusPanel.setMaxfocusrate(r);
        }
        if (focusPanel.getMaxfocusrate() > 0.0) {
            // The current rate is taken as a percentage of the best. Above 90 shows green, between
            // 80 and 90 shows yellow, and anything else shows red.
            final double maxdiv = r / focusPanel.getMaxfocusrate() * 100.0;
            if (maxdiv > 90.0) {
                focusPanel.getResultPanel().setBackground(IntegrationPanel.green);
            } else if (maxdiv < 90.0 && maxdiv > 80.0) {
                focusPanel.getResultPanel().setBackground(IntegrationPanel.yellow);
            } else {
                focusPanel.getResultPanel().setBackground(IntegrationPanel.red);
            }
        }
        focusPanel.getFocusRateDescLabel().setText(NiceDataFormat.toString(r, 5));
        focusPanel.getMaxFocusRateLabel().setText("Best: " + NiceDataFormat.toString(focusPanel.getMaxfocusrate(), 5));
        int noLines = 0;
        // The starting value -2 lets the very first pixel pass the spacing test k > prevLineIndex
        // + 2.
        int prevLineIndex = -2;
        // ready is cleared after a line is counted and set again only once a pixel at or above the
        // mean is reached. Because of this, one dark stretch counts at most once.
        boolean ready = true;
        for (int k = 0; k < grayArray.length; ++k) {
            if (grayArray[k] < meanVal) {
                if (ready) {
                    if (k > prevLineIndex + 2) {
                        // Despite its name, localMax ends as the smallest grey value among the
                        // neighbours at distances 1 and 2 on each side. Neighbours outside the
                        // array are skipped, and it stays 255 if none exist.
                        int localMax = 255;
                        for (int a = -1; a <= 1; a += 2) {
                            for (int b = 1; b <= 2; ++b) {
                                final int index = k + b * a;
                                if (index >= 0 && index < grayArray.length && localMax > grayArray[index]) {
                                    localMax = grayArray[index];
                                }
                            }
                        }
                        // A pixel below the mean counts as a line only if it is no brighter than
                        // every nearby neighbour, and only if it is more than two pixels past the
                        // last counted line.
                        if (grayArray[k] <= localMax) {
                            ++noLines;
                            prevLineIndex = k;
                            ready = false;
                        }
                    }
                }
            } else {
                ready = true;
            }
        }
        focusPanel.getNoLinesValueLabel().setText(String.valueOf(noLines));
        // This timestamp is what the renderer compares against for its 500 ms throttle.
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public void reset() {
        super.reset();
    }
}

/*
 * Shows a 100-bin histogram of a matrix's non-missing values with two lines marking a lower and an
 * upper threshold in bin units. The bins and the peak count are computed once in the constructor,
 * and they fix the plot's axis range. A mouse press chooses which line, if any, is grabbed. Each
 * drag then moves that line and pushes both thresholds to the owning CountAnalysisPanel, while
 * setThreshold updates the lines from outside without calling back. paint draws the bars for the
 * base content, and paintLocal overlays the two lines.
 */
package se.telsatia.image.count.plot;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.WritableRaster;

import se.telsatia.image.count.CountAnalysisPanel;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;

/**
 * Panel that shows image histogram. It provides red movable boundaries the
 * user can drag for thresholding out image features.
 */
public class CountAnalysisHistogramPlot extends AbstractPlotPanel {

    /**
     * Counts per bin; the thresholds below are positions on the same 0 to 100 bin axis.
     */
    private final int[] histogram = new int[100];
    private double minThreshold = 0;
    private double maxThreshold = 100;
    /**
     * Line being dragged: 0 for none, 1 for the minimum line, 2 for the maximum line.
     */
    private byte selected = 0;
    private final CountAnalysisPanel caPanel;

    public CountAnalysisHistogramPlot(CountAnalysisPanel parent, AbstractDataMatrix inputMatrix,
            double valueMinimum, double valueMaximum) {
        caPanel = parent;
        int maxValues = 0;
        // calculate histogram from source image
        double inputN = inputMatrix.getK();
        double outputN = inputMatrix.getN();

        double dyn = valueMaximum - valueMinimum;

        for (int i = 0; i < outputN; i++) {
            for (int j = 0; j < inputN; j++) {
                if (inputMatrix.isMissing(i, j)) {
                    continue;
                }
                // Scales the value into 0 to 100 relative to the given range. Example: with a
                // range of 0 to 10, a value of 2.5 gives bin 25, and a value of 10 gives 100,
                // which is clamped to the last bin, 99, below.
                int bin = (int) (((inputMatrix.getValue(i, j) - valueMinimum) / dyn) * histogram.length);

                if (bin >= histogram.length) {
                    bin = histogram.length - 1;
                }
                histogram[bin]++;
                // The tallest bin sets the top of the y axis.
                if (maxValues < histogram[bin]) {
                    maxValues = histogram[bin];
                }
            }
        }

        // set plot area span takes screen values as input
        double xcount = histogram.length;

        // Both axes get a 5 % margin on each side, so bars and lines at the ends stay visible.
        setMinMax(0 - (xcount) * 0.05, (xcount) * 1.05, 0 - maxValues * 0.05, maxValues * 1.05, 1);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        super.mouseDragged(e);

        if (selected > 0) {
            Point p = e.getPoint();

            double pp[] = new double[2];
            Screen2Real(pp, p.x, p.y);
            // The position is truncated to a whole bin and clamped to 0 to 100, the range of both
            // thresholds.
            double v = (int) pp[0];
            if (v < 0) {
                v = 0;
            } else if (v > 100) {
                v = 100;
            }

            if (selected == 1) {
                minThreshold = v;
            } else {
                maxThreshold = v;
            }

            // Both values are passed on every drag step, not just the one that moved.
            caPanel.setThreshold(minThreshold, maxThreshold);

            repaint();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        Point p = e.getPoint();

        double pp[] = new double[2];

        Screen2Real(pp, p.x, p.y);

        // A line counts as hit within one bin on either side of it, the same test mousePressed
        // uses.
        if (isInside(pp[0], minThreshold) || isInside(pp[0], maxThreshold)) {
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        super.mousePressed(e);
        Point p = e.getPoint();

        double pp[] = new double[2];
        Screen2Real(pp, p.x, p.y);

        // The minimum line is checked first, so when the two lines are within reach of each other,
        // the minimum line is the one grabbed.
        if (isInside(pp[0], minThreshold)) {
            selected = 1;
        } else if (isInside(pp[0], maxThreshold)) {
            selected = 2;
        } else {
            selected = 0;
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);

    }

    @Override
    public void paintLocal(Graphics2D g2, PlotArea tick) {
        g2.setColor(Color.red);
        g2.setStroke(AbstractPaint.stroke2);

        double ps[] = new double[2];
        Real2Screen(ps, minThreshold, 0);
        // Vertical line at the threshold's x position, spanning the plot height between the
        // offsets sy and ey.
        g2.drawLine((int) ps[0], sy, (int) ps[0], getHeight() - ey - 1);

        Real2Screen(ps, maxThreshold, 0);
        g2.drawLine((int) ps[0], sy, (int) ps[0], getHeight() - ey - 1);
    }

    /**
     * Moves the lines without calling caPanel, so an update coming from the parent is not sent
     * back to it.
     */
    public void setThreshold(double minThreshold, double maxThreshold) {
        this.minThreshold = minThreshold;
        this.maxThreshold = maxThreshold;

        repaint();
    }

    @Override
    protected String getXaxisDesc() {
        return "Bins";
    }

    @Override
    protected String getYaxisDesc() {
        return "";
    }

    @Override
    protected void paint(WritableRaster raster, Graphics2D g2, PlotArea tick,
                         ContentType type) {

        if (type.equals(ContentType.Base)) {

            g2.setColor(Color.black);
            double ps[] = new double[2];
            double bottom[] = new double[2];
            double w[] = new double[2];

            Real2Screen(bottom, 0, 0);
            // Screen width of one bin; it is rounded up below so adjacent bars leave no gap.
            Real2ScreenLength(w, 1, 1);

            for (int i = 0; i < histogram.length; i++) {
                // Each bar runs from its bin count down to the zero line found above, with its
                // left edge at the bin index.
                Real2Screen(ps, i, histogram[i]);
                g2.fillRect((int) ps[0], (int) ps[1],
                        (int) Math.ceil(w[0]),
                        (int) bottom[1] - (int) ps[1]);
            }
        }
    }

    /**
     * True when v lies strictly within one unit of m.
     */
    private boolean isInside(double v, double m) {
        return ((v > (m - 1)) && (v < (m + 1)));
    }
}

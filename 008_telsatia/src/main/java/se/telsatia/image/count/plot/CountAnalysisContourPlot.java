/*
 * Renders a data matrix as a black mask on a transparent image: each cell that passes the current
 * test is painted as an opaque black block into an ARGB image, and paint draws that image at the
 * panel's top-left corner. setValues stores the test, either a value range or a class from a class
 * column, and triggers contentPaint. contentPaint scales the matrix to fit the panel with the same
 * scale on both axes and walks it cell by cell. The pixel block for the current cell reaches
 * setBlackSample through the startX, stopX, startY and stopY fields, so those must be set before
 * each call.
 */
package se.telsatia.image.count.plot;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JPanel;

import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class CountAnalysisContourPlot extends JPanel {

    private BufferedImage image = null;

    private int startX;
    private int stopX;
    private int startY;
    private int stopY;

    private final AbstractDataMatrix matrix;

    /**
     * When true, cells are selected by value range; when false, by class membership read from ic.
     */
    private boolean isthreshold;

    private double minthreshold;
    private double maxthreshold;

    private InnerColumnClass ic;

    /**
     * Class index to match in ic; -1 means any class value above zero counts as a hit.
     */
    private short classIndex;

    public CountAnalysisContourPlot(AbstractDataMatrix matrix) {
        this.matrix = matrix;
    }

    public void contentPaint() {

        int ww = getWidth();
        int hh = getHeight();

        // matrix dimensions
        double k = matrix.getK();
        double n = matrix.getN();

        // image physical width vs matrix width (stretch)
        double u2 = ww / k;
        double v2 = hh / n;

        // The smaller of the two scales wins so cells stay square, and the other image side
        // shrinks to match. Example: a 400x200 panel with a 100x100 matrix gives u2 = 4 and v2 =
        // 2, so ww becomes 200 and both scales become 2 pixels per cell.
        if (u2 > v2) {
            ww = (int) ((ww / u2) * v2);
            u2 = v2;
        } else {
            hh = (int) ((hh / v2) * u2);
            v2 = u2;
        }

        v2 *= -1;

        // BufferedImage rejects a zero or negative size, which a panel that has not been laid out
        // yet would produce.
        if (ww <= 0) {
            ww = 1;
        }
        if (hh <= 0) {
            hh = 1;
        }

        image = new BufferedImage(ww, hh, BufferedImage.TYPE_INT_ARGB);

        // Steps are matrix cells per pixel, the inverse of the scale; the sign flip of v2 above is
        // undone here. They are clamped to at least 1 so each cell is visited at most once when
        // the image is larger than the matrix.
        double stepx = 1 / u2;
        double stepy = -1 / v2;

        if (stepx < 1) {
            stepx = 1;
        }
        if (stepy < 1) {
            stepy = 1;
        }

        WritableRaster raster = image.getRaster();

        startX = 0;
        startY = 0;

        for (double i = 0; i < n; i = i + stepy) {

            // End row of this cell's pixel block, from its fractional position times the image
            // height. Example: with n = 100, hh = 200 and stepy = 1, the cell at i = 0 covers rows
            // 0 up to 2, exclusive.
            stopY = minCeil((i + stepy) / n, hh);
            // An empty block means this cell falls on the same pixel row as the previous one, so
            // it is skipped.
            if (!(startY == stopY)) {

                startX = 0;
                for (double j = 0; j < k; j = j + stepx) {

                    stopX = minCeil((j + stepx) / k, ww);

                    if (!(startX == stopX)) {

                        setBlackSample(raster, (int) i, (int) j);
                        startX = stopX;
                    }
                }
                startY = stopY;
            }
        }

        repaint();
    }

    @Override
    public void paint(Graphics gg) {
        super.paint(gg);

        Graphics2D g = (Graphics2D) gg;

        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }

    }

    public void setValues(boolean s, double u, double v, InnerColumnClass o, String classmap) {
        this.isthreshold = s;
        minthreshold = u;
        maxthreshold = v;
        ic = o;

        this.classIndex = -1;

        if (ic != null) {
            ClassTypes types = ic.getObject();
            if (classmap != null) {
                classIndex = types.getTypeDescriptionIndex(classmap);
            }
        }

        contentPaint();
    }

    /**
     * Maps a fraction of the matrix extent to a pixel coordinate, rounded up and capped at max so
     * the last block ends exactly on the image edge.
     */
    private int minCeil(double v, int max) {
        return (int) Math.min(Math.ceil(v * max), max);
    }

    private void setBlackSample(WritableRaster raster, int i, int j) {

        boolean b = false;

        if (isthreshold) {
            double value = matrix.getValue(i, j);

            b = value >= minthreshold && value <= maxthreshold;

        } else {

            int[] nref = matrix.getNref();
            int[] kref = matrix.getKref();

            // Column-major observation index; when kref and nref reach this cell, their entries
            // replace j and i.
            int index = j * matrix.getFoldN() + i;
            if (kref != null && nref != null
                    && j < kref.length && i < nref.length) {
                index = kref[j] * matrix.getFoldN() + nref[i];
            }

            if (ic != null && index < ic.getSize()) {
                short classVal = ic.getValueShort(index);
                b = classVal == classIndex ||
                        (classIndex == -1 && classVal > 0);
            }
        }

        boolean missing = matrix.isMissing(i, j);

        // Only hits are written; other pixels keep the zero, fully transparent value of a new ARGB
        // image, and missing cells are never drawn.
        for (int k = startY; k < stopY; k++) {
            for (int l = startX; l < stopX; l++) {

                if (b && !missing) {                    
                    raster.setSample(l, k, 0, 0);
                    raster.setSample(l, k, 1, 0);
                    raster.setSample(l, k, 2, 0);
                    raster.setSample(l, k, 3, 255);
                }                
            }
        }
    }
}

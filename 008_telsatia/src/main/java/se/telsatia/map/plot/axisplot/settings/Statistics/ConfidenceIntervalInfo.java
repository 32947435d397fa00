/*
 * Draws confidence-interval error bars around the axis-1 value of each non-missing leaf, taking
 * the half-widths from the CI vector of a ModelMatrix for one class. calculate stores that vector
 * in ci, and both adjustMinMax and draw read it afterwards. Until calculate finds a ModelMatrix,
 * ci is null and both methods do nothing.
 */
package se.telsatia.map.plot.axisplot.settings.Statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.io.IOException;
import java.util.List;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.serie.serie2D.FloatWindowSerie;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;

public class ConfidenceIntervalInfo extends AbstractStatisticsInfo {

    /**
     * A single 2-pixel butt-capped stroke, shared by all instances and set only while bars are
     * drawn.
     */
    private static final BasicStroke  stroke   = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

    private DenseVector               ci       = null;

    @Override
    public void adjustMinMax(AbstractAxisLayer group, int classNr, double[] maxValues) {
        int i = 0;
        ZoneLeaf zl;
        // i counts every entry in the root list, missing ones included, so ci is indexed here by
        // list position.
        List list = group.getRootList();
        double value, ciValue, ciMin, ciMax;
        for (int idx = 0; idx < list.size(); idx++) {
            zl = (ZoneLeaf) list.get(idx);
            if (!zl.isMissing()) {
                value = zl.getValue((byte) 1);
                if (ci != null && i < ci.size()) {
                    ciValue = ci.get(i);
                    // Taking min and max of value±ci keeps the bounds in order even if ci is
                    // negative: value 5 with ci 2 gives [3, 7], which would widen maxValues [4, 6]
                    // to [3, 7].
                    ciMin = Math.min(value - ciValue, value + ciValue);
                    ciMax = Math.max(value - ciValue, value + ciValue);
                    if (maxValues[0] > ciMin) {
                        maxValues[0] = ciMin;
                    }
                    if (maxValues[1] < ciMax) {
                        maxValues[1] = ciMax;
                    }
                }
            }
            i++;
        }
    }

    @Override
    public void calculate(AbstractAxisLayer group, AbstractDataMatrix Y, int classNr) {
        // Cleared first so that a matrix that is not a ModelMatrix leaves no stale interval from
        // an earlier call.
        ci = null;
        if (Y instanceof ModelMatrix) {
            ModelMatrix modelMatrix = (ModelMatrix) Y;
            ci = modelMatrix.getCIvector().get(classNr);
        }
    }

    @Override
    public AbstractSettingsPanel createSettingsPanel() {
        return new AbstractSettingsPanel() {

        };
    }

    @Override
    public void draw(Graphics2D g2, AbstractAxisPlot plot, AbstractAxisLayer group, AbstractDataMatrix Y, int classNr,
            double xTranslate, double barWidth) {
        // Bars narrower than 2 pixels are skipped, and so is a class index outside Y's column
        // range.
        if (ci == null || barWidth < 2 || classNr >= Y.getN() || classNr < 0) {
            return;
        }

        FloatWindowSerie xyPlot = (FloatWindowSerie) plot;

        // The clip and stroke are saved here so that they can be restored after the bars are drawn
        // inside the plot-ground clip.
        Shape clip = g2.getClip();
        xyPlot.setPlotGroundClip(g2);
        g2.setColor(Color.black);
        double[] yPos;
        double[] yNeg;
        ZoneLeaf zl;
        List list = group.getRootList();
        yPos = new double[2];
        yNeg = new double[2];
        Stroke userStroke = g2.getStroke();
        g2.setStroke(stroke);
        int iXRow, iYRow;
        for (int idx = 0; idx < list.size(); idx++) {
            zl = (ZoneLeaf) list.get(idx);
            if (!zl.isMissing()) {
                double value = zl.getValue((byte) 1);
                iXRow = zl.getPrimaryIndex();
                // Here the leaf's primary index is mapped to a Y row, and ci is indexed by that
                // row rather than by list position as in adjustMinMax.
                iYRow = Y.getKrefOrig(iXRow);
                if (iYRow >= 0 && iYRow < Y.getK() && iYRow >= 0 && iYRow < ci.size()) {
                    double ciValue = ci.get(iYRow);
                    xyPlot.translateToScreenDouble(yPos, iXRow, value + ciValue);
                    xyPlot.translateToScreenDouble(yNeg, iXRow, value - ciValue);
                    // Only yNeg's x is shifted, because every line takes its x from yNeg[0] and
                    // uses yPos just for the top y.
                    yNeg[0] += xTranslate;

                    if (zl.isVisible()) {
                        // The stem lies at 0.5 of the bar width and the caps run from 0.25 to
                        // 0.75; with barWidth 8 that puts the stem at x+4 and the caps from x+2 to
                        // x+6.
                        g2.drawLine((int) (yNeg[0] + 0.5 * barWidth), (int) (yNeg[1]),
                                (int) (yNeg[0] + 0.5 * barWidth), (int) (yPos[1]));
                        g2.drawLine((int) (yNeg[0] + 0.25 * barWidth), (int) yNeg[1],
                                (int) (yNeg[0] + 0.75 * barWidth), (int) (yNeg[1]));
                        g2.drawLine((int) (yNeg[0] + 0.25 * barWidth), (int) (yPos[1]),
                                (int) (yNeg[0] + 0.75 * barWidth), (int) (yPos[1]));
                    }
                }
            }
        }
        g2.setStroke(userStroke);
        g2.setClip(clip);
    }

    /**
     * Nothing is read or written, so the CI vector is not kept in saved state.
     */
    @Override
    public void load(MapProperty reader) throws IOException {
    }

    @Override
    public void save(RandomOutputStream out) throws IOException {
    }

    @Override
    public boolean supportData(DataTreeInterface dataTree) {
        // Returns true only for a FloatWindowSerie whose PlotInit data tree is a ModelMatrix that
        // reports a confidence interval.
        if (dataTree instanceof FloatWindowSerie) {
            FloatWindowSerie xyPlot = (FloatWindowSerie) dataTree;
            DataTreeInterface dataTreeX = xyPlot.getPlotInit().getDataTreeInterface();
            if (dataTreeX instanceof ModelMatrix) {
                ModelMatrix modelMatrix = (ModelMatrix) dataTreeX;
                return modelMatrix.hasConfidenceInterval();
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public String toNiceString() {
        return "Confidence Interval";
    }

    @Override
    public String toString() {
        return "[CONFIDENCE INTERVAL]";
    }

    @Override
    protected int getType() {
        // This id is used for the combo item and for the radio button in StatisticsAdvanceFrame.
        return 17;
    }
}

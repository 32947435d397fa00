/*
 * Marks object centre points on a contour plot as red crosses with a white outline. The object
 * list is held in cdc, which either setOption supplies or calculate finds by scanning the plot's
 * data container. draw then reads that list, so nothing appears until one of those two has filled
 * it. supportData admits only contour plots whose case holds a dataset group, and load, save,
 * adjustMinMax and the settings panel add nothing.
 */
package se.telsatia.image.count.statistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import se.telsatia.image.count.algorithm.IdentifiedObjectDataClass;
import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.type.DataSetGroup;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class CountStatisticsInfo extends AbstractStatisticsInfo {
    /**
     * Inner red stroke of each cross. It is drawn after the wider white border stroke, so the
     * white shows as an outline about one pixel wide on each side.
     */
    private static final BasicStroke doubleStroke = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
    private static final BasicStroke borderStroke = new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
    /**
     * Object list whose centres are drawn; it is null until setOption or calculate assigns it, and
     * draw does nothing while it stays null.
     */
    private IdentifiedObjectListWithSummary cdc = null;

    @Override
    public void adjustMinMax(AbstractAxisLayer axis, int index, double[] data) {
    }

    @Override
    public void calculate(AbstractAxisLayer axis, AbstractDataMatrix lm, int countInDataFilter) {
        // The search runs only while no list is known, so a list set through setOption is never
        // replaced here; if the search finds nothing, it runs again on the next call.
        if (cdc == null) {
            DataContainer dsc = lm.getCase().getDsContainer();
            for (int i = 0; i < dsc.getTreeNodeCount(); i++) {
                if (dsc.getTreeNodeAt(i) instanceof DataSetGroup dsg) {
                    for (int j = 0; j < dsg.getTreeNodeCount(); j++) {
                        DataTreeInterface newObj = dsg.getTreeNodeAt(j);
                        // There is no break here, so when the group holds several object lists the
                        // last one wins.
                        if (newObj instanceof IdentifiedObjectListWithSummary candidate) {
                            this.cdc = candidate;
                        }
                    }
                    // Only the first top-level dataset group is searched, whether or not it held
                    // an object list.
                    break;
                }
            }
        }
    }

    @Override
    public AbstractSettingsPanel createSettingsPanel() {
        return new AbstractSettingsPanel() {
        }; //no panel
    }

    @Override
    public void draw(Graphics2D g, AbstractAxisPlot axisPlot, AbstractAxisLayer axis, AbstractDataMatrix lm, int count, double width, double height) {
        if (axisPlot instanceof FloatWindowContour2D contour) {
            if (cdc != null) {
                // Colour and stroke are saved here and restored after the loop, so the markers
                // leave the caller's graphics state as it was.
                Color c = g.getColor();
                Stroke s = g.getStroke();
                double[] pos = new double[2];
                // foldN must be nonzero, since it divides the centre index below.
                int foldN = lm.getFoldN();
                if (lm instanceof FoldMatrix fm) {
                    foldN = fm.getFoldN();
                }


                AxisRange xAxis = contour.getRange(1, 0);
                for (IdentifiedObjectDataClass area : cdc.createObjectList()) {
                    AffineTransform at = g.getTransform();
                    // Worked example: foldN 10 and c1 23 give x = 23 / 10 + 1 = 3 and y = dataMax
                    // - (23 % 10 + 1) = dataMax - 4.
                    int c1 = area.getInteractionCenterPoint();
                    // center point index is stored row-major with foldN entries per row
                    double x = (c1 / foldN) + 1;
                    // The second coordinate counts down from the maximum of the range returned by
                    // getRange(1, 0), which flips the index direction on screen.
                    double y = xAxis.getDataMax() - ((c1 % foldN) + 1);


                    contour.translateToScreenDouble(pos, x, y);
                    // Translating to the marker's screen position lets the crosses be drawn around
                    // the origin; the transform saved above is restored after each marker so
                    // translations do not accumulate.
                    g.translate(pos[0], pos[1]);

                    // A white 5-pixel cross with arms to ±4 is drawn first, then a red 3-pixel
                    // cross with arms to ±3 on top of it.
                    g.setColor(Color.white);
                    g.setStroke(borderStroke);
                    g.drawLine(-4, -4, 4, 4);
                    g.drawLine(-4, 4, 4, -4);
                    g.setColor(Color.red);
                    g.setStroke(doubleStroke);
                    g.drawLine(-3, -3, 3, 3);
                    g.drawLine(-3, 3, 3, -3);

                    g.setTransform(at);
                }
                g.setColor(c);
                g.setStroke(s);
            }
        }
    }

    /**
     * Nothing is read or written, so the object list is not persisted and must be found again by
     * calculate or given through setOption.
     */
    @Override
    public void load(MapProperty p) throws IOException {
    }

    @Override
    public void save(RandomOutputStream str) throws IOException {
    }

    @Override
    public void setOption(Object option) {
        // Options of any other type are ignored and leave the current list in place.
        if (option instanceof IdentifiedObjectListWithSummary newObj) {
            this.cdc = newObj;
        }
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        // Returns true only for a float window contour whose first matrix has a case with at least
        // one top-level dataset group; whether that group holds an object list is not checked
        // here.
        if (dti instanceof FloatWindowContour2D axisPlot) {
            AbstractDataMatrix m = axisPlot.getPlotInit().getMatrix(0);
            if (m != null) {
                Case c = m.getCase();
                if (c != null) {

                    DataContainer dsc = c.getDsContainer();
                    if (dsc != null) {
                        for (int i = 0; i < dsc.getTreeNodeCount(); i++) {
                            if (dsc.getTreeNodeAt(i) instanceof DataSetGroup) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String toNiceString() {
        return "Object centrum";
    }
    @Override
    public String toString() {
        return "[OBJECT CENTRUM]";
    }

    @Override
    protected int getType() {
        return 22;
    }
}

/*
 * A floating, pale-yellow text box that describes a data point, either built from a screen
 * position and data indices or restored from a property stream. When built from indices, it asks
 * every description plugin that supports the data tree for an extra zone and adds the zones it
 * gets. While the draw-line flag is set, painting first draws connector lines from the data point
 * or points to the box. SaveProperty writes the same keys that the stream constructor reads back.
 */
package se.telsatia.map.plot.layout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.PlotZone;

public class DescriptionTextBox extends FloatTextWindow {

    private final static Color bgcolor = new Color(0xff, 0xff, 0xe1);
    /**
     * Zone from the last description plugin that returned one, or the zone restored from the
     * stream; it is saved as "ep".
     */
    private PlotZone externPlotZone;
    private int primaryIndex;
    private int secondaryIndex;
    /**
     * Passed unchanged to getPointAtCordsAt when no coordinates are stored.
     */
    private final Point point = new Point();
    private AbstractAxisLayer layer = null;
    /**
     * Flat x,y pairs in data coordinates. When this is non-null it takes precedence over the
     * index-based anchor while drawing lines.
     */
    private double[] coordinates;

    public DescriptionTextBox (AbstractAxisLayer layer, int point_x, int point_y,
            DataTreeInterface dTree, int primary, int secondary, int index) {
        // The layer and indices are assigned before addExtendsDesc runs.
        this(point_x, point_y);
        this.layer = layer;
        primaryIndex = primary;
        secondaryIndex = secondary;
        addExtendsDesc(dTree, index);
    }

    public DescriptionTextBox (int point_x, int point_y) {
        super(new Font("SansSerif", Font.BOLD, 16), 2);
        setFloatText("[NONE]");
        setBackground(bgcolor);
        setBorderColor(Color.black);
        setWindowLocation(point_x, point_y);
        setProtected(false);

    }

    /**
     * Restores the fields from the keys written by SaveProperty. Missing indices fall back to -1
     * and missing coordinates to null.
     */
    public DescriptionTextBox (final RandomInputStream in, final MapProperty node)
			throws IOException {
        super(in, node);
        externPlotZone = (PlotZone) node.resolveNodeFromName(in, "ep");
        if(externPlotZone!=null) {
            // The restored zone goes into the same slot 1 that addExtendsDesc uses.
            addPlotZone(externPlotZone, 1);
        }
        primaryIndex = node.getPropertyInt("p", -1);
        secondaryIndex = node.getPropertyInt("s", -1);
        layer = (AbstractAxisLayer) node.resolveNodeFromName(in, "lr");
        coordinates = node.getPropertyDoubleArray("coord", null);

    }

    /**
     * A FoldMatrix is first unwrapped to its root matrix, so plugins test and describe the
     * underlying data. Each DESC_INFO plugin that supports the tree may add a zone in slot 1, and
     * the field keeps the last non-null result.
     */
    public void addExtendsDesc(DataTreeInterface dTree, int index) {
        if(dTree instanceof FoldMatrix)
            dTree = ((FoldMatrix) dTree).getRootReferencedMatrix();

        for (AbstractInfo a : ExtClassLoader
                .getAbstractInfoFromType(AbstractInfo.DESC_INFO.byteValue())) {
            if(a.supportData(dTree)) {
                AbstractDescInfo d = (AbstractDescInfo)a;
                PlotZone p = d.createDesc(dTree, index);
                if(p!=null) {
                    externPlotZone = p;
                    addPlotZone (externPlotZone, 1);
                    addTreeNode(externPlotZone);
                }
            }
        }
    }


    @Override
    public void componentResized (double uw, double uh, boolean kwx, boolean khe) {
        superComponentResized(uw, uh, kwx, khe);
    }

    /**
     * Copies the boxed values into a primitive array; a null element would fail while unboxing.
     * The values are read later as x,y pairs.
     */
    @Override
    public void drawLine(Double[] p) {
        coordinates = new double[p.length];
        for (int i = 0; i < p.length; i ++)
            coordinates[i]=p[i];
        setDrawLine(true);
    }

    /**
     * Splits the box into a 3x3 grid and snaps each axis to the start, middle or end of the box.
     * Example: for a box at (0,0) with w=90 and h=30, the point (100,5) has x ≥ 60, giving 89, and
     * y < 10, giving 0, so the result is (89,0). A null point yields the origin.
     */
    public Point getClosestCorner(Point point) {
        Point res = new Point();
        double rx = getTryOrigoX();
        double ry = getTryOrigoY();
        double w = getTryWidth();
        double h = getTryHeight();
        if(point==null)
            res.setLocation(rx, ry);
        else {
            double x1 = rx + w / 3;
            double x2 = rx + 2 * w / 3;
            double y1 = ry + h / 3;
            double y2 = ry + 2 * h / 3;
            if(point.x<x1)
                res.x = (int) rx;
            else if(point.x<x2)
                res.x = (int) (rx + w / 2);
            else
                res.x = (int) (rx + w - 1);
            if(point.y<y1)
                res.y = (int) ry;
            else if(point.y<y2)
                res.y = (int) (ry + h / 2);
            else
                res.y = (int) (ry + h -1);

        }
        return res;
    }

    public AbstractAxisLayer getLayer() {
        return layer;
    }

    public Point getMiddle() {
        double rx = getTryOrigoX();
        double ry = getTryOrigoY();
        double w = getTryWidth();
        double h = getTryHeight();
        return new Point((int) (rx + w / 2), (int) (ry + h / 2));
    }

    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public int getSecondayIndex() {
        return secondaryIndex;
    }

    @Override
    public byte getTreeType() {
        return 13;
    }

    /**
     * For screenshots the line is drawn whatever the result, and the box is always drawn.
     */
    @Override
    public void makeScreenShot(Graphics2D g, boolean a, boolean t) {
        if(isDrawLine()) {
            drawLine (g);
        }
        super.makeScreenShot (g,a,t);
    }

    @Override
    public void paint(Graphics2D g) {
        // The box is hidden only when it has a layer and that layer is not visible.
        if (layer == null || layer.isLayerVisible()) {
            if(isDrawLine()) {
                // In line mode the box itself is painted only when drawLine reports that its
                // anchor was drawn.
                if(drawLine(g))
                    super.paint (g);
            }
            else
                super.paint (g);
        }
    }

    @Override
    public void SaveProperty (final RandomOutputStream out) throws IOException {
        super.SaveProperty(out);
        out.writePropertyNode("ep", externPlotZone);
        out.writePropertyInt("p", primaryIndex);
        out.writePropertyInt("s", secondaryIndex);
        out.writePropertyNode("lr",layer);
        out.writePropertyDoubleArray("coord", coordinates);
    }

    /**
     * In coordinates mode, each pair is mapped to a screen point and a line is drawn from it to
     * the box middle if it lies inside the clip; this mode always returns true. In index mode, a
     * single anchor is resolved from the layer and indices and linked to the closest corner; the
     * method returns false when the anchor is missing or clipped.
     */
    private boolean drawLine (Graphics2D g) {
        g.setColor(Color.black);
        Rectangle r = g.getClipBounds();
        if(coordinates!=null) {
            FloatMainWindow main = baseWindow.getMainWindow();
            for (int i = 0; i < coordinates.length; i+=2) {
                Point p = main.getPointAtCoordsAt(coordinates[i], coordinates[i+1]);
                if(p!=null)
                    p.setLocation(p.x + main.getX(), p.y+ main.getY());
                // A null clip counts as no clipping, so any mapped point is drawn.
                if(p!=null && (r==null || r.contains(p.x, p.y))) {
                    Point t = getMiddle();
                    g.drawLine (p.x, p.y, t.x, t.y);
                }
            }
        }
        else {
            FloatMainWindow main = baseWindow.getMainWindow();
            Point p = main.getPointAtCordsAt(layer, point, primaryIndex, secondaryIndex);
            if(p!=null && (r==null || r.contains(p.x, p.y))) {
                Point t = getClosestCorner (p);
                g.drawLine (p.x, p.y, t.x, t.y);
                return true;
            }
            else
                return false;
        }
        return true;
    }
}

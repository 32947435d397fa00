/*
 * Displays data as shaded 3D surfaces and lets the user select points on them with a rubberband.
 * The inner renderer sets up GL state, clips drawing to a unit cube, and scales the three axis
 * ranges into that cube before each main Contour3DLayer paints its surfaces. Selection is stored
 * in two places. One is a BooleanArray indexed by primary index, which is saved as "selArr" and
 * passed to painting. The other is a list of the ZoneArray surfaces that hold selected points.
 * Screen projection mirrors the second value against the data maximum of range 1, so row zero is
 * drawn at the top.
 */
package se.telsatia.map.plot.axisplot.plot3D.contour3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.tools3d.Camera;
import se.telsatia.map.common.tools3d.Utility;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.TickInfo;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;

/**
 * Plots a 3D surface.
 */
public class FloatWindowContour3D extends FloatWindowPlot3D {
     /**
      * Set only by the renderer's localInit and read through vboEnabled, so it stays false until
      * the GL context has been initialised.
      */
     private boolean useVbo = false;

    public FloatWindowContour3D(AbstractPlotBaseWindow parent, PlotInit plotInit, double wx, double wy, double width, double height) {
        super(parent, plotInit, wx, wy, width, height);
        // Holds one flag per primary index; the size follows the row/column orientation reported
        // by isRowPrimary.
        selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
    }

    /**
     * Loads a property.
     *
     * @param in the random access input stream to read from.
     * @param p  the property.
     * @throws IOException if any file I/O failure occurs.
     */
    public FloatWindowContour3D(RandomInputStream in, MapProperty p) throws IOException {
        super(in, p);
        // Files with save version 89 or lower, or without a "selArr" property, start with nothing
        // selected, sized the same way as a new plot.
        if (in.getSaveVersion() > 89 && p.hasProperty("selArr")) {
            selectionArray = new BooleanArray(p.getLVBooleanArray());
        } else {
            selectionArray = new BooleanArray(getOriginalSize(isRowPrimary()));
        }
        // SAM plots hide the layer combo box
        if (isSAM())
            hideComboBoxOfType((byte) 9);
    }

    /**
     * Plotrenderer
     */
    protected class Countour3dRenderer extends PlotRenderer {

        /**
         * @param p property
         * @throws IOException
         */
        public Countour3dRenderer(MapProperty p) throws IOException {
            super(p);
        }

        /**
         * {@inheritDoc}
         */
        public void dispose(GLAutoDrawable drawable) {
        }

        /**
         * Does any local initialization required by sub classes.
         *
         * @param gl  the instance of the GL context.
         * @param glu the GLU instance.
         */
        protected void localInit(GL2 gl, GLU glu) {
            // Paint scales the three axes by different factors with glScaled, which distorts
            // normals. GL_NORMALIZE renormalises them for lighting, while GL_RESCALE_NORMAL only
            // corrects uniform scaling.
            gl.glDisable(GL2.GL_RESCALE_NORMAL);
            gl.glEnable(GL2.GL_NORMALIZE);

            // VBOs are used only if both this extension query and all four ARB buffer function
            // lookups succeed.
            boolean vboSupport = gl.isExtensionAvailable("GL2.GL_ARB_vertex_buffer_object");
            boolean vboFunctions = gl.isFunctionAvailable("glGenBuffersARB")
                    && gl.isFunctionAvailable("glBindBufferARB")
                    && gl.isFunctionAvailable("glBufferDataARB")
                    && gl.isFunctionAvailable("glDeleteBuffersARB");

            useVbo = vboSupport && vboFunctions; // VBO support OK

            System.out.println("Using VBO: " + useVbo);

            // Every layer, sub layers included, gets the flag. The cast requires each layer to be
            // a Contour3DLayer, or a ClassCastException is thrown.
            for (int sameLayerCount = 0; sameLayerCount < plotAxisLayerPanel.getLayerCount(); sameLayerCount++) {
                AbstractAxisLayer taal = plotAxisLayerPanel.getLayerAtIndex(sameLayerCount);
                Contour3DLayer l = (Contour3DLayer) taal;
                l.setVboEnabled(useVbo);
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param g     the GL context.
         * @param color the grid line color.
         * @param lc    the label color.
         */
        public void drawGridY(GL2 g, float[] color, float[] lc) {
            final int fontFaceZ = 9;
            final float z = -flipZ;
            AxisRange yr = getRange(1, 0);
            double a = yr.getMax();
            double miny = yr.getMin();
            List<TickInfo> vl = yr.getTickList();
            synchronized (vl) {
                for (TickInfo ti : vl) {
                    // The tick position is mirrored inside the range as max - pos + min, so the
                    // axis reads downward. With range 0..10, a tick at 2 is placed where 8 would
                    // be, then transformed and shifted by half a unit into the cube centred on the
                    // origin.
                    float fy = (float) (yr.invTransform(a - ti.pos + miny) - .5);
                    g.glColor4fv(color, 0);

                    // Draws three segments per tick: one along z at flipX, one along x at flipZ,
                    // and a short stub from -flipZ out to 1.1 times that. The label goes a little
                    // further out, at 1.2 times.
                    g.glBegin(GL2.GL_LINES);
                    g.glVertex3f(flipX, fy, -.5f);
                    g.glVertex3f(flipX, fy, .5f);

                    g.glVertex3f(-.5f, fy, flipZ);
                    g.glVertex3f(.5f, fy, flipZ);

                    g.glVertex3f(flipX, fy, z);
                    g.glVertex3f(flipX, fy, -flipZ * 1.1f);
                    g.glEnd();

                    float cc = -flipZ * 1.2f;
                    Utility.renderStrokeString(g, this.glut, flipX, fy, cc, ti.text, fontFaceZ, lc);
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        public void mouseEntered(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void mouseExited(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void mouseClicked(MouseEvent e) {
        }

        /**
         * {@inheritDoc}
         */
        public void paint(GL2 gl, GLU glu, GLUT glut) {
            // paint edges and set scale and ranges
            super.paint(gl, glu, glut);

            // Setup up clipping planes, so we don't draw outside the frame
            double sm = .50;
            // Each plane (a,b,c,d) keeps points where ax+by+cz+d >= 0, so the six planes together
            // keep only the cube from -0.5 to 0.5 on every axis.
            double plane[] = {0, 1, 0, sm};
            double plane2[] = {0, -1, 0, sm};
            double plane3[] = {1, 0, 0, sm};
            double plane4[] = {-1, 0, 0, sm};
            double plane5[] = {0, 0, 1, sm};
            double plane6[] = {0, 0, -1, sm};
            // Save current attributes
            gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_TRANSFORM_BIT);
            // Setup clip planes from stored values
            gl.glClipPlane(GL2.GL_CLIP_PLANE0, plane, 0);
            // GL transforms each plane by the modelview matrix current at this call, so the planes
            // are fixed before the data scaling below is applied.
            gl.glClipPlane(GL2.GL_CLIP_PLANE1, plane2, 0);
            gl.glClipPlane(GL2.GL_CLIP_PLANE2, plane3, 0);
            gl.glClipPlane(GL2.GL_CLIP_PLANE3, plane4, 0);
            gl.glClipPlane(GL2.GL_CLIP_PLANE4, plane5, 0);
            gl.glClipPlane(GL2.GL_CLIP_PLANE5, plane6, 0);
            // Enable the clip planes
            gl.glEnable(GL2.GL_CLIP_PLANE0);
            gl.glEnable(GL2.GL_CLIP_PLANE1);
            gl.glEnable(GL2.GL_CLIP_PLANE2);
            gl.glEnable(GL2.GL_CLIP_PLANE3);
            gl.glEnable(GL2.GL_CLIP_PLANE4);
            gl.glEnable(GL2.GL_CLIP_PLANE5);

            // Culling is off so both faces of a surface stay visible when the camera looks from
            // underneath.
            gl.glDisable(GL2.GL_CULL_FACE);

            // Isolates the data scaling so it cannot leak into later drawing; matched by the pop
            // after the surfaces are painted.
            gl.glPushMatrix();

            // move base to 0,0,0 and center
            gl.glTranslated(-.5, .5, -.5);
            // Range 0 drives GL x, range 1 drives GL y, and range 2 drives GL z.
            AxisRange sAr = getRange(0, 0);
            AxisRange xAr = getRange(1, 0);
            AxisRange yAr = getRange(2, 0);

            // GL applies these transforms to vertices in reverse order: subtract the minimum,
            // divide by the span, then translate. With getAbs as the span, x in 2..6 maps to
            // (v-2)/4 - 0.5, so 4 lands at 0. The negative y factor maps y's minimum to +0.5 and
            // its maximum to -0.5.
            gl.glScaled(1 / sAr.getAbs(), -1 / xAr.getAbs(), 1 / yAr.getAbs());
            gl.glTranslated(-sAr.getMin(), -xAr.getMin(), -yAr.getMin());

            // draw the surfaces
            if (hasVisibleLayer()) {
                // Only main layers are painted, and each only once it reports ready. They all
                // receive the same selectionArray together with their own included columns.
                int mainLayerCount = plotAxisLayerPanel.getMainLayerCount();
                for (int sameLayerCount = 0; sameLayerCount < mainLayerCount; sameLayerCount++) {
                    AbstractAxisLayer taal = plotAxisLayerPanel.getMainLayer(sameLayerCount);
                    Contour3DLayer l = (Contour3DLayer) taal;
                    if (l.isLayerReady()) {
                        l.paintSurface(gl, getIncludeColumn(l), selectionArray);
                    }
                }
            }

            // Must be popped before glPopAttrib so the matrix and attribute stacks unwind in the
            // reverse order they were pushed.
            gl.glPopMatrix();

            // restore attributes, removes the clip planes
            gl.glPopAttrib();
        }

        /**
         * Resets view to default view.
         */
        public void resetView() {
            // The default view is origo 6, which this class leaves to the superclass; only origo 0
            // is set up here.
            resetView((byte) 6);
        }

        /**
         * Resets view to a particular origo.
         */
        public void resetView(byte origo) {
            if (origo == 0) {
                // Clears the x/y translation and installs a fresh Camera, so any earlier rotation
                // is dropped before the two fixed rotations are applied.
                transfX = (transfY = 0);
                transfZ = -3.7f;
                camera = new Camera();
                // tilt 75 degrees around the x axis, then turn 25 degrees around the z axis
                camera.rotateView(1.3089969389957472, 1, 0, 0);
                camera.rotateView(0.4363323129985824, 0, 0, 1);

                // Redraws at once so the new view shows without waiting for user input.
                repaintPlot(false);
            } else {
                super.resetView(origo);
            }
        }

        /**
         * {@inheritDoc}
         * <p/>
         * Offsets the second coordinate by the data minimum of its range.
         */
        public void translateToScreenInt(double x, double y, double z, int[] coords,
                                         AxisRange sa, AxisRange za, AxisRange fa) {
            // Adds the data minimum of za to the second coordinate before the superclass projects
            // it. This pairs with the mirrored value built by the ZoneArray overload of
            // translateToScreenInt.
            super.translateToScreenInt(x, y + za.getDataMin(), z, coords, sa, za, fa);
        }
    }

    /**
     * Creates a layer of type this plot GUI should have.
     */
    public AbstractAxisLayer createLayer(PlotInit pi, int ds) {
        // The two nulls are passed straight to Contour3DLayer's constructor; ds selects the data
        // set.
        return new Contour3DLayer(this, pi, null, null, ds);
    }

    /**
     * Each main layer recolours itself before the superclass handles the event. The step is
     * skipped while no layer panel exists.
     */
    public boolean dataInfoEvent(DataInfoEvent evt) {
        // let the layers refresh their colors
        if (plotAxisLayerPanel != null) {
            int mainLayerCount = plotAxisLayerPanel.getMainLayerCount();
            for (int sameLayerCount = 0; sameLayerCount < mainLayerCount; sameLayerCount++) {
                AbstractAxisLayer taal = plotAxisLayerPanel.getMainLayer(sameLayerCount);
                Contour3DLayer l = (Contour3DLayer) taal;
                l.colorsChanged();
            }
        }
        return super.dataInfoEvent(evt);
    }

    /**
     * Same recolouring as dataInfoEvent, but without the null check, so the layer panel must
     * already exist.
     */
    public boolean doInteraction(InteractionInterface ii) {
        // let the layers refresh their colors
        int mainLayerCount = plotAxisLayerPanel.getMainLayerCount();
        for (int sameLayerCount = 0; sameLayerCount < mainLayerCount; sameLayerCount++) {
            AbstractAxisLayer taal = plotAxisLayerPanel.getMainLayer(sameLayerCount);
            Contour3DLayer l = (Contour3DLayer) taal;
            l.colorsChanged();
        }
        return super.doInteraction(ii);
    }

    /**
     * Returns a text describing the point at the given location.
     */
    public String getInfoAtCords(AbstractAxisLayer a, int x, int y) {
        // A null layer falls back to layer 0.
        if (a == null) {
            a = getLayer(0);
        }
        // Returns an empty string when no surface lies under the pixel; otherwise it describes the
        // surface's first tagged point.
        ZoneArray zs = (ZoneArray) getLeafAtIndex(a, x, y);
        StringBuilder buf = new StringBuilder(20);
        if (zs != null) {
            int i = zs.getFirstTagged();
            buf.append(a).append("\n");
            String s = a.getComment(zs);
            if (s != null) {
                buf.append(s).append("\n");
            }
            // The spectrum description is looked up by the pixel y passed in, while the tooltip
            // looks it up by the surface's secondary index.
            buf.append("Spectr: ").append(a.getDescription(0, (byte) 1, y)).append("\n");
            buf.append("Descr: ").append(a.getDescription(0, (byte) 0, a.getPrimaryIndexArray()[i])).append("\n");
            buf.append("X: ").append(NiceDataFormat.toString(zs.getValue(i, (byte) 0))).append("\n");
            // Y is shown one-based, so a stored 0 is printed as 1.
            buf.append("Y: ").append(NiceDataFormat.toString(zs.getValue(i, (byte) 1) + 1)).append("\n");
            buf.append("Z: ").append(NiceDataFormat.toString(zs.getValue(i, (byte) 2))).append("\n");
        }
        return buf.toString();
    }

    /**
     * Returns the minimum and maximum of all non-missing values in the given dimension.
     */
    public double[] getMinmax(int dim, int type) {
        // Returned unchanged as {0, 0} when there is no panel or when no non-missing value exists.
        double[] minmax = {0, 0};
        if (plotAxisLayerPanel == null) {
            return minmax;
        }
        int lc = plotAxisLayerPanel.getLayerCount();
        boolean first = true;
        for (int i = 0; i < lc; i++) {
            Contour3DLayer l = (Contour3DLayer) plotAxisLayerPanel.getLayerAtIndex(i);
            // Sub layers are skipped, so only root surfaces of main layers count.
            if (!l.isSubLayer()) {
                List ar = l.getRootList();
                for (int j = 0; j < ar.size(); j++) {
                    ZoneLeaf z = (ZoneLeaf) ar.get(j);
                    int nch = z.getNoChildren();
                    for (int k = 0; k < nch; k++) {
                        if (!z.isMissing(k)) {
                            double v = z.getValue(k, (byte) dim);
                            // The first value seeds both ends. After that a value below the
                            // minimum cannot also exceed the maximum, so the else-if chain is
                            // enough. For values 5, 3, 8 the result goes [5,5], then [3,5], then
                            // [3,8].
                            if (first) {
                                minmax[0] = v;
                                minmax[1] = v;
                                first = false;
                            } else if (minmax[0] > v) {
                                minmax[0] = v;
                            } else if (minmax[1] < v) {
                                minmax[1] = v;
                            }
                        }
                    }
                }
            }
        }
        return minmax;
    }

    /**
     * {@inheritDoc}
     */
    public Point getPointAtCordsAt(AbstractAxisLayer a, Point p, int x, int y) {
        // A new Point is created if none is given. If no surface is under (x, y), the point is
        // returned unchanged.
        if (p == null) {
            p = new Point();
        }
        ZoneArray z = (ZoneArray) getLeafAtIndex(a, x, y);
        if (z != null) {
            int rd = z.getFirstTagged();
            int[] fp = new int[3];
            // Projects the surface's first tagged point, then adds the trial origin offsets to
            // turn plot-relative coordinates into window pixels.
            translateToScreenInt(z, rd, fp, 0);
            p.x = (int) (fp[0] + getTryOrigoX());
            p.y = (int) (fp[1] + getTryOrigoY());
        }
        return p;
    }

    /**
     * Returns selected surface count.
     */
    public int getSelectedObjectCount() {
        // Multiplies the number of surfaces in the list by the number of set flags, e.g. 3
        // surfaces and 4 flags give 12.
        return selectionList.size() * selectionArray.getSetCount();
    }

    /**
     * {@inheritDoc}
     */
    public byte getTreeType() {
        return 7;
    }

    /**
     * {@inheritDoc} Always false.
     */
    public boolean handleDirectPrintout() {
        return false;
    }


    /**
     * Finishes a rubberband selection when the left mouse button is released.
     */
    public void mouseReleased(MouseEvent e) {
        // A consumed event is ignored entirely, including the superclass handling.
        if (!e.isConsumed()) {
            // The selection is finished before the rubberband is cleared, so its bounding box and
            // shape are still available.
            if (SwingUtilities.isLeftMouseButton(e) && rubberband != null && !e.isConsumed()) {
                rubberbandEnded(rubberband, e.getModifiersEx(), e);
                rubberband.clear();
                e.consume();
            }
            super.mouseReleased(e);
        }
    }

    /**
     * @param r the release rubberband
     * @param m the modifier flags
     * @param e the mouse event
     */
    public void rubberbandEnded(AbstractRubberband r, int m, MouseEvent e) {
        // rubberband selection area
        Rectangle rect = r.getBoundingBox();
        // The modifiers come from getModifiersEx, so they must be tested with the *_DOWN_MASK
        // constants, not the older SHIFT_MASK/CTRL_MASK.
        boolean isShiftDown = (m & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK;
        boolean isCtrlDown = (m & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
        LinkedList<ZoneLeaf> lst;
        // perform selection
        if (r.getType() == AbstractRubberband.RubberAction.Selection) {
            // without modifiers the previous selection is cleared
            if (!isCtrlDown && !isShiftDown) {
                // Passing false clears every flag in selectionArray and empties the list.
                selectedItems(selectionList, false, false);
            }
            // Returns the surfaces that have points inside the rectangle; the loop below walks
            // only their tagged points.
            lst = collectRectangleFromScreen(rect.x, rect.y, rect.width, rect.height,
                    false, r.getRubberType());
            boolean hasFound;
            int[] p = new int[3];

            for (ZoneLeaf aLst : lst) {
                ZoneArray z = (ZoneArray) aLst;
                // each surface is added to the selection list only once
                hasFound = false;
                // Tagged points are walked until getNextTagged returns a negative index.
                for (int j = z.getFirstTagged(); j >= 0; j = z.getNextTagged(j)) {
                    translateToScreenInt(z, j, p, 0);
                    // When folding is active, a point inside the bounding box still counts only if
                    // it lies inside the rubberband's own shape.
                    if (mustBeBoundedInSelection() && !r.isInside(p[0], p[1])) {
                        continue;
                    }
                    // Flags are keyed by primary index, so points with the same primary index
                    // share one flag across all surfaces.
                    int i = z.getPrimaryIndex(j);
                    // With ctrl on an already selected point, ctrl+shift deselects it and ctrl
                    // alone leaves it. Ctrl+shift on an unselected point does nothing. Every other
                    // visible point is selected.
                    if (isCtrlDown && selectionArray.get(i)) {
                        if (isShiftDown) {
                            // ctrl+shift deselects already selected points
                            selectionArray.set(i, false);
                            z.setSelected(j, false);
                        }
                    }
                    // ctrl+shift never adds to the selection
                    else if (isCtrlDown && isShiftDown) {
                    }
                    else if (z.isVisible(j)) {
                        selectionArray.set(i);
                        z.setSelected(j, true);
                        // hasFound limits the list to one add per surface per rubberband, and
                        // contains() prevents duplicates from earlier selections.
                        if (!hasFound) {
                            if (!selectionList.contains(z)) {
                                selectionList.add(z);
                            }
                            hasFound = true;
                        }
                    }
                }
            }

            // do interactions
            if (selectionList != null && plot.hasInteractivity()) {
                // Listeners hear about the new selection before the plot repaints.
                plot.getPlot_GUI().getProject_GUI().doInteraction(this);
            }
            repaintPlot((byte) 2);
        }
    }


    /**
     * Saves property to disk.
     *
     * @param out the random access output stream.
     * @throws IOException if any file I/O failure occurs.
     */
    public void SaveProperty(RandomOutputStream out) throws IOException {
        super.SaveProperty(out);
        // Written after the superclass properties; the loading constructor reads it back only for
        // save versions above 89.
        out.writePropertyBooleanArray("selArr", selectionArray.getInternalArray());
    }

    /**
     * Marks the surfaces in the list as selected or clears the selection.
     */
    public void selectedItems(AbstractAxisPlot.SelectionList r, boolean markSelected, boolean notify) {
        AbstractAxisLayer a;

        // The raw cast treats every list entry as a ZoneArray; any other entry throws
        // ClassCastException.
        for (ZoneArray zs1 : (Iterable<ZoneArray>) (Iterable) r) {
            zs1.setSelected(markSelected);
        }

        // clean up any previous selected items
        if (!markSelected) {
            // Clearing happens only when unselecting: all flags go false and the list is emptied
            // after each surface's mark was reset.
            for (int i = 0; i < selectionArray.size(); i++) {
                selectionArray.set(i, false);
            }
            r.clear();
        }

        // Every layer, sub layers included, recolours so the change in selection shows.
        int ti = plotAxisLayerPanel.getLayerCount();
        for (int i = 0; i < ti; i++) {
            a = plotAxisLayerPanel.getLayerAtIndex(i);
            ((Contour3DLayer) a).colorsChanged();
        }

        // now perform interaction
        if (notify && selectionList != null && plot.hasInteractivity()) {
            // Interaction is sent only when the caller asks for it, so the internal clearing done
            // by rubberbandEnded notifies no one.
            plot.getPlot_GUI().getProject_GUI().doInteraction(this);
        }
    }

    /**
     * Returns true if vertex buffer objects are used.
     */
    public boolean vboEnabled() {
        // Reflects the check made in localInit, so it is false before the first GL initialisation.
        return useVbo;
    }

    /**
     * Tags the visible, non-missing points whose projection falls in the rectangle and untags
     * every other point it checks. It returns each matching surface once, in layer order.
     */
    protected LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y, int w, int h,
                                                      boolean included, AbstractRubberband.RubberType rubberbandType,
                                                      boolean oneQuadratic, boolean oneZoneTypeOnly
                                            ) {
        LinkedList<ZoneLeaf> l = new LinkedList<ZoneLeaf>();

        if (hasVisibleLayer()) {
            int[] p = new int[3];
            for (int i = 0; i < plotAxisLayerPanel.getLayerCount(); i++) {
                AbstractAxisLayer a = plotAxisLayerPanel.getLayerAtIndex(i);
                if (!a.isSubLayer()) {
                    if (a.isLayerReady()) {
                        List ar = a.getRootList();
                        ZoneArray z1;
                        for (int j = 0; j < ar.size(); j++) {
                            z1 = (ZoneArray) ar.get(j);
                            boolean added = false;

                            int nch = z1.getNoChildren();
                            for (int ii = 0; ii < nch; ii++) {
                                // Each child is projected before the filter, even if it is then
                                // skipped.
                                translateToScreenInt(z1, ii, p, 0);
                                // skip already selected items when requested
                                if (z1.isVisibleAndNotMissing(ii) && (!selectionArray.get(z1.getPrimaryIndex(ii)) ||
                                        !included)) {

                                    // Edges are inclusive: with x=10 and w=5, points at 10 through
                                    // 15 are inside.
                                    if (p[0] >= x && p[0] <= x + w &&
                                            p[1] >= y && p[1] <= y + h) {
                                        // Because each checked point is tagged or untagged here,
                                        // the tags mirror only this call's rectangle.
                                        z1.setTagged(ii, true);
                                        if (!added) {
                                            l.add(z1);
                                            added = true;
                                            // With oneQuadratic set and oneZoneTypeOnly clear, the
                                            // search stops at the first matching surface. Its
                                            // later points and all later surfaces keep their
                                            // earlier tags.
                                            if (oneQuadratic) {
                                                if (!oneZoneTypeOnly) {
                                                    return l;
                                                }
                                            }
                                        }
                                    } else {
                                        // untag points outside the rectangle
                                        z1.setTagged(ii, false);
                                    }
                                } else {
                                    // Invisible or missing points, and already selected points
                                    // when included is set, are untagged as well.
                                    z1.setTagged(ii, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        return l;
    }

    protected FloatWindowPlot3D.PlotRenderer createRenderer(MapProperty p) throws IOException {
        // Supplies the contour renderer to the superclass in place of the plain 3D one.
        return new Countour3dRenderer(p);
    }

    @Override
    protected void doQuickInteraction(ZoneLeaf zl) {
        // A null leaf sends -1 for every argument.
        ZoneArray zs = (ZoneArray) zl;

        if (zs != null) {
            // Both branches report the surface's first tagged point.
            int i = zs.getFirstTagged();
            int ti = getPrimaryMatrixTag();
            int fn = plotAxisLayerPanel.getFoldN();
            // In a fold matrix the index is primary * foldN + secondary, e.g. foldN 4, primary 2
            // and secondary 1 give 9.
            if (isFoldMatrix()) {
                int x = zs.getPrimaryIndex(i);
                int y = zs.getSecondaryIndex();
                plot.getPlot_GUI().getProject_GUI().doQuickInteraction(this,
                        ti,
                        x * fn + y, 16, -1);
            } else {
                // Otherwise the primary matrix tag, secondary index, secondary matrix tag and
                // primary index are passed separately.
                int y = zs.getSecondaryIndex();
                ti = getSecondaryMatrixTag();
                int x = zs.getPrimaryIndex(i);
                plot.getPlot_GUI().getProject_GUI().doQuickInteraction(this,
                        getPrimaryMatrixTag(),
                        y, ti, x);
            }
        } else {
            plot.getPlot_GUI().getProject_GUI().doQuickInteraction(this, -1, -1, -1, -1);
        }
    }

    /**
     * Returns the tooltip for a zone.
     *
     * @param zl the zone
     * @return a html tooltip text for the first tagged point of the zone.
     */
    protected String getToolTip(ZoneLeaf zl) {
        // Leaves that are not ZoneArrays get a null tooltip.
        String s = null;

        if (zl instanceof ZoneArray) {
            ZoneArray zs = (ZoneArray) zl;
            int i = zs.getFirstTagged();
            AbstractAxisLayer a = zs.getLayer();
            StringBuilder buf = new StringBuilder();
            buf.append("<html>")
                    .append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >")
                    .append("<tr><th colspan=\"2\">").append(a.toString()).append("</th></tr>");
            // Comment lines are joined with <br> so they break inside the HTML cell.
            s = a.getComment(zs, "<br>");
            if (s != null) {
                buf.append("<tr><td colspan=\"2\">").append(s).append("</td></tr>");
            }
            // Same fields as getInfoAtCords, but the spectrum is looked up by the surface's
            // secondary index and Y is again shown one-based.
            buf.append("<tr><td>").append("Spectr:").append("</td><td>")
                    .append(a.getDescription(0, (byte) 1, zs.getSecondaryIndex())).append("</td></tr>")
                    .append("<tr><td>").append("Descr:").append("</td><td>")
                    .append(a.getDescription(0, (byte) 0, a.getPrimaryIndexArray()[i])).append("</td></tr>")
                    .append("<tr><td>").append("X:").append("</td><td>")
                    .append(NiceDataFormat.toString(zs.getValue(i, (byte) 0))).append("</td></tr>")
                    .append("<tr><td>").append("Y:").append("</td><td>")
                    .append(NiceDataFormat.toString(zs.getValue(i, (byte) 1) + 1)).append("</td></tr>")

                    .append("<tr><td>").append("Z:").append("</td><td>")
                    .append(NiceDataFormat.toString(zs.getValue(i, (byte) 2))).append("</td></tr>");
            buf.append("</table></html>");
            s = buf.toString();
        }
        return s;
    }

    /**
     * Always true for this plot.
     */
    protected boolean hasZoneArray() {
        return true;
    }

    /**
     * Used to determine if special rule, should apply.
     *
     * @return a flag.
     */
    protected boolean mustBeBoundedInSelection() {
        // Folding counts as active whenever the fold count is positive; rubberbandEnded uses this
        // for its shape test.
        return plotAxisLayerPanel.getFoldN() > 0;
    }

    protected void translateToScreenInt(ZoneArray zs, int ii, int[] p, int op) {
        // The second value is mirrored against (int) dataMax - 1. With dataMax 20, y 0 maps to 19
        // and y 19 maps to 0, which matches the flipped y drawing in paint.
        AxisRange zr = getRange(1, 0);
        int maxy = (int) zr.getDataMax() - 1;
        renderer.translateToScreenInt(
                zs.getValue(ii, (byte) 0),
                maxy - zs.getValue(ii, (byte) 1),
                zs.getValue(ii, (byte) 2),
                p);
    }

    /**
     * Same mirroring as the ZoneArray overload, applied to a leaf's single value triple.
     */
    protected void translateToScreenInt(ZoneLeaf z, int[] p, int op) {
        AxisRange zr = getRange(1, 0);
        int maxy = (int) zr.getDataMax() - 1;
        renderer.translateToScreenInt(
                z.getValue((byte) 0),
                maxy - z.getValue((byte) 1),
                z.getValue((byte) 2),
                p);
    }
}

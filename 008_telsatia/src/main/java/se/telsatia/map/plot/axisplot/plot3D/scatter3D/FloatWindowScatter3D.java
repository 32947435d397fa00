/*
 * Draws a 3D scatter plot in which each visible leaf of each visible, ready layer is placed inside
 * a cube spanning -0.5 to 0.5 on every axis. Its X, Y and Z values come from the data matrix,
 * type, index and orientation chosen in that layer's three axis settings boxes. The inner renderer
 * draws, for each point, either a lit 3D shape or a flat billboarded shape, with an optional text
 * label and optional lines joining consecutive points. The outer window handles selection by
 * turning a screen rectangle into a volume bounded by four side planes, and by growing a search
 * box around each selected point. It also evens out the axis spans and keeps the 3D-shape flag,
 * which is saved and loaded under the property key "s3d".
 */
package se.telsatia.map.plot.axisplot.plot3D.scatter3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.gl2.GLUT;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.vecmath.Vector3d;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.tools3d.Utility;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.Abstract3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.Objects3D;
import se.telsatia.map.plot.axisplot.rubberband.AbstractRubberband;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

/**
 * A 3d plot window displaying a scatter plot of three columns.
 * 
 */
public class FloatWindowScatter3D extends FloatWindowPlot3D {
	/**
	 * Turns the leaf's index into an original row or column index, using getNrefOrig for
	 * observations and getKrefOrig otherwise, and then reads the value through
	 * getLeafValueOrigIndex.
	 */
	private static final double getLeafValue(int i, AbstractDataMatrix dm, int matType, int matIndex, boolean observation) {
		i = observation ? dm.getNrefOrig(i) : dm.getKrefOrig(i);
		return getLeafValueOrigIndex(i, dm, matType, matIndex, observation);
	}

	/**
	 * Type 4 returns the index plus one, and it is checked before the missing test, so index -1
	 * gives 0. Any other negative index counts as missing and gives 0. A negative matIndex returns
	 * the index itself. Otherwise observations read cell (i, matIndex) and variables read cell
	 * (matIndex, i).
	 */
	private static final double getLeafValueOrigIndex(int i, AbstractDataMatrix dm, int matType, int matIndex, boolean observation) {
		if (matType == 4) {
			return i + 1;
		} else if (i < 0) {
			return 0; // Missing
		} else if (matIndex < 0) { // Numbered.
			return i;
		} else if (observation) {
			return dm.getValue(i, matIndex);
		} else {
			return dm.getValue(matIndex, i);
		}
	}

	/**
	 * Plot navigation, renderer.
	 * 
	 * 
	 */
	public class Scatter3dRenderer extends PlotRenderer implements SettingsBoxInterface {
		/**
		 * Created in localInit. paintObject uses it, so localInit must run before any painting.
		 */
		protected Objects3D objects3D;
		/**
		 * Set for each layer by getPerspective in paintLayer and read by paintObject. perspMinMax
		 * holds the two scale factors that paintObject blends by distance.
		 */
		protected boolean perspectiveSize;
		protected double[] perspMinMax = new double[2];

		public Scatter3dRenderer(MapProperty mp) throws IOException {
			super(mp);
		}

		/**
		 * Keeps the leaves of ready main layers whose three data values all lie in the closed box
		 * [min, max]. With fastExit set, leaves that are already selected are skipped, but the
		 * scan still runs to the end rather than stopping early.
		 */
		public LinkedList<ZoneLeaf> collectRectangleFromData(double[] min, double[] max, boolean fastExit) {
			LinkedList<ZoneLeaf> ret = new LinkedList<>();
			AbstractAxisLayer aal;
			int n = plotAxisLayerPanel.getMainLayerCount();
			for (int j = 0; j < n; ++j) {
				aal = plotAxisLayerPanel.getMainLayer(j);
				if (aal.isLayerReady()) {
					List<ZoneLeaf> points = aal.getRootList();
					for (int i = 0; i < points.size(); i++) {
						ZoneLeaf point = points.get(i);
						if (point.isVisibleAndNotMissing() && !(fastExit && point.isSelected())) {
							double d = point.getValue((byte) 0);
							if (d < min[0] || d > max[0])
								continue;
							d = point.getValue((byte) 1);
							if (d < min[1] || d > max[1])
								continue;
							d = point.getValue((byte) 2);
							if (!(d >= min[2] && d <= max[2]))
								continue;
							ret.add(point);
						}
					}
				}
			}
			return ret;
		}

		@Override
		public void mouseClicked(MouseEvent e) {}

		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		protected void localInit(GL2 gl, GLU glu) {
			// The 2D and 3D shapes are compiled once here for the GL context, and drawObject and
			// drawObject3D reuse them for every point.
			objects3D = new Objects3D(gl, getRootResourceNode());
			objects3D.glCompile2DObjects();
			objects3D.glCompile3DObjects();
		}

		@Override
		protected void paint(GL2 gl, GLU glu, GLUT glut) {
			super.paint(gl, glu, glut);
			// Points are painted after the base scene, so they are drawn over the axes. Nothing is
			// drawn when no layer is visible.
			if (hasVisibleLayer()) {
				paintObjects(gl, glu, glut);
			}
		}

		/**
		 * Each return path calls endCalculations to match the beginCalculations call. If any axis
		 * span is zero or negative, nothing is drawn for this layer.
		 */
		protected void paintLayer(final GL2 gl, GLU glu, GLUT glut, Abstract3DLayer l, float px, float py, float pz) {
			InnerColumnBoolean excluded = FloatWindowScatter3D.this.getIncludeColumn(l);
			l.beginCalculations();
			AxisRange rX = getRange(0, 0);
			AxisRange rY = getRange(1, 0);
			AxisRange rZ = getRange(2, 0);
			if (rX.getAbs() <= 0 || rY.getAbs() <= 0 || rZ.getAbs() <= 0) {
				l.endCalculations();
				return;
			}
			ComboBoxAxis boxX = (ComboBoxAxis) l.getSettingsBoxMap().get((byte) 0);
			ComboBoxAxis boxY = (ComboBoxAxis) l.getSettingsBoxMap().get((byte) 1);
			ComboBoxAxis boxZ = (ComboBoxAxis) l.getSettingsBoxMap().get((byte) 2);

			// Keep local copies of the variables for performance.
			AbstractDataMatrix xDM = boxX.getMatrix();
			AbstractDataMatrix yDM = boxY.getMatrix();
			AbstractDataMatrix zDM = boxZ.getMatrix();
			int xType = boxX.getSelectedType();
			int yType = boxY.getSelectedType();
			int zType = boxZ.getSelectedType();
			int xIndex = boxX.getAxisIndex();
			int yIndex = boxY.getAxisIndex();
			int zIndex = boxZ.getAxisIndex();
			boolean xObservation = boxX.getObservationTag();
			boolean yObservation = boxY.getObservationTag();
			boolean zObservation = boxZ.getObservationTag();
			// When all three axes read the same matrix in the same orientation, the original index
			// is looked up once per leaf instead of once per axis.
			boolean sameMatrix = xDM == yDM && yDM == zDM && xObservation == yObservation && yObservation == zObservation;
			int rgb;
			boolean first = true;
			int height = l.getDescriptionFont().getSize();
			float dx = 0;
			float dy = 0;
			float dz = 0;
			// Fills perspMinMax and records whether point size should depend on distance from the
			// camera.
			perspectiveSize = l.getPerspective(perspMinMax);

			// Paint marker lines.
			if (!isrotate && l.isShowLines()) {
				gl.glPushAttrib(GL2.GL_TRANSFORM_BIT | GL2.GL_ENABLE_BIT);
				float lastX = 0, lastY = 0, lastZ = 0;
				l.beginLines(gl);
				enableLights(gl, false);
				double[] eqn1 = { 0.0, 1.0, 0.0, 0.5 };
				double[] eqn2 = { 0.0, -1.0, 0.0, 0.5 };
				double[] eqn3 = { 1.0, 0.0, 0.0, 0.5 };
				double[] eqn4 = { -1.0, 0.0, 0.0, 0.5 };
				double[] eqn5 = { 0.0, 0.0, 1.0, 0.5 };
				double[] eqn6 = { 0.0, 0.0, -1.0, 0.5 };
				gl.glClipPlane(GL2.GL_CLIP_PLANE0, eqn1, 0);
				gl.glClipPlane(GL2.GL_CLIP_PLANE1, eqn2, 0);
				gl.glClipPlane(GL2.GL_CLIP_PLANE2, eqn3, 0);
				gl.glClipPlane(GL2.GL_CLIP_PLANE3, eqn4, 0);
				gl.glClipPlane(GL2.GL_CLIP_PLANE4, eqn5, 0);
				gl.glClipPlane(GL2.GL_CLIP_PLANE5, eqn6, 0);
				gl.glEnable(GL2.GL_CLIP_PLANE0);
				gl.glEnable(GL2.GL_CLIP_PLANE1);
				gl.glEnable(GL2.GL_CLIP_PLANE2);
				gl.glEnable(GL2.GL_CLIP_PLANE3);
				gl.glEnable(GL2.GL_CLIP_PLANE4);
				gl.glEnable(GL2.GL_CLIP_PLANE5);
				gl.glEnable(GL2.GL_BLEND);
				// GL_LINES takes vertices in pairs, so each visible leaf after the first adds the
				// segment from the previous one. Leaves A, B, C give A-B and B-C, while the first
				// leaf only records its position.
				gl.glBegin(GL2.GL_LINES);
				for (Iterator<ZoneLeaf> it = l.getLeafIterator(); it.hasNext();) {
					ZoneLeaf leaf = it.next();
					if (!leaf.isVisibleAndNotMissing())
						continue;
					int i = leaf.getPrimaryIndex();
					double x, y, z;
					float x1, y1, z1;
					if (sameMatrix) {
						int k = xObservation ? xDM.getNrefOrig(i) : xDM.getKrefOrig(i);
						x = getLeafValueOrigIndex(k, xDM, xType, xIndex, xObservation);
						y = getLeafValueOrigIndex(k, yDM, yType, yIndex, yObservation);
						z = getLeafValueOrigIndex(k, zDM, zType, zIndex, zObservation);
					} else {
						x = getLeafValue(i, xDM, xType, xIndex, xObservation);
						y = getLeafValue(i, yDM, yType, yIndex, yObservation);
						z = getLeafValue(i, zDM, zType, zIndex, zObservation);
					}
					// After the shift, a value inside the axis range lands in [-0.5, 0.5], which
					// is what both the clip planes and the point culling below rely on.
					x1 = (float) (rX.invTransform(x) - 0.5);
					y1 = (float) (rY.invTransform(y) - 0.5);
					z1 = (float) (rZ.invTransform(z) - 0.5);
					if (!first) {
						gl.glVertex3f(lastX, lastY, lastZ);
						gl.glVertex3f(x1, y1, z1);
					} else
						first = false;
					lastX = x1;
					lastY = y1;
					lastZ = z1;
				}
				gl.glEnd();
				enableLights(gl, FloatWindowScatter3D.this.lightsEnabled());
				// Line width is not part of the transform or enable bits, so glPopAttrib does not
				// restore it. It is reset here by hand.
				gl.glLineWidth(1f);
				gl.glPopAttrib();
			}

			// The start value -10 lies outside the cube, so the first drawn point can never match
			// the previous position.
			float lastX = -10, lastY = -10, lastZ = -10;
			byte lastSize = 0;
			// rgb tracks the colour currently set in GL, so paintObject can skip calls that would
			// set the same colour again.
			rgb = 0;
			for (Iterator<ZoneLeaf> it = l.getLeafIterator(); it.hasNext();) {
				ZoneLeaf leaf = it.next();
				if (!leaf.isVisibleAndNotMissing())
					continue;
				int i = leaf.getPrimaryIndex();
				double x, y, z;
				float x1, y1, z1;
				if (sameMatrix) {
					// i is replaced by the original index here. The exclusion test below therefore
					// asks the leaf for its primary index again.
					i = xObservation ? xDM.getNrefOrig(i) : xDM.getKrefOrig(i);
					x = getLeafValueOrigIndex(i, xDM, xType, xIndex, xObservation);
					x1 = (float) (rX.invTransform(x) - 0.5);
					// Unlike the lines, points outside the cube are dropped rather than clipped.
					// Each axis is tested before the next value is read, so a miss stops the work
					// early.
					if (x1 < -0.5 || x1 > 0.5)
						continue;
					y = getLeafValueOrigIndex(i, yDM, yType, yIndex, yObservation);
					y1 = (float) (rY.invTransform(y) - 0.5);
					if (y1 < -0.5 || y1 > 0.5)
						continue;
					z = getLeafValueOrigIndex(i, zDM, zType, zIndex, zObservation);
					z1 = (float) (rZ.invTransform(z) - 0.5);
					if (z1 < -0.5 || z1 > 0.5)
						continue;
				} else {
					x = getLeafValue(i, xDM, xType, xIndex, xObservation);
					x1 = (float) (rX.invTransform(x) - 0.5);
					if (x1 < -0.5 || x1 > 0.5)
						continue;
					y = getLeafValue(i, yDM, yType, yIndex, yObservation);
					y1 = (float) (rY.invTransform(y) - 0.5);
					if (y1 < -0.5 || y1 > 0.5)
						continue;
					z = getLeafValue(i, zDM, zType, zIndex, zObservation);
					z1 = (float) (rZ.invTransform(z) - 0.5);
					if (z1 < -0.5 || z1 > 0.5)
						continue;
				}
				// A leaf is marked excluded only when an include column exists and its value for
				// the leaf is false. paintObject then draws it at size 1 in light gray.
				leaf.setExcluded(excluded != null && !excluded.getValueBool(leaf.getPrimaryIndex()));

				// The point that is the main interest of the user has a higher shape scale, so don't replace it with
				// a smaller point at the same location.
				byte size = leaf.getSize();
				// Exact float equality is used. If two consecutive leaves sit at the same spot
				// with sizes 5 then 3, the second is skipped; with sizes 3 then 5, both are drawn,
				// so the larger one ends up on top.
				if (size > lastSize || Float.compare(x1, lastX) != 0 || Float.compare(y1, lastY) != 0 || Float.compare(z1, lastZ) != 0) {
					rgb = paintObject(gl, glut, px, py, pz, height, leaf, x1, y1, z1, size, rgb);
					lastX = x1;
					lastY = y1;
					lastZ = z1;
					lastSize = size;
				}
			}
			// Colour is reset to black so later drawing does not inherit the last point's colour.
			gl.glColor3f(0, 0, 0);
			l.endCalculations();
		}

		/**
		 * Paints one leaf and its description label. Returns the color that is currently set.
		 * 
		 */
		protected final int paintObject(final GL2 gl, GLUT glut, float px, float py, float pz, int height, ZoneLeaf leaf, float x, float y, float z, float size, int rgb) {
			// The push and pop keep each point's translate and scale from carrying over to the
			// next point.
			gl.glPushMatrix();
			gl.glTranslatef(x, y, z);
			double perspectiveFactor = 1.0;
			if (perspectiveSize) {
				float dx = px - x;
				float dy = py - y;
				float dz = pz - z;
				double dist = Math.sqrt(dx * dx + dy * dy + dz * dz) / 1.42;
				// Blends linearly: dist 0 gives perspMinMax[1] and dist 1 gives perspMinMax[0].
				// With {0.5, 2} and dist 0.5, the factor is 2*0.5 + 0.5*0.5 = 1.25. Points nearer
				// the camera point get the [1] factor.
				perspectiveFactor = perspMinMax[1] * (1 - dist) + perspMinMax[0] * dist;
			}
			// For example, size 10 with factor 1 gives a text scale of 0.02.
			float strScale = 0.002f * size * (float) perspectiveFactor;
			String d = leaf.getDescription();
			// The description must not be null, because its length is read. Labels are skipped
			// while rotating. Lights are turned off so the text shows the plain axis colour, and
			// rgb records that colour as the one now set.
			if (d.length() > 0 && !isrotate) {
				enableLights(gl, false);
				gl.glColor3f(axisColor.getRed() / 255.0f, axisColor.getGreen() / 255.0f, axisColor.getBlue() / 255.0f);
				rgb = axisColor.getRGB();
				gl.glPushMatrix();
				gl.glEnable(GL2.GL_BLEND);
				Utility.billboard(gl);
				Utility.renderStrokeString(gl, glut, strScale, strScale, 0, true, d, height, null, false);
				gl.glDisable(GL2.GL_BLEND);
				gl.glPopMatrix();

				enableLights(gl, FloatWindowScatter3D.this.lightsEnabled());
			}
			// rgb2 is packed ARGB, so the top byte becomes the alpha. For example, 0x80FF0000 sets
			// (1, 0, 0, about 0.5).
			int rgb2 = leaf.getRGB();
			if (leaf.isExcluded()) {
				size = 1;
				rgb2 = Color.lightGray.getRGB();
			}

			if (rgb2 != rgb) {
				gl.glColor4f(((rgb2 >> 16) & 0xFF) / 255.0f, ((rgb2 >> 8) & 0xFF) / 255.0f, (rgb2 & 0xFF) / 255.0f, ((rgb2 >> 24) & 0xFF) / 255.0f);
			}

			// 3D shapes are drawn only when as3d is on and the view is not rotating. Otherwise a
			// flat shape is turned to face the camera point, scaled by 10. Size 5 with factor 1
			// scales the shape by 0.5.
			if (as3d && !isrotate) {
				gl.glScaled(size * 0.1 * perspectiveFactor, size * 0.1 * perspectiveFactor, size * 0.1 * perspectiveFactor);
				// When drawObject3D returns true, rgb is set to 0 so the next object sets its
				// colour again.
				if (objects3D.drawObject3D(leaf.getShapeType(), leaf.isSelected())) {
					rgb = 0;
				}
			} else {
				Utility.billboard(gl, 10 * px, 10 * py, 10 * pz, x, y, z);
				gl.glScaled(size * 0.1 * perspectiveFactor, size * 0.1 * perspectiveFactor, size * 0.1 * perspectiveFactor);
				if (objects3D.drawObject(leaf.getShapeType(), leaf.isSelected())) {
					rgb = 0; // Make sure the color is set again for next object.
				}
			}
			gl.glPopMatrix();
			return rgb;
		}

		private final void paintObjects(GL2 gl, GLU glu, GLUT glut) {
			// Scales the eye position to length 0.71, giving a point in the camera's direction.
			// paintObject measures point distances from it for perspective sizing and uses it to
			// turn flat shapes toward the camera.
			float px = (float) getEyeX(); // Direction to camera.
			float py = (float) getEyeY();
			float pz = (float) getEyeZ();
			float sqr = (float) Math.sqrt(px * px + py * py + pz * pz);
			px = 0.71f * px / sqr;
			py = 0.71f * py / sqr;
			pz = 0.71f * pz / sqr;
			int nL = plotAxisLayerPanel.getLayerCount();
			for (int j = 0; j < nL; ++j) {
				// Every layer index is cast to Abstract3DLayer, so each layer in this panel is
				// expected to be a 3D layer.
				Abstract3DLayer l = (Abstract3DLayer) plotAxisLayerPanel.getLayerAtIndex(j);
				if (l.isLayerVisible() && l.isLayerReady()) {
					paintLayer(gl, glu, glut, l, px, py, pz);
				}
			}
		}

		public void dispose(GLAutoDrawable drawable) {}
	}

	/**
	 * Orders leaves by squared Euclidean distance from org, measured on their raw axis values.
	 * Skipping the square root keeps the same order. The values are not scaled per axis, so an
	 * axis with a wide span weighs more.
	 */
	static class SortItems implements Comparator<ZoneLeaf> {
		private final ZoneLeaf org;

		public SortItems(ZoneLeaf org) {
			this.org = org;
		}

		@Override
		public int compare(ZoneLeaf o1, ZoneLeaf o2) {
			return Double.compare(distSq(org, o1), distSq(org, o2));
		}

		public double distSq(ZoneLeaf o1, ZoneLeaf o2) {
			double x1 = o1.getValue((byte) 0);
			double y1 = o1.getValue((byte) 1);
			double z1 = o1.getValue((byte) 2);
			double x2 = o2.getValue((byte) 0);
			double y2 = o2.getValue((byte) 1);
			double z2 = o2.getValue((byte) 2);
			x1 = x1 - x2;
			y1 = y1 - y2;
			z1 = z1 - z2;
			return x1 * x1 + y1 * y1 + z1 * z1;
		}
	}

	/**
	 * Chooses lit 3D shapes over flat billboards. It also gates lighting through lightsEnabled,
	 * and it is stored under "s3d".
	 */
	protected boolean as3d = true;

	public FloatWindowScatter3D(AbstractPlotBaseWindow node, PlotInit init, double x, double y, double width, double height) {
		super(node, init, x, y, width, height);
	}

	public FloatWindowScatter3D(RandomInputStream ris, MapProperty mp) throws IOException {
		super(ris, mp);
		// The field's initial value, true, is passed as the second argument of the property read.
		as3d = mp.getPropertyBoolean("s3d", as3d);
	}

	/**
	 * Returns a new instance of the layer.
	 */
	@Override
	public AbstractAxisLayer createLayer(PlotInit init, int ind) {
		return new Scatter3DLayer(this, init, null, null, ind);
	}

	@Override
	public byte getTreeType() {
		return 4;
	}

	@Override
	public boolean handleDirectPrintout() {
		return false;
	}

	@Override
	public boolean lightsEnabled() {
		// Lighting is used only for 3D shapes and never while rotating, however the base setting
		// stands.
		return as3d && !isrotate && super.lightsEnabled();
	}

	public void newPlot() {}

	/**
	 * Returns whether the objects are rendered as 3d shapes.
	 * 
	 */
	public boolean renderObjectsIn3d() {
		return as3d;
	}

	public void renderObjectsIn3d(boolean v) {
		as3d = v;
	}

	@Override
	public void SaveProperty(RandomOutputStream ros) throws IOException {
		super.SaveProperty(ros);
		ros.writePropertyBoolean("s3d", as3d);
	}

	/**
	 * Selects the n unselected points closest to each selected point.
	 */
	@Override
	public void selectNnearest(int mode, int n) {
		// Mode 2 does nothing. Mode 0 first passes the prior selection to selectedItems, and any
		// other mode only adds to the selection.
		if (mode == 2) {
			return;
		}
		Iterator<ZoneLeaf> it = selectionList.iterator();
		LinkedList<ZoneLeaf> selL = new LinkedList<>();
		AxisRange rX = getRange(0, 0);
		AxisRange rY = getRange(1, 0);
		AxisRange rZ = getRange(2, 0);
		AxisRange rangeX, rangeY, rangeZ;
		double[] min = { 0, 0, 0 };
		double[] max = { 0, 0, 0 };
		double x, y, z;
		int j, k;
		LinkedList<ZoneLeaf> points;
		rangeX = rX;
		rangeY = rY;
		rangeZ = rZ;
		double rangeXA = rangeX.getAbs();
		double rangeYA = rangeY.getAbs();
		double rangeZA = rangeZ.getAbs();
		double q;
		// New picks go into selL and are added to selectionList only after this loop, so the list
		// being iterated is not changed during iteration.
		while (it.hasNext()) {
			ZoneLeaf org = it.next();
			x = org.getValue((byte) 0);
			y = org.getValue((byte) 1);
			z = org.getValue((byte) 2);
			points = null;
			// The half-width of the box is k squared percent of each axis span: 1% for k=1, 9% for
			// k=3 and 100% for k=10. The search stops once more than 2n unselected leaves are
			// found; if that never happens, the k=10 result is used.
			for (k = 1; k <= 10; ++k) { // Look in larger ranges if original range was too small.
				q = rangeXA * k * k * 0.01;
				min[0] = x - q;
				max[0] = x + q;
				q = rangeYA * k * k * 0.01;
				min[1] = y - q;
				max[1] = y + q;
				q = rangeZA * k * k * 0.01;
				min[2] = z - q;
				max[2] = z + q;
				points = ((Scatter3dRenderer) renderer).collectRectangleFromData(min, max, true);
				if (points.size() > 2 * n) {
					break;
				}
			}
			Collections.sort(points, new SortItems(org));
			Iterator<ZoneLeaf> it2 = points.iterator();
			j = 0;
			while (it2.hasNext() && j < n) {
				org = it2.next();
				// Leaves picked for an earlier selected point are already marked selected, so they
				// are skipped here and never added twice.
				if (org.isSelected()) {
					continue;
				}
				++j;
				selL.add(org);
				org.setSelected(true);
			}
		}

		if (mode == 0) {
			selectedItems(selectionList, false, true);
		}
		selectionList.addAll(selL);
		repaintPlot((byte) 2);
	}

	@Override
	protected void adjustToAspectRatio() {
		double rangeXA, rangeYA, rangeZA;
		AxisRange rX = getRange(0, 0);
		AxisRange rY = getRange(1, 0);
		AxisRange rZ = getRange(2, 0);
		rangeXA = rX.getAbs();
		rangeYA = rY.getAbs();
		rangeZA = rZ.getAbs();
		// Nothing is changed if any axis span is exactly zero.
		if (Double.compare(rangeXA, 0) == 0 || Double.compare(rangeYA, 0) == 0 || Double.compare(rangeZA, 0) == 0)
			return;
		double q;
		double dataXA = rX.getDataAbs();
		double dataYA = rY.getDataAbs();
		double dataZA = rZ.getDataAbs();
		// An axis whose data span is positive and smaller than its current span is zoomed to all
		// its data, and the data span is used from then on.
		if (dataXA < rangeXA && dataXA > 0) {
			rX.zoomAll();
			rangeXA = dataXA;
		}
		if (dataYA < rangeYA && dataYA > 0) {
			rY.zoomAll();
			rangeYA = dataYA;
		}
		if (dataZA < rangeZA && dataZA > 0) {
			rZ.zoomAll();
			rangeZA = dataZA;
		}

		// Each axis is zoomed by half the ratio of the largest span to its own, minus 0.5. For
		// spans 10, 5 and 2, q is 10 and the arguments are 0, 0.5 and 2. The axis with the largest
		// span gets 0.
		q = Math.max(Math.max(rangeXA, rangeYA), rangeZA);
		rX.zoomNoAdjust(0.5 * q / rangeXA - 0.5);
		rY.zoomNoAdjust(0.5 * q / rangeYA - 0.5);
		rZ.zoomNoAdjust(0.5 * q / rangeZA - 0.5);
		// Ticks are recalculated for all three axes after their ranges change.
		calculateAxisTicks((byte) 0);
		calculateAxisTicks((byte) 1);
		calculateAxisTicks((byte) 2);
	}

	/**
	 * Returns all leafs within rectangle x,y width x height
	 */
	@Override
	protected LinkedList<ZoneLeaf> collectRectangleFromScreen(int x, int y, int width, int height, boolean exitHoleInWart, AbstractRubberband.RubberType shape, boolean fastExit, boolean oneNearest) {
		LinkedList<ZoneLeaf> ret = new LinkedList<>();
		if (!hasVisibleLayer()) {
			return ret;
		}
		AxisRange rX = getRange(0, 0);
		AxisRange rY = getRange(1, 0);
		AxisRange rZ = getRange(2, 0);

		// Corners in world coordinates
		double[] p00 = new double[3];
		double[] p01 = new double[3];
		double[] p10 = new double[3];
		double[] p11 = new double[3];
		double[] p00b = new double[3];
		double[] p11b = new double[3];

		// Get four of the corner points.
		translateToPlot(x, y, 0, p00, rX, rY, rZ);
		translateToPlot(x, y + height, 0, p01, rX, rY, rZ);
		translateToPlot(x + width, y, 0, p10, rX, rY, rZ);
		translateToPlot(x + width, y + height, 0, p11, rX, rY, rZ);

		// And two corners at full depth
		translateToPlot(x, y, 1, p00b, rX, rY, rZ);
		translateToPlot(x + width, y + height, 1, p11b, rX, rY, rZ);

		// Normal vectors of the four side planes of the selection volume
		Vector3d normal1, normal2, normal3, normal4;
		Vector3d vecLeft = new Vector3d(p01[0] - p00[0], p01[1] - p00[1], p01[2] - p00[2]);
		Vector3d vecDown = new Vector3d(p00b[0] - p00[0], p00b[1] - p00[1], p00b[2] - p00[2]);
		Vector3d vecRight = new Vector3d(p10[0] - p00[0], p10[1] - p00[1], p10[2] - p00[2]);
		Vector3d vecDeep = new Vector3d(p10[0] - p11[0], p10[1] - p11[1], p10[2] - p11[2]);
		Vector3d vecUp = new Vector3d(p01[0] - p11[0], p01[1] - p11[1], p01[2] - p11[2]);
		Vector3d vecHoal = new Vector3d(p11b[0] - p11[0], p11b[1] - p11[1], p11b[2] - p11[2]);

		// Each normal is the cross product of two edges of one side face, taken at p00 or p11. A
		// point is inside when its direction from that corner has a positive dot product with all
		// four normals. There is no near or far limit.
		normal1 = new Vector3d();
		normal1.cross(vecLeft, vecDown);
		normal1.normalize();
		normal2 = new Vector3d();
		normal2.cross(vecDown, vecRight);
		normal2.normalize();
		normal3 = new Vector3d();
		normal3.cross(vecDeep, vecHoal);
		normal3.normalize();
		normal4 = new Vector3d();
		normal4.cross(vecHoal, vecUp);
		normal4.normalize();

		Vector3d vv = new Vector3d();
		double minDist = Double.MAX_VALUE;
		// Camera position, used to find the point nearest to the viewer.
		double xt = renderer.getEyeX();
		double yt = renderer.getEyeY();
		double zt = renderer.getEyeZ();

		ComboBoxAxis boxX, boxY, boxZ;
		AbstractDataMatrix xDM, yDM, zDM;
		int xType, yType, zType, xIndex, yIndex, zIndex;
		boolean xObservation, yObservation, zObservation, sameMatrix;

		int k;
		List<ZoneLeaf> points;
		ZoneLeaf o;
		double xx, yy, zz;
		int n = plotAxisLayerPanel.getLayerCount();
		for (int j = 0; j < n; ++j) {
			AbstractAxisLayer a = plotAxisLayerPanel.getLayerAtIndex(j);
			if (a.isLayerVisible() && a.isLayerReady()) {
				a.beginCalculations();
				boxX = (ComboBoxAxis) a.getSettingsBoxMap().get((byte) 0);
				boxY = (ComboBoxAxis) a.getSettingsBoxMap().get((byte) 1);
				boxZ = (ComboBoxAxis) a.getSettingsBoxMap().get((byte) 2);

				// Keep local copies of the variables for performance.
				xDM = boxX.getMatrix();
				yDM = boxY.getMatrix();
				zDM = boxZ.getMatrix();
				xType = boxX.getSelectedType();
				yType = boxY.getSelectedType();
				zType = boxZ.getSelectedType();
				xIndex = boxX.getAxisIndex();
				yIndex = boxY.getAxisIndex();
				zIndex = boxZ.getAxisIndex();
				xObservation = boxX.getObservationTag();
				yObservation = boxY.getObservationTag();
				zObservation = boxZ.getObservationTag();
				sameMatrix = xDM == yDM && yDM == zDM && xObservation == yObservation && yObservation == zObservation;
				points = a.getRootList();
				for (k = 0; k < points.size(); k++) {
					o = points.get(k);
					// Leaves are skipped when either the leaf or its own layer is hidden.
					if (!o.isVisibleAndNotMissing() || !o.getLayer().isLayerVisible())
						continue;
					int i = o.getPrimaryIndex();

					if (sameMatrix) {
						int l = xObservation ? xDM.getNrefOrig(i) : xDM.getKrefOrig(i);
						xx = getLeafValueOrigIndex(l, xDM, xType, xIndex, xObservation);
						yy = getLeafValueOrigIndex(l, yDM, yType, yIndex, yObservation);
						zz = getLeafValueOrigIndex(l, zDM, zType, zIndex, zObservation);
					} else {
						xx = getLeafValue(i, xDM, xType, xIndex, xObservation);
						yy = getLeafValue(i, yDM, yType, yIndex, yObservation);
						zz = getLeafValue(i, zDM, zType, zIndex, zObservation);
					}

					double d2 = 0.0;
					// In nearest mode, the squared distance to the eye is checked first, so leaves
					// no closer than the current best skip the plane tests.
					if (oneNearest) {
						// Skip points that are not closer to the camera than the best one so far.
						vv.set(xt - xx, yt - yy, zt - zz);
						d2 = vv.dot(vv);
						if (d2 >= minDist) {
							continue;
						}
					}

					// Inside test against the four side planes of the selection volume.
					vv.set(xx - p00[0], yy - p00[1], zz - p00[2]);
					vv.normalize();
					if (vv.dot(normal1) > 0 && vv.dot(normal2) > 0) {
						vv.set(xx - p11[0], yy - p11[1], zz - p11[2]);
						vv.normalize();
						if (vv.dot(normal3) > 0 && vv.dot(normal4) > 0) {
							// In nearest mode, ret always holds at most one leaf, the closest hit
							// so far.
							if (oneNearest) {
								minDist = d2;
								ret.clear();
								ret.add(o);
							} else {
								ret.add(o);
								// With fastExit, the first hit is returned right away, and the
								// layer's calculations are ended first.
								if (fastExit) {
									a.endCalculations();
									return ret;
								}
							}
						}
					}
				}
				a.endCalculations();
			}
		}
		return ret;
	}

	@Override
	protected PlotRenderer createRenderer(MapProperty mp) throws IOException {
		// selectNnearest casts the renderer to Scatter3dRenderer, which works because this method
		// creates that type.
		return new Scatter3dRenderer(mp);
	}

	/**
	 * Tool tip text for the scatter plot displays the active dataitem fields.
	 */
	@Override
	protected String getToolTip(ZoneLeaf z) {
		// Returns null for a null leaf or any leaf type other than 0.
		if (z == null || z.getType() != 0)
			return null;
		AbstractAxisLayer l = z.getLayer();
		StringBuilder title = new StringBuilder(280);
		title.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		title.append("<tr><th colspan=\"2\">").append(l.toString()).append("</th></tr>");
		// The comment row is added only when the layer returns a comment, and it spans both table
		// columns.
		String comment = l.getComment(z, "<br>");
		if (comment != null) {
			title.append("<tr><td colspan=\"2\">").append(comment).append("</td></tr>");
		}
		int nCol = l.getDescriptionCount();
		String descTitle, desc;
		for (int i = 0; i < nCol; ++i) {
			descTitle = l.getDescriptionTitle(i);
			desc = l.getDescription(i, z);
			title.append("<tr><td>").append(descTitle).append(":</td><td>");
			title.append(desc).append("</td></tr>");
		}
		// X, Y and Z are taken from the leaf's own values rather than read from the matrices
		// again.
		title.append("<tr><td>").append("X:").append("</td><td>");
		title.append(NiceDataFormat.toString(z.getValue((byte) 0))).append("</td></tr>");

		title.append("<tr><td>").append("Y:").append("</td><td>");
		title.append(NiceDataFormat.toString(z.getValue((byte) 1))).append("</td></tr>");

		title.append("<tr><td>").append("Z:").append("</td><td>");
		title.append(NiceDataFormat.toString(z.getValue((byte) 2))).append("</td></tr>");

		title.append("</table></html>"); // Use html code for styling, it starts with "<html>" so the component displays it as html.

		return title.toString();
	}
}

/*
 * Draws a 3D surface layer of an axis plot with OpenGL. Each zone in the root list is one line of
 * points, and neighbouring lines are joined by triangle strips whose heights come from a data
 * matrix. The inner Surface draws the layer: paint wraps drawing in the matrix's begin and end
 * calculation calls, picks vertex buffer objects or immediate mode from an accelerated setting,
 * then outlines the selection on top. calculateNormals records the line count and points per line
 * that size the buffers, and accumulates per-triangle normals through calculateTriangleNormals
 * before normalizing them. The newVertices and newColors flags decide when buffers are rebuilt;
 * colour or range settings changes and plot resizes set them. The outer layer builds the range,
 * colour and comment settings boxes and reports point counts.
 */
package se.telsatia.map.plot.axisplot.plot3D.contour3D;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.List;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.ComplexName;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.MatrixFuncs;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRangeSurface;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

/**
 * A 3D surface layer in which every root-list zone is one line of points sharing a line
 * coordinate; Surface does the GL work.
 */
public class Contour3DLayer extends AbstractAxisLayer {

	/**
	 * Packed ARGB value of Color.lightGray; the immediate-mode path unpacks its red, green and
	 * blue bytes for excluded points, 192 each, so about 0.753.
	 */
	private static final int excludeColor = Color.lightGray.getRGB();

	/**
	 * Holds one surface's GL buffer ids, the grid size found by calculateNormals, and the flags
	 * telling paintSurfaceVbo which buffers to rebuild.
	 */
	class Surface {

		/**
		 * Each id sits in a one-element array because glGenBuffers and glDeleteBuffers pass ids
		 * through an int array; 0 means no buffer has been generated yet.
		 */
		private final int[] vertexBuffer = new int[1];
		private final int[] normalBuffer = new int[1];
		private final int[] colorBuffer = new int[1];
		private final int[] indexBuffer = new int[1];

		/**
		 * Set by calculateNormals to the number of root-list lines and the point count of the
		 * first line; their product sizes every buffer.
		 */
		private int lineCount = 0;
		private int pointsPerLine = 0;

		/**
		 * The context used by the last paint; cleanUp deletes buffers only through it, and while
		 * it is null cleanUp does nothing.
		 */
		private GL2 gl = null;

		/**
		 * Deletes all four buffers in the recorded context; a GLException is ignored, and clearing
		 * gl turns a second call into a no-op.
		 */
		public void cleanUp() {
			if (this.gl != null) {
				try {
					this.gl.glDeleteBuffers(1, this.vertexBuffer, 0);
					this.gl.glDeleteBuffers(1, this.normalBuffer, 0);
					this.gl.glDeleteBuffers(1, this.colorBuffer, 0);
					this.gl.glDeleteBuffers(1, this.indexBuffer, 0);
				} catch (final GLException e) {
				}
				this.gl = null;
			}
		}

		/**
		 * Only marks the colour buffer stale; it is rebuilt on the next accelerated paint, while
		 * immediate mode reads colours on every frame anyway.
		 */
		public final void colorsChanged() {
			this.newColors = true;
		}

		public final void paint(final GL2 gl, final InnerColumnBoolean ob, final BooleanArray obj_sel) {
			this.gl = gl;
			// Opens the matrix calculation bracket before any matrix value is read;
			// endCalculations closes it after the selection is drawn.
			beginCalculations();

			if (IniManager.is3dAccelerated()) {
				paintSurfaceVbo(gl, ob, obj_sel);
			} else {
				paintSurface(gl, ob, obj_sel);
			}
			// The selection is drawn after the surface in both paths, so its lines land on a
			// surface already pushed back by polygon offset.
			paintSelection(gl, obj_sel);
			endCalculations();
		}

		/**
		 * Outlines the selected region of the surface with lines; isolated
		 * selected points are drawn as points.
		 */
		private final void paintSelection(final GL2 gl, final BooleanArray obj_sel) {

			// A positive fold count switches the selection lookup from the shared obj_sel array,
			// indexed by point, to each zone's own per-point flags.
			final boolean area_mode = getFoldN() > 0;
			// Point size is set outside glBegin because GL allows only vertex-related calls
			// between glBegin and glEnd; it is reset to 1 on both exits.
			gl.glPointSize(3F);
			gl.glBegin(GL2.GL_LINES);
			gl.glColor4d(0, 0, 0, 0.75);
			ZoneArray zone_prev = null;
			ZoneArray zone_curr = null;
			boolean vis_curr = false;
			final Iterator it_list = getRootList().iterator();
			if (!it_list.hasNext()) {
				gl.glEnd();
				gl.glPointSize(1F);
				return;
			}
			// At least one line exists here; an empty root list returned above.
			ZoneArray zone_next = (ZoneArray) it_list.next();
			boolean vis_next = zone_next.isVisible();
			// Every line is walked with the first line's point count.
			final int size_line = zone_next.getNoChildren();
			// Slides a window of previous, current and next lines over the list. Once the iterator
			// runs out, zone_next keeps its last value, so zone_curr catches up with it and the
			// loop ends after the last line; a single line gives exactly one pass.
			while (zone_curr != zone_next) {
				zone_prev = zone_curr;
				final boolean vis_prev = vis_curr;
				zone_curr = zone_next;
				vis_curr = vis_next;
				if (it_list.hasNext()) {
					zone_next = (ZoneArray) it_list.next();
					vis_next = zone_next.isVisible();
				} else {
					// Past the last line there is no next neighbour, so its flags stay false and
					// every selected segment on the last line counts as a border.
					vis_next = false;
				}
				// Selection flags for the current point, its neighbours along the line and the
				// matching points of the previous and next lines; they are reset for each line, so
				// an invisible neighbour line leaves its flags false.
				int i_curr = -1;
				int i_prev_line = -1;
				boolean sel_curr = false;
				boolean sel_prev_prev = false;
				boolean sel_prev = false;
				boolean sel_prev_next = false;
				boolean sel_next_prev = false;
				boolean sel_next = false;
				boolean sel_next_next = false;
				int i_curr_next = 0;
				// A point counts as selected only when its own flag is set, its whole line is
				// selected and the point itself is visible.
				boolean sel_curr_next = (area_mode ? zone_curr.isSelected(i_curr_next) : obj_sel
						.get(i_curr_next))
						&& zone_curr.isSelected() && zone_curr.isVisible(i_curr_next);

				for (int mj = 0; mj < size_line; mj++) {
					final int i_curr_prev = i_curr;
					final boolean sel_curr_prev = sel_curr;
					i_curr = i_curr_next;
					sel_curr = sel_curr_next;
					// zone_prev is null on the first pass, but vis_prev is false then, so it is
					// never read.
					if (vis_prev) {
						sel_prev_prev = sel_prev;
						i_prev_line = mj;
						sel_prev = sel_prev_next;
						if (mj + 1 < size_line)
							sel_prev_next = (area_mode ? zone_prev.isSelected(mj + 1) : obj_sel
									.get(mj + 1)) && zone_prev.isSelected()
									&& zone_prev.isVisible(mj + 1);
					}
					if (vis_next) {
						sel_next_prev = sel_next;
						sel_next = sel_next_next;
						if (mj + 1 < size_line)
							sel_next_next = (area_mode ? zone_next.isSelected(mj + 1) : obj_sel
									.get(mj + 1)) && zone_next.isSelected()
									&& zone_next.isVisible(mj + 1);
					}
					if (mj + 1 < size_line) {
						i_curr_next = mj + 1;
						sel_curr_next = (area_mode ? zone_curr.isSelected(i_curr_next)
								: obj_sel.get(i_curr_next))
								&& zone_curr.isSelected() && zone_curr.isVisible(i_curr_next);
					} else {
						sel_curr_next = false;
					}
					// Draws the segment between two selected neighbours on the current line unless
					// all four neighbouring flags in the adjacent lines are set, so only the
					// border of a selected area is outlined; a selected line next to an unselected
					// one gets every segment drawn.
					if (sel_curr_prev
							&& sel_curr
							&& (!sel_prev_prev || !sel_next || !sel_next_prev || !sel_prev)) {
						gl.glVertex3d(1 + i_curr_prev, zone_curr.getValue(i_curr_prev, (byte) 1),
								zone_curr.getValue(i_curr_prev, (byte) 2));
						gl.glVertex3d(1 + i_curr, zone_curr.getValue(i_curr, (byte) 1),
								zone_curr.getValue(i_curr, (byte) 2));
					}
					// Same border rule for the segment joining this point to the point at the same
					// index on the previous line.
					if (sel_curr
							&& sel_prev
							&& (!sel_prev_prev || !sel_curr_next || !sel_curr_prev || !sel_prev_next)) {
						gl.glVertex3d(1 + i_prev_line, zone_prev.getValue(i_prev_line, (byte) 1),
								zone_prev.getValue(i_prev_line, (byte) 2));
						gl.glVertex3d(1 + i_curr, zone_curr.getValue(i_curr, (byte) 1),
								zone_curr.getValue(i_curr, (byte) 2));
					}
					// A selected point with no selected neighbour produces no segment, so it is
					// drawn as a point; GL_LINES must be closed before GL_POINTS starts and
					// reopened afterwards.
					if (sel_curr && !sel_curr_prev && !sel_curr_next
							&& !sel_prev_prev && !sel_prev && !sel_next
							&& !sel_next_next) {
						gl.glEnd();
						gl.glBegin(GL2.GL_POINTS);
						gl.glVertex3d(1 + i_curr, zone_curr.getValue(i_curr, (byte) 1),
								zone_curr.getValue(i_curr, (byte) 2));
						gl.glEnd();
						gl.glBegin(GL2.GL_LINES);
					}
				}

			}
			gl.glEnd();
			gl.glPointSize(1F);
		}

		/**
		 * Immediate-mode fallback: it reads heights straight from the matrix on every frame and
		 * draws one triangle strip per pair of neighbouring lines.
		 */
		private final void paintSurface(final GL2 gl, final InnerColumnBoolean ob,
				final BooleanArray row_sel) {

			final int foldN = getFoldN();
			final boolean area_mode = foldN > 0;
			final Iterator it_list = getRootList().iterator();

			// Scans once for any selected row, so the per-vertex selection tint is skipped
			// entirely when nothing is selected.
			boolean row_sel_found = false;
			for (int i = row_sel.size() - 1; i >= 0; i--)
				if (row_sel.get(i)) {
					row_sel_found = true;
					break;
				}
			if (!it_list.hasNext())
				return;
			ZoneSurface zone_curr = (ZoneSurface) it_list.next();
			int height_curr = zone_curr.getNoChildren();
			// A first line without points leaves nothing to draw.
			if (height_curr < 1)
				return;
			final int[] arr_index = getPrimaryIndexArray();

			final AbstractDataMatrix matrix = boxRange.getMatrix();
			final boolean tagObs = boxRange.getObservationTag();
			final int[] index_to_coord = boxRange.getIndexToCoord();
			final double[] rgb = new double[3];
			// Pushes filled triangles slightly back in depth so that the selection lines drawn
			// afterwards at the same coordinates stay visible over the surface.
			gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glPolygonOffset(1.1f, 4.5f);
			final float[] mul_sel = createSelColor();
			while (it_list.hasNext()) {
				final ZoneSurface zone_next = (ZoneSurface) it_list.next();
				final int height_next = zone_next.getNoChildren();
				// A strip can only join points that both lines have, so it uses the shorter of the
				// two counts.
				if (height_next < height_curr) {
					height_curr = height_next;
				}
				gl.glBegin(GL2.GL_TRIANGLE_STRIP);
				final int obj_curr = zone_curr.getSecondaryIndex();
				// The line's matrix index comes through the original observation or variable
				// reference, chosen by the tag; its plot coordinate is that index itself unless an
				// index-to-coordinate table exists and the index is non-negative.
				final int main = tagObs ? matrix.getKrefOrig(obj_curr) : matrix.getNrefOrig(obj_curr);
				final double coord_curr = index_to_coord == null || main < 0 ? main : index_to_coord[main];
				final int obj_next = zone_next.getSecondaryIndex();
				final int next = tagObs ? matrix.getKrefOrig(obj_next) : matrix.getNrefOrig(obj_next);
				final double coord_next = index_to_coord == null || next < 0 ? next : index_to_coord[next];
				for (int i = 0; i < height_curr; i++) {
					// The flag index is primaryIndex * foldN + secondaryIndex, taken from the next
					// line; for example, point 3 with secondary index 2 and foldN 5 gives 17, and
					// with foldN 0 it reduces to the secondary index.
					final boolean is_excluded = ob != null
							&& !ob.getValueBool(zone_next.getPrimaryIndex(i) * foldN
									+ zone_next.getSecondaryIndex());
					if (is_excluded) {
						rgb[0] = ((excludeColor >> 16) & 0xFF) / 255.0;
						rgb[1] = ((excludeColor >> 8) & 0xFF) / 255.0;
						rgb[2] = (excludeColor & 0xFF) / 255.0;
					} else {
						final int color = zone_curr.getColorRGB(i);
						rgb[0] = ((color >> 16) & 0xFF) / 255.0;
						rgb[1] = ((color >> 8) & 0xFF) / 255.0;
						rgb[2] = (color & 0xFF) / 255.0;
					}
					gl.glNormal3fv(zone_curr.getNormalArray(), i * 3);
					// Hidden points, or points of a hidden layer, get alpha 0; selected points get
					// the tint from createSelColor, so a red selection on white gives (1.0, 0.608,
					// 0.608).
					if (!zone_curr.isVisible(i) || !zone_curr.getLayer(i).isLayerVisible()) {
						gl.glColor4d(1, 1, 1, 0);
					} else if (row_sel_found && zone_curr.isSelected()
							&& (area_mode ? zone_curr.isSelected(i) : row_sel.get(i))) {
						gl.glColor3d(mul_sel[0] + mul_sel[3] * rgb[0],
								mul_sel[1] + mul_sel[3] * rgb[1], mul_sel[2] + mul_sel[3] * rgb[2]);
					} else {
						gl.glColor3d(rgb[0], rgb[1], rgb[2]);
					}
					// The point's matrix index on the other axis comes through the opposite
					// original reference, so the value lookup swaps row and column with the tag.
					final int i_obj = arr_index[i];
					final int i_var = tagObs ? matrix.getNrefOrig(i_obj) : matrix.getKrefOrig(i_obj);
					// Vertices are placed at (1 + point index, line coordinate, matrix value).
					gl.glVertex3d(1 + i, coord_curr,
							tagObs ? matrix.getValue(i_var, main) : matrix.getValue(main, i_var));
					// An excluded pair keeps the grey for the next vertex too; otherwise the next
					// line's own colour replaces it.
					if (!is_excluded) {
						final int color = zone_next.getColorRGB(i);
						rgb[0] = ((color >> 16) & 0xFF) / 255.0;
						rgb[1] = ((color >> 8) & 0xFF) / 255.0;
						rgb[2] = (color & 0xFF) / 255.0;
					}
					gl.glNormal3fv(zone_next.getNormalArray(), i * 3);
					if (!zone_next.isVisible(i) || !zone_next.getLayer(i).isLayerVisible()) {
						gl.glColor4d(1, 1, 1, 0);
					} else if (row_sel_found && zone_next.isSelected()
							&& (area_mode ? zone_next.isSelected(i) : row_sel.get(i))) {
						gl.glColor3d(mul_sel[0] + mul_sel[3] * rgb[0],
								mul_sel[1] + mul_sel[3] * rgb[1], mul_sel[2] + mul_sel[3] * rgb[2]);
					} else {
						gl.glColor3d(rgb[0], rgb[1], rgb[2]);
					}
					gl.glVertex3d(1 + i, coord_next,
							tagObs ? matrix.getValue(i_var, next) : matrix.getValue(next, i_var));
				}
				gl.glEnd();
				// The next pair starts from the next line's full count, not from the shortened
				// one.
				height_curr = height_next;
				zone_curr = zone_next;
			}
			gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
		}

		/**
		 * Accelerated path: rebuilds the vertex, normal, index and colour buffer objects only when
		 * their flags say so, then draws from them on every call. It is synchronized so that
		 * rebuilding and drawing for this surface do not interleave.
		 */
		private final synchronized void paintSurfaceVbo(final GL2 gl, final InnerColumnBoolean ob,
				final BooleanArray obj_sel) {
			final boolean area_mode = getFoldN() > 0;
			final int foldN = getFoldN();

			FloatBuffer vertexBuffer;
			FloatBuffer normalBuffer = null;
			FloatBuffer colorBuffer = null;
			IntBuffer indexBuffer;

			// lineCount and pointsPerLine are 0 before the first calculateNormals, so the first
			// call computes them; a surface with fewer than 10 points is recalculated on every
			// paint.
			int No = lineCount * pointsPerLine;
			if (No < 10) {
				calculateNormals();
				No = lineCount * pointsPerLine;
			}

			// a resized plot needs the buffers to be rebuilt
			if (Contour3DLayer.this.axisPlot != null) {
				// The first call only records the size; after that, a different size sets both
				// rebuild flags.
				if (this.lastDimension != null) {
					if (!this.lastDimension.equals(Contour3DLayer.this.axisPlot.getSize())) {
						this.newVertices = true;
						this.newColors = true;
						this.lastDimension = Contour3DLayer.this.axisPlot.getSize();
					}
				} else {
					this.lastDimension = Contour3DLayer.this.axisPlot.getSize();
				}
			}

			if (this.newVertices) {
				// Positions and normals each take three floats per point.
				vertexBuffer = Buffers.newDirectFloatBuffer(3 * No);
				normalBuffer = Buffers.newDirectFloatBuffer(3 * No);

				ZoneSurface zone;
				final Iterator it_zone = getRootList().iterator();
				while (it_zone.hasNext()) {

					zone = (ZoneSurface) it_zone.next();

					// Each line contributes its whole normal array, then its point coordinates on
					// axes 0, 1 and 2, so the buffers are laid out line after line.
					normalBuffer.put(zone.getNormalArray());
					for (int j = 0; j < pointsPerLine; j++) {
						vertexBuffer.put((float) zone.getValue(j, (byte) 0));
						vertexBuffer.put((float) zone.getValue(j, (byte) 1));
						vertexBuffer.put((float) zone.getValue(j, (byte) 2));
					}
				}

				vertexBuffer.flip();
				normalBuffer.flip();

				// Two indices per point for each pair of lines, 2 * (lineCount - 1) *
				// pointsPerLine in all.
				indexBuffer = Buffers.newDirectIntBuffer(2 * (lineCount - 1) * pointsPerLine);

				// one strip per pair of neighbouring lines
				for (int i = 0; i < (lineCount - 1); i++) {
					for (int j = 0; j < pointsPerLine; j++) {
						// Indices alternate between the two lines; with 3 points per line, strip 0
						// is 0,3,1,4,2,5 and strip 1 is 3,6,4,7,5,8.
						indexBuffer.put(i * pointsPerLine + j);
						indexBuffer.put((i + 1) * pointsPerLine + j);
					}
				}

				indexBuffer.flip();

				// Buffer ids are generated once and reused; later rebuilds only replace the data.
				if (this.vertexBuffer[0] == 0) {
					gl.glGenBuffers(1, this.vertexBuffer, 0);
				}
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.vertexBuffer[0]);
				// Sizes are given in bytes, four per float or int.
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer,
						GL2.GL_STATIC_DRAW);

				if (this.normalBuffer[0] == 0) {
					gl.glGenBuffers(1, this.normalBuffer, 0);
				}
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.normalBuffer[0]);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer,
						GL2.GL_STATIC_DRAW);

				if (this.indexBuffer[0] == 0) {
					gl.glGenBuffers(1, this.indexBuffer, 0);
				}
				gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer[0]);
				gl.glBufferData(GL2.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 4,
						indexBuffer, GL2.GL_STATIC_DRAW);

				this.newVertices = false;
			}

			if (this.newColors) {
				// Colours take four floats per point, RGBA.
				final float[] mul_sel = createSelColor();
				colorBuffer = Buffers.newDirectFloatBuffer(4 * No);

				final List rootList = getRootList();
				ZoneSurface zone;

				for (int i = 0; i < rootList.size(); i++) {
					zone = (ZoneSurface) rootList.get(i);
					for (int k = 0; k < pointsPerLine; k++) {
						final Color color = zone.getColor(k);
						// Outside area mode, selection is looked up in obj_sel by point index, the
						// same for every line.
						final boolean selected = area_mode ? zone.isSelected(k) : obj_sel.get(k);
						boolean is_excluded;
						// In area mode the flag index is primaryIndex * foldN + secondaryIndex;
						// otherwise the secondary index alone is used.
						if (area_mode)
							is_excluded = ob != null
							&& !ob.getValueBool(zone.getPrimaryIndex(k) * foldN
									+ zone.getSecondaryIndex());
						else
							is_excluded = ob != null && !ob.getValueBool(zone.getSecondaryIndex());
						// Order matters: hidden wins over excluded, and excluded over selected.
						// Hidden points get half-transparent white and excluded ones opaque mid
						// grey.
						if (!zone.isVisible(k) || !zone.getLayer(k).isLayerVisible()) {
							colorBuffer.put(1F);
							colorBuffer.put(1F);
							colorBuffer.put(1F);
							colorBuffer.put(0.5F);
						} else if (is_excluded) {
							colorBuffer.put(0.5F);
							colorBuffer.put(0.5F);
							colorBuffer.put(0.5F);
							colorBuffer.put(1F);
						} else if (selected && zone.isSelected()) {
							colorBuffer.put(mul_sel[0] + mul_sel[3] * color.getRed() / 255F);
							colorBuffer.put(mul_sel[1] + mul_sel[3] * color.getGreen() / 255F);
							colorBuffer.put(mul_sel[2] + mul_sel[3] * color.getBlue() / 255F);
							colorBuffer.put(1F);
						} else {
							colorBuffer.put(color.getRed() / 255F);
							colorBuffer.put(color.getGreen() / 255F);
							colorBuffer.put(color.getBlue() / 255F);
							colorBuffer.put(1F);
						}
					}
				}

				colorBuffer.flip();

				if (this.colorBuffer[0] == 0) {
					gl.glGenBuffers(1, this.colorBuffer, 0);
				}
				gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.colorBuffer[0]);
				gl.glBufferData(GL2.GL_ARRAY_BUFFER, colorBuffer.capacity() * 4, colorBuffer,
						GL2.GL_STATIC_DRAW);

				this.newColors = false;
			}

			// Client arrays are enabled only for this draw; they are disabled below and both
			// buffer targets unbound, so later drawing finds the default GL state.
			gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);

			gl.glEnable(GL2.GL_POLYGON_OFFSET_FILL);
			gl.glPolygonOffset(1.1f, 4.5f);

			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.vertexBuffer[0]);
			gl.glVertexPointer(3, GL2.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.colorBuffer[0]);
			gl.glColorPointer(4, GL2.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, this.normalBuffer[0]);
			gl.glNormalPointer(GL2.GL_FLOAT, 0, 0);

			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, this.indexBuffer[0]);
			// No is reused as the index count per strip, and each strip's byte offset is i * No *
			// 4; 3 points per line give 6 indices, with strip 1 starting at byte 24.
			No = 2 * pointsPerLine;
			for (int i = 0; i < (lineCount - 1); i++) {
				gl.glDrawElements(GL2.GL_TRIANGLE_STRIP, No, GL2.GL_UNSIGNED_INT, i * No * 4);
			}

			gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);

			gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
			gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);
		}

		private Dimension lastDimension;
		private boolean newVertices = true;
		private boolean newColors = true;

		/**
		 * Recomputes the grid size, accumulates per-point normals from the matrix values and then
		 * normalizes them; it always marks vertices stale so the next accelerated paint rebuilds
		 * them.
		 */
		public final void calculateNormals() {
			this.newVertices = true;

			final Iterator it_zone = getRootList().iterator();
			if (!it_zone.hasNext())
				return;
			ZoneSurface zone_curr = (ZoneSurface) it_zone.next();
			// pointsPerLine comes from the first line only; min tracks the shorter line of each
			// neighbouring pair.
			int min = this.pointsPerLine = zone_curr.getNoChildren();
			this.lineCount = 1;
			final int[] arr_index = getPrimaryIndexArray();
			final boolean tagObs = boxRange.getObservationTag();
			final int[] index_to_coord = boxRange.getIndexToCoord();
			final AbstractDataMatrix matrix = boxRange.getMatrix();

			int obj = zone_curr.getSecondaryIndex();
			int main = tagObs ? matrix.getKrefOrig(obj) : matrix.getNrefOrig(obj);
			double main_coord = index_to_coord == null || main < 0 ? main : index_to_coord[main];

			while (it_zone.hasNext()) {
				final ZoneSurface zone_next = (ZoneSurface) it_zone.next();
				obj = zone_next.getSecondaryIndex();
				final int next = tagObs ? matrix.getKrefOrig(obj) : matrix.getNrefOrig(obj);
				final double next_coord = index_to_coord == null || next < 0 ? next : index_to_coord[next];

				final int height_next = zone_next.getNoChildren();
				if (height_next < min)
					min = height_next;

				// Walks the point pairs i and i + 1 on both lines; prev holds the matrix index of
				// point i and var that of point i + 1.
				obj = arr_index[0];
				int prev = tagObs ? matrix.getNrefOrig(obj) : matrix.getKrefOrig(obj);
				for (int i = 0; i < min - 1; i++) {
					obj = arr_index[i + 1];
					final int var = tagObs ? matrix.getNrefOrig(obj) : matrix.getKrefOrig(obj);
					final float curr_prev;
					final float curr_var;
					final float next_prev;
					final float next_var;
					if (tagObs) {
						curr_prev = (float) matrix.getValue(prev, main);
						curr_var = (float) matrix.getValue(var, main);
						next_prev = (float) matrix.getValue(prev, next);
						next_var = (float) matrix.getValue(var, next);
					} else {
						curr_prev = (float) matrix.getValue(main, prev);
						curr_var = (float) matrix.getValue(main, var);
						next_prev = (float) matrix.getValue(next, prev);
						next_var = (float) matrix.getValue(next, var);
					}
					// Passes both line coordinates and the four heights; the normals of the two
					// triangles between the lines are added to the points they touch.
					calculateTriangleNormals(zone_curr, (float) main_coord, curr_prev, curr_var, zone_next,
							(float) next_coord, next_prev, next_var, i);
					prev = var;
				}
				// Reset to the next line's count so the following pair computes its own minimum.
				min = height_next;
				zone_curr = zone_next;
				main = next;
				main_coord = next_coord;

				this.lineCount++;
			}

			// normalize the accumulated normals and flip them
			final List rootList = getRootList();
			ZoneSurface leaf;
			float[] normal;
			for (int i = 0; i < rootList.size(); i++) {
				leaf = (ZoneSurface) rootList.get(i);
				final int count = leaf.getNoChildren();
				normal = leaf.getNormalArray();
				for (int j = 0; j < count; j++) {
					float length = MatrixFuncs.length(normal, j * 3);
					// The factor is negative, so each normal is flipped as well as scaled to unit
					// length; an accumulated (0, 0, -2) becomes (0, 0, 1).
					float f = -1F / length;
					normal[j * 3 + 0] *= f;
					normal[j * 3 + 1] *= f;
					normal[j * 3 + 2] *= f;
				}
			}

		}
	}

	/**
	 * Adds the normals of the two triangles between points i and i + 1 of two
	 * neighbouring lines to the normal arrays of both lines.
	 */
	private static void calculateTriangleNormals(final ZoneSurface leaf1, final float x1,
			final float y1, final float z1, final ZoneSurface leaf2, final float x2,
			final float y2, final float z2, final int i) {
		// Points are taken as (point index, line coordinate, height). The first triangle is (i,
		// x1, y1), (i + 1, x1, z1), (i, x2, y2), and vector is its cross product in reverse order,
		// which the final negation in calculateNormals turns back; a flat patch with width 1 gives
		// (0, 0, -1) here and (0, 0, 1) at the end.
		final float delta1 = z1 - y1;
		final float width = x2 - x1;
		final float[] vector = { width * delta1, y2 - y1, -width };
		final float[] arr_norm = leaf1.getNormalArray();
		final float[] arr_norm2 = leaf2.getNormalArray();
		MatrixFuncs.normalize(vector);
		// Each corner of the triangle gets the same unit vector; summing here and normalizing
		// later averages the faces around each point.
		MatrixFuncs.addTo(arr_norm, i * 3, vector);
		MatrixFuncs.addTo(arr_norm, (i + 1) * 3, vector);
		MatrixFuncs.addTo(arr_norm2, i * 3, vector);

		// The second triangle is (i + 1, x1, z1), (i, x2, y2), (i + 1, x2, z2); since distance is
		// -width, vector reduces to (width * delta2, z2 - z1, -width).
		final float distance = x1 - x2;
		final float delta_cross = z1 - y2;
		final float delta2 = z2 - y2;
		vector[0] = -distance * delta2;
		vector[1] = delta2 - delta_cross;
		vector[2] = distance;
		MatrixFuncs.normalize(vector);
		MatrixFuncs.addTo(arr_norm, (i + 1) * 3, vector);
		MatrixFuncs.addTo(arr_norm2, i * 3, vector);
		MatrixFuncs.addTo(arr_norm2, (i + 1) * 3, vector);
	}

	/**
	 * The range box that supplies the matrix, tag, index-to-coordinate table and min/max values;
	 * InitLayerChild sets it and cleanUpChild clears it.
	 */
	private ComboBoxRangeSurface boxRange;

	/**
	 * One surface per layer, owning that layer's GL buffers.
	 */
	private final Surface surface = new Surface();

	public Contour3DLayer(final AbstractAxisPlot axisPlot, final PlotInit initialization,
			final LeafList leafList, final LeafList parentLeaflist, final int layerNr) {
		super(initialization, axisPlot, leafList, parentLeaflist, layerNr);
		layerName = "Layer " + layerNr;
		jbinit();
	}

	public Contour3DLayer(final RandomInputStream ris, final MapProperty map)
			throws IOException {
		super(ris, map);
		jbinit();
	}

	@Override
	public final void beginCalculations() {
		// Brackets matrix access through the settings box stored under key 9, if present; a
		// matching endCalculations must follow each call.
		final AbstractPlotSettingsBox box = settingsBoxMap.get((byte) 9);
		if (box != null)
			box.getMatrix().beginCalculations();
	}

	/**
	 * The normals read the matrix, so they are computed inside the calculation bracket.
	 */
	public final void calculateNormals() {
		beginCalculations();
		surface.calculateNormals();
		endCalculations();
	}

	/**
	 * Applies the shape to every line in the root list.
	 */
	public void calculatePlotShapeFixed(final byte shape) {
		final List rootList = getRootList();
		for (int i = 0; i < rootList.size(); i++)
			((ZoneLeaf) rootList.get(i)).setShapeType(shape);
	}

	public final void colorsChanged() {
		surface.colorsChanged();
	}

	@Override
	public AbstractAxisLayer createSubLayer(final LeafList leafList, final int layerNr,
			final PlotInit init) {
		// The sublayer shares this layer's plot; this layer's zoneList becomes the sublayer's leaf
		// list and the given list its parent list.
		final Contour3DLayer layer = new Contour3DLayer(this.axisPlot, init, zoneList, leafList,
				layerNr);
		return layer;
	}

	@Override
	public final void endCalculations() {
		final AbstractPlotSettingsBox box = settingsBoxMap.get((byte) 9);
		if (box != null)
			box.getMatrix().endCalculations();
	}

	public double getAxisValue(final byte axis, final int obj_index, final int obj,
			final int var_index) {
		return boxRange.getAxisValue(axis, obj_index, obj, var_index);
	}

	@Override
	public Font getDescriptionFont() {
		return null;
	}

	@Override
	public double[] getMinmax(final int axis_type) {
		return boxRange.getMinmax(axis_type);
	}

	@Override
	public int getNrObjects() {
		// Counts points as lines times primary indices, so 4 lines of 10 indices give 40; the
		// count is 0 without a zone list.
		int loz_length = 0;
		if (zoneList != null) {
			final int[] arr_vis = getPrimaryIndexArray();
			int i = arr_vis == null ? 0 : arr_vis.length;
			loz_length = zoneList.size();
			loz_length *= i;
		}

		return loz_length;
	}

	@Override
	public int getNrVisibleObjects() {
		// The same count taken over visible lines only; a hidden line adds none of its points.
		if (zoneList != null) {
			final int[] arr_index = getPrimaryIndexArray();
			int i = arr_index == null ? 0 : arr_index.length;
			int j = 0;
			for (final ZoneArray zone : (Iterable<ZoneArray>) (Iterable) zoneList)
				if (zone.isVisible()) {
					j += i;
				}
			return j;
		}
		return 0;
	}

	@Override
	public byte getTreeType() {
		return 5;
	}

	@Override
	public void includePoints(final List<ZoneLeaf> objects, final AbstractAxisLayer layer) {
		// Moves every tagged point of each given zone to this layer, then recalculates, and
		// repaints the plot only once the layer has been created.
		final int size = objects.size();
		ZoneArray zone;
		for (int i = 0; i < size; i++) {
			zone = (ZoneArray) objects.get(i);
			for (int k = zone.getFirstTagged(); k >= 0; k = zone.getNextTagged(k))
				zone.setLayer(k, this);

			zone.checkLayerArray();
		}

		updateCalculations(null, true);

		if (this.isCreated)
			this.axisPlot.contentPaint((byte) 7);
	}

	/**
	 * Line display is fixed off for this layer, and setShowLines ignores its argument.
	 */
	public boolean isShowLines() {
		return false;
	}

	public final void paintSurface(final GL2 gl, final InnerColumnBoolean bool,
			final BooleanArray booArr) {
		// Entry point for drawing; the surface chooses between the accelerated and immediate
		// paths.
		surface.paint(gl, bool, booArr);
	}

	public void reCalc() {
	}

	@Override
	public void setShowLines(final boolean value) {
	}

	@Override
	public void SettingsBoxChangeEvent(final AbstractPlotSettingsBox calculationBox,
			final boolean usesList) {
		// Colour and range changes make the cached buffer colours stale, so they are flagged
		// before the shared handling runs.
		if (calculationBox instanceof ComboBoxColor || calculationBox instanceof ComboBoxRangeSurface)
			colorsChanged();
		super.SettingsBoxChangeEvent(calculationBox, usesList);
	}

	@Override
	public String toString() {
		return layerName;
	}

	@Override
	protected void cleanUpChild() {
		// Deletes the GL buffers on top of the shared cleanup and drops the range box.
		super.cleanUpChild();
		boxRange = null;
		surface.cleanUp();
	}

	@Override
	protected void InitLayer() {
		final PlotInit initialization = getPlotInit();
		// Calculated or folded plots colour by observation category and index by variable
		// category; other plots swap the two.
		final boolean calculated = initialization.plotType == 1
				|| initialization.dofold;
		final ComplexName colorCategory = calculated ? OBSCATEGORYSTRING
				: VARCATEGORYSTRING;
		final ComplexName indexCategory = (calculated ? VARCATEGORYSTRING
				: OBSCATEGORYSTRING);
		final AbstractDataMatrix matrix = initialization.getMatrix(0);
		this.boxColor = new ComboBoxColor(matrix, this);
		this.boxColor.addItem(new ComboItem(FIXEDSTRING, 1));

		this.boxColor
				.addItem(new ComboItem(OBSVALUESTRING, 100));
		this.boxColor
				.addItem(new ComboItem(VARVALUESTRING, 0));
		// Folded plots get one generic category item instead of the colour and index category
		// items.
		if (!initialization.dofold) {
			this.boxColor.addItem(new ComboItem(colorCategory, 7));
			if (initialization.isSecondaryMatrixTagObsVar())
				this.boxColor.addItem(new ComboItem(indexCategory, 101));
		} else
			this.boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
		if (calculated)
			this.boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		this.boxColor.addItem(new ComboItem(AMPLITUDESTRING, 11));
		this.boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
		// Axis 2 is the height axis of the surface vertices.
		this.boxColor.setAltitudeAxis((byte) 2);
		settingsBoxMap.put(this.boxColor.getType(), this.boxColor);

		this.boxComment = new ComboBoxComment(matrix, this);
		this.boxComment.addItem(new ComboItem(NONESTRING, 2));
		this.boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
		this.boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));

		if (initialization.dofold) {
			this.boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		}
		this.boxComment.addItem(new ComboItem("%SEPARATOR#", 3));

		settingsBoxMap.put(this.boxComment.getType(), this.boxComment);

		InitLayerChild();
	}

	@Override
	protected void InitLayerChild() {
		this.boxRange = new ComboBoxRangeSurface(this, true);
		this.boxRange.addItem(new ComboItem("[MATRIX]", 10));
		this.boxRange.addItem(new ComboItem("%SEPARATOR#", 3));

		settingsBoxMap.put(this.boxRange.getType(), this.boxRange);
		// Sublayers keep the range box, but it is disabled.
		if (isSubLayer())
			this.boxRange.setEnabled(false);
	}

	/**
	 * Returns the selection color offsets (red, green, blue) followed by the
	 * weight of the object color for selected objects.
	 * 
	 * @return selection color.
	 */
	private float[] createSelColor() {
		// A pure red selection gives offsets (0.392, 0, 0) and weight 0.608; since 100/255 +
		// 155/255 = 1, tinted channels never exceed 1.
		final Color color = this.axisPlot.getSelectionColor();
		final float[] mul_sel = new float[4];
		mul_sel[0] = color.getRed() / 255f * 100 / 255f;
		mul_sel[1] = color.getGreen() / 255f * 100 / 255f;
		mul_sel[2] = color.getBlue() / 255f * 100 / 255f;
		mul_sel[3] = 155 / 255f;
		return mul_sel;
	}

	private void jbinit() {
		// Adds the range, colour and comment panels in that order.
		add(SettingsBoxHelper.createRangePanel(this.boxRange));

		add(SettingsBoxHelper.createColorPanel(this.boxColor));

		add(SettingsBoxHelper.createCommentPanel(this.boxComment));

	}

	/**
	 * Has no effect; Surface.paint takes the choice of path from IniManager.is3dAccelerated.
	 */
	public void setVboEnabled(boolean enable) {
	}
}

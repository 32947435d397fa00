package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.gl2.GLUT;

import se.telsatia.map.common.tools3d.Utility;

/**
 * Handles functions connected the box around a 3d-graph
 */
public final class AxisBox {
	/**
	 * One face of the box
	 */
	public final class Side {
		private float[] xvec = new float[3];
		private float[] yvec = new float[3];
		private final float[] normal;
		// The side box has three real coordinates (x,y,z), but only two degrees
		// of freedom. The origin of our side corresponds to one of the corners
		// of the box. The other three corners are specified by two vectors that
		// lie in the plane of the side. Since we want to be able to compute a
		// box
		// coordinate for any point in the plane of the side we need to describe
		// these vectors using the three basis vectors that make up the box
		// coordinate system.
		private final float[][] boxToAxis;

		private final float[] origin;

		/**
		 * The three indices are corners: cornerO is the side's origin, and cornerX and cornerY
		 * give its two edges, so their order sets the direction of the normal.
		 */
		public Side(final int cornerX, final int cornerO, final int cornerY) {
			origin = corners[cornerO];
			// xvec and yvec span the plane of the side starting from origin
			xvec = MatrixFuncs.minus(corners[cornerX], origin);
			yvec = MatrixFuncs.minus(corners[cornerY], origin);
			// the normal is the unit vector that is perpendicular to the plane
			// of the side
			normal = MatrixFuncs.crossProduct(xvec, yvec);
			MatrixFuncs.normalize(normal);
			// boxToAxis describes how to get from a pair of 2d coordinates in
			// the plane of the side to a location in the nominal 3d-space used
			// to describe the box.
			boxToAxis = new float[][] {
					{ MatrixFuncs.dot(xvec, axis[0]),
							MatrixFuncs.dot(yvec, axis[0]) },
					{ MatrixFuncs.dot(xvec, axis[1]),
							MatrixFuncs.dot(yvec, axis[1]) },
					{ MatrixFuncs.dot(xvec, axis[2]),
							MatrixFuncs.dot(yvec, axis[2]) } };
		}

		public void boxCoordToWorld(final float[] result, final float[] box) {
			result[0] = origin[0] + box[0] * xvec[0] + box[1] * yvec[0];
			result[1] = origin[1] + box[0] * xvec[1] + box[1] * yvec[1];
			result[2] = origin[2] + box[0] * xvec[2] + box[1] * yvec[2];
		}

		// get the coordinates of a real point in terms of the box coordinate
		// system for this side
		public void getXYZ(final float[] actual, final float[] coords) {
			coords[0] = boxToAxis[0][0] * actual[0] + boxToAxis[0][1]
					* actual[1];
			coords[1] = boxToAxis[1][0] * actual[0] + boxToAxis[1][1]
					* actual[1];
			coords[2] = boxToAxis[2][0] * actual[0] + boxToAxis[2][1]
					* actual[1];
			coords[1] = -coords[1]; // Do this, so that hit point "coords" will
									// have "y" relative to the rendered
									// coordinate system.
		}

		public boolean isHit(final float[] origin, final float[] ray,
				final float[] param) {
			// need a factor = (origin of line - origin of plane) dot normal
			// divided by ray dot product normal
			final float factor = MatrixFuncs.dot(ray, normal);
			if (!(factor >= 0)) {
				final float[] vec = new float[] { this.origin[0] - origin[0],
						this.origin[1] - origin[1], this.origin[2] - origin[2] };
				final float s = MatrixFuncs.dot(vec, normal) / factor;
				// s is the fraction along the ray where it meets the plane, so the ray counts as a
				// finite segment from origin to origin plus ray.
				if (s < 0 || s > 1) {
					return false;
				}
				// l is the 3d real point where the line (formed by the camera
				// "eye" and the "center" point) passes through the plane of
				// this side.
				final float[] l = new float[] {
						origin[0] + s * ray[0] - this.origin[0],
						origin[1] + s * ray[1] - this.origin[1],
						origin[2] + s * ray[2] - this.origin[2] };
				double length = Math.abs(xvec[0]);
				final double absXx = length;
				length = Math.abs(xvec[1]);
				final double absXy = length;
				length = Math.abs(xvec[2]);
				final double absXz = length;
				length = Math.abs(yvec[0]);
				final double absYx = length;
				length = Math.abs(yvec[1]);
				final double absYy = length;
				length = Math.abs(yvec[2]);
				final double absYz = length;
				float x;
				float y;
				// Get the x-coordinate for hit-point in terms of the box
				// coordinate system for this side
				if (absXx > absXy && absXx > absXz) {
					x = l[0] * xvec[0];
				} else if (absXy > absXz) {
					x = l[1] * xvec[1];
				} else {
					x = l[2] * xvec[2];
				}
				// Get the y-coordinate for hit-point in terms of the box
				// coordinate system for this side
				if (absYx > absYy && absYx > absYz) {
					y = l[0] * yvec[0];
				} else if (absYy > absYz) {
					y = l[1] * yvec[1];
				} else {
					y = l[2] * yvec[2];
				}
				// The ray does not hit this side of the box if any coordinate
				// is outside 0,1
				if (x < 0 || x > 1 || y < 0 || y > 1) {
					return false;
				}
				// param may be null when the caller only needs to know whether the side was hit.
				if (param != null) {
					param[0] = x;
					param[1] = y;
				}
				return true;
			}
			return false;
		}
	} // end-class Side

	// Here we have the actual Box-class
	private final float[][] corners = new float[8][];
	private final float[][] axis = new float[3][];
	private final Side[] sides = new Side[6];

	/**
	 * Constructor
	 */
	public AxisBox() {
		// A scale of 0.5 gives a unit cube centred at the origin, from -0.5 to 0.5 on each axis.
		this(.5f);
	}

	/**
	 * Constructor
	 * 
	 * @param val
	 *            Scale of the box
	 */
	public AxisBox(final float val) {
		corners[0] = new float[] { -val, val, -val };
		corners[1] = new float[] { -val, -val, -val };
		corners[2] = new float[] { val, -val, -val };
		corners[3] = new float[] { val, val, -val };
		corners[4] = new float[] { val, val, val };
		corners[5] = new float[] { val, -val, val };
		corners[6] = new float[] { -val, -val, val };
		corners[7] = new float[] { -val, val, val };
		// We only need to store the vectors that we plan to use to draw the
		// axis labels. The other three can be obtained since we know the whole
		// box.
		axis[0] = MatrixFuncs.minus(corners[2], corners[1]); // Xaxis
		axis[1] = MatrixFuncs.minus(corners[0], corners[1]); // Yaxis
		axis[2] = MatrixFuncs.minus(corners[6], corners[1]); // Zaxis
		// The sides are indexed 0 to 5; sideHit, getExtents and boxCoordToWorld use these indices,
		// so changing the order changes what callers get back.
		sides[0] = new Side(0, 1, 2);
		sides[1] = new Side(4, 5, 6);
		sides[2] = new Side(3, 2, 5);
		sides[3] = new Side(7, 6, 1);
		sides[4] = new Side(3, 4, 7);
		sides[5] = new Side(5, 2, 1);
	}

	/**
	 * Translate a point from the box coordinate system to the world coordinate
	 * system
	 * 
	 * @param result
	 *            Location in world coordinates
	 * @param box
	 *            Location in box coordinates
	 * @param side
	 */
	public void boxCoordToWorld(final float[] result, final float[] box,
			final int side) {
		sides[side].boxCoordToWorld(result, box);
	}

	/**
	 * Get a a rectangle in the side's coordinates from a rectangle on the box's
	 * coordinates
	 * 
	 * @param bbmin
	 *            rectangle minimum coordinates
	 * @param bbmax
	 *            rectangle maximum coordinates
	 * @param side
	 *            The side
	 * @param min
	 *            out minimum coordinates
	 * @param max
	 *            out maximum coordinates
	 */
	public void getExtents(final float[] bbmin, final float[] bbmax,
			final int side, final float[] min, final float[] max) {
		sides[side].getXYZ(bbmin, min);
		sides[side].getXYZ(bbmax, max);
		// A negative coordinate comes from an edge pointing in the negative direction, so shifting
		// by 1 brings it back into the range 0 to 1; for example -0.3 becomes 0.7.
		for (int i = 0; i < 3; ++i) {
			if (min[i] < 0 || max[i] < 0) {
				min[i] = 1 + min[i];
				max[i] = 1 + max[i];
			}
		}
	}

	/**
	 * Render the axis cross
	 * 
	 * @param gl
	 * @param glut
	 * @param axis
	 *            Which axis to render
	 * @param color
	 * @param plot
	 */
	public void renderAxis(final GL2 gl, final GLUT glut, final int axis,
			final float[] color, final FloatWindowPlot3D plot) {
		if (plot == null) {
			return;
		}
		final String xlabel = plot.getLabel((byte) 0);
		final String ylabel = plot.getLabel((byte) 1);
		final String zlabel = plot.getLabel((byte) 2);
		final int xsize = plot.getFontSize((byte) 0) / 2;
		final int ysize = plot.getFontSize((byte) 1) / 2;
		final int zsize = plot.getFontSize((byte) 2) / 2;
		final double[] view = plot.getViewTransformation();
		// The sign of the view matrix entry for each axis decides whether that axis label is drawn
		// as seen from the front.
		final boolean front_x = view[0] > 0;
		final boolean front_y = view[4] > 0;
		final boolean front_z = view[8] > 0;
		gl.glLineWidth(2);
		// If axis is <0 ==> render all not used bold
		if (axis < 0) {
			renderSingleAxis(gl, glut, 0, color, xlabel, xsize, front_x);
			renderSingleAxis(gl, glut, 1, color, ylabel, ysize, front_y);
			renderSingleAxis(gl, glut, 2, color, zlabel, zsize, front_z);
		} else if (axis == 0 || axis == 1) {
			renderSingleAxis(gl, glut, 2, color, zlabel, zsize, front_z);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 0, color, xlabel, xsize, front_x);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 1, color, ylabel, ysize, front_y);
		} else if (axis == 2 || axis == 3) {
			renderSingleAxis(gl, glut, 0, color, xlabel, xsize, front_x);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 1, color, ylabel, ysize, front_y);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 2, color, zlabel, zsize, front_z);
		} else {
			renderSingleAxis(gl, glut, 1, color, ylabel, ysize, front_y);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 0, color, xlabel, xsize, front_x);
			gl.glLineWidth(3);
			renderSingleAxis(gl, glut, 2, color, zlabel, zsize, front_z);
		}
		gl.glLineWidth(1);
	}

	/**
	 * Render the box-sides
	 * 
	 * @param gl
	 */
	public void renderBox(final GL2 gl) {
		gl.glLineWidth(1);
		// The loop visits the corners so that it traces the bottom face, one vertical edge and the
		// top face; the GL_LINES pairs below add the four edges the loop does not cover.
		gl.glBegin(GL2.GL_LINE_LOOP);
		gl.glVertex3fv(corners[0], 0);
		gl.glVertex3fv(corners[1], 0);
		gl.glVertex3fv(corners[2], 0);
		gl.glVertex3fv(corners[3], 0);
		gl.glVertex3fv(corners[4], 0);
		gl.glVertex3fv(corners[5], 0);
		gl.glVertex3fv(corners[6], 0);
		gl.glVertex3fv(corners[7], 0);
		gl.glEnd();
		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3fv(corners[1], 0);
		gl.glVertex3fv(corners[6], 0);
		gl.glVertex3fv(corners[2], 0);
		gl.glVertex3fv(corners[5], 0);
		gl.glVertex3fv(corners[0], 0);
		gl.glVertex3fv(corners[3], 0);
		gl.glVertex3fv(corners[4], 0);
		gl.glVertex3fv(corners[7], 0);
		gl.glEnd();
	}

	/**
	 * Render a single axis
	 * 
	 * @param gl
	 * @param glut
	 * @param axis
	 *            Which axis to render
	 * @param color
	 *            The color
	 * @param label
	 *            Axis label
	 * @param fontsize
	 *            The fontsize
	 * @param frontView
	 *            'true' if in front view
	 */
	public void renderSingleAxis(final GL2 gl, final GLUT glut, final int axis,
			final float[] color, final String label, final int fontsize,
			final boolean frontView) {
		if (color != null) {
			gl.glColor4fv(color, 0);
		}
		switch (axis) {
		case 0: // X-axis
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex3fv(corners[1], 0);
			// Every axis starts at corner 1 and runs 0.05 past the box, ends in a two-stroke arrow
			// head and has its label 0.075 past the corner.
			gl.glVertex3f(corners[2][0] + .05f, corners[2][1], corners[2][2]);
			// Render arrow
			gl.glVertex3f(corners[2][0] + .05f, corners[2][1], corners[2][2]);
			gl.glVertex3f(corners[2][0] + .05f - .02f, corners[2][1] + .015f,
					corners[2][2]);
			gl.glVertex3f(corners[2][0] + .05f, corners[2][1], corners[2][2]);
			gl.glVertex3f(corners[2][0] + .05f - .02f, corners[2][1] - .015f,
					corners[2][2]);
			gl.glEnd();
			gl.glLineWidth(2);
			Utility.renderStrokeString(gl, glut, corners[2][0] + .075f,
					corners[2][1], corners[2][2], frontView, label, fontsize,
					color);
			break;
		case 1: // Y-axis
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex3fv(corners[1], 0);
			gl.glVertex3f(corners[0][0], corners[0][1] + .05f, corners[0][2]);
			// Render arrow
			gl.glVertex3f(corners[0][0], corners[0][1] + .05f, corners[0][2]);
			gl.glVertex3f(corners[0][0] + .015f, corners[0][1] + .05f - .02f,
					corners[0][2]);
			gl.glVertex3f(corners[0][0], corners[0][1] + .05f, corners[0][2]);
			gl.glVertex3f(corners[0][0] - .015f, corners[0][1] + .05f - .02f,
					corners[0][2]);
			gl.glEnd();
			gl.glLineWidth(2);
			Utility.renderStrokeString(gl, glut, corners[0][0], corners[0][1]
					+ .075f, corners[0][2], frontView, label, fontsize, color);
			break;
		case 2: // Z-axis
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex3fv(corners[1], 0);
			gl.glVertex3f(corners[6][0], corners[6][1], corners[6][2] + .05f);
			// Render arrow
			gl.glVertex3f(corners[6][0], corners[6][1], corners[6][2] + .05f);
			gl.glVertex3f(corners[6][0] + .015f, corners[6][1], corners[6][2]
					+ .05f - .02f);
			gl.glVertex3f(corners[6][0], corners[6][1], corners[6][2] + .05f);
			gl.glVertex3f(corners[6][0] - .015f, corners[6][1], corners[6][2]
					+ .05f - .02f);
			gl.glEnd();
			gl.glLineWidth(2);
			Utility.renderStrokeString(gl, glut, corners[6][0], corners[6][1],
					corners[6][2] + .075f, frontView, label, fontsize, color);
			break;
		}
	}

	/**
	 * @see Side#isHit
	 * @return -1 if no side hit
	 */
	public int sideHit(final float[] origin, final float[] ray,
			final int checkOnly, final float[] param) {
		// A checkOnly of zero or more tests only that side; otherwise the first side hit in index
		// order wins.
		if (checkOnly >= 0) {
			return sides[checkOnly].isHit(origin, ray, param) ? checkOnly : -1;
		}
		for (int i = 0; i < 6; ++i) {
			if (sides[i].isHit(origin, ray, param)) {
				return i;
			}
		}
		return -1;
	}
}

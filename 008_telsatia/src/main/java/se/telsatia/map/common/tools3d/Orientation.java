package se.telsatia.map.common.tools3d;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

import java.io.IOException;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;

/**
 * An orientation is a camera or a view direction direction in
 * a 3D environment with support of caller defined up direction.
 * The Orientation could be loaded from and saved to property and data streams.
 */
public class Orientation extends DataTreeMemoryClass{

	/**
	 * A direction this view is looking at in a 3D environment.
	 * Can be directly accessed and can grow infinity large.
	 */
	public Quat4d viewDir;

	/**
	 * A direction vector that represents the up direction from this view.
	 */
	public Quat4d up;

	/**
	 * The 3 dimensional position where the view is located.
	 */
	public double[] position;

	/**
	 * Interpolates between start Quad4d and stop in time t.
	 *
	 * @param dst
	 *            destination for the result.
	 *
	 * @param vstart
	 *            start vector.
	 *
	 * @param vstop
	 *            stop vector.
	 *
	 * @param t
	 *            The fraction of the timespan.
	 */
	private static void interpolate(Quat4d dst, Quat4d vstart,
			Quat4d vstop,double t) {

		// Slerp on unit quaternions. Both inputs are normalised on copies, and vstart is read only
		// through dst.
		dst.set(vstart);
		dst.normalize();
		Quat4d vstop1 = new Quat4d(vstop);
		vstop1.normalize();
		double cosHalftheta, sinHalftheta;

		cosHalftheta = dst.x*vstop1.x + dst.y*vstop1.y + dst.z*vstop1.z +
			dst.w*vstop1.w;

		// When the quaternions are identical or opposite, dst is left at the normalised start;
		// without this return acos would give NaN beyond ±1.
		if (1.0 <= Math.abs(cosHalftheta)) return;

		double halftheta = Math.acos(cosHalftheta);
		sinHalftheta = Math.sin(halftheta);

		// Guards the division by sinHalftheta below.
		if (Double.compare(sinHalftheta,0) == 0) return;

		double ratioA = Math.sin((1 - t) * halftheta) / sinHalftheta;
		double ratioB = Math.sin(t * halftheta) / sinHalftheta;


		// The float casts drop precision, though the fields are doubles.
		dst.x = (float)(ratioA*dst.x + ratioB*vstop1.x);
		dst.y = (float)(ratioA*dst.y + ratioB*vstop1.y);
		dst.z = (float)(ratioA*dst.z + ratioB*vstop1.z);
		dst.w = (float)(ratioA*dst.w + ratioB*vstop1.w);
	}
	/**
	 * Creates a default Orientation at 0,0,0
	 * directed along -z with y up direction.
	 */
	public Orientation() {
		super("Orientation");
		// View and up are kept as pure quaternions with w 0 so they can be rotated by quaternion
		// sandwiching.
		this.viewDir = new Quat4d(0, 0, -1, 0);
		this.up = new Quat4d(0, 1, 0, 0);
		position = new double[]{0,0,0};
	}

	/**
	 * Initializes a view info.
	 *
	 * @param px
	 *            Center position X.
	 * @param py
	 *            Center position Y.
	 * @param pz
	 *            Center position Z.
	 * @param dx
	 *            Direction X value.
	 * @param dy
	 *            Direction Y value.
	 * @param dz
	 *            Direction Z value.
	 * @param ux
	 *            Up X value.
	 * @param uy
	 *            Up Y value.
	 * @param uz
	 *            Up Z value.
	 */
	public Orientation(double px, double py, double pz, double dx,
			double dy, double dz, double ux, double uy, double uz) {
		super("Orientation");
		this.position = new double[]{px, py, pz};
		this.viewDir = new Quat4d(dx, dy, dz, 0);
		this.up = new Quat4d(ux, uy, uz, 0);
		this.viewDir.normalize();
		this.up.normalize();
	}

	/**
	 * Loads the camera properties from a node stream.
	 *
	 * @param in
	 *            An input stream containing the node data stream.
	 * @param property
	 *            A property stream that might contain properties.
	 * @throws IOException
	 *             One of the input streams failed.
	 */
	public Orientation(RandomInputStream in, MapProperty property)
	throws IOException{
		// This constructor sets no fields itself, so viewDir, up and position must come from the
		// superclass load (LoadDataLocal).
		super(in, property);
	}

	/**
	 * Copies the current values to an external object.
	 *
	 * @param vec
	 *            Its new info.
	 */
	public void copyTo(Orientation vec) {
		// Normalises this object's own vectors as a side effect before copying. The position
		// values are copied into the target's existing array.
		normalize();
		vec.position[0] = position[0];
		vec.position[1] = position[1];
		vec.position[2] = position[2];
		vec.viewDir.set(viewDir);
		vec.up.set(up);
	}

	/**
	 * @return Always 0.
	 */
	@Override
	public byte getNodeType() {
		return 0;
	}

	/**
	 * @return Always 0.
	 */
	@Override
	public byte getTreeType() {
		return 0;
	}

	/**
	 * Calculates a fraction between its.start and stop view information.
	 *
	 * @param from
	 *            Information to borrow start orientation from.
	 * @param to
	 *            Target orientation.
	 * @param fraction
	 *            Interpolation fraction, between 0 and 1.
	 */
	public void interPolate(Orientation from, Orientation to,
			double fraction) {
		Orientation.interpolate(viewDir, from.viewDir, to.viewDir, fraction);
		Orientation.interpolate(up, from.up, to.up, fraction);
		// Position is blended linearly, while the directions use slerp. fraction 0.25 from x=0 to
		// x=8 gives x=2.
		position[0] = from.position[0] * (1-fraction) +
			to.position[0] * fraction;
		position[1] = from.position[1] * (1-fraction) +
			to.position[1] * fraction;
		position[2] = from.position[2] * (1-fraction) +
			to.position[2] * fraction;
	}

	/**
	 * Moves the caller a lentgh of step along the viewing direction.
	 *
	 * @param step1
	 *            The length to move.
	 *
	 */
	public void moveAhead(double step1) {
		position[0] += step1 * viewDir.x;
		position[1] += step1 * viewDir.y;
		position[2] += step1 * viewDir.z;
	}

	/**
	 * Moves the caller a lentgh of step along the up direction.
	 *
	 * @param step
	 *            The length to move.
	 *
	 */
	public void moveUp(double step) {
		position[0] += step * up.x;
		position[1] += step * up.y;
		position[2] += step * up.z;
	}

	/**
	 * makes the caller direction and up direction length of one.
	 */
	public void normalize() {
		viewDir.normalize();
		up.normalize();
	}

	/**
	 * Positioning and rotates an object according to the caller by
	 * multiplying its transformation onto the current matrix.
	 *
	 * @param gl The current OpenGL object.
	 */
	public void positionObject(GL2 gl) {

		// The side vector s is view x up, and t is recomputed as s x view so that t is orthogonal
		// to the view even when up is not. The result is not normalised.
		Vector3d vd = new Vector3d(viewDir.x, viewDir.y, viewDir.z);
		Vector3d s = new Vector3d();

		Vector3d t = new Vector3d(up.x, up.y, up.z);
		s.cross(vd, t);
		t.cross(s, vd);
		// Column-major matrix as OpenGL expects: the columns are side, up, back (-view) and
		// position.
		double[] transMatrix = new double[16];
		transMatrix[11] = transMatrix[7] = transMatrix[3] = 0;
		transMatrix[15] = 1;
		transMatrix[0] = s.x;
		transMatrix[1] = s.y;
		transMatrix[2] = s.z;
		transMatrix[4] = t.x;
		transMatrix[5] = t.y;
		transMatrix[6] = t.z;
		transMatrix[8] = -vd.x;
		transMatrix[9] = -vd.y;
		transMatrix[10] = -vd.z;
		transMatrix[12] = position[0];
		transMatrix[13] = position[1];
		transMatrix[14] = position[2];

		gl.glMultMatrixd(transMatrix, 0);
	}

	/**
	 * Saves the camera properties to a data node property stream.
	 *
	 * @param out
	 *            The stream to save the data to.
	 * @throws IOException
	 *             Error saving to property stream or data stream.
	 */
	public void SaveProperty(RandomOutputStream out) throws IOException {

		out.writePropertyDouble("dX", viewDir.x);
		out.writePropertyDouble("dY", viewDir.y);
		out.writePropertyDouble("dZ", viewDir.z);

		out.writePropertyDouble("uX", up.x);
		out.writePropertyDouble("uY", up.y);
		out.writePropertyDouble("uZ", up.z);

		out.writePropertyDouble("x", position[0]);
		out.writePropertyDouble("y", position[1]);
		out.writePropertyDouble("z", position[2]);
	}

	/**
	 * Views the camera on the GLU that is supplied.
	 *
	 * @param glu
	 *            The utility for controlling the view.
	 */
	public void view(GLU glu) {
		// Looks at position + viewDir, which works at any length of viewDir.
		glu.gluLookAt(position[0], position[1], position[2],
				position[0] + viewDir.x, position[1] + viewDir.y,
				position[2] + viewDir.z, up.x, up.y, up.z);
	}

	/**
	 * Views the direction from 0 the GLU that is supplied.
	 *
	 * @param glu
	 *            The utility for controlling the view.
	 */
	public void viewNoMove(GLU glu) {
		glu.gluLookAt(0, 0, 0, viewDir.x, viewDir.y, viewDir.z, up.x, up.y, up.z);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.DataTreeMemoryClass#ClearDataLocal()
	 */
	@Override
	protected void ClearDataLocal() throws IOException {
		// Nothing to clear
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.DataTreeMemoryClass#LoadDataLocal(se.telsatia.map.common.RandomInputStream)
	 */
	@Override
	protected void LoadDataLocal(RandomInputStream in) throws IOException {
		// Reads in the order SaveDataLocal writes: view, up, then position. The order of the Java
		// arguments keeps the read order.
		viewDir = new Quat4d(in.ReadBlockDouble(), in.ReadBlockDouble(), in.ReadBlockDouble(), 0);
		up = new Quat4d(in.ReadBlockDouble(), in.ReadBlockDouble(), in.ReadBlockDouble(), 0);
		position = new double[]{in.ReadBlockDouble(), in.ReadBlockDouble(), in.ReadBlockDouble()};
		viewDir.normalize();
		up.normalize();
	}

	/**
	 * Loads the orientation from a property.
	 * @param property The property containing information.
	 * @throws IOException Error reading property stream.
	 */
	protected void LoadProperty(MapProperty property) throws IOException{
		// Property keys must match SaveProperty. The vectors are normalised because stored values
		// may not be unit length.
		viewDir = new Quat4d(property.getPropertyDouble("dX"),
				property.getPropertyDouble("dY"),
				property.getPropertyDouble("dZ"), 0);
		up = new Quat4d(property.getPropertyDouble("uX"),
				property.getPropertyDouble("uY"),
				property.getPropertyDouble("uZ"), 0);

		position = new double[]{property.getPropertyDouble("x"),
				property.getPropertyDouble("y"),property.getPropertyDouble("z")};
		viewDir.normalize();
		up.normalize();
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.DataTreeMemoryClass#SaveDataLocal(se.telsatia.map.common.RandomOutputStream)
	 */
	@Override
	protected void SaveDataLocal(RandomOutputStream out) throws IOException {
		// The layout of nine doubles must stay in step with LoadDataLocal.
		out.WriteBlockDouble(viewDir.x);
		out.WriteBlockDouble(viewDir.y);
		out.WriteBlockDouble(viewDir.z);

		out.WriteBlockDouble(up.x);
		out.WriteBlockDouble(up.y);
		out.WriteBlockDouble(up.z);

		out.WriteBlockDouble(position[0]);
		out.WriteBlockDouble(position[1]);
		out.WriteBlockDouble(position[2]);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.datasetcontainer.DataTreeMemoryClass#SavePropertyLocal(se.telsatia.map.common.RandomOutputStream)
	 */
	@Override
	protected void SavePropertyLocal(RandomOutputStream out) throws IOException {
		// No more data to write to property

	}
}

package se.telsatia.map.common.tools3d;

import com.jogamp.opengl.glu.GLU;

import java.io.IOException;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpClass;

/**
 * Calculates and stores the position and orientation of a simple
 * viewing platform like a camera or an eye.
 */
public class Camera extends CleanUpClass {
	/**
	 * Utility functions for changing the OpenGL perspective view.
	 */
	private GLU glu;

	/**
	 * Stores the position and orientation of the camera.
	 */
	private Orientation vec;

	/**
	 * At position of last view point and orientation
	 * already used by the camera.
	 */
	private Orientation oldVec = new Orientation();

	/**
	 * At position of next view point and orientation
	 * that the camera is planning to move to.
	 */
	private Orientation newVec;

	/**
	 * True if the camera should keep "up" on top.
	 */
	private boolean noRoll = false;

	/**
	 * Creates a viewing platform in, 0,0,0.
	 */
	public Camera() {
		// Delegates so that every constructor ends up building vec through the full constructor.
		this(0, 0, 0);
	}

	/**
	 * Creates a viewing platform at a position x,y,z.
	 * @param x Center position X.
	 * @param y Center position Y.
	 * @param z Center position Z.
	 */
	public Camera(double x, double y, double z) {
		// Default view looks down -z with +y up, the same as Orientation's default.
		this(x, y, z, 0, 0, -1, 0, 1, 0);
	}

	/**
	 * Creates a viewing platform at position x,y,z
	 * with a view direction of dx,dy,dz and a up direction of ux,uy,uz.
	 * @param x Center position X.
	 * @param y Center position Y.
	 * @param z Center position Z.
	 * @param dx X value in directional vector.
	 * @param dy Y value in directional vector.
	 * @param dz Z value in directional vector.
	 * @param ux X value in up vector.
	 * @param uy Y value in up vector.
	 * @param uz Z value in up vector.
	 */
	public Camera(double x, double y, double z, double dx,
			double dy, double dz, double ux, double uy, double uz) {
		super("Camera");
		this.glu = new GLU();
		vec = new Orientation(x, y, z, dx, dy, dz, ux, uy, uz);
		// Replaces the field initializer's instance, so oldVec is always a fresh default before
		// any interpolation starts.
		oldVec = new Orientation();

	}

	/**
	 * Create a viewing platform using a GLU for calculations.
	 * @param glu The GLU to use for calculations.
	 */
	public Camera(GLU glu) {
		// The GLU made by this() is replaced with the given one.
		this();
		this.glu = glu;

	}

	/**
	 * Creates a viewing platform from stored properties.
	 * @param property The property containing the orientation.
	 * @throws IOException Error reading property stream.
	 */
	public Camera(MapProperty property) throws IOException {
		this();
		// Overwrites the default orientation that this() built with the stored values.
		vec.LoadProperty(property);
	}

	/**
	 * Allow or disallow the camera to roll,
	 * @param allow True to allow roll.
	 */
	public void allowRoll(boolean allow) {
		noRoll = !allow;
		if (noRoll) {
			// Horizontal vector perpendicular to the view direction in the x-z plane. It is near
			// zero when looking straight up or down, so x is then used as a fallback.
			Vector3d ov = new Vector3d(-vec.viewDir.z, 0, vec.viewDir.x);
			if (ov.lengthSquared() < 0.01) {
				ov.x = 1;
				ov.z = 0;
			}
			ov.normalize();
			Vector3d nor = new Vector3d(vec.viewDir.x, vec.viewDir.y,
					vec.viewDir.z);
			// The horizontal side vector crossed with the view direction gives an up vector with
			// no roll. Without the normalize calls a near-vertical view would give a tiny up
			// vector.
			nor.cross(ov, nor);
			nor.normalize();
			vec.up.x = nor.x;
			vec.up.y = nor.y;
			vec.up.z = nor.z;
		}

	}

	/**
	 * Copies it own information to an external object.
	 * @param orientation Its new orientation.
	 * @see Orientation
	 */
	public void copyOrientation(Orientation orientation) {
		vec.copyTo(orientation);
	}

	/**
	 * Returns the current coordinates of the camera.
	 * @return The viewing platform position (x,y,z).
	 */
	public double[] getPosition() {
		// Returns the live array, so writes by the caller move the camera.
		return vec.position;
	}

	/**
	 * Calculates a fraction between the start view orientation and the target
	 * view orientation.
	 * @param fraction Fraction between beginning and end of the time to interpolate.
	 */
	public void interpolate(double fraction) {
		// Needs startInterpolation to have been called first, because newVec is null until then.
		vec.interPolate(oldVec, newVec, fraction);
	}

	/**
	 * Moves the camera a step in the view direction.
	 *@param step This steplength.
	 */
	public void moveAhead(double step) {
		vec.moveAhead(step);
	}

	/**
	 * Moves the camera a step in the up direction.
	 *@param step This steplength.
	 */
	public void moveUp(double step) {
		vec.moveUp(step);
	}

	/**
	 * Rotates the view by a mouse movement given in degrees.
	 * @param x The movement in the horizontal direction.
	 * @param y The movement in the vertical direction.
	 */
	public void rotateByMouse(double x, double y) {
		if (noRoll) {
			// Without roll, yaw turns around world y so the horizon stays level. Otherwise it
			// turns around the camera's own up vector.
			rotateView(-Math.PI * x / 180, 0, 1, 0);
		} else {
			rotateView(-Math.PI * x / 180);
		}
		// up x viewDir gives the side axis for the pitch rotation, and it is taken after the yaw
		// so the pitch follows the new heading.
		Vector3d nor = new Vector3d(vec.up.x, vec.up.y,
				vec.up.z);
		nor.cross(nor, new Vector3d(vec.viewDir.x, vec.viewDir.y,
				vec.viewDir.z));
		rotateView(Math.PI * y / 180, nor.x, nor.y, nor.z);
		// Normalising after each mouse step keeps repeated rotations from drifting in length.
		vec.normalize();
	}

	/**
	 * Rotates the view in the horizontal direction.
	 * @param rad Rotation angle in radians.
	 */
	public void rotateView(double rad) {

		rotateView(rad, vec.up.x, vec.up.y, vec.up.z);
	}

	/**
	 * Rotates the view having position as origin
	 * with angle rad around the axis x,y,z.
	 * @param rad Rotation angle in radians.
	 * @param x X component of the axis direction.
	 * @param y Y component of the axis direction.
	 * @param z Z component of the axis direction.
	 */
	public void rotateView(double rad, double x, double y, double z) {
		// Quaternion for a rotation of rad around (x,y,z), taken as a unit axis. Vectors are
		// rotated as q·v·q*. For example rad=π about y gives sin 1, cos 0, so q=(0,1,0,0).
		double angle = Math.sin(rad * 0.5);

		Quat4d quat = new Quat4d(x * angle, y * angle, z * angle,
				Math.cos(rad * 0.5));
		Quat4d tmp1 = new Quat4d();
		tmp1.mul(quat, vec.viewDir);
		Quat4d m2 = new Quat4d();
		m2.conjugate(quat);
		vec.viewDir.mul(tmp1, m2);
		tmp1.mul(quat, vec.up);
		vec.up.mul(tmp1, m2);
	}

	/**
	 * Saves the camera properties to
	 * a data node property stream.
	 *
	 * @param stream The stream to save the data to.
	 * @throws IOException Error saving to property stream or data stream.
	 */
	public void SaveProperty(RandomOutputStream stream) throws IOException{
		vec.SaveProperty(stream);
	}

	/**
	 * Creates an utility object to help calculate the view implementation.
	 */
	public void setGLU() {
		glu = new GLU();
	}

	/**
	 * Prepares for a interpolation between the current view
	 * and the target view.
	 * @param vec Target view orientation.
	 */
	public void startInterpolation(Orientation vec) {
		// The current view is snapshotted into oldVec, the start of the interpolation. The target
		// is kept by reference, not copied.
		copyOrientation(oldVec);
		newVec = vec;
	}

	/**
	 * Fix the viewing of the camera.
	 */
	public void view() {
		vec.view(glu);
	}

	/**
	 * Fix the viewing of the camera,
	 * with no camera position in mind.
	 */
	public void viewNoMove() {
		vec.viewNoMove(glu);
	}

	/* (non-Javadoc)
	 * @see se.telsatia.map.common.cleanup.CleanUpClass#cleanUpChild()
	 */
	@Override
	protected void cleanUpChild() {
		// Every orientation is released and nulled, so the camera is unusable afterwards.
		glu = null;
		if (vec != null) {
			vec.cleanUp();
			vec = null;
		}
		if (oldVec != null) {
			oldVec.cleanUp();
			oldVec = null;
		}
		if (newVec != null) {
			newVec.cleanUp();
			newVec = null;
		}
	}
}

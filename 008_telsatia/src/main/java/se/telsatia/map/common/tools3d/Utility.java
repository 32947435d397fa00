package se.telsatia.map.common.tools3d;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.gl2.GLUT;

import javax.vecmath.Vector3f;

/**
 * Utility tools for calculate and doing some needed things.
 */
public class Utility {

	/**
	 * Tempory viewref used for different things in rendering.
	 */
	private static double[] modelView = new double[16];

	/**
	 * Calculates the transformation matrix and put objects direction to the users view.
	 *
	 * @param gl
	 *            The current OpenGL object.
	 */
	public static final void billboard(GL2 gl) {

		//Create a copy of the viewref matrix.
		gl.glGetDoublev(GL2.GL_MODELVIEW_MATRIX, modelView, 0);

		//Undo all rotations.
		//beware all scaling is lost as well.
		modelView[0] = 1.0f;
		// Setting the upper 3x3 to identity removes the rotation while keeping the translation in
		// elements 12 to 14, so the geometry faces the screen.
		modelView[2] = 0.0f;

		modelView[1] = 0.0f;
		modelView[4] = 0.0f;
		modelView[5] = 1.0f;
		modelView[6] = 0.0f;

		modelView[8] = 0.0f;
		modelView[9] = 0.0f;
		modelView[10] = 1.0f;

		//Put back the new viewref.
		gl.glLoadMatrixd(modelView, 0);

	}
	/**
	 * Calculates the transformation matrix due to its heading and put objects direction to the users view.
	 *
	 * @param gl
	 *            The current OpenGL object.
	 */
	public static final void billboard(GL2 gl, float oX,
						   float oY,
						   float oZ,
						   float posX,
						   float posY,
						   float posZ) {

		// The heading in the x-z plane from pos to o. When the two points share x and z the length
		// is zero and the angle becomes NaN.
		double vLenX = (oX-posX);
		double vLenZ = (oZ-posZ);
		double vLenXZ = 1/Math.sqrt(vLenX*vLenX+vLenZ*vLenZ);

		double ang = (Math.acos(vLenZ*vLenXZ)*180)/Math.PI;

		// Yaw rotates around ±y, with the sign from vLenX, by the angle between +z and the
		// horizontal direction. For example vLenX=1, vLenZ=0 gives 90° about +y.
		gl.glRotated(ang,0,vLenX*vLenXZ,0);
		Vector3f direction = new Vector3f((oX-posX),(oY-posY),(oZ-posZ));
		direction.normalize();

		// The cosine between the full direction and its horizontal projection gives the pitch
		// angle. The sign of y picks the tilt axis.
		double dot = vLenX*vLenXZ*direction.x + vLenZ*vLenXZ*direction.z;

		if (direction.y < 0) {
			gl.glRotated((Math.acos(dot)*180)/Math.PI,1,0,0);
		} else {
			gl.glRotated((Math.acos(dot)*180)/Math.PI,-1,0,0);
		}
	}

	/**
	 * Renders a bitmap string to a place with a normal size.
	 * 3D tools are off for the text generation.
	 *
	 * @param gl The current OpenGL object.
	 * @param glut A utility tool to use for the bitmap.
	 * @param x Left end of text X.
	 * @param y Lower end of text Y.
	 * @param z Front end of text Z.
	 * @param string The text to render.
	 * @param fontSize Size of the font.
	 * @param color RedGreenBlue color of text RGB.
	 * @see com.jogamp.opengl.util.gl2.GLUT#glutBitmapString(int, String)
	 */
	public static final void renderBitmapString(GL2 gl, GLUT glut, float x, float y,float z,
			String string,int fontSize,float[] color) {
		//3D related is not turned on in bitmap rendering.
		gl.glColor4fv(color,0);
		gl.glRasterPos3f(x, y, z);
		// Font selection by size: below 11, 11 to 15, or above 15 pick ids 6, 7 and 8, which are
		// passed straight to glutBitmapString.
		int jFontType = 7;

		if(fontSize < 11) {
			jFontType = 6;
		} else if(fontSize > 15){
			jFontType = 8;
		}
		glut.glutBitmapString(jFontType, string);
	}

	/**
	 * Renders a stroke string to a place with a normal size.
	 * @param gl The current OpenGL object.
	 * @see #renderStrokeString(GL2, GLUT, float, float, float, boolean, String, int, float[], boolean)
	 */
	public static final void renderStrokeString(GL2 gl, GLUT glut, float x, float y,float z,
			boolean center, String string,int fontSize,float[] color) {
		renderStrokeString(gl, glut, x, y, z, center, string, fontSize, color, true);
	}

	/**
	 * Renders a stroke string to a place with a normal size.
	 *
	 * @param gl The current OpenGL object.
	 * @param glut A utility tool to use for the stroke text.
	 * @param ax Position X.
	 * @param ay  Position Y.
	 * @param az  Position Z.
	 * @param center True if the text should be centered horizontally
	 * @param string The text to render.
	 * @param fontSize Size of the font.
	 * @param color RedGreenBlue color of text RGB.
	 * @param allways True if the text should always be drawn to the viewing direction.
	 * @see com.jogamp.opengl.util.gl2.GLUT#glutStrokeString(int, String)
	 */
	public static final void renderStrokeString(GL2 gl, GLUT glut, float ax, float ay,float az,
			boolean center, String string,int fontSize,float[] color, boolean allways) {
		// A null color keeps the current GL color.
		if(color != null) {
			gl.glColor4fv(color,0);
		}
		// The push and pop pair keeps the translate, billboard and scale from leaking to the
		// caller's matrix.
		gl.glPushMatrix();
		gl.glTranslatef(ax,ay,az);
		if (allways) {
			Utility.billboard(gl);
		}
		// The scale is linear in size. For example fontSize 10 gives 2e-4 per stroke unit.
		double scale = fontSize*2e-5;
		gl.glScaled(scale, scale, scale);
		// Shifts the text left by its full stroke length, so for center false the string ends at
		// the anchor; for center true no shift is applied.
		if(!center) {
			gl.glTranslatef(-glut.glutStrokeLengthf(GLUT.STROKE_ROMAN, string),0,0);
		}
		glut.glutStrokeString(GLUT.STROKE_ROMAN, string);
		gl.glPopMatrix();
	}

	/**
	 * Renders a stroke string to a place with a normal size.
	 *
	 * @param gl The current OpenGL object.
	 * @param glut A utility tool to use for the stroke text.
	 * @param x Position X.
	 * @param y  Position Y.
	 * @param z  Position Z.
	 * @param string The text to render.
	 * @param fontSize Size of the font.
	 * @param color RedGreenBlue color of text RGB.
	 * @see com.jogamp.opengl.util.gl2.GLUT#glutStrokeString(int, String)
	 */
	public static final void renderStrokeString(GL2 gl, GLUT glut, float x, float y,float z,
			String string,int fontSize,float[] color) {
		// This overload always draws with center true and billboarding on.
		renderStrokeString(gl, glut, x, y, z, true, string, fontSize, color, true);
	}

	/**
	 * Tool class shouldn't be constructed.
	 */
	private Utility() {
		// Tool class shouldn't be constructed
	}
}

package se.telsatia.map.plot.axisplot.plot3D;

import com.jogamp.opengl.glu.GLU;

/**
 * GLU used while a plot is exported through a GLFuncX3D; its calls end in the exporter's GL
 * functions.
 */
public class GLUFuncX3D extends GLU {

	private final GLFuncX3D gl;

	public GLUFuncX3D(GLFuncX3D gl) {
		this.gl = gl;
	}

	public GLFuncX3D getGL() {
		return gl;
	}
}

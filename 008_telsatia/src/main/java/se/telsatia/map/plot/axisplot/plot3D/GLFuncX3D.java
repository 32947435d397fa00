/*
 * Keeps a model-view, a projection and a third matrix stack for X3D export. Each stack is seeded
 * with one matrix so the top-of-stack lookups never see an empty list. currentMatrixStack starts
 * on the model-view stack, and getTopMatrix reads the last entry of whichever stack it points to.
 */
package se.telsatia.map.plot.axisplot.plot3D;

import java.io.Writer;
import java.util.ArrayList;

/**
 * Exports 3D-functions to X3D.
 */
public class GLFuncX3D extends GLFuncExporter {
	private static class Matrix {
		public Matrix() {
			this(0, 0, 0);
		}

		public Matrix(final float l, final float m, final float n) {
			// Passes a 4×4 array in OpenGL column-major order with l, m and n in the translation
			// slots 12 to 14; the no-argument form passes zero translation.
			this(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, l, m, n, 1 });
		}

		public Matrix(final float[] v) {
		}
	}

	private final ArrayList<Matrix> projection;
	private final GLUFuncX3D glu;
	private final ArrayList<Matrix> currentMatrixStack;
	private final ArrayList<Matrix> garbageStack;
	private final ArrayList<Matrix> modelView;

	/**
	 * Constructor
	 * 
	 * @param out
	 */
	public GLFuncX3D(final Writer out, final double sizeX,
			final double sizeY, final double sizeZ) {
		glu = new GLUFuncX3D(this);
		modelView = new ArrayList<Matrix>();
		projection = new ArrayList<Matrix>();
		garbageStack = new ArrayList<Matrix>();
		modelView.add(new Matrix());
		projection.add(new Matrix());
		garbageStack.add(new Matrix());
		currentMatrixStack = modelView;
	}

	public String getClassVendor() {
		return "Acme Plotting";
	}

	public String getClassVersion() {
		return "";
	}

	public GLUFuncX3D getGLU() {
		return glu;
	}

	/**
	 * Reads the model-view top even when currentMatrixStack points at another stack.
	 */
	public Matrix getModelView() {
		return modelView.get(modelView.size() - 1);
	}

	public String getNativeVendor() {
		return "Acme Plotting";
	}

	public String getNativeVersion() {
		return "";
	}

	public Matrix getTopMatrix() {
		return currentMatrixStack.get(currentMatrixStack.size() - 1);
	}

	public void glBitmap(final int width, final int height,
			final float xorig, final float yorig, final float xmove,
			final float ymove, final byte[] alphaBitmap) {
	}
}

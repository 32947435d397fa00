package se.telsatia.map.plot.axisplot.plot3D;

/**
 * Vector arithmetic on float arrays used by the 3D plots and the line pickers. Element-wise
 * operations run over the length of the first argument; the three-component ones
 * (crossProduct, length, addTo) work on x, y, z.
 */
public final class MatrixFuncs {

	private MatrixFuncs() {
	}

	/**
	 * Adds the three components of vector to array at offset, in place.
	 */
	public static void addTo(float[] array, int offset, float[] vector) {
		array[offset] += vector[0];
		array[offset + 1] += vector[1];
		array[offset + 2] += vector[2];
	}

	public static float[] crossProduct(float[] a, float[] b) {
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	public static float dot(float[] a, float[] b) {
		float sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += a[i] * b[i];
		}
		return sum;
	}

	/**
	 * Length of the three-component vector stored in array at offset.
	 */
	public static float length(float[] array, int offset) {
		float x = array[offset];
		float y = array[offset + 1];
		float z = array[offset + 2];
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static float[] minus(float[] a, float[] b) {
		float[] result = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i] - b[i];
		}
		return result;
	}

	/**
	 * Scales vector to unit length in place; a zero vector is left as it is.
	 */
	public static void normalize(float[] vector) {
		float length = (float) Math.sqrt(dot(vector, vector));
		if (length == 0) {
			return;
		}
		for (int i = 0; i < vector.length; i++) {
			vector[i] /= length;
		}
	}

	public static float[] plus(float[] a, float[] b) {
		float[] result = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i] + b[i];
		}
		return result;
	}

	public static float[] scale(float[] a, float factor) {
		float[] result = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			result[i] = a[i] * factor;
		}
		return result;
	}
}

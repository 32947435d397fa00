package se.telsatia.breeze.backend.realtime;

import org.jblas.FloatMatrix;

/**
 * A step whose effect can be reversed in place.
 */
public interface RtModuleWithReverse {
	/**
	 * Apply reverse operation to matrix
	 * @param matrix	values to apply the reverse operation to
	 */
	void applyReverse(FloatMatrix matrix);
}

package se.telsatia.breeze.backend.realtime;

import org.jblas.FloatMatrix;

/**
 * A block-wise step that writes its result into a separate output matrix.
 */
public interface RtModuleWithResult {
	/**
	 * Perform operation on input to output
	 *
	 * @param input		input
	 * @param output	output to be changed
	 */
	void apply(FloatMatrix input, FloatMatrix output, int block);
}

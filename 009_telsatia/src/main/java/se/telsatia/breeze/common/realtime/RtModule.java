/*
 * Modules process a jblas FloatMatrix of data together with a block index.
 */
package se.telsatia.breeze.common.realtime;

import org.jblas.FloatMatrix;

public interface RtModule {

	void apply(FloatMatrix data, int blockIdx);

}

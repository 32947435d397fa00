/*
 * Scales a matrix in place by a column vector and undoes that with a precomputed vector of
 * element-wise reciprocals. The vector comes from a setup's "vector", from a double array
 * converted to float, or from init, and each of these also rebuilds the reciprocals.
 */
package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.FloatMatrixOptimizer;
import se.telsatia.breeze.backend.realtime.RtModuleWithReverse;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModule;

public class UVscaleRtModule implements RtModule, RtModuleWithReverse {
	
	private FloatMatrix columnVector;
	private FloatMatrix oneDivColumnVector;
	
	/**
	 * Leaves both vectors null, so init must be called before apply or applyReverse.
	 */
	public UVscaleRtModule() {
	}

	public UVscaleRtModule(RtModelParameters.RtModuleSetup setup) {
		this(setup.getVector("vector"));
	}

	public UVscaleRtModule(double[] vector) {
		columnVector = new FloatMatrix(vector.length);
		for (int i = 0; i < vector.length; i++)
			columnVector.put(i, (float) vector[i]);
		
		createReverseColumnVector(columnVector);
	}

	@Override
	public void apply(FloatMatrix m, int b) {
		FloatMatrixOptimizer.muliColumnVector(m, columnVector);
	}

	@Override
	public void applyReverse(FloatMatrix m) {
		FloatMatrixOptimizer.muliColumnVector(m, oneDivColumnVector);
	}

	@Override
	public String toString() {
		return "UVscale";
	}
	
	/*
	 * Internal setter.
	 */
	
	public void init(FloatMatrix columnVector) {
		this.columnVector = columnVector;
		createReverseColumnVector(columnVector);
	}
	
	private void createReverseColumnVector(FloatMatrix columnVector) {
		oneDivColumnVector = new FloatMatrix(columnVector.rows, columnVector.columns);
		oneDivColumnVector.fill(1f);
		// Fills with 1 and then divides element-wise, so [2, 0.5] becomes [0.5, 2]; a zero entry
		// gives an infinite float.
		oneDivColumnVector.divi(columnVector);
	}

}

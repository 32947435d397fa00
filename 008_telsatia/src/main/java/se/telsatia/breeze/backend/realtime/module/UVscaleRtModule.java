/*
 * Scales matrices by a per-position factor vector through FloatMatrixOptimizer, and undoes the
 * scaling with the element-wise reciprocal vector. From samples, each factor is one over the
 * sample standard deviation of the average profiles at that position. The factors can also be
 * taken from a given vector, a setup entry named "vector", or init. The reciprocal vector is
 * rebuilt each time the factors are set.
 */
package se.telsatia.breeze.backend.realtime.module;

import java.util.List;
import java.util.stream.Collectors;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.FloatMatrixOptimizer;
import se.telsatia.breeze.backend.realtime.RtModuleWithReverse;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.entry.sample.Sample;

public class UVscaleRtModule implements RtModule, RtModuleWithReverse {

	private FloatMatrix columnVector;
	
	private FloatMatrix oneDivColumnVector;
	
	public UVscaleRtModule() {

	}

	public UVscaleRtModule(List<Sample> samples) {
		// Samples without a path, without an average profile, or with an empty profile are
		// skipped.
		List<float[]> rawVectors = samples.parallelStream().filter(s -> s != null && s.getPath() != null && s.getPath().getAverageProfile() != null)
				.map(s -> s.getPath().getAverageProfile()).filter(fs -> fs.length > 0).collect(Collectors.toList());
		int numberOfVectors = rawVectors.size();
		if (numberOfVectors == 0) {
			throw new RuntimeException("No samples average spectrum available");
		}
		// Every profile is expected to have the same length as the first one.
		int vectorSize = rawVectors.get(0).length;

		double[] mean = rawVectors.parallelStream().map(fs -> {
			double[] vector = new double[vectorSize];
			for (int i = 0; i < vectorSize; i++) {
				vector[i] = fs[i];
			}
			return vector;
		}).reduce(new double[vectorSize], (v1, v2) -> {
			double[] vector = new double[vectorSize];
			for (int i = 0; i < vectorSize; i++) {
				vector[i] = v1[i] + v2[i];
			}
			return vector;
		});

		for (int i = 0; i < vectorSize; i++) {
			mean[i] /= numberOfVectors;
		}

		double[] variance = rawVectors.parallelStream().map(fs -> {
			double[] vector = new double[vectorSize];
			for (int i = 0; i < vectorSize; i++) {
				double delta = (fs[i] - mean[i]);
				vector[i] = delta * delta;
			}
			return vector;
		}).reduce(new double[vectorSize], (v1, v2) -> {
			double[] vector = new double[vectorSize];
			for (int i = 0; i < vectorSize; i++) {
				vector[i] = v1[i] + v2[i];
			}
			return vector;
		});

		// Uses the n-1 divisor; with a single profile the variance is 0, so every factor becomes
		// 1.
		final double n = numberOfVectors > 1 ? numberOfVectors - 1 : 1;
		this.columnVector = new FloatMatrix(vectorSize);
		for (int i = 0; i < vectorSize; i++) {
			final double sd = Math.sqrt(variance[i] / n);
			// A near-zero deviation gives factor 1 instead of a huge value; a deviation of 0.5
			// gives 2.
			final float v = (float) (sd < 1e-12 ? 1 : (1 / sd));
			columnVector.put(i, v);
		}
		
		createReverseColumnVector(this.columnVector);
	}

	public UVscaleRtModule(RtModelParameters.RtModuleSetup setup) {
		this(setup.getVector("vector"));
	}

	public UVscaleRtModule(double[] vector) {
		this.columnVector = new FloatMatrix(vector.length);
		for (int i = 0; i < vector.length; i++) {
			columnVector.put(i, (float) vector[i]);
		}
		createReverseColumnVector(this.columnVector);
	}

	@Override
	public void apply(FloatMatrix m,int minRowIndex) {
		FloatMatrixOptimizer.muliColumnVector(m, columnVector);
	}

	@Override
	public void applyReverse(final FloatMatrix m) {
		FloatMatrixOptimizer.muliColumnVector(m, oneDivColumnVector);
	}

	@Override
	public String toString() {
		return "UVscale";
	}

	/**
	 * Outside class initiates this class
	 */
	public void init(final FloatMatrix columnVector) {
		// Stores the given matrix itself, so later changes to it also change the forward scaling.
		this.columnVector = columnVector;
		createReverseColumnVector(this.columnVector);

	}

	private void createReverseColumnVector(FloatMatrix columnVector) {
		this.oneDivColumnVector= new FloatMatrix(columnVector.rows,columnVector.columns);
		this.oneDivColumnVector.fill(1);
		// Element-wise 1/x; a zero factor gives an infinite reverse factor.
		this.oneDivColumnVector.divi(columnVector);
	}
}

/*
 * Turns raw spectral readings into per-element signal-to-noise values and averages them over
 * samples. When a Measurement has references and a conversion target, the constructor precomputes
 * darkMatrix and whiteMatrix as row means of the reference frame's min and inverse-absolute
 * frames. calculate scales a reading vector by these, or otherwise by the measurement's max
 * signal. calculateMinSnr groups samples by measurement so each reference set is built once, then
 * averages the converted profiles into an Snr. cleanUp releases the reference matrices once a
 * group is done.
 */
package se.telsatia.breeze.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.realtime.frame.RefFrame;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class SignalNoiseRatio {

	private final static AbsorbanceToReflectance absToRef = new AbsorbanceToReflectance();

	private final RtFramePredictor.ReferenceConvertTo convertTo;
	private final MaxSignal maxSignal;
	private final boolean shouldConvert;
	private RefFrame refFrame;
	private FloatMatrix darkMatrix;
	private FloatMatrix whiteMatrix;

	public SignalNoiseRatio(Measurement measurement) {
		this.convertTo = measurement.getConvertTo();
		this.maxSignal = measurement.getMaxSignal();
		// Reference matrices are built only when a conversion target other than None is set and
		// the measurement has references.
		this.shouldConvert = !this.convertTo.equals(RtFramePredictor.ReferenceConvertTo.None) && measurement.hasReferences();

		if (shouldConvert) {
			this.refFrame = RefFrame.createRefFrameFromReferences(new SpectralReference.RtReferences(measurement),
				1, null, new RtFramePredictor.RefSettings(measurement.getIntegrationTime()), null, false, null);

			var minRefFrame = this.refFrame.minRefFrame;
			var minMatrix = minRefFrame.floatMatrix[0];

			// Dividing row sums by the column count gives each row's mean, a column vector whose
			// length must match the reading count used in calculate.
			this.darkMatrix = minMatrix.rowSums().divi(minMatrix.columns);

			var invRefFrame = this.refFrame.oneDivAbsRefFrame;
			var invMatrix = invRefFrame.floatMatrix[0];

			this.whiteMatrix = invMatrix.rowSums().divi(invMatrix.columns);
		} else {
			this.refFrame = null;
			this.darkMatrix = null;
			this.whiteMatrix = null;
		}
	}

	public FloatMatrix calculate(float[] readings) {
		var matrix = new FloatMatrix(readings.length, 1);

		for (int i = 0; i < readings.length; i++) {
			matrix.put(i, readings[i]);
		}

		if (shouldConvert) {
			if (convertTo.equals(RtFramePredictor.ReferenceConvertTo.Absorbance)) {
				// Absorbance readings are converted to reflectance before the element-wise
				// scaling.
				for (int i = 0; i < readings.length; i++) {
					matrix.put(i, absToRef.convert(matrix.get(i)));
				}
			}

			// Each element becomes reading × white / dark + 1. For example, reading 0.5 with white
			// 2 and dark 4 gives 1.25.
			matrix.muli(this.whiteMatrix);
			matrix.divi(this.darkMatrix);
			matrix.addi(1.0F);
		} else if (maxSignal != null) {
			matrix.divi(maxSignal.value);
		}

		return matrix;
	}

	public void cleanUp() {
		this.refFrame = null;
		this.darkMatrix = null;
		this.whiteMatrix = null;
	}

	public static Snr calculateMinSnr(List<Sample> samples) {

		var measurementSamplesMap = new HashMap<Measurement, List<Sample>>();

		for (var sample : samples) {
			// Grouping by Measurement builds one SignalNoiseRatio per measurement instead of one
			// per sample.
			measurementSamplesMap.computeIfAbsent(sample.measurement(), m -> new ArrayList<>()).add(sample);
		}

		FloatMatrix sum = null;
		int count = 0;
		for (var entry : measurementSamplesMap.entrySet()) {
			var signalNoise = new SignalNoiseRatio(entry.getKey());

			for (var sample : entry.getValue()) {
				var averageProfile = sample.getSamplePath().getAverageProfile();
				var converted = signalNoise.calculate(averageProfile);
				if (sum == null) {
					// The sum vector is sized from the first profile, and later profiles must have
					// the same length for addi.
					sum = new FloatMatrix(averageProfile.length, 1);
				}
				sum.addi(converted);
				count++;
			}

			signalNoise.cleanUp();
		}

		// The mean is taken over every sample across all measurements. With an empty list, sum
		// stays null and this call throws.
		return new Snr(sum.div(count));
	}

	public static class Snr {

		public final FloatMatrix values;
		/**
		 * Holds the smallest and largest of all entries in values.
		 */
		public final MinMax minMax = new MinMax();

		public Snr(FloatMatrix values) {
			this.values = values;
			for (int i = 0; i < values.length; i++) {
				minMax.add(values.get(i));
			}
		}

	}

}

/*
 * Turns spectral profiles into per-pixel signal-to-noise ratio vectors. The constructor fixes a
 * per-measurement mode: if references are usable, it builds row-mean dark and white vectors from a
 * RefFrame; otherwise it keeps only the optional maxSignal. calculate applies that mode to one
 * profile. calculateMinSnr averages these vectors over many samples, and Snr wraps the result with
 * its min/max range.
 */
package se.telsatia.breeze.common.util;

import java.util.HashMap;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.realtime.frame.RefFrame;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

public class SignalNoiceRatio {

    /**
     * Static, so every instance shares it; only the absorbance branch of calculate uses it.
     */
    private final static AbsorbanceToReflectance absToRef = new AbsorbanceToReflectance();

    private final RefFrame refFrame;

    private final FloatMatrix darkMatrix;
    private final FloatMatrix whiteMatrix;

    private final RtFramePredictor.ReferenceConvertTo convertTo;
    private final MaxSignal maxSignal;

    private final boolean shouldConvert;

    public SignalNoiceRatio(Measurement measurement) {
        convertTo = measurement.getConvertTo();
        maxSignal = measurement.getMaxSignal();

        // Conversion needs both a non-None target and stored references; otherwise the reference
        // fields stay null and calculate never reads them.
        shouldConvert = !convertTo.equals(RtFramePredictor.ReferenceConvertTo.None) && measurement.hasReferences();
        if (shouldConvert) {
            refFrame = RefFrame.createRefFrameFromReferences(measurement.whiteReference(),
                    measurement.darkReference(), 1, null, new RtFramePredictor.RefSettings(measurement.getIntegrationTime()), null, false, null);
            // Each reference frame is reduced to one mean per row, giving column vectors that must
            // match the profile length, since muli and divi work element by element.
            final FloatMatrix darkMatrixPixels = refFrame.minRefFrame.floatMatrix[0];
            // Calculate the mean value per row
            darkMatrix = darkMatrixPixels.rowSums().divi(darkMatrixPixels.columns);
            final FloatMatrix whiteMatrixPixels = refFrame.oneDivAbsRefFrame.floatMatrix[0];
            // Calculate the mean value per row
            whiteMatrix = whiteMatrixPixels.rowSums().divi(whiteMatrixPixels.columns);
        } else {
            refFrame = null;
            darkMatrix = null;
            whiteMatrix = null;
        }
    }

    /**
     * With conversion each value becomes value times white mean over dark mean, plus one; for
     * example 400 with white 0.5 and dark 100 gives 400*0.5/100+1 = 3. Without conversion the
     * values are divided by maxSignal, or returned unchanged when it is null.
     */
    public FloatMatrix calculate(final float[] values) {
        final FloatMatrix snrMatrix = new FloatMatrix(values.length, 1);
        for (int i = 0; i < values.length; i++) {
            snrMatrix.put(i, values[i]);
        }
        if (shouldConvert) {
            // Only absorbance input is first mapped through absToRef; other conversion targets go
            // straight to the scaling.
            if (convertTo.equals(RtFramePredictor.ReferenceConvertTo.Absorbance)) {
                for (int i = 0; i < values.length; i++) {
                    snrMatrix.put(i, absToRef.convert(snrMatrix.get(i)));
                }
            }
            snrMatrix.muli(whiteMatrix);
            snrMatrix.divi(darkMatrix);
            snrMatrix.addi(1.0f);
        } else if (maxSignal != null) {
            snrMatrix.divi(maxSignal.value);
        }
        return snrMatrix;
    }

    /**
     * Sums the vectors of all samples and divides by the sample count, giving an element-wise
     * mean. One SignalNoiceRatio is built for each distinct measurement key of the map and then
     * reused. At least one sample is needed because the sum starts null, and every profile must
     * have the first profile's length.
     */
    public static Snr calculateMinSnr(final List<Sample> samples) {
        FloatMatrix averageSnrMatrix = null;
        HashMap<Measurement, SignalNoiceRatio> hashSet = new HashMap<>();
        for (Sample sample : samples) {
            Measurement measurement = sample.measurement();
            SignalNoiceRatio snr = hashSet.get(measurement);
            if (snr == null) {
                hashSet.put(measurement, snr = new SignalNoiceRatio(measurement));
            }
            float[] profile = sample.getSamplePath().getAverageProfile();
            final FloatMatrix snrMatrix = snr.calculate(profile);

            if (averageSnrMatrix == null) {
                averageSnrMatrix = new FloatMatrix(profile.length, 1);
            }
            averageSnrMatrix.addi(snrMatrix);
        }
        return new Snr(averageSnrMatrix.div(samples.size()));

    }

    public static class Snr {

        public final FloatMatrix values;
        public final MinMax minMax;

        /**
         * Feeds each element into minMax, so the range is known as soon as the object exists.
         */
        public Snr(FloatMatrix values) {
            minMax = new MinMax();
            this.values = values;
            for (int i = 0; i < values.length; i++) {
                minMax.add(values.get(i));
            }
        }
    }
}

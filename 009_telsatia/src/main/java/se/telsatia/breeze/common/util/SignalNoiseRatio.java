/*
 * Turns spectral profiles into per-element signal-to-noise values. An instance is built per
 * Measurement: with references and a conversion target other than None it averages two
 * reference-derived frames into per-row column vectors, otherwise it falls back to the
 * measurement's max signal. calculate applies that normalisation to a copy of one profile.
 * calculateMinSnr averages the results over many samples, building one instance per distinct
 * measurement and releasing its matrices afterwards.
 */
package se.telsatia.breeze.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.realtime.frame.RefFrame;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;

/**
 * Signal to noise ratio calculation
 */
public class SignalNoiseRatio
{

    /**
     * Shared by every instance and used only when convertTo is Absorbance.
     */
    private static final AbsorbanceToReflectance absToRef = new AbsorbanceToReflectance();
    private final RtFramePredictor.ReferenceConvertTo convertTo;
    private final boolean shouldConvert;
    private final MaxSignal maxSignal;
    private RefFrame refFrame;
    private FloatMatrix darkMatrix;
    private FloatMatrix whiteMatrix;

    public SignalNoiseRatio(Measurement measurement)
    {
        convertTo = measurement.getConvertTo();
        maxSignal = measurement.getMaxSignal();
        // Both a non-None target and references are needed; otherwise refFrame and both vectors
        // stay null.
        shouldConvert = !convertTo.equals(RtFramePredictor.ReferenceConvertTo.None) && measurement.hasReferences();

        if (shouldConvert)
        {
            refFrame = RefFrame.createRefFrameFromReferences(
                    measurement.whiteReference(),
                    measurement.darkReference(),
                    1,
                    null,
                    new RtFramePredictor.RefSettings(measurement.getIntegrationTime()),
                    null,
                    false,
                    null
            );

            FloatMatrix refFrameData = refFrame.minRefFrame.floatMatrix[0];
            // Row sums divided by the column count give each row's mean, a column vector with one
            // entry per row of the frame.
            darkMatrix = refFrameData.rowSums().divi(refFrameData.columns);

            FloatMatrix oneDivMatrix = refFrame.oneDivAbsRefFrame.floatMatrix[0];
            whiteMatrix = oneDivMatrix.rowSums().divi(oneDivMatrix.columns);
        }
        else
        {
            refFrame = null;
            darkMatrix = null;
            whiteMatrix = null;
        }
    }

    public FloatMatrix calculate(float[] profile)
    {
        // Copied into a new column vector so the caller's array stays unchanged.
        FloatMatrix profileCopy = new FloatMatrix(profile.length, 1);
        for (int i = 0; i < profile.length; i++)
        {
            profileCopy.put(i, profile[i]);
        }

        if (shouldConvert)
        {
            if (convertTo.equals(RtFramePredictor.ReferenceConvertTo.Absorbance))
            {
                for (int i = 0; i < profile.length; i++)
                {
                    // Absorbance profiles are first mapped element by element through the
                    // converter, before the reference scaling.
                    profileCopy.put(i, absToRef.convert(profileCopy.get(i)));
                }
            }

            // Element-wise, profile * whiteMatrix / darkMatrix + 1, so the profile length must
            // match the reference row count; e.g. 0.5 with 2 and 4 gives 1.25.
            profileCopy.muli(whiteMatrix);
            profileCopy.divi(darkMatrix);
            profileCopy.addi(1);
        }
        else if (maxSignal != null)
        {
            // Without references the values are divided by the max signal; with neither, the copy
            // comes back unscaled.
            profileCopy.divi(maxSignal.value);
        }

        return profileCopy;
    }

    public void cleanUp()
    {
        // Once cleared, calculate must not run on an instance that converts, because the vectors
        // it needs are null.
        refFrame = null;
        darkMatrix = null;
        whiteMatrix = null;
    }

    public static Snr calculateMinSnr(List<Sample> samples)
    {
        HashMap<Measurement, List<Sample>> groups = new HashMap<>();
        for (Sample sample : samples)
        {
            // Grouping by measurement, through Measurement's equals and hashCode, builds each
            // reference frame once per group instead of once per sample.
            groups.computeIfAbsent(sample.measurement(), k -> new ArrayList<>()).add(sample);
        }

        int count = 0;
        FloatMatrix sum = null;

        for (Map.Entry<Measurement, List<Sample>> entry : groups.entrySet())
        {
            SignalNoiseRatio snr = new SignalNoiseRatio(entry.getKey());

            for (Sample sample : entry.getValue())
            {
                float[] avgProfile = sample.getSamplePath().getAverageProfile();
                FloatMatrix snrProfile = snr.calculate(avgProfile);

                // Sized from the first profile; every later profile must have the same length for
                // addi.
                if (sum == null)
                    sum = new FloatMatrix(avgProfile.length, 1);

                sum.addi(snrProfile);
                count += 1;
            }

            snr.cleanUp();
        }

        // The result is the element-wise mean over all samples; an empty list leaves sum null, so
        // div throws NullPointerException.
        return new Snr(sum.div(count));
    }

    public static class Snr
    {
        public final FloatMatrix values;
        public final MinMax minMax = new MinMax();

        public Snr(FloatMatrix values)
        {
            this.values = values;

            for (int i = 0; i < values.length; i++)
            {
                // Each value goes into minMax so its range is ready without another pass.
                minMax.add(values.get(i));
            }
        }
    }
}

package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.realtime.frame.RtFrame;

/**
 * Class to connect input and output from the unmixing.
 *
 */
public class Analyzer {

    /**
     * Holds the sample as last returned by the unmixer, which is cropped after
     * makeResponseImageFromSample runs.
     */
    private Sample sample;
    private final ConstrainedSpectralUnmixer unmixer;

    /**
     * Creates a spectral unmixing Analysis.
     *
     * @param range          Sample wavelength range
     * @param referenceFiles Files of the references used as end members
     * @param endmembers     Number of polynomial terms passed to the unmixer
     * @param iterations     Maximum number of NNLS iterations
     * @param tol            NNLS tolerance
     */
    public Analyzer(final int[] range,
                    final List<File> referenceFiles,
                    final int endmembers,
                    final int iterations,
                    final float tol) {

        // References are read once here, and the unmixer's matrices are built later from the first
        // sample that is loaded.
        final List<Reference> references = Reference.read(referenceFiles, null);
        unmixer = new ConstrainedSpectralUnmixer(references, endmembers,
                range, iterations, tol);
    }

    /**
     * Sets a sample that should be analyzed.
     *
     * @param sample the sample to analyze
     */
    public void loadSample(Sample sample) {
        this.sample = sample;
    }

    /**
     * Perform spectral unmixing on loaded sample using references.
     *
     * @return  List of RtFrames containing the unmixing result.
     */
    public List<RtFrame> makeResponseImageFromSample() {
        // Crops the sample on every call. The constraint matrices are built only from the first
        // sample, so later samples must share its wavelengths.
        this.sample = unmixer.loadSample(sample);
        final List<RtFrame> responseFrames = new ArrayList<>();
        for (final RtFrame frame : this.sample.getFrames()) {
            // Only channel 0 of each frame is unmixed. Each output frame holds abundances,
            // polynomial terms and R squared.
            final FloatMatrix matrix = unmixer.unmix(frame.getMatrix(0));
            final RtFrame responseFrame = new RtFrame(matrix, 1);
            responseFrames.add(responseFrame);
        }
        return responseFrames;
    }

    /**
     * Get the unmixer.
     *
     * @return the unmixer.
     */
    public ConstrainedSpectralUnmixer getUnmixer() {
        return unmixer;
    }

    /**
     * Show images of the sample.
     */
    public void showImage() {
        // Throws a NullPointerException if no sample has been loaded.
        sample.showImage();
    }
}

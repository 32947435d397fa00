package se.telsatia.breeze.common.realtime.unmixing;

import java.util.List;

import org.jblas.FloatMatrix;
import org.jblas.JavaBlas;
import org.jblas.Solve;

/**
 * Constrained Spectral Unmixing Method
 */
public class ConstrainedSpectralUnmixer {

    private Sample sample;

    private final int[] range;
    private final List<Reference> referenceList;
    private float[] wavelength;
    private int nWl;
    private int nEndMembers;

    // CSUM parameters
    private final int p;           // Number of terms in polynominal
    private FloatMatrix LAMBDA;
    private FloatMatrix LAMBDAPLUS;
    private FloatMatrix P;
    private FloatMatrix E;          // Endmembers.
    private FloatMatrix ETilde;

    // NNLS parameters
    private final NonNegativeLeastSquares NNLS;

    /**
     * True until the first sample fixes the wavelength grid the matrices are built on.
     */
    private boolean firstSample;

    /**
     * Creates a Constrained Spectral Unmixing Analysis.
     *
     * @param referenceList List of references used for end members.
     * @param p             Number of terms in polynomial
     * @param range         Sample wavelength range
     * @param maxIterations Maximum number of NNLS iterations
     * @param tolerance     NNLS tolerance
     */
    public ConstrainedSpectralUnmixer(final List<Reference> referenceList,
                                      final int p,
                                      final int[] range,
                                      final int maxIterations,
                                      final float tolerance){
        this.referenceList = referenceList;
        this.p = p;
        NNLS = new NonNegativeLeastSquares(maxIterations, tolerance);
        this.range = range;
        firstSample = true;
    }

    /**
     * Crops the sample to the range and, for the first sample, makes the
     * constraint-matrices for the unmixing.
     *
     */
    public Sample loadSample(Sample sample) {
        // Every sample is cropped, but the matrices depend only on the first cropped grid.
        this.sample = sample.crop(range);
        if(firstSample) {
            makeCSUMMatrices(this.sample.wavelength);
            firstSample = false;
        }
        return this.sample;
    }

    /**
     * Loads and makes the CSUMM matrices.
     *
     * @param wavelengths wavelengths of the sample bands
     */
    public void makeCSUMMatrices(float[] wavelengths) {
        wavelength = wavelengths;
        nWl = wavelength.length;

        // Needs nWl set first, because the reference matrix E is sized from it.
        loadReferences();

        // A polynomial of order p has p + 1 coefficients, including the constant term.
        final int nPoly = p + 1;
        // Make the assisting matrices.
        // Notes:  FloatMatrix is implemented in Column-Major order
        LAMBDA = FloatMatrix.zeros(nWl, nPoly);
        LAMBDA.putColumn(0, FloatMatrix.ones(nWl));            // WLs ^ 0 are all 1s

        // Polynomial arguments scaled as (Max - WL) / (Max - Min)
        float[] arguments = new float[nWl];
        float min = range[0];
        float max = range[1];
        float delta = max - min;
        for (int band = 0; band < nWl; band++) {
            // This maps range[1] to 0 and range[0] to 1. For example, with 460 to 980, a band at
            // 720 gives 260 / 520 = 0.5.
            arguments[band] = (max - wavelength[band]) / delta;
        }

        for (int term = 1; term < nPoly; term++) {                            // Term = 0 all were ones
            LAMBDA.putColumn(term, floatArrayPower(arguments, term));
        }

        // The pseudo-inverse of the normal matrix gives the least-squares projection onto the
        // polynomial basis, even when that matrix is singular.
        LAMBDAPLUS = Solve.pinv(LAMBDA.transpose().mmul(LAMBDA)).mmul(LAMBDA.transpose());

        // Projection matrix into orthogonal complement of the column-space of lambda
        P = FloatMatrix.eye(nWl).sub(LAMBDA.mmul(LAMBDAPLUS));
        // The spectral unmixing problem using an initial reduction of dimension before linear unmixing:
        // Y[nWl] = LAMBDA[nWl x nPoly]PHI[nPoly x 1] + E[nWl x nEndmembers]OMEGA[nEndmembers x 1] + RHO[nWl x 1], where RHO ~ N(0, NOISE)

        // Then multiply the above by the projection operator to obtain the lower-dimension unmixing problem:
        // P*Y = P*E*OMEGA + RHO => YTilde = ETilde*OMEGA + RHOTilde (since RHO ~ N(0, NOISE), so RHOTilde ~ N(0, NOISE))
        ETilde = P.mmul(E);


        // NNLS setup depends on ETilde, so it has to happen after ETilde is computed.
        NNLS.initialize(ETilde);
    }


    /**
     * Load into structures
     */
    private void loadReferences() {
        nEndMembers = referenceList.size();
        E = FloatMatrix.zeros(nWl, nEndMembers);

        IResampler.LinearResampler resampler = new IResampler.LinearResampler();
        // Interpolate the reference spectra, make one matrix for calculations
        for (int e = 0; e < nEndMembers; e++) {
            Reference ref = referenceList.get(e);
            // This resamples the reference itself onto the sample grid, so the Reference objects
            // are changed in place.
            ref.interpolate(wavelength, resampler);
            E.putColumn(e, ref.getMatrix());
        }
    }


    private FloatMatrix floatArrayPower(float[] a, int p) {
        final int N = a.length;
        final FloatMatrix b = FloatMatrix.zeros(N);
        for (int i = 0; i < N; ++i) {
            b.put(i, (float) Math.pow(a[i], p));
        }
        return b;
    }


    /**
     * Unmix one sample.
     *
     * @param Y the spectrum to unmix
     * @return abundances, polynomial terms and R squared stacked vertically
     */
    public FloatMatrix unmix(FloatMatrix Y) {
        // The response size is the endmembers, plus p + 1 polynomial terms, plus one R squared
        // value. For example, 6 references with p = 1 give 9.
        final int nResponse = nEndMembers + p + 1 + 1;
        return unmix(Y, new FloatMatrix(nResponse));
    }

    /**
     * Unmix one sample.
     *
     * @param Y        the spectrum to unmix
     * @param response matrix that receives the result
     * @return the response matrix
     */
    public FloatMatrix unmix(FloatMatrix Y, FloatMatrix response) {

        // Solve the reduced-dimension spectral unmixing problem using nonnegative least squares
        // Find OMEGA, the (nEndmembers x 1) array of non-negative abundances
        // Solves for YTilde = ETilde*OMEGA + RHOTilde (since RHO ~ N(0, NOISE), so RHOTilde ~ N(0, NOISE))

        // Projection of signals into orthogonal complement of LAMBDA column-space
        final FloatMatrix YTilde = P.mmul(Y);
        // Solve dimension-reduced unmixing problem using NNLS
        FloatMatrix OMEGA = NNLS.unmixFrame(ETilde, YTilde).getA();
        // Estimate higher-order polynomial terms with the residuals from the NNLS fit
        FloatMatrix PHI = LAMBDAPLUS.mmul((Y.sub(E.mmul(OMEGA))));
        // Reconstruction from our solution

        final FloatMatrix YEst = E.mmul(OMEGA);
        // The polynomial part is removed, so what remains should be explained by E times OMEGA.
        final FloatMatrix YEstPolySub = LAMBDA.mmul(PHI);
        final FloatMatrix error = Y.sub(YEstPolySub);

        // This holds the residual sum of squares of the full model.
        final FloatMatrix errorSq = error.sub(YEst);
        errorSq.muli(errorSq);
        final FloatMatrix fitVector = errorSq.columnSums();

        // Similar to the RHO for variance, find RSq of the linear model:
        final FloatMatrix YCentered = error.subRowVector(error.columnMeans());
        YCentered.muli(YCentered);
        final FloatMatrix sumSq = YCentered.columnSums();

        // If the signal left after removing the polynomial is constant, sumSq is 0 and R squared
        // becomes NaN or infinite.
        final FloatMatrix fit = fitVector.div(sumSq);             // Variance of the residuals of the fit to the model / total variance of the signal
        final FloatMatrix RSq = fit.mmul(-1f).add(1f);            // R squared = 1 - fit

        concatVertically(OMEGA, PHI, RSq, response);

        return response;
    }

    /**
     * Vertically concatenate matrices
     *
     * @param a      top matrix
     * @param b      middle matrix
     * @param c      bottom matrix
     * @param result matrix that receives the concatenation
     */
    public static void concatVertically(FloatMatrix a, FloatMatrix b, FloatMatrix c, FloatMatrix result) {
        // Copies column by column. The result must have a.rows + b.rows + c.rows rows and at least
        // as many columns as a, and b and c are assumed to have the same number of columns as a.
        for (int i = 0; i < a.columns; ++i) {
            JavaBlas.rcopy(a.rows, a.data, a.index(0, i), 1, result.data, result.index(0, i), 1);
            JavaBlas.rcopy(b.rows, b.data, b.index(0, i), 1, result.data, result.index(a.rows, i), 1);
            JavaBlas.rcopy(c.rows, c.data, c.index(0, i), 1, result.data, result.index(a.rows + b.rows, i), 1);
        }
    }
}

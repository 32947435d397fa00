/*
 * Resamples a reference spectrum onto camera positions using Gaussian weights. Each camera
 * position gets a Gaussian centred on it, with a FWHM equal to the local spacing of the camera
 * positions. That Gaussian is evaluated at every reference position and normalized to sum 1. The
 * rows of weights are computed through RtThreader, and each output value is the weighted sum of
 * the reference spectrum. Any failed step throws a RuntimeException.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import se.telsatia.breeze.common.util.type.RtThreader;

public class GaussianResampler implements IResampler
{
	@Override
	public float[] resample(float[] referenceSpectrum, float[] positionsReference, float[] positionsCamera)
	{
		float[] output = new float[positionsCamera.length];
		
		// A width coefficient of 1 makes each FWHM equal to the camera spacing. With fewer than
		// two camera positions the array is empty, and one of the checks below then fails and
		// throws.
		float[] fwhm = calculateFWHMFromPositionUnit(positionsCamera, 1);
		// The matrix has one row per camera position and one column per reference position.
		float[][] weights = create2dMatrix(positionsCamera.length, positionsReference.length, 0.0f);
		if(!gaussianDistribution(positionsReference, positionsCamera, fwhm, weights))
			throw new RuntimeException("Cannot calculate Gaussian weights");
		if(!gaussianResample(referenceSpectrum, weights, output))
			throw new RuntimeException("Cannot do Gaussian resampling");
		return output;
	}
	
	private static float[][] create2dMatrix(int rows, int cols, float value)
	{
		float[][] output = new float[rows][cols];
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols; c++)
			{
				output[r][c] = value;
			}
		}
		
		return output;
	}
	
	private static final double PI = Math.PI;
	/**
	 * This is the standard factor 1/(2*sqrt(2*ln 2)) that converts a Gaussian FWHM to its standard
	 * deviation.
	 */
	private static final double FWHMTOSIGMA = 0.424660900144010;
	private static final double SQRT_PI = Math.sqrt(PI);
	
	private static boolean gaussianDistribution(float[] xValues, float x0, float fwhm, float[] yValues)
	{ 
		// The tiny addend keeps sigma above zero, so a zero FWHM from duplicate camera positions
		// does not divide by zero.
		float sigma = (float) (fwhm * FWHMTOSIGMA + 1.0E-10);
		float inverseTwoSigmaSquared = 1 / (2.0f * sigma * sigma);
		// This factor cancels out when the weights are divided by their sum below, so only their
		// relative sizes matter.
		double normalization = 1.0 / (sigma * SQRT_PI);
		double expArg = 0.0;
		float sum = 0.0f;
		for(int i = 0; i < xValues.length; i++)
		{
			float diff = xValues[i] - x0;
			expArg = -diff * diff * inverseTwoSigmaSquared;
			yValues[i] = (float) (Math.exp(expArg) * normalization);
			sum += yValues[i];
		}

		// The sum is zero when every exponential underflows, because all reference positions lie
		// too far from x0 for this sigma.
		if(sum == 0.0f)
			return false;
		
		// After this the weights sum to 1, so for example a flat spectrum of value 5 resamples to
		// 5 at every camera position.
		float inverseSum = 1.0f / sum;
		for(int i = 0; i < yValues.length; i++)
			yValues[i] *= inverseSum;
		return true;
	}
	
	private static boolean gaussianDistribution(float[] sourcePositions, float[] positionsToCalculateGaussianWeightsFor, float[] allFwhms, float[][] allWeights)
	{
        if (positionsToCalculateGaussianWeightsFor.length != allFwhms.length)
            return false;

        RtThreader threader = new RtThreader()
        {
			@Override
			protected void doOp(boolean oddIteration, int iterationCounter, int totalIterations)
			{
				for (int i = iterationCounter; i < totalIterations; i++)
				{
					// Row i depends only on camera position i and its FWHM, so rows can be filled
					// independently and each writes only to allWeights[i].
					float x0 = positionsToCalculateGaussianWeightsFor[i];
					float fwhm = allFwhms[i];
					if (!gaussianDistribution(sourcePositions, x0, fwhm, allWeights[i]))
						throw new RuntimeException("Cannot calculate Gaussian weights for all positions");
				}
			}
		};

        threader.execute(positionsToCalculateGaussianWeightsFor.length);
        return true;
	}

	
	private static boolean gaussianResample(float[] referenceSpectrum, float[][] weights, float[] output)
	{
		if(weights.length == 0 || referenceSpectrum.length == 0)
			return false;
		// Row width must equal the spectrum length. The output length equals the number of rows,
		// as resample creates both from positionsCamera.
		if(weights[0].length != referenceSpectrum.length)
			return false;
   
        for (int i = 0; i < output.length; i++)
        {
            float sum = 0;
            for(int j = 0; j < referenceSpectrum.length; j++)
			{
				// For example, weights 0.25, 0.5, 0.25 over values 2, 4, 6 give 0.5 + 2 + 1.5 = 4.
				sum += referenceSpectrum[j] * weights[i][j];
			}
            output[i] = sum;
        }
        
        return true;
	}
	
	private static float[] calculateFWHMFromPositionUnit(float[] positions, float widthCoefficient) {
		float[] sizes = calculatePixelSize(positions);

		float[] output = new float[sizes.length];
		for(int i = 0; i < sizes.length; i++) {
			output[i] = sizes[i] * widthCoefficient;
		}

		return output;
	}
	
	private static float[] calculatePixelSize(float[] positions)
	{
		if(positions.length < 2)
			return new float[0];
		
		float[] sizes = new float[positions.length];
		// The ends use the one-sided gap and interior points use half the span to their
		// neighbours, so positions 400, 410, 430 give sizes 10, 15, 20.
		sizes[0] = Math.abs(positions[1] - positions[0]);
		for(int i = 1; i < positions.length - 1; i++)
		{
			float curSize = Math.abs((positions[i + 1] - positions[i - 1]) / 2.0f);
			sizes[i] = curSize;
		}
		
		sizes[positions.length - 1] = Math.abs(positions[positions.length - 1] - positions[positions.length - 2]);
		return sizes;
	}
}

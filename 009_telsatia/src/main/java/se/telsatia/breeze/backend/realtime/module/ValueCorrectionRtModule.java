package se.telsatia.breeze.backend.realtime.module;

import org.jblas.FloatMatrix;
import org.jblas.MatrixFunctions;

import se.telsatia.breeze.backend.realtime.ValueCorrectionPixels;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.AverageFloatMatrix;

public class ValueCorrectionRtModule implements RtModule {
	
	public static int W = 0; //wavenumber
	public static int P = 1; //position
	//------------------------------------------------------------------------------------------------------------
	public static final boolean IS_SPIKE_REMOVAL = false;
	public static final double SPIKE_STDEV_PVALUE = 0.000001;
	public static final double SPIKE_STDEV_TVALUE = 4.891638482613603; //abs
	public static final double STDEV_PVALUE = 0.01;
	public static final double STDEV_TVALUE = 2.5758291030596365; //abs
	public static final double W1_PVALUE = 0.0001;
	//------------------------------------------------------------------------------------------------------------
	private final ValueCorrectionPixels valueCorrectionPixels; //Pixels to be manipulated.
	private SpectralReference.WhiteReference lastestWhiteReference=null;
	private SpectralReference.DarkReference latestDarkReference=null;
	
	public ValueCorrectionRtModule(ValueCorrectionPixels valueCorrectionPixels) {
		this.valueCorrectionPixels = valueCorrectionPixels;
	}
	
	public void setLatestReferences(SpectralReference.WhiteReference latestWhiteReference,SpectralReference.DarkReference latestDarkReference, int nPixels) {
		// Compares by identity, so the mask is recomputed only when a different reference object
		// arrives.
		if (this.lastestWhiteReference != latestWhiteReference || this.latestDarkReference != latestDarkReference) {
			// With an empty dark reference no mask pixels are added, but the references are still
			// recorded as current.
			if (!latestDarkReference.isEmpty()) {
				FloatMatrix valueCorrectionMask =
						latestWhiteReference.getOrCalculatePixelMaskMatrix(latestDarkReference);
				valueCorrectionPixels.addFromFrame(new RtFrame(valueCorrectionMask, nPixels));
			}
			this.lastestWhiteReference = latestWhiteReference;
			this.latestDarkReference = latestDarkReference;
		}
	}

	@Override
	public void apply(FloatMatrix m, int b) {

		if (valueCorrectionPixels.applyValueCorrection) {
			
			//Reset value correction pixels.
			for (int i = 0; i < valueCorrectionPixels.resetIndex(b); i++) {
				int[] p = valueCorrectionPixels.get(b, i);
				m.put(p[W], p[P], 0);
			}
			
			//Iterate through pixels.
			for (int i = 0; i < valueCorrectionPixels.size(b); i++) {
				int[] p = valueCorrectionPixels.get(b, i);
				
				float avg = 0;
				int size = 0;
				
				// Only positive neighbour values enter the average, which also skips the pixels
				// just reset to zero.
				for (int n : valueCorrectionPixels.getNeighbours(p[W])) {
					float value = m.get(n, p[P]);
					if (value > 0) {
						avg += value;
						size++;
					}
				}
				
				// With no positive neighbour the pixel becomes 0. Pixels are fixed in order, so a
				// corrected pixel can feed a later one.
				m.put(p[W], p[P], size > 0 ? avg / size : 0);
			}
		}
		
	}

	@Override
	public String toString() {
		return "ValueCorrection";
	}
	
	/*
	 * Utility class for calculating modulation pixel mask matrices.
	 */

	public static class PixelMaskCalculator {
		
		/**
		 * The dark matrices are not used; the mask comes from the white measurements alone.
		 */
		public static FloatMatrix calculatePixelMaskMatrix(FloatMatrix[] darkMatrices, FloatMatrix[] whiteMatrices) {
			
			//Calculate pixel matrix for white reference only.
			FloatMatrix whiteMatrix = calculatePixelMatrix(whiteMatrices, STDEV_TVALUE, 9.783276965227206);

			return whiteMatrix;
		}

		private static FloatMatrix calculatePixelMatrix(FloatMatrix[] measures, double sTValue, double spikeSTDEVTvalue) {
			//Calculate AVG
			FloatMatrix avg = new AverageFloatMatrix(measures);
			
			//Calculate STDEV
			FloatMatrix stdev = new FloatMatrix(avg.rows, avg.columns);
			for (FloatMatrix m : measures)
				stdev.addi(MatrixFunctions.powi(m.sub(avg), 2));
			// Sample standard deviation; a single measurement divides by zero.
			stdev.divi(measures.length - 1);
			MatrixFunctions.sqrti(stdev);
			
			//Calculate row means.
			FloatMatrix means = avg.rowMeans();
			
			//Calc RSD.
			FloatMatrix rsd = stdev.divColumnVector(means);
			
			//Calculate RSD variance.
			boolean[] rsdVariance = calculateStderrVariance(rsd);
			
			//Create result.
			FloatMatrix result = new FloatMatrix(avg.rows, avg.columns);
			
			//Calc pixel matrix.
			for (int w = 0; w < avg.rows; w++) {
				
				//STDEV
				double stdev2 = 0;
				for (int p = 0; p < avg.columns; p++)
					stdev2 += Math.pow(avg.get(w, p) - means.get(w), 2);
				// Spread of the averaged values around the row mean, divided by columns - 1.
				stdev2 = Math.sqrt(stdev2 / (avg.columns-1)); //Approx STDEV. Uses AVG, not actual.
				
				for (int p = 0; p < avg.columns; p++) {

					//Is NaN-value?
					if (!Double.isNaN(rsd.get(w, p))) {
						
						//Has variance over position?
						if (rsdVariance[p]) {
							//Get the delta from AVG.
							double deltaFromMean = Math.abs(avg.get(w, p) - means.get(w));
							
							//Create spike (based on STDEV and not RSD) pixel.
							if (deltaFromMean > spikeSTDEVTvalue * stdev2)
								result.put(w, p, 1);
							
							//Create pixel.
							if (deltaFromMean > sTValue)
								//Pixel is zero or has high RSD (high STDEV) --->> make pixel.
								if (stdev.get(w, p) == 0 || rsd.get(w, p) > sTValue)
									result.put(w, p, 1);
						}
					}
				}
			}
			
			return result;
		}
		/**
		 * Calculate if a position should be considered for a measurement.
		 */
		private static boolean[] calculateStderrVariance(FloatMatrix m) {
			boolean[] result = new boolean[m.columns];
			
			for (int c = 0; c < m.columns; c++) {
				// A column is marked on the first pair of adjacent rows that differ; a one-row
				// matrix marks nothing.
				for (int r = 1; r < m.rows; r++) {
					
					//Is value changing?
					if (m.get(r-1, c) != m.get(r, c)) {
						result[c] = true;
						break;
					}
				}
			}
			
			return result;
		}
	}
	
}

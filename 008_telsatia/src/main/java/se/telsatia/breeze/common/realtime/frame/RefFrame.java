/*
 * Turns measured references into three frames that are used together: the dark matrix becomes
 * minRefFrame, a white-derived matrix becomes oneDivAbsRefFrame and the after-dark matrix becomes
 * minAfterRefFrame, each built by RtFrame.createRtMatrix at the given performance level.
 * createRefFrameFromReferences picks one of two paths. For Radiance conversion it derives the
 * white matrix from calibration arrays in the measurement's HySpex header. Otherwise it averages
 * the white reference and passes it to createRefFrame. The header readers return null instead of
 * throwing when no usable header can be read.
 */
package se.telsatia.breeze.common.realtime.frame;

import java.nio.ByteBuffer;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.RefSettings;
import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceConvertTo;
import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.util.StrayLightManager;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.RtReferences;
import se.telsatia.breeze.common.util.raw.AverageFloatMatrix;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.error.ErrorHandler;

public class RefFrame
{
	public final RtFrame minRefFrame;
	public final RtFrame oneDivAbsRefFrame;
	public final RtFrame minAfterRefFrame;
	
	public RefFrame(FloatMatrix minRefFrame, FloatMatrix oneDivAbsRefFrame, FloatMatrix minAfterRefFrame, int performance)
	{
		this.minRefFrame = RtFrame.createRtMatrix(minRefFrame, performance);
		this.oneDivAbsRefFrame = RtFrame.createRtMatrix(oneDivAbsRefFrame, performance);
		this.minAfterRefFrame = RtFrame.createRtMatrix(minAfterRefFrame, performance);
	}
	
	/**
	 * With no Radiance conversion and an empty white reference, only the dark matrices are passed
	 * on and the white-derived matrix is null.
	 */
	public static RefFrame createRefFrameFromReferences(
		RtReferences references,
		int performance,
		int[] bandBinning,
		RefSettings settings,
		StrayLightManager stm,
		boolean invertNormalizedSpectra,
		Measurement measurement)
	{
		// Read references
		FloatMatrix dark = getMatrix(references.darkRef(), bandBinning);
		FloatMatrix darkAfter = getMatrix(references.darkRefAfter(), bandBinning);
		FloatMatrix darkBeforeWr = getMatrix(references.darkRefWr(), bandBinning);
		if (settings.convertTo.equals(ReferenceConvertTo.Radiance))
		{
			// Radiance needs a header read from the measurement's raw file; without one, this
			// branch ends with an information message exception.
			HySpexHeader hyHeader = readHySpexHeader(measurement);
			if (hyHeader != null)
			{
				// Read Radiance
				if (hyHeader.background != null)
				{
					// Cropped header backgrounds only fill dark matrices that the references left
					// null, and the last background is used only when it differs from the first.
					if (dark == null)
					{
						dark = hyHeader.createMatrixBp(hyHeader.crop(hyHeader.background, settings.bounds), settings);
					}
					if (darkAfter == null && hyHeader.backgroundLast != null && HySpexHelper.backgroundDifferent(hyHeader))
					{
						darkAfter = hyHeader.createMatrixBp(hyHeader.crop(hyHeader.backgroundLast, settings.bounds), settings);
					}
				}
				double[] qe = hyHeader.QE;
				double[] spectralCalib = hyHeader.spectralCalib;
				double[] spectralDelta = hyHeader.calcSpectralDelta();
				DoubleFrame rawData = hyHeader.createFrame(hyHeader.crop(hyHeader.RE, settings.bounds), settings);
				FloatMatrix whiteData = new FloatMatrix(rawData.getRows().value, rawData.getColumns().value);
				double comp = hyHeader.getScalingComp();
				for (int r = 0; r < rawData.getRows().value; r++)
				{
					// Each row gets one calibration product; qe 0.5, spectral delta 2 and
					// calibration 3 with comp 0 give 3, so a raw value of 4 stores 1 / 12 ≈ 0.083.
					// A comp of 0 is treated as no compensation.
					double calculation = qe[r] * spectralDelta[r] * spectralCalib[r];
					if (comp != 0)
					{
						calculation *= comp;
					}
					for (int c = 0; c < rawData.getColumns().value; c++)
					{
						whiteData.put(
							r,
							c,
							(float) (1d / (rawData.getFrameValueNative(r, c) * calculation)));
					}
				}
				return new RefFrame(dark, whiteData, darkAfter, performance);
			}
			throw new ErrorHandler.InformationMessageException("Radiance not supported for this data");
		}
		// Read reference
		if (!references.whiteRef().isEmpty())
		{
			AverageFloatMatrix whiteRef = AverageFloatMatrix.createCheckArray(references.whiteRef().getMatrix(), bandBinning);
			// Stray-light correction, when a manager is given, is applied to the averaged white
			// reference before any scaling.
			if (stm != null)
			{
				stm.applyWhite(whiteRef);
			}
			float scale = 1;
			IntegrationTime integrationTime = references.whiteRef().getIntegrationTime();
			IntegrationTime settingsIntegrationTime = settings.integrationTime;
			// The factor is configured time over reference time when both are positive, so 20 over
			// 10 gives 2; otherwise it stays 1.
			if (settingsIntegrationTime != null && settingsIntegrationTime.value > 0 && integrationTime != null && integrationTime.value > 0)
			{
				scale = settingsIntegrationTime.value / integrationTime.value;
			}
			return createRefFrame(dark, darkAfter, darkBeforeWr, whiteRef, performance, scale, bandBinning, references.whiteRef().getReferenceTarget(), invertNormalizedSpectra);
		}
		return new RefFrame(dark, null, darkAfter, performance);
	}
	
	/**
	 * Returns null for a missing or empty reference or one with no matrices, and callers then
	 * treat that dark matrix as absent.
	 */
	private static FloatMatrix getMatrix(SpectralReference position, int[] bandFilter)
	{
		if (position != null && !position.isEmpty())
		{
			FloatMatrix[] matrix = position.getMatrix();
			if (matrix.length > 0)
			{
				return AverageFloatMatrix.createCheckArray(matrix, bandFilter);
			}
		}
		return null;
	}

	public static HySpexHeader readHySpexHeader(DarkReference darkReference)
	{
		return returnHySpexHeader(darkReference.readMeasurementRawHeader());
	}
	
	public static HySpexHeader readHySpexHeader(Measurement measurement)
	{
		if (measurement != null)
		{
			return returnHySpexHeader(measurement.rawFile().readRawHeader());
		}
		return null;
	}
	
	private static HySpexHeader returnHySpexHeader(ByteBuffer buffer)
	{
		if (buffer != null && buffer.capacity() > 0)
		{
			try
			{
				// Parsing starts from the beginning of the buffer whatever was read before; any
				// exception from the header constructor gives null.
				buffer.rewind();
				HySpexHeader hyHeader = new HySpexHeader(buffer); 
				return hyHeader;
			}
			catch (Exception ex)
			{
				// Not able to create HySpexHeader
			}
		}
		return null;
	}
	
	/**
	 * Creates a reference frame from given dark-, after dark-, before dark, and
	 * whitereference using the given factor (integrationTime) and the target
	 * type for the given reference frame
	 * 
	 * @param dark matrix, null if no dark reference
	 * @param darkAfter matrix, null if no after reference
	 * @param darkBeforeWr matrix, null if no dark reference before white reference
	 * @param whiteRef matrix
	 * @param factor The scale value
	 * @param bandFilter Band filter or null if not in use
	 * @param referenceTarget Reference target 
	 * @param invert True if inverted, otherwise false
	 * @return reference frame
	 */
	public static RefFrame createRefFrame(
		FloatMatrix dark,
		FloatMatrix darkAfter,
		FloatMatrix darkBeforeWr,
		FloatMatrix whiteRef,
		int performance,
		float factor,
		int[] bandFilter,
		RtReferenceTarget referenceTarget,
		boolean invert)
	{
		// The dark matrix must have the white reference's shape, otherwise construction fails with
		// both sizes in the message.
		if (dark != null && ( dark.rows != whiteRef.rows || dark.columns != whiteRef.columns))
		{
			throw new RuntimeException("Dark reference (" + dark.columns + "p x " + dark.rows + "w) has not the same dimensions as White reference (" + whiteRef.columns + "p x " + whiteRef.rows + "w)");
		}
		// New jblas matrices are zero-filled, so any cell whose dark-corrected white value is not
		// positive stays 0.
		FloatMatrix whiteDark = new FloatMatrix(whiteRef.rows, whiteRef.columns);
		float[] absRef = null;
		if (referenceTarget != null)
		{
			absRef = referenceTarget.getValuesInv();
		}
		// Columns on the outside and rows inside, with a running count, follow jblas's
		// column-major storage, so count is the linear index of (r, c).
		int count = 0;
		for (int c = 0; c < whiteRef.getColumns(); c++)
		{
			for (int r = 0; r < whiteRef.getRows(); r++)
			{
				// The dark taken just before the white reference is subtracted in preference to
				// the general dark when both exist.
				float whiteValue = whiteRef.get(count);
				// Calculate the inverse white dark, but subtract darkref before white reference
				if (darkBeforeWr != null)
				{
					whiteValue -= darkBeforeWr.get(count);
				}
				else if (dark != null)
				{
					whiteValue -= dark.get(count);
				}
				if (whiteValue > 0)
				{
					if (absRef != null)
					{
						float val;
						if (bandFilter != null)
						{
							// Target values are picked per row, mapped through the band filter
							// when one is given.
							val = absRef[bandFilter[r]];
						}
						else
						{
							val = absRef[r];
						}
						whiteValue *=  val;
					}
					// Worked case: white 110, dark 10, target 0.5 and factor 2 give (110 - 10) *
					// 0.5 * 2 = 100, stored as 0.01 when inverted.
					whiteValue *= factor;
					if (invert)
					{
						whiteDark.put(count, 1f / whiteValue);	
					}
					else
					{
						whiteDark.put(count, whiteValue);
					}
				}
				count++;
			}
		}
		return new RefFrame(dark, whiteDark, darkAfter, performance);
	}
}

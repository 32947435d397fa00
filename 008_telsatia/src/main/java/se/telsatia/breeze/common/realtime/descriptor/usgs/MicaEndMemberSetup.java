/*
 * Builds one named end-member module setup by reading spectra from a data buffer through
 * SpecprRecord and flattening the diagnostic features and not-features of a MICA reference into
 * named scalar and vector parameters. The constructor does all the work. It reads the reference's
 * record and its wavelength record, and packs per-feature endpoints and constraints into flat
 * arrays. It then resolves each not-feature through the command file's global not-feature map and
 * fills an information list with record metadata and two dates. Static helpers scale arrays in
 * place, find a record's position in the reference list and turn a day count into a Date.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterScalar;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterString;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterVector;
import se.telsatia.breeze.common.realtime.descriptor.usgs.MicaCommandFile.DiagnosticFeature;
import se.telsatia.breeze.common.realtime.descriptor.usgs.MicaCommandFile.GlobalNotFeature;
import se.telsatia.breeze.common.realtime.descriptor.usgs.MicaCommandFile.MicaReference;
import se.telsatia.breeze.common.realtime.descriptor.usgs.MicaCommandFile.NotFeature;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsMicaFile.DnColors;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsMicaFile.EndMemberReference;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;

/**
 * MICA end member setup is a {@link RtModelParameters.RtModuleSetup} implementation for USGS
 * legacy format. It holds the parameters describing a MICA end member.
 */
public class MicaEndMemberSetup extends RtModelParameters.RtModuleSetup
{
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Kept only so callers can get back to the reference this setup was created from.
	 */
	private final UsgsMicaFile.EndMemberReference endMemberReference;
	private final InformationPanel.InformationList information = new InformationPanel.InformationList();

	public InformationPanel.InformationList getInformation()
	{
		return information;
	}

	/**
	 * The scale factor multiplies every wavelength and position array, but never the spectrum
	 * vectors or the constraint arrays.
	 */
	public MicaEndMemberSetup(
		MicaCommandFile microCommandFileContent,
		EndMemberReference endMemberReference,
		MicaReference microReference,
		ByteBuffer data,
		DnColors ldfColors,
		double scale) throws IOException
	{
		super("endMember");

		this.endMemberReference = endMemberReference;
		SpecprRecord datRecord = new SpecprRecord(data, microReference.record);
		// The reference's record names, in irwav, another record in the same buffer that holds its
		// wavelengths, so a second record is read for the x axis.
		double[] wavelength = SpecprRecord.readData(data, new SpecprRecord(data, (int) datRecord.irwav));
		// scale changes the array in place; for example {0.5, 1.2} with scale 1000 becomes {500,
		// 1200}.
		add(new RtParameterVector("wavelength", MicaEndMemberSetup.scale(wavelength, scale)));
		double[] vector = SpecprRecord.readData(data, datRecord);
		add(new RtParameterVector("vector", vector));
		add(new RtParameterString("name", microReference.name));
		add(new RtParameterString("title", microReference.title));

		List<DiagnosticFeature> features = microReference.features;
		add(new RtParameterScalar("numberOfRegions", features.size()));

		add(new RtParameterScalar("checkSignsOfDepths", microCommandFileContent.checkSignsOfDepths));

		// Flat per-feature layout: left, right and depc hold two slots per feature, cc holds
		// eight, and weight and fitc hold one, so feature x starts at x*2, x*8 or x.
		double[] left = new double[features.size() * 2];
		double[] right = new double[features.size() * 2];
		double[] weight = new double[features.size()];
		double[] cc = new double[features.size() * 8];
		double[] fitc = new double[features.size()];
		double[] depc = new double[features.size() * 2];

		for (int x = 0; x < features.size(); x++)
		{
			DiagnosticFeature d = features.get(x);
			// left takes the first two continuum endpoint values and right takes the last two;
			// endpoints {a, b, c, d} give left {a, b} and right {c, d}.
			left[x * 2] = d.continuumEndpts[0];
			left[x * 2 + 1] = d.continuumEndpts[1];
			right[x * 2] = d.continuumEndpts[d.continuumEndpts.length - 2];
			right[x * 2 + 1] = d.continuumEndpts[d.continuumEndpts.length - 1];

			weight[x] = d.weight;
			// Exactly eight continuum constraints and two depth constraints are copied per
			// feature, and arraycopy throws if the source array is shorter.
			System.arraycopy(d.continuumConstrains, 0, cc, x * 8, 8);
			fitc[x] = d.fitConstraints;
			System.arraycopy(d.depthContains, 0, depc, x * 2, 2);
		}

		add(new RtParameterVector("leftpos", MicaEndMemberSetup.scale(left, scale)));
		add(new RtParameterVector("rightpos", MicaEndMemberSetup.scale(right, scale)));
		// rgb is added only when a colour table was given and it has an entry for this reference's
		// name.
		if (ldfColors != null)
		{
			Color color = ldfColors.get(microReference.name);
			if (color != null)
			{
				add(new RtParameterVector("rgb", new int[] { color.getRed(), color.getGreen(), color.getBlue() }));
			}
		}
		add(new RtParameterVector("featureweight", weight));
		add(new RtParameterVector("continuumconstraints", cc));
		add(new RtParameterVector("fitconstraints", fitc));
		add(new RtParameterVector("depthconstraints", depc));
		add(new RtParameterVector("weightedfitdepthconstraints", microReference.weightFitDepthConstains));

		List<NotFeature> notFeatures = microReference.notFeatures;
		// The count is added even when it is zero, but the combined not-feature vectors further
		// down are added only when at least one not-feature exists.
		add(new RtParameterScalar("numberOfNotFeatures", notFeatures.size()));

		double[] notFeatureLeft = new double[notFeatures.size() * 2];
		double[] notFeatureRight = new double[notFeatures.size() * 2];
		double[] notFeatureFitc = new double[notFeatures.size()];
		double[] notFeatureDepcRel = new double[notFeatures.size() * 2];
		double[] notFeatureDepcAbs = new double[notFeatures.size()];

		for (int x = 0; x < notFeatures.size(); x++)
		{
			// Per-item parameters are numbered from 1, so index 0 yields notFeature1wavelength and
			// notFeature1vector.
			String notFeatureName = "notFeature" + (x + 1);
			NotFeature d = notFeatures.get(x);
			GlobalNotFeature gnf = microCommandFileContent.globalNotFeatures.get(d.globalId);

			// A not-feature whose global id has no entry in the command file stops construction
			// with an unchecked exception.
			if (gnf == null)
			{
				throw new RuntimeException("Global feature with id = " + d.globalId + " is missing for not feature");
			}

			SpecprRecord notFeatureRecord = new SpecprRecord(data, gnf.record);
			double[] notFeatureWavelength =
				SpecprRecord.readData(data, new SpecprRecord(data, (int) notFeatureRecord.irwav));
			add(new RtParameterVector(notFeatureName + "wavelength", MicaEndMemberSetup.scale(notFeatureWavelength,
				scale)));
			double[] notFeatureVector = SpecprRecord.readData(data, notFeatureRecord);
			add(new RtParameterVector(notFeatureName + "vector", notFeatureVector));

			notFeatureLeft[x * 2] = gnf.continuumEndpts[0];
			notFeatureLeft[x * 2 + 1] = gnf.continuumEndpts[1];
			notFeatureRight[x * 2] = gnf.continuumEndpts[gnf.continuumEndpts.length - 2];
			notFeatureRight[x * 2 + 1] = gnf.continuumEndpts[gnf.continuumEndpts.length - 1];
			notFeatureFitc[x] = d.fitConstraints;
			// When relative or absolute depth constraints are absent, each slot they would fill is
			// set to -99.
			for (int y = 0; y < 2; y++)
			{
				if (d.relativeDepthContains != null)
				{
					notFeatureDepcRel[x * 2 + y] = d.relativeDepthContains[y];
				}
				else
				{
					notFeatureDepcRel[x * 2 + y] = -99;
				}
			}
			if (d.absolutDepthContains != null)
			{
				notFeatureDepcAbs[x] = d.absolutDepthContains[0];
			}
			else
			{
				notFeatureDepcAbs[x] = -99;
			}
		}

		if (notFeatures.size() > 0)
		{
			add(new RtParameterVector("notFeatureLeftPos", MicaEndMemberSetup.scale(notFeatureLeft, scale)));
			add(new RtParameterVector("notFeatureRightPos", MicaEndMemberSetup.scale(notFeatureRight, scale)));
			add(new RtParameterVector("notFeatureFitconstraints", notFeatureFitc));
			add(new RtParameterVector("notFeatureRelativeDepthconstraints", notFeatureDepcRel));
			add(new RtParameterVector("notFeatureAbsolutDepthconstraints", notFeatureDepcAbs));

			// Each slot starts at -99. It is replaced by the index of the global not-feature's
			// record in the command file's reference list only when the not-feature has relative
			// depth constraints, that record is not -99 and some reference has it.
			double[] notFeatureRelativeDepthConstraintRecord = new double[notFeatures.size()];
			Arrays.fill(notFeatureRelativeDepthConstraintRecord, -99);
			for (int x = 0; x < notFeatures.size(); x++)
			{
				NotFeature d = notFeatures.get(x);
				if (d.relativeDepthContains != null)
				{
					GlobalNotFeature gnf = microCommandFileContent.globalNotFeatures.get(d.globalId);
					if (gnf.record != -99)
					{
						int index =
							MicaEndMemberSetup.getReferenceIndexForNotFeature(microCommandFileContent.references,
								gnf.record);
						if (index >= 0)
						{
							notFeatureRelativeDepthConstraintRecord[x] = index;
						}
					}
				}
			}
			add(new RtParameterVector("notFeatureRelativeDepthConstraintRecord", notFeatureRelativeDepthConstraintRecord));
		}

		information.add("Title", microReference.title);
		information.add("Record", datRecord.number);
		information.add("Username", datRecord.username);
		information.add("Channels", datRecord.itchan);
		// Both dates are divided by 10 before conversion and are printed as yyyy-MM-dd through the
		// shared static formatter.
		information.add("Measured", sdf.format(MicaEndMemberSetup.getDate(datRecord.jdateb / 10)));
		information.add("Processed", sdf.format(MicaEndMemberSetup.getDate(datRecord.jdatea / 10)));
	}

	/**
	 * Gets the end member reference this end member setup is created from.
	 * 
	 * @return reference
	 */
	public EndMemberReference getEndMemberReference()
	{
		return endMemberReference;
	}

	/**
	 * A linear search that returns the first reference whose record matches, or -1 when none does.
	 */
	private static int getReferenceIndexForNotFeature(
		List<MicaReference> list,
		int record)
	{
		for (int x = 0; x < list.size(); x++)
		{
			if (list.get(x).record == record)
			{
				return x;
			}
		}
		return -1;
	}

	/**
	 * Scales the given double array in place with the given factor.
	 * 
	 * @param value
	 * @param scale
	 * @return the given array, scaled
	 */
	public static double[] scale(
		double[] value,
		double scale)
	{
		// The caller's array itself is changed and then returned, so anyone else holding that
		// array sees the scaled values.
		for (int x = 0; x < value.length; x++)
		{
			value[x] *= scale;
		}
		return value;
	}

	/**
	 * Gets date for micro julian format.
	 * 
	 * @param jd {@link double}
	 * @return {@link Date}
	 */
	public static Date getDate(
		double jd)
	{
		// Add 0.5 seconds to date calculation and omit with fractions of seconds
		jd += 1d / (24 * 60 * 60) / 2;
		// Truncation drops the fractional day, so the arithmetic below works on whole days only.
		int jdi = (int) jd;
		// The normal algorithm
		if (jdi >= 588829)
		{
			// From the threshold upward, 1 + X - X/4 days are added to the whole-day count before
			// the month and day arithmetic.
			int X = (int) (((double) jdi - 1867216.25) / 36524.25);
			jdi += 1 + X - (X / 4);
		}
		int B = jdi + 1524;
		int C = (int) ((double) 6680 + ((double) (B - 2439870) - 122.1) / 365.25);
		int D = 365 * C + (int) (C / 4);
		int E = (int) ((double) (B - D) / 30.6001);
		int d = B - D - (int) (30.6001 * E);
		int m = E - 1;
		// Month values above 12 wrap back, so 13 becomes 1 and 14 becomes 2.
		if (m > 12)
		{
			m -= 12;
		}
		int y = C - 4715;
		// For months after February the year is one less than C - 4715.
		if (m > 2)
		{
			--y;
		}
		// Years at or below zero are moved down by one more, so the result has no year zero; a
		// computed 0 becomes -1.
		if (y <= 0)
		{
			--y;
		}
		// GregorianCalendar months are zero based
		return new GregorianCalendar(y, m - 1, d).getTime();
	}

}

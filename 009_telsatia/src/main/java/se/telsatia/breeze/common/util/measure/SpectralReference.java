/*
 * Represents a white or dark spectral reference on top of a CachedRawFile, delegating header,
 * frame, file and write access to it. Frames are turned into matrices lazily by getMatrix and kept
 * for the life of the object, and each instance gets a fresh uid at construction. The concrete
 * subclasses fix the reference type, the reflectance (100 for white, 0 for dark) and the
 * measurement file location; the empty variants are built from empty frame lists.
 * CachedSpectralRawFile limits how many frames are read from disk. WhiteReference caches a pixel
 * mask computed against a dark reference until a dark reference with another uid is passed.
 */
package se.telsatia.breeze.common.util.measure;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.realtime.module.ValueCorrectionRtModule;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluateResult;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.mat.FloatMatrixArrayFromFrames;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FloatMatrixArrayFromRaw;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.hardware.Camera;

public abstract class SpectralReference implements RawFile
{
	public enum ReferenceType
	{
		White, Dark;

		public boolean isWhite()
		{
			return this == White;
		}
	}

	private final CachedRawFile rawFile;
	/**
	 * Filled on the first getMatrix call and never cleared.
	 */
	private FloatMatrix[] cachedMatrix;
	/**
	 * Taken per instance, so two objects over the same file still have different uids.
	 */
	private final String uid;

	public SpectralReference(final CachedRawFile rawFile)
	{
		this.rawFile = rawFile;
		uid = UniqueUID.getUniqueId();
	}
	
	/**
	 * Counts as compressed when a PNG thumbnail sits beside the file and the header reports
	 * exactly one frame.
	 */
	public boolean isCompressed()
	{
		return FileHelper.exists(thumbNailFile()) && header().frameCount().value == 1;
	}

	@Override
	public RawHeader header()
	{
		return rawFile.header();
	}

	@Override
	public ByteBuffer readRawHeader()
	{
		return rawFile.readRawHeader();
	}

	@Override
	public List<RawFrame> readFrames()
	{
		return rawFile.readFrames();
	}

	public RawFile rawFile()
	{
		return rawFile;
	}

	public abstract ReferenceType getReferenceType();

	/**
	 * Returns null for a reference built without a raw file.
	 */
	@Override
	public File file() {
		if (rawFile != null) {
			return rawFile.file();
		}
		return null;
	}

	public boolean fileExists()
	{
		return FileHelper.exists(rawFile);
	}

	/**
	 * Uses the same folder and base name as the raw file with a png extension, so a.raw gives
	 * a.png; with no raw file, a non-existing placeholder from FileHelper is returned.
	 */
	public File thumbNailFile()
	{
		if (!fileExists()) return FileHelper.newNonExistingFile();
		return new File(file().getParentFile(), FilenameUtils.removeExtension(file().getName()) + ".png");
	}

	// Return the IntegrationTime from the Reference file
	public IntegrationTime getIntegrationTime()
	{
		RawHeader.DescriptionData descriptionData = header().getDescriptionData();
		return descriptionData != null ? descriptionData.integrationTime : null;
	}

	/**
	 * The first call picks the source: frames already held in memory are converted one per frame,
	 * otherwise the file is read with the default reduce. The lock makes concurrent first calls
	 * build the array once, and every caller then gets the same array instance.
	 */
	public FloatMatrix[] getMatrix()
	{
		synchronized (this)
		{
			if (cachedMatrix == null)
			{
				if (RawFile.hasFrames(rawFile))
					cachedMatrix = new FloatMatrixArrayFromFrames(readFrames()).array();
				else
					cachedMatrix = new FloatMatrixArrayFromRaw(file(), header(), rawFile.getDefaultReduce()).getFrames();
			}
		}
		return cachedMatrix;
	}

	public abstract int reflectance();

	public abstract MeasurementFileLocation getFileLocation();

	public FrameListFromRaw.Reduce getReduce()
	{
		return rawFile.getReduce();
	}

	public void saveToDisk(final Measurement measurement, final Rectangle currentROI)
	{
		rawFile.write(measurement, "reference", currentROI);
	}

	public void saveToDisk(final File file)
	{
		// Creates missing parent folders so the write has a target folder.
		file.getParentFile().mkdirs();
		rawFile.write(file, "reference", null);
	}

	public ByteBuffer readMeasurementRawHeader()
	{
		return rawFile.readMeasurementRawHeader();
	}

	/**
	 * Without description data in the header, the status falls back to Good with all counts zero,
	 * so hasError then reports no error.
	 */
	public ReferenceStatus getStatus()
	{
		RawHeader.DescriptionData desc = header().getDescriptionData();
		return desc != null
				? desc.getReferenceStatus(getReferenceType().isWhite())
				: new ReferenceStatus(SpectralReferenceQuality.ReferenceState.Good, getReferenceType().isWhite());
	}

	/**
	 * A null reference adds nothing; only the SaturatedPixels count is looked at, not
	 * TotalSaturated, the state or the verification setting.
	 */
	public static void addWarnings(final SpectralReference reference, final List<EvaluateResult> warnings)
	{
		if (reference != null)
		{
			ReferenceStatus status = reference.getStatus();
			if (status.getSaturatedPixels() > 0)
			{
				warnings.add(new EvaluateResult("EM0005",
						"White reference has " + status.getSaturatedPixels() + " saturated pixels"));
			}
		}
	}

	public Date getDate()
	{
		return getReferenceDate(rawFile);
	}
	public String getUid()
	{
		return uid;
	}

	/**
	 * Try to read the timestamp from the raw header but fallback to file timestamp as
	 * last resort
	 */
	public static Date getReferenceDate(RawFile file)
	{
		// A missing file dates to now. Otherwise the header date wins, and the name-based
		// timestamp comes last, which itself falls back to the creation date.
		if (!FileHelper.exists(file))
		{
			return new Date();
		}

		RawHeader.DescriptionData desc = file.header().getDescriptionData();
		if (desc != null)
		{
			Date date = desc.getDate();
			if (date != null)
				return date;
		}

		return SpectralReferenceHelper.getReferenceFileTimeStamp(file.file());
	}

	/**
	 * Custom file cache for SpectralReference files to limit the number of frames if necessary
	 */
	public static class CachedSpectralRawFile extends CachedRawFile
	{
		/**
		 * Upper bound on the frames kept from disk, used to derive the reduction factor below.
		 */
		public static final int MaxFrames = 200;

		public CachedSpectralRawFile(Measurement measurement, MeasurementFileLocation fileLocation) throws FileNotFoundException
		{
			super(measurement, fileLocation);
		}
		public CachedSpectralRawFile(List<RawFrame> frames, RawHeader header, MeasurementFileLocation fileLocation)
		{
			super(frames, header, fileLocation);
		}
		public CachedSpectralRawFile(Measurement measurement, MeasurementFileLocation fileLocation, FrameListFromRaw.Reduce reduce) throws FileNotFoundException
		{
			super(measurement, fileLocation, reduce);
		}
		public CachedSpectralRawFile(File file)
		{
			super(file);
		}

		@Override
		public FrameListFromRaw.Reduce getDefaultReduce()
		{
			// Example: a header with 1000 frames gives a factor of 1000 / 200 = 5, while 150 or
			// 399 frames give 1 because of integer division and the lower bound of 1.
			int frameReduction = Math.max(1, header().frameCount().value / MaxFrames);
			return new FrameListFromRaw.Reduce(1, frameReduction);
		}
	}

	public static class WhiteReference extends SpectralReference
	{
		private FloatMatrix cachedPixelMaskMatrix;
		private String lastDarkReferenceUid;

		public WhiteReference(final Measurement measurement, final FrameListFromRaw.Reduce reduce) throws FileNotFoundException
		{
			super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.WhiteRef(), reduce));
		}
		public WhiteReference(final Measurement measurement) throws FileNotFoundException
		{
			super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.WhiteRef()));
		}
		public WhiteReference(final Camera camera, final List<RawFrame> frames)
		{
			super(new CachedSpectralRawFile(frames, new RawHeader(camera), new MeasurementFileLocation.WhiteRef()));
			// Only cameras that implement WhiteReferenceIntensity put a reference target into the
			// new header.
			if (camera instanceof Camera.WhiteReferenceIntensity) {
				header().setReferenceTarget(((Camera.WhiteReferenceIntensity) camera).getReferenceTarget());
			}
		}
		public WhiteReference(final List<RawFrame> frames)
		{
			super(new CachedSpectralRawFile(frames, new RawHeader(), new MeasurementFileLocation.WhiteRef()));
		}
		public WhiteReference(final List<RawFrame> frames, final RawHeader cameraState)
		{
			super(new CachedSpectralRawFile(frames, cameraState, new MeasurementFileLocation.WhiteRef()));
		}
		public WhiteReference(final File file)
		{
			super(new CachedSpectralRawFile(file));
		}

		@Override
		public ReferenceType getReferenceType()
		{
			return ReferenceType.White;
		}

		@Override
		public int reflectance()
		{
			return 100;
		}

		public RtReferenceTarget getReferenceTarget()
		{
			return header().getReferenceTarget();
		}

		@Override
		public MeasurementFileLocation getFileLocation()
		{
			return new MeasurementFileLocation.WhiteRef();
		}
		
		/**
		 * Recomputes when nothing is cached or the dark reference uid differs from the last one
		 * used; since uids are per instance, a new DarkReference object over the same file also
		 * forces a recompute. lastDarkReferenceUid is null only while the cache is null, so the
		 * equals call never runs on null.
		 */
		public FloatMatrix getOrCalculatePixelMaskMatrix(DarkReference darkReference)
		{
			String darkReferenceUid = darkReference.getUid();
			if (this.cachedPixelMaskMatrix == null || !this.lastDarkReferenceUid.equals(darkReferenceUid))
			{
				this.cachedPixelMaskMatrix = ValueCorrectionRtModule.PixelMaskCalculator
						.calculatePixelMaskMatrix(getMatrix(), darkReference.getMatrix());
				this.lastDarkReferenceUid = darkReferenceUid;
			}
			return cachedPixelMaskMatrix;
		}
	}

	/**
	 * Reports itself empty although it is an ordinary white reference over an empty frame list.
	 */
	public static class EmptyWhiteReference extends WhiteReference
	{
		public EmptyWhiteReference()
		{
			super(new ArrayList<>());
		}

		@Override
		public boolean isEmpty()
		{
			return true;
		}
	}

	public static class DarkReference extends SpectralReference
	{
		public DarkReference(final Measurement measurement, final FrameListFromRaw.Reduce reduce) throws FileNotFoundException
		{
			super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.DarkRef(), reduce));
		}
		public DarkReference(final Measurement measurement) throws FileNotFoundException
		{
			super(new CachedSpectralRawFile(measurement, new MeasurementFileLocation.DarkRef()));
		}
		public DarkReference(final Camera camera, final List<RawFrame> frames)
		{
			super(new CachedSpectralRawFile(frames, new RawHeader(camera), new MeasurementFileLocation.DarkRef()));
		}
		/**
		 * Uses a default RawHeader, as the frame-list-only white constructor does.
		 */
		public DarkReference(final List<RawFrame> frames)
		{
			this(frames, new RawHeader());
		}
		public DarkReference(final List<RawFrame> frames, final RawHeader cameraState)
		{
			super(new CachedSpectralRawFile(frames, cameraState, new MeasurementFileLocation.DarkRef()));
		}
		public DarkReference(final File file)
		{
			super(new CachedSpectralRawFile(file));
		}

		@Override
		public ReferenceType getReferenceType()
		{
			return ReferenceType.Dark;
		}

		@Override
		public int reflectance()
		{
			return 0;
		}

		@Override
		public MeasurementFileLocation getFileLocation()
		{
			return new MeasurementFileLocation.DarkRef();
		}
	}

	/**
	 * Dark counterpart of EmptyWhiteReference, reporting empty over an empty frame list.
	 */
	public static class EmptyDarkReference extends DarkReference
	{
		public EmptyDarkReference()
		{
			super(new ArrayList<>());
		}

		@Override
		public boolean isEmpty()
		{
			return true;
		}
	}
}

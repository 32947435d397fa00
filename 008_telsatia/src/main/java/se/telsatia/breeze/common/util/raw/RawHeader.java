/*
 * Holds the dimensions, data layout, band naming, georeferencing and free-text description of a
 * raw image cube, either supplied through a constructor or loaded lazily from a header file. The
 * File-only constructor and reload() set needsRead; the first accessor that calls readIfNeeded()
 * then parses the file once through an RtHdrParser and fills every field it reads before
 * returning. Headers are written through RawFileHeaderWriter, either back to the current file
 * (save) or to a header found beside a raw file (writeByRaw). Static helpers pair raw and header
 * files by name, and DescriptionData reparses the description text as a second key = value header.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceConvertTo;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.raw.RawFile.ImageOption;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.HdrByteOrder;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.util.raw.HySpexHeader;
import se.telsatia.map.common.error.Logg;

public class RawHeader
{
	/**
	 * When true, the next readIfNeeded() parses file and overwrites each field it reads; it is
	 * cleared only after a whole parse succeeds.
	 */
	private boolean needsRead = false;
	/**
	 * Set only when the header carries map info, coordinate system string and pixel size together.
	 */
	private boolean hasGisData = false;
	private File file;
	private FrameCount frameCount;
	private BandCount bandCount;
	private PixelWidth pixelWidth;
	private RgbBands rgbBands;
	/**
	 * Default for headers built in memory; replaced by the interleave entry when a file is parsed.
	 */
	private RtInterleave interleave = RtInterleave.BIL;
	private BandNames bandNames;
	private DataSize dataSize;
	private String description;
	private HdrByteOrder byteOrder = HdrByteOrder.Default();
	private long headerOffset = 0;
	private RtReferenceTarget referenceTarget;
	/**
	 * Comma-split entries of the map info value, or null when that key is absent.
	 */
	private String[] mapInfo;
	/**
	 * Parser from the last read, kept so getParser() and getDataIgnoreValues() can query keys that
	 * have no field here.
	 */
	private RtHdrParser parser;
	private int xStart;
	private int yStart;
	private BandNames spectraNames;
	/**
	 * Null unless the parsed header has a data gain values entry.
	 */
	private float[] dataGainValues;
	private double easting;
	private double northing;
	private String crsName;
	private double xResolution;
	private double yResolution;
	private String mapUnits;
	private String datum;

	/**
	 * Defaults the sample size to DataSize.SHORT_2 and leaves file, RGB bands and band names null.
	 */
	public RawHeader(FrameCount frameCount, BandCount bandCount, PixelWidth pixelWidth)
	{
		this(frameCount, bandCount, pixelWidth, DataSize.SHORT_2);
	}

	public RawHeader(FrameCount frameCount, BandCount bandCount, PixelWidth pixelWidth, DataSize dataSize)
	{
		this(null, frameCount, bandCount, pixelWidth, dataSize, null, null);
	}

	public RawHeader(File file, FrameCount frameCount, BandCount bandCount, PixelWidth pixelWidth, DataSize dataSize, RgbBands rgbBands,
		BandNames bandNames)
	{
		this.file = file;
		this.frameCount = frameCount;
		this.bandCount = bandCount;
		this.pixelWidth = pixelWidth;
		this.dataSize = dataSize;
		this.rgbBands = rgbBands;
		this.bandNames = bandNames;
	}

	/**
	 * Copies layout from the camera, but frameCount stays null and must be set before
	 * getTotalSize(), which dereferences it.
	 */
	public RawHeader(Camera camera)
	{
		this.bandCount = camera.getBandCount();
		this.pixelWidth = camera.getWidth();
		this.rgbBands = camera.getRgbBands();
		this.bandNames = camera.getBandNames();
		this.dataSize = camera.getDataSize();
	}

	/**
	 * Defers parsing, so nothing is read until the first accessor that calls readIfNeeded().
	 */
	public RawHeader(File file)
	{
		this.file = file;
		this.needsRead = true;
	}

	public RawHeader()
	{
		this.needsRead = false;
	}

	/**
	 * Maps the HySpex frame, spectral and spatial sizes onto lines, bands and samples; the data
	 * size is fixed at DataSize.DOUBLE_8.
	 */
	public RawHeader(HySpexHeader obj)
	{
		this.frameCount = new FrameCount(obj.numberOfFrames);
		this.bandCount = new BandCount(obj.spectralSize);
		this.pixelWidth = new PixelWidth(obj.spatialSize);
		this.dataSize = DataSize.DOUBLE_8;
		this.rgbBands = new RgbBands(obj.defaultR, obj.defaultG, obj.defaultB);
		this.bandNames = obj.getBandNames();
	}

	public void setNeedsRead(boolean needsRead)
	{
		this.needsRead = needsRead;
	}

	/**
	 * readIfNeeded() runs before the assignment so a later lazy parse cannot overwrite the reduced
	 * sizes; the setters below keep the same order for the same reason.
	 */
	public void setReducedSize(FrameCount frameCount, PixelWidth pixelWidth)
	{
		readIfNeeded();
		this.frameCount = frameCount;
		this.pixelWidth = pixelWidth;
	}

	public void setDataSize(DataSize dataSize)
	{
		readIfNeeded();
		this.dataSize = dataSize;
	}

	public DataSize dataSize()
	{
		readIfNeeded();
		return dataSize;
	}

	public void setPixelWidth(PixelWidth pixelWidth)
	{
		readIfNeeded();
		this.pixelWidth = pixelWidth;
	}

	public PixelWidth pixelWidth()
	{
		readIfNeeded();
		return pixelWidth;
	}

	public void setFrameCount(FrameCount frameCount)
	{
		readIfNeeded();
		this.frameCount = frameCount;
	}

	public FrameCount frameCount()
	{
		readIfNeeded();
		return frameCount;
	}

	public void setInterleave(RtInterleave interleave)
	{
		readIfNeeded();
		this.interleave = interleave;
	}

	public RtInterleave interleave()
	{
		readIfNeeded();
		return interleave;
	}

	public BandCount bandCount()
	{
		readIfNeeded();
		return bandCount;
	}

	public BandNames bandNames()
	{
		readIfNeeded();
		return bandNames;
	}

	/**
	 * Samples × lines × bands.
	 */
	public long getTotalSize()
	{
		readIfNeeded();
		// The first factor is cast to long so the product is computed in 64 bits, e.g. 1024
		// samples × 100000 lines × 300 bands = 30,720,000,000, well beyond int range.
		return (long) pixelWidth.value * frameCount.value * bandCount.value;
	}

	public BandNames spectraNames()
	{
		readIfNeeded();
		return spectraNames;
	}

	public float[] dataGainValues()
	{
		readIfNeeded();
		return dataGainValues;
	}

	public double easting()
	{
		readIfNeeded();
		return easting;
	}

	public double northing()
	{
		readIfNeeded();
		return northing;
	}

	public String crsName()
	{
		readIfNeeded();
		return crsName;
	}

	public double xResolution()
	{
		readIfNeeded();
		return xResolution;
	}

	public double yResolution()
	{
		readIfNeeded();
		return yResolution;
	}

	public String mapUnits()
	{
		readIfNeeded();
		return mapUnits;
	}

	public String datum()
	{
		readIfNeeded();
		return datum;
	}

	public void setBandNames(BandNames bandNames)
	{
		readIfNeeded();
		this.bandNames = bandNames;
	}

	public RgbBands rgbBands()
	{
		readIfNeeded();
		return rgbBands;
	}

	public void setRgbBands(RgbBands rgbBands)
	{
		readIfNeeded();
		this.rgbBands = rgbBands;
	}

	public void setDescription(String description)
	{
		readIfNeeded();
		this.description = description;
	}

	public String getDescription()
	{
		readIfNeeded();
		return description;
	}

	public long getHeaderOffset()
	{
		readIfNeeded();
		return headerOffset;
	}

	public void setHeaderOffset(long headerOffset)
	{
		readIfNeeded();
		this.headerOffset = headerOffset;
	}

	public HdrByteOrder getByteOrder()
	{
		return byteOrder;
	}

	public void setReferenceTarget(RtReferenceTarget referenceTarget)
	{
		readIfNeeded();
		this.referenceTarget = referenceTarget;
	}

	public RtReferenceTarget getReferenceTarget()
	{
		readIfNeeded();
		return referenceTarget;
	}

	public String[] getMapInfo()
	{
		readIfNeeded();
		return mapInfo;
	}

	/**
	 * True once a parsed header supplied map info; the array is null when the key was absent.
	 */
	public boolean hasMapInfo()
	{
		var mi = getMapInfo();
		return mi != null ? mi.length > 0 : false;
	}

	public boolean hasGisData()
	{
		readIfNeeded();
		return hasGisData;
	}

	/**
	 * Does not trigger a read, so the header file can be located before it is parsed.
	 */
	public File file()
	{
		return file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public int getXstart()
	{
		readIfNeeded();
		return xStart;
	}

	public void setxStart(int xStart)
	{
		this.xStart = xStart;
	}

	public int getYstart()
	{
		readIfNeeded();
		return yStart;
	}

	public void setyStart(int yStart)
	{
		this.yStart = yStart;
	}

	/**
	 * Writes a header beside rawFileName from the passed dimensions, description and offset plus
	 * this object's band names, data size, RGB bands, interleave, byte order, reference target and
	 * start offsets, then adopts only the new band count, width and frame count in memory.
	 */
	public void writeByRaw(File rawFileName, BandCount bandCount, PixelWidth pixelWidth, FrameCount frameCount, String description,
		ExtraHeaderValues extraValues, long offset)
	{
		readIfNeeded();
		var headerFileName = findHeaderFileByRaw(rawFileName);
		new RawFileHeaderWriter().writeHeader(headerFileName, bandCount, pixelWidth, bandNames, dataSize, rgbBands, frameCount, interleave,
			byteOrder, description, referenceTarget, offset, xStart, yStart, extraValues);

		this.bandCount = bandCount;
		this.pixelWidth = pixelWidth;
		this.frameCount = frameCount;
	}

	public void save()
	{
		save(null);
	}

	/**
	 * Goes through the accessors so a lazily loaded header is parsed before it is written back to
	 * file(); save() passes null for extraValues.
	 */
	public void save(ExtraHeaderValues extraValues)
	{
		new RawFileHeaderWriter().writeHeader(file(), bandCount(), pixelWidth(), bandNames(), dataSize(), rgbBands(), frameCount(), interleave(),
			getByteOrder(), getDescription(), getReferenceTarget(), getHeaderOffset(), getXstart(), getYstart(), extraValues);
	}

	/**
	 * Returns a lazy header whose file is neither checked nor parsed until a field is read.
	 */
	public static RawHeader findByRaw(File rawFileName)
	{
		var headerFileName = findHeaderFileByRaw(rawFileName);
		return new RawHeader(headerFileName);
	}

	/**
	 * Tries the getHeaderFileByRaw name first, then the raw file's full name with .hdr appended;
	 * if neither exists the first candidate is still returned, so callers must check exists(). A
	 * null raw file gives null.
	 */
	public static File findHeaderFileByRaw(File rawFileName)
	{
		if (rawFileName != null)
		{
			var headerFileName = getHeaderFileByRaw(rawFileName);

			if (!headerFileName.exists())
			{
				// Alternative header name
				var altHdr1 = new File(rawFileName.getParentFile(), rawFileName.getName() + ".hdr");

				if (altHdr1.exists())
					headerFileName = altHdr1;
			}
			return headerFileName;
		}
		else
			return null;
	}

	public static File getHeaderFileByRaw(File rawFileName)
	{
		return new File(rawFileName.getParentFile(), FileHelper.getFileName(rawFileName) + ".hdr");
	}

	/**
	 * Tries the header's FileHelper.getFileName base with .raw, then with no extension, and
	 * returns the first that exists or null.
	 */
	public static File findRawFileByHeader(File headerFileName)
	{
		for (String ext : new String[]
		{ ".raw", "" })
		{
			var rawFileName = new File(headerFileName.getParentFile(), FileHelper.getFileName(headerFileName) + ext);

			if (rawFileName.exists())
				return rawFileName;
		}

		return null;
	}

	/**
	 * Overridable hook: readIfNeeded() obtains its parser only through this method.
	 */
	protected RtHdrParser createParser() throws IOException
	{
		return new RtHdrParser(file);
	}

	/**
	 * After a read, returns that read's parser; for a header never read from a file it returns an
	 * empty parser, so contains() is false for every key.
	 */
	public RtHdrParser getParser()
	{
		readIfNeeded();

		if (parser == null)
			parser = new RtHdrParser();

		return parser;
	}

	/**
	 * Forces a fresh parse even after an earlier read, replacing in-memory edits to every field
	 * the parse assigns.
	 */
	public void reload()
	{
		needsRead = true;
		readIfNeeded();
	}

	public void readIfNeeded()
	{
		if (needsRead)
		{
			try
			{
				parser = createParser();
				frameCount = new FrameCount(parser.getInt("lines"));
				bandCount = new BandCount(parser.getInt("bands"));
				pixelWidth = new PixelWidth(parser.getInt("samples"));
				rgbBands = RgbBands.fromEvinceDefaultBands(parser.getIntArray("default bands"));
				interleave = RtInterleave.parse(parser.get("interleave"));

				// wavelength takes precedence over band names; if neither exists bandNames keeps
				// its earlier value, and only a null value falls back to index-based names.
				if (parser.contains("wavelength"))
					bandNames = BandNames.fromEvinceLayerNames(parser.getArray("wavelength"));
				else if (parser.contains("band names"))
					bandNames = BandNames.fromEvinceLayerNames(parser.getArray("band names"));

				if (bandNames == null)
					bandNames = BandNames.fromIndex(bandCount.value);

				// RGB defaults are derived only when fromEvinceDefaultBands gave null, and only
				// after bandNames is settled, because fromBandCount uses it.
				if (rgbBands == null)
					rgbBands = RgbBands.fromBandCount(bandCount, bandNames);

				if (parser.contains("spectra names"))
					spectraNames = BandNames.fromEvinceLayerNames(parser.getArray("spectra names"));

				if (parser.contains("data gain values"))
					dataGainValues = parser.getFloatArray("data gain values");

				// The numeric data type code is turned into a sample size by RtHdrDataType before
				// it is mapped to a DataSize.
				dataSize = DataSize.fromEvinceDataSize(new RtHdrDataType(parser.getInt("data type")).getSampleSize());
				description = parser.get("description");

				// Optional keys leave the field unchanged when absent, so defaults such as
				// headerOffset 0 and HdrByteOrder.Default() survive.
				if (parser.contains("header offset"))
					headerOffset = parser.getLong("header offset");

				if (parser.contains("byte order"))
					byteOrder = new HdrByteOrder(parser.getInt("byte order"));

				if (parser.contains("x start"))
					xStart = parser.getInt("x start");

				if (parser.contains("y start"))
					yStart = parser.getInt("y start");

				// Georeferencing is filled only when all three keys are present; otherwise
				// easting, northing and the other map fields and hasGisData keep their earlier
				// values.
				if (parser.contains("coordinate system string") && parser.contains("map info") && parser.contains("pixel size"))
				{
					var helper = EnviGeoHelper.parse(parser.get("map info"), parser.get("coordinate system string"), parser.get("pixel size"));
					easting = helper.getEasting();
					northing = helper.getNorthing();
					crsName = helper.getCrsName();
					mapUnits = helper.getUnits();
					xResolution = helper.getPixelSizeX();
					yResolution = helper.getPixelSizeY();
					datum = helper.getDatum();

					hasGisData = true;
				}

				// Called whether or not the key exists, so fromHdr receives null when it is
				// absent.
				referenceTarget = RtReferenceTarget.fromHdr(parser.getFloatArray("reference target"));
				
				// The scale factor and background are folded into the description as Scaling, Data
				// format and background value, the names getScaling(), getDataFormat() and
				// getDataIgnoreValues() look up when they reparse it; parser keys are matched
				// case-insensitively.
				if (parser.contains("reflectance scale factor"))
				{
					var d = new Description(description);
					
					d.set("Scaling", parser.get("reflectance scale factor"));
					d.set("Data format", ReferenceConvertTo.Reflectance.name());
					
					description = d.toString();
				}	
				
				if (parser.contains("background"))
				{
					var d = new Description(description);
					
					d.set("background value", parser.get("background"));
					
					description = d.toString();
				}

				mapInfo = parser.getArray("map info");

				// Cleared last, so a failed parse leaves needsRead set and the next accessor tries
				// again.
				needsRead = false;
			}
			catch (IOException ex)
			{
				// Wrapped unchecked so that none of the accessors need a throws clause.
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Reparses the description on each call and falls back to ImageOption.Default() when there is
	 * no description or no image option.
	 */
	public ImageOption getImageOption()
	{
		var data = getDescriptionData();
		return data != null && data.imageOption != null ? data.imageOption : ImageOption.Default();
	}

	/**
	 * Treats the description string as a nested header, building a new parser on each call; null
	 * when there is no description.
	 */
	public DescriptionData getDescriptionData()
	{
		String description = getDescription();

		if (description == null)
			return null;

		var parser = new RtHdrParser(description);

		return new DescriptionData(parser);
	}

	/**
	 * A scaling of exactly 1.0 counts as no scaling.
	 */
	public boolean hasScaling()
	{
		var scaling = getScaling();

		return scaling != null && scaling != 1.0;
	}

	/**
	 * Reads scaling from the reparsed description through getValue; null when there is no
	 * description or no scaling key.
	 */
	public Double getScaling()
	{
		String description = getDescription();

		if (description == null)
			return null;

		var parser = new RtHdrParser(description);

		if (parser.contains("scaling"))
			return parser.getValue("scaling");

		return null;
	}

	/**
	 * Collects at most two values, the header's data ignore value and then the description's
	 * background value.
	 */
	public List<Float> getDataIgnoreValues()
	{
		var list = new ArrayList<Float>();
		// For a header never read from a file this parser is empty, so only the description can
		// contribute.
		var hdrParser = getParser();

		if (hdrParser.contains("data ignore value"))
			list.add(hdrParser.getFloat("data ignore value"));

		var desc = getDescription();

		if (desc != null)
		{
			var parser = new RtHdrParser(desc);

			if (parser.contains("background value"))
			{
				// With m = DataSize.SHORT_2.maxSize(), -1 maps to m and -2 to m - 1, while
				// non-negative values pass through unchanged.
				float v = parser.getFloat("background value");

				// If value is negative, calculate signed 2 complement
				if (v < 0)
					v = DataSize.SHORT_2.maxSize() + (v + 1);

				list.add(v);
			}
		}

		return list;
	}

	/**
	 * Typed view of a description string parsed as key = value pairs.
	 */
	public static class DescriptionData
	{
		/**
		 * Accepts yyyy-MM-dd HH:mm:ss followed by a dot and one to four fraction digits, using
		 * root-locale rules.
		 */
		private final static DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss") //
			.appendLiteral('.').appendFraction(ChronoField.NANO_OF_SECOND, 1, 4, false).toFormatter(Locale.ROOT);

		public String cameraName;
		public String cameraType;
		public int cameraId;
		public IntegrationTime integrationTime;
		public Temperature temperature;
		public File origFile;
		public String date;
		public ReferenceConvertTo dataFormat = ReferenceConvertTo.None;
		public ImageOption imageOption = ImageOption.Default();
		private final RtHdrParser parser;

		public DescriptionData()
		{
			parser = null;
		}

		/**
		 * Camera name, type, id, temperature and date are read only when the runtime marker key is
		 * present, while integration time, origfile, image option and data format are read
		 * regardless; any exception is logged and the fields already parsed are kept.
		 */
		public DescriptionData(RtHdrParser parser)
		{
			this.parser = parser;

			try
			{
				if (parser.contains("telsatia - breeze runtime"))
				{
					cameraName = parser.get("camera name");
					cameraType = parser.get("camera type");

					if (parser.contains("camera id"))
						cameraId = parser.getInt("camera id");

					if (parser.contains("temperature"))
						temperature = new Temperature(parser.getFloat("temperature"));

					if (parser.contains("date"))
						date = parser.get("date");
				}

				if (parser.contains("integration time"))
					integrationTime = new IntegrationTime(parser.getFloat("integration time"));

				if (parser.contains("origfile"))
					origFile = new File(parser.get("origfile").trim());

				if (parser.contains("image option"))
					imageOption = ImageOption.parse(parser.get("image option").trim());

				// Passes None as the fallback used when the data format entry is missing or not
				// recognized.
				dataFormat = ReferenceConvertTo.parse(parser.get("data format"), ReferenceConvertTo.None);
			}
			catch (Exception e)
			{
				Logg.error("Cannot parse description data", e);
			}
		}

		public RtHdrParser getParser()
		{
			return parser;
		}

		/**
		 * Needs the parser constructor, since the no-argument DescriptionData keeps a null parser.
		 */
		public ReferenceStatus getReferenceStatus(boolean hyperspectral)
		{
			return new ReferenceStatus(parser.getHeader(), hyperspectral);
		}

		/**
		 * The regex turns three or four fraction digits after a colon into dot form, so
		 * 10:20:30:123 becomes 10:20:30.123, before parsing in the system default zone; text that
		 * still fails to parse yields null.
		 */
		public Date getDate()
		{
			if (date != null)
			{
				try
				{
					var d = LocalDateTime
					 .parse(date.replaceFirst("(\\d{2}:\\d{2}:\\d{2})[:.](\\d{3,4})$", "$1.$2"), formatter);
					return Date
					.from(d.atZone(ZoneId.systemDefault()).toInstant());
				}
				catch (DateTimeParseException e)
				{
					return null;
				}
			}

			return null;
		}
	}

	/**
	 * Returns None when there is no description or no parsed data format.
	 */
	public ReferenceConvertTo getDataFormat()
	{
		var data = getDescriptionData();
		return data != null && data.dataFormat != null ? data.dataFormat : ReferenceConvertTo.None;
	}

	public File getOrigFile()
	{
		var data = getDescriptionData();
		return data != null && data.origFile != null ? data.origFile : null;
	}

	/**
	 * Compares only width and band count, so headers with different frame counts still match.
	 */
	public boolean equalDimension(RawHeader obj)
	{
		return pixelWidth().equals(obj.pixelWidth()) && bandCount().equals(obj.bandCount());
	}
}

/*
 * Holds the fields of an ENVI-style header. A header is either built directly from counts, a
 * camera or a HySpex header, or loaded lazily from a .hdr file through RtHdrParser. Constructors
 * that take a file set needsRead, and nearly every getter and setter calls readIfNeeded first.
 * Parsing therefore always happens before a field is read or overwritten, so a later parse cannot
 * replace a value the caller set. Static helpers map between raw file names and header file names.
 * Saving goes through RawFileHeaderWriter. The free-text description can itself be parsed as
 * key/value text into DescriptionData.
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
import java.util.Date;
import java.util.Locale;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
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

public class RawHeader {

  private File file;
  // Read data
  private boolean needsRead = false;
  // Mandatory fields
  private FrameCount numberOfFrames;
  private BandCount spectralSize;
  private PixelWidth spatialSize;
  private RgbBands rgbBands;
  /**
   * This default stays in place until a parse or setInterleave replaces it.
   */
  private RtInterleave interleave = RtInterleave.BIL;
  private BandNames bandNames;
  private DataSize dataSize;
  // Optional fields
  private String description;
  private HdrByteOrder byteOrder = HdrByteOrder.Default();
  private long headerOffset = 0;
  private RtReferenceTarget referenceTarget;
  private String[] mapInfo;

  private RtHdrParser parser;
  private int xStart;
  private int yStart;

  private BandNames spectraNames;
  private float[] dataGainValues;

  /**
   * Uses two-byte samples (DataSize.SHORT_2) as the default data size.
   */
  public RawHeader(FrameCount numberOfFrames, BandCount spectralSize, PixelWidth spatialSize) {
    this(numberOfFrames, spectralSize, spatialSize, DataSize.SHORT_2);
  }

  public RawHeader(FrameCount numberOfFrames, BandCount spectralSize, PixelWidth spatialSize, DataSize dataSize) {
    // Creates a header with no file, RGB bands or band names, so there is nothing to parse.
    this(null, numberOfFrames, spectralSize, spatialSize, dataSize, null, null);
  }

  public RawHeader(File file, FrameCount numberOfFrames, BandCount spectralSize, PixelWidth spatialSize, DataSize dataSize, RgbBands rgbBands, BandNames bandNames) {
    this.file = file;
    this.numberOfFrames = numberOfFrames;
    this.spectralSize = spectralSize;
    this.spatialSize = spatialSize;
    this.dataSize = dataSize;
    this.rgbBands = rgbBands;
    this.bandNames = bandNames;
  }

  /**
   * Leaves the frame count unset. getTotalSize needs it set first, through setFrameCount,
   * setReducedSize or writeByRaw.
   */
  public RawHeader(Camera camera) {
    spectralSize = camera.getBandCount();
    spatialSize = camera.getWidth();
    rgbBands = camera.getRgbBands();
    bandNames = camera.getBandNames();
    dataSize = camera.getDataSize();
  }

  /**
   * Only records the path. Parsing is deferred to the first accessor.
   */
  public RawHeader(File hdrFile) {
    this.file = hdrFile;
    needsRead = true;
  }

  public RawHeader() {
    needsRead = false;
  }

  /**
   * The data size is always FLOAT_4, whatever the HySpex header contains.
   */
  public RawHeader(HySpexHeader header) {
    this.numberOfFrames = new FrameCount(header.numberOfFrames);
    this.spectralSize = new BandCount(header.spectralSize);
    this.spatialSize = new PixelWidth(header.spatialSize);
    this.dataSize = DataSize.FLOAT_4;
    this.rgbBands = new RgbBands(header.defaultR, header.defaultG, header.defaultB);
    this.bandNames = header.getBandNames();
  }

  public void setNeedsRead(boolean needsRead) {
    this.needsRead = needsRead;
  }

  public void setReducedSize(FrameCount newNumberOfFrames, PixelWidth newSpatialSize) {
    readIfNeeded();
    numberOfFrames = newNumberOfFrames;
    spatialSize = newSpatialSize;
  }

  public void setDataSize(DataSize dataSize) {
    readIfNeeded();
    this.dataSize = dataSize;
  }

  public DataSize dataSize() {
    readIfNeeded();
    return dataSize;
  }

  public void setPixelWidth(PixelWidth width) {
    readIfNeeded();
    spatialSize = width;
  }

  public PixelWidth pixelWidth() {
    readIfNeeded();
    return spatialSize;
  }

  public void setFrameCount(FrameCount frameCount) {
    readIfNeeded();
    numberOfFrames = frameCount;
  }

  public FrameCount frameCount() {
    readIfNeeded();
    return numberOfFrames;
  }

  public void setInterleave(RtInterleave interleave) {
    readIfNeeded();
    this.interleave = interleave;
  }

  public RtInterleave interleave() {
    readIfNeeded();
    return interleave;
  }

  public BandCount bandCount() {
    readIfNeeded();
    return spectralSize;
  }

  public BandNames bandNames() {
    readIfNeeded();
    return bandNames;
  }
  
  /**
   * Samples × lines × bands.
   */
  public long getTotalSize() {
    readIfNeeded();
    // Casting the first operand makes the whole product long. For example, 1024 samples × 10000
    // lines × 300 bands = 3,072,000,000, which would overflow an int.
    return (long) spatialSize.value * numberOfFrames.value * spectralSize.value;
  }
  
  public BandNames spectraNames() {
    readIfNeeded();
    return spectraNames;
  }
  
  public float[] dataGainValues() {
    readIfNeeded();
    return dataGainValues;
  }

  public void setBandNames(BandNames newBandNames) {
    readIfNeeded();
    this.bandNames = newBandNames;
  }

  public RgbBands rgbBands() {
    readIfNeeded();
    return rgbBands;
  }

  public void setRgbBands(RgbBands rgbBands) {
    readIfNeeded();
    this.rgbBands = rgbBands;
  }

  public void setDescription(String description) {
    readIfNeeded();
    this.description = description;
  }

  public String getDescription() {
    readIfNeeded();
    return description;
  }

  public long getHeaderOffset() {
    readIfNeeded();
    return headerOffset;
  }

  public void setHeaderOffset(long headerOffset) {
    readIfNeeded();
    this.headerOffset = headerOffset;
  }
  
  public HdrByteOrder getByteOrder() {
    // Returns the field without calling readIfNeeded. In save, it is reached only after earlier
    // getters have already triggered the parse.
    return byteOrder;
  }

  public void setReferenceTarget(RtReferenceTarget percent) {
    readIfNeeded();
    this.referenceTarget = percent;
  }

  public RtReferenceTarget getReferenceTarget() {
    readIfNeeded();
    return referenceTarget;
  }

  public String[] getMapInfo() {
    readIfNeeded();
    return mapInfo;
  }
  
  public boolean hasMapInfo() {
    String[] mapInfo = getMapInfo();
    // A null map info and an empty one both count as absent.
    return mapInfo != null ? mapInfo.length > 0 : false;
  }

  public File file() {
    return file;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public int getXstart() {
    readIfNeeded();
    return xStart;
  }

  public void setxStart(int xStart) {
    this.xStart = xStart;
  }

  public int getYstart() {
    readIfNeeded();
    return yStart;
  }

  public void setyStart(int yStart) {
    this.yStart = yStart;
  }

  /**
   * Writes the header next to rawFile using this object's names, data size, RGB bands, interleave
   * and reference target, but the caller's shape and offset. It then stores the shape, so this
   * object matches the written file. The file, description and headerOffset fields are left
   * unchanged.
   */
  public void writeByRaw(File rawFile, BandCount bandCount, PixelWidth pixelCount, FrameCount frameCount, String
      description, ExtraHeaderValues extraHeaderValues, long headerOffset) {
    readIfNeeded();
    File hdr = findHeaderFileByRaw(rawFile);
    RawFileHeaderWriter writer = new RawFileHeaderWriter();
    writer.writeHeader(hdr, bandCount, pixelCount, bandNames, dataSize, rgbBands, frameCount, interleave, byteOrder,
        description, referenceTarget, headerOffset, xStart, yStart, extraHeaderValues);
    this.spectralSize = bandCount;
    this.spatialSize = pixelCount;
    this.numberOfFrames = frameCount;
  }

  public void save() {
    save(null);
  }

  public void save(ExtraHeaderValues extraHeaderValues) {
    RawFileHeaderWriter writer = new RawFileHeaderWriter();
    // Each getter triggers readIfNeeded, so a file-backed header is parsed first and then written
    // back with the same values.
    writer.writeHeader(file(), bandCount(), pixelWidth(), bandNames(), dataSize(),
        rgbBands(), frameCount(), interleave(), getByteOrder(), getDescription(),
        getReferenceTarget(), getHeaderOffset(), getXstart(), getYstart(), extraHeaderValues);
  }

  public static RawHeader findByRaw(final File rawFile) {
    return new RawHeader(findHeaderFileByRaw(rawFile));
  }

  /**
   * Returns null for a null raw file. If neither candidate exists, it returns the first candidate
   * even though that file is missing.
   */
  public static File findHeaderFileByRaw(final File rawFile) {
    if (rawFile != null) {
      final File hdrFile = getHeaderFileByRaw(rawFile);
      if (!hdrFile.exists()) {
        // header named after the full raw file name, extension included
        File h =new File(rawFile.getParentFile(), rawFile.getName() + ".hdr");
        if (h.exists()) {
          return h;
        }
      }
      return hdrFile;
    }
    return null;
  }

  public static File getHeaderFileByRaw(final File rawFile) {
    return new File(rawFile.getParentFile(), FileHelper.getFileName(rawFile) + ".hdr");
  }
  
  public static File findRawFileByHeader(File hdrFile) {
    // Tries the base name plus ".raw" first, then the bare base name, and returns null if neither
    // exists.
    for(String ext : new String[]{".raw",""}) {
      File file = new File(hdrFile.getParentFile(), FileHelper.getFileName(hdrFile) + ext);
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  /**
   * Protected so a subclass can supply the parser that readIfNeeded uses.
   */
  protected RtHdrParser createParser() throws IOException {
    return new RtHdrParser(file);
  }

  public RtHdrParser getParser() {
    readIfNeeded();
    // Only a header that was never parsed from a file reaches this point. It gets a parser built
    // with no arguments.
    if (parser == null) {
      parser = new RtHdrParser();
    }
    return parser;
  }


  public void reload() {
    // Forces a fresh parse that overwrites any values set since the last read.
    needsRead = true;
    readIfNeeded();
  }

  /**
   * needsRead is cleared only after every key is read. If the parse throws, the flag stays true
   * and the next accessor tries again.
   */
  public void readIfNeeded() {
    if (needsRead) {
      try {
        parser = createParser();
        numberOfFrames = new FrameCount(parser.getInt("lines"));
        spectralSize = new BandCount(parser.getInt("bands"));
        spatialSize = new PixelWidth(parser.getInt("samples"));
        rgbBands = RgbBands.fromEvinceDefaultBands(parser.getIntArray("default bands"));
        interleave = RtInterleave.parse(parser.get("interleave"));

        // "wavelength" takes priority over "band names". If neither key is present, names keep
        // their earlier value, and if that is null they are generated from the band count.
        if (parser.contains("wavelength")) {
          bandNames = BandNames.fromEvinceLayerNames(parser.getArray("wavelength"));
        } else if (parser.contains("band names")) {
          bandNames = BandNames.fromEvinceLayerNames(parser.getArray("band names"));
        }
        if (bandNames == null) {
          bandNames = BandNames.fromIndex(spectralSize.value);
        }
        // When "default bands" gives no RGB choice, one is derived from the band count and names.
        if(rgbBands == null) {
            rgbBands = RgbBands.fromBandCount(spectralSize, bandNames);
        }
        if(parser.contains("spectra names")) {
            spectraNames = BandNames.fromEvinceLayerNames(parser.getArray("spectra names"));
        }
        if (parser.contains("data gain values")) {
            dataGainValues = parser.getFloatArray("data gain values");
        }
        // The numeric ENVI data type is reduced to its sample size, which is then mapped to a
        // DataSize.
        dataSize = DataSize.fromEvinceDataSize(new RtHdrDataType(parser.getInt("data type")).getSampleSize());
        description = parser.get("description");
        // Optional keys overwrite a field only when present. Otherwise the defaults or earlier
        // values stay.
        if (parser.contains("header offset")) {
          headerOffset = parser.getLong("header offset");
        }
        if (parser.contains("byte order")) {
          byteOrder = new HdrByteOrder(parser.getInt("byte order")); 
        }
        if (parser.contains("x start")) {
          xStart = parser.getInt("x start");
        }
        if (parser.contains("y start")) {
          yStart = parser.getInt("y start");
        }
        referenceTarget = RtReferenceTarget.fromHdr(parser.getFloatArray("reference target"));
        mapInfo = parser.getArray("map info");
        needsRead = false;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  public RawFile.ImageOption getImageOption() {
    DescriptionData data = getDescriptionData();
    // Falls back to ImageOption.Default() when there is no description or it names no image
    // option.
    if (data != null && data.imageOption != null) {
      return data.imageOption;
    }
    return RawFile.ImageOption.Default();
  }
  
  public DescriptionData getDescriptionData() {
    String description = getDescription();
    if (description == null) return null;
    // The description is parsed again on every call, and nothing is cached.
    RtHdrParser parser = new RtHdrParser(description);
    return new DescriptionData(parser);
  }
  
  public boolean hasScaling() {
    Double scaling = getScaling();
    // Only a scaling that is present and not exactly 1.0 counts, so an explicit "scaling = 1.0"
    // means no scaling.
    return scaling != null && scaling != 1.0;
  }
  
  public Double getScaling() {
    String description = getDescription();
    if (description != null) {
      RtHdrParser parser = new RtHdrParser(description);
      if (parser.contains("scaling")) {
        return parser.getValue("scaling");
      }
    }
    return null;
  }
  
  /**
   * Values parsed from the key/value text inside a header description. The camera name, type, id,
   * temperature and date are read only when the runtime marker key is present. Integration time,
   * original file, image option and data format are read independently of it. A parse failure is
   * logged, and the object keeps whatever fields were filled before the failure.
   */
  public static class DescriptionData {
    
    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" followed by a dot and one to four fraction digits, independent
     * of the default locale.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd HH:mm:ss")
        .appendLiteral('.')
        .appendFraction(ChronoField.NANO_OF_SECOND, 1, 4, false)
        .toFormatter(Locale.ROOT);
    public String cameraName;
    public String cameraType;
    public int cameraId;
    public IntegrationTime integrationTime;
    public Temperature temperature;
    public File origFile;
    public String date;
    public RtFramePredictor.ReferenceConvertTo dataFormat = RtFramePredictor.ReferenceConvertTo.None;
    public RawFile.ImageOption imageOption = RawFile.ImageOption.Default();
    
    private final RtHdrParser parser;
    
    public DescriptionData(){
        // All fields keep their declared defaults, and there is no parser to query.
        parser = null;
    }

    public DescriptionData(RtHdrParser parser) {
        this.parser = parser;
      try {
        if (parser.contains("telsatia - breeze runtime")) {
          cameraName = parser.get("camera name");
          cameraType = parser.get("camera type");
          if (parser.contains("camera id")) {
            cameraId = parser.getInt("camera id");
          }
          if (parser.contains("temperature")) {
            temperature = new Temperature(parser.getFloat("temperature"));
          }
          if (parser.contains("date")) {
            date = parser.get("date");
          }
        }
        if (parser.contains("integration time")) {
          integrationTime = new IntegrationTime(parser.getFloat("integration time"));
        }
        if (parser.contains("origfile")) {
          origFile = new File(parser.get("origfile").trim());
        }
        if (parser.contains("image option")) {
          imageOption = RawFile.ImageOption.parse(parser.get("image option").trim());
        }
        // A missing or unrecognised data format falls back to None.
        dataFormat = RtFramePredictor.ReferenceConvertTo.parse(parser.get("data format"),
            RtFramePredictor.ReferenceConvertTo.None);
      } catch (Exception e) {
        Logg.error("Cannot parse description data", e);
      }
    }
    
    public RtHdrParser getParser() {
        return parser;
    }
    
    public ReferenceStatus getReferenceStatus(boolean forWriting) {
      return new ReferenceStatus(parser.getHeader(), forWriting);
    }
    
    public Date getDate() {
      if (date != null) {
        try {
          // A colon or dot before a three- or four-digit fraction at the end becomes a dot, so
          // "12:30:45:123" is parsed as "12:30:45.123". The result is taken in the system default
          // zone, and any unparsable text gives null.
          String modifiedDate = date.replaceFirst("(\\d{2}:\\d{2}:\\d{2})[:.](\\d{3,4})$","$1.$2");
          return Date.from(LocalDateTime.parse(modifiedDate, FORMATTER)
              .atZone(ZoneId.systemDefault())
              .toInstant());
        } catch (DateTimeParseException e) {
          return null;
        }
      }
      return null;
    }

  }

}

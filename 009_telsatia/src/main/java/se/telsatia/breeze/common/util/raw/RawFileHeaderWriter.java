/*
 * Writes an ENVI-style text header that describes the layout of a raw image cube. Every overload
 * ends up in the fullest writeHeader, which writes the keys in a fixed order through a small
 * BufferedWriter subclass. That subclass turns each IOException into a RuntimeException, so no
 * single line needs its own error handling. The date line is taken from one SimpleDateFormat field
 * shared by all calls on an instance.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.HdrByteOrder;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class RawFileHeaderWriter {

  /**
   * Gives fourteen digits with no separators, from the year down to the seconds, in the default
   * time zone.
   */
  private final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

  /**
   * Adds writeLine, which writes the text and then the platform line separator, and rethrows any
   * IOException unchecked.
   */
  private class WriteLineBufferedWriter extends BufferedWriter {
    public WriteLineBufferedWriter(final Writer writer) {
      super(writer);
    }
    public void writeLine(String text) {
      try {
        write(text);
        newLine();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    /**
     * Only the data type line uses this overload, with a %d pattern and one integer argument.
     */
    public void writeLine(String format, Object arg0) {
      writeLine(String.format(format, arg0));
    }
  }

  /**
   * Takes every value from the header, but the header offset is always written as 0L here, not
   * header.getHeaderOffset(). The destination is header.file(), the header's own path.
   */
  public void writeHeader(RawHeader header, ExtraHeaderValues extraText) {
    writeHeader(header.file(), header.bandCount(), header.pixelWidth(), header.bandNames(), header.dataSize(),
        header.rgbBands(), header.frameCount(), header.interleave(), header.getByteOrder(),header.getDescription(),
        header.getReferenceTarget(), 0L, header.getXstart(), header.getYstart(), extraText);
  }

  /**
   * Leaves out the reference target, extra values and offsets. That gives "file type = ENVI",
   * header offset 0, x and y start 0, and no reference target section.
   */
  public void writeHeader(File rawFile, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, DataSize dataSize, RgbBands rgbBands,
      FrameCount frameCount, RtInterleave interleave, HdrByteOrder byteOrder, String description) {
    writeHeader(rawFile, bandCount, pixelWidth, bandNames, dataSize, rgbBands, frameCount, interleave, byteOrder,description,
        null, 0, 0, 0, null);
  }

  public void writeHeader(File rawFile, BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames, DataSize dataSize, RgbBands rgbBands,
      FrameCount frameCount, RtInterleave interleave, HdrByteOrder byteOrder, String description, RtReferenceTarget referenceTarget, long headerOffset, int xStart, int yStart, ExtraHeaderValues extraText) {
    // The rawFile parameter is used as the header path itself. Callers such as
    // RawHeader.writeByRaw already pass the resolved .hdr file.
    final File hdrFile = rawFile;
    FileHelper.mkdirs(hdrFile);
    // FileWriter truncates any existing file. The resources close in reverse order, so the
    // buffered writer flushes into fileWriter before fileWriter is closed.
    try (FileWriter fileWriter = new FileWriter(hdrFile);
        WriteLineBufferedWriter writer = new WriteLineBufferedWriter(fileWriter)) {
      // ENVI readers expect this literal word as the first line.
      writer.writeLine("ENVI");
      if (description != null) {
        writer.writeLine("description = { " + description + " }");
      } else {
        writer.writeLine("description = {}");
      }
      // A non-null extraText takes over the file type. Without one the type defaults to ENVI.
      if (extraText != null) {
        writer.writeLine("file type = " + extraText.getType());
      } else {
        writer.writeLine("file type = ENVI");
      }
      writer.writeLine("date = " + getTimestamp());
      // The blank lines only separate groups of keys for readability.
      writer.newLine();
      writer.writeLine("interleave = " + interleave.name());
      writer.writeLine("samples = " + pixelWidth.value);
      writer.writeLine("lines   = " + frameCount.value);
      writer.writeLine("bands   = " + bandCount.value);
      if (rgbBands != null) {
        writer.writeLine(rgbBands.toEnviHdrString());
      }
      writer.writeLine("header offset = " + headerOffset);
      // The DataSize is converted to its numeric ENVI data type code here.
      writer.writeLine("data type = %d", dataSize.toHdrDataType());
      writer.writeLine("byte order = " + byteOrder.getOrder());
      writer.newLine();
      writer.writeLine("x start = " + xStart);
      writer.writeLine("y start = " + yStart);
      // Free text from extraText goes after the fixed keys and before the band names.
      if (extraText != null && extraText.hasText()) {
        writer.writeLine(extraText.getText());
      }
      if( bandNames != null ) {
        // When extraText is present, its band key name replaces the default key for the band name
        // list.
        if( extraText != null ) {
          writer.writeLine(bandNames.toEnviHdrString(extraText.getBandKeyName()));
        } else {
          writer.writeLine(bandNames.toEnviHdrString());
        }
      }
      // The reference target is written last, after a blank line, and only when one is set.
      if( referenceTarget != null ) {
        writer.newLine();
        writer.writeLine(referenceTarget.toEnviHdrString());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * This method is protected, so a subclass can override it to control the date line.
   */
  protected String getTimestamp() {
    return format.format(new Date());
  }
}

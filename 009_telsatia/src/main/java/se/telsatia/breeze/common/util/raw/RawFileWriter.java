/*
 * Writes a list of frames to a raw file and then writes the matching header. The overloads narrow
 * down to the last one. That one opens a RawFileFrameWriter, optionally writes a binary prefix,
 * writes the frames, and then has RawHeader.writeByRaw write the .hdr. The header uses the line
 * count the frame writer reports and the prefix length as the header offset. The cube's shape
 * comes from the first frame: its rows are the band count and its columns the pixel width.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.Rectangle;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class RawFileWriter {

  public static File writeFramesAndHeader(File parentDir, String filenameWithoutExt, List<? extends Frame> frames) {
    return writeFramesAndHeader(parentDir, filenameWithoutExt, frames, null, "", null);
  }

  public static File writeFramesAndHeader(File parentDir, String filenameWithoutExt, List<? extends Frame> frames,
      BandNames bandNames, String description, ExtraHeaderValues extraHeaderValues) {
    // An empty list is rejected because both the shape and the default band names are read from
    // frames.get(0).
    if (frames.size() == 0) {
      throw new RuntimeException("Cant write empty raw file");
    }
    // This path is only stored as the RawHeader's file. The header itself is written to the path
    // that findHeaderFileByRaw resolves from rawFile.
    final File hdrFile = new File(parentDir, filenameWithoutExt + ".hdr");
    File rawFile = new File(parentDir, filenameWithoutExt + ".raw");

    // Without names, the bands are named by index, one per row of the first frame.
    if (bandNames == null) {
      bandNames = BandNames.fromIndex(frames.get(0).rows.value);
    }
    // The frame count set here is frames.size(). writeByRaw later writes and stores
    // writer.lineCount() instead.
    RawHeader rawHeader = new RawHeader(hdrFile, new FrameCount(frames.size()), frames.get(0).rows,
        frames.get(0).columns, frames.get(0).getType(), frames.get(0).rows.getRgbBands(bandNames),
        bandNames);
    writeFramesAndHeader(rawFile, frames, rawHeader, description, null, extraHeaderValues);
    return rawFile;
  }

  public static void writeFramesAndHeader(File rawFile, List<? extends Frame> frames, RawHeader dstHeader,
      String description) {
    writeFramesAndHeader(rawFile, frames, dstHeader, description, null, null);
  }

  public static void writeFramesAndHeader(File rawFile, List<? extends Frame> frames, RawHeader dstHeader,
      String description, Rectangle croppedArea, ExtraHeaderValues extraHeaderValues) {
    writeFramesAndHeader(rawFile, frames, dstHeader, description, croppedArea, extraHeaderValues, null);
  }

  public static void writeFramesAndHeader(File rawFile, List<? extends Frame> frames, RawHeader dstHeader,
      String description, Rectangle croppedArea, ExtraHeaderValues extraHeaderValues, ByteBuffer rawHeader) {
    if (frames.size() == 0) {
      throw new RuntimeException("Cant write empty raw file");
    }
    long headerOffset = 0L;
    final BandCount bandCount = frames.get(0).getRows();
    // With a crop, the header's pixel width is the rectangle's width, not the frame's column
    // count.
    final PixelWidth pixelCount = croppedArea != null ? new PixelWidth(croppedArea.width)
        : frames.get(0).getColumns();
    try (RawFileFrameWriter writer = new RawFileFrameWriter(rawFile, bandCount, pixelCount,
            dstHeader.dataSize(), croppedArea)) {
      // An optional binary prefix is written before the frames. Its limit becomes the header
      // offset, so a prefix with limit 512 gives "header offset = 512".
      if (rawHeader != null) {
        writer.writeHeader(rawHeader);
        headerOffset = rawHeader.limit();
      }
      writer.writeFrames(frames);
      // The header is written inside the try block, while the frame writer is still open, so
      // lineCount reflects every frame that was written.
      dstHeader.writeByRaw(rawFile, bandCount, pixelCount, writer.lineCount(), description, extraHeaderValues, headerOffset);
    }
  }
}

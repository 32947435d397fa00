/*
 * Represents a raw data file together with its lazily parsed header. The header is constructed in
 * deferred-read mode, so the .hdr file is parsed on the first accessor call. The frame list, data
 * format and bad pixels are each computed on their first request and then cached in fields.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.util.type.BadPixels;

public class RawFileImpl implements RawFile {

  private final File rawFile;
  private final RawHeader header;
  private FrameListFromRaw frames;
  private BadPixels badPixels;
  private RtFramePredictor.ReferenceConvertTo dataFormat;

  /**
   * First tries the header file name from FileHelper.getFileName plus ".hdr". If that is missing,
   * it falls back to the full raw name plus ".hdr".
   */
  public RawFileImpl(File rawFile) {
    this(rawFile, RawHeader.findHeaderFileByRaw(rawFile));
  }

  public RawFileImpl(File rawFile, File headerFile) {
    this.rawFile = rawFile;
    this.header = new RawHeader(headerFile);
  }

  @Override
  final public RawHeader header() {
    return header;
  }

  @Override
  public FrameListFromRaw readFrames() {
    // The FrameListFromRaw is built once, and later calls return the same instance.
    if (frames == null) {
      frames = new FrameListFromRaw(file(), header());
      return frames;
    }
    return frames;
  }

  @Override
  final public ByteBuffer readRawHeader() {
    return FrameListFromRaw.readRawHeader(file(), header());
  }

  @Override
  final public RtFramePredictor.ReferenceConvertTo getDataFormat() {
    // Caches the RawFile default-method result so it is computed only once.
    if (dataFormat == null) {
      dataFormat = RawFile.super.getDataFormat();
    }
    return dataFormat;
  }

  @Override
  final public BadPixels getBadPixels() {
    if (badPixels == null) {
      badPixels = RawFile.super.getBadPixels();
    }
    return badPixels;
  }

  @Override
  public File file() {
    return rawFile;
  }

  /**
   * Passes an empty description. The written header therefore contains "description = {  }" rather
   * than "{}". It also updates this header's shape through writeByRaw.
   */
  public void save(final File newRawFile) {
    RawFileWriter.writeFramesAndHeader(newRawFile, readFrames(), header(), "");
  }

  @Override
  public String toString() {
    return rawFile.toString();
  }
}

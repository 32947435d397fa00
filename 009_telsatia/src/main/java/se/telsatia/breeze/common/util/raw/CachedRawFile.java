/*
 * Serves raw-file data from one of three sources: frames already in memory, a plain file, or a
 * measurement whose file is resolved through a location function. The header, frame list, data
 * format and bad-pixel set are each read once on first request and then kept in fields. When a
 * measurement is set, file() resolves the path again on every call and takes precedence over the
 * plain file field. The reducing constructor reads and, if asked, shrinks all frames at once and
 * updates the header's reduced size. Either write method rebinds the file or measurement before
 * writing the held frames with the header.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;

public class CachedRawFile implements RawFile {

    private final RawHeader header;
    /**
     * When non-null, this decides what file() returns, overriding the file field.
     */
    private Measurement measurement;
    private final MeasurementFileLocation fileLocation;
    private File file;
    private List<RawFrame> frames;
    private ByteBuffer binaryHeader;
    /**
     * Set only by the reducing constructor and reported by getReduce; readFrames builds lazily
     * with getDefaultReduce instead.
     */
    private FrameListFromRaw.Reduce reduce = FrameListFromRaw.Reduce.Original;
    private BadPixels badPixels;
    private RtFramePredictor.ReferenceConvertTo dataFormat;

    /**
     * Both file and measurement stay null here, so file() returns null for this instance.
     */
    public CachedRawFile(List<RawFrame> frames, RawHeader header, MeasurementFileLocation fileLocation) {
        this.frames = frames;
        this.header = header;
        this.fileLocation = fileLocation;
    }

    public CachedRawFile(File file) {
        this.file = file;
        // The measurement is still null at this point, so file() returns the field assigned just
        // above.
        this.header = RawHeader.findByRaw(file());
        this.fileLocation = null;
    }

    public CachedRawFile(Measurement measurement, MeasurementFileLocation fileLocation) throws FileNotFoundException {
        this.measurement = measurement;
        this.fileLocation = fileLocation;
        // file() needs measurement and fileLocation assigned first; a null path raises
        // RuntimeException and a missing file raises FileNotFoundException, so header is only set
        // when the file exists.
        if (file() == null) {
            throw new RuntimeException("Cant create raw file from null file");
        } else if (file().exists()) {
            this.header = RawHeader.findByRaw(file());
        } else {
            throw new FileNotFoundException(String.format("Cant create raw file, file not found: %s", file()));
        }
    }

    @Override
    public RawHeader header() {
        return header;
    }

    @Override
    public ByteBuffer readRawHeader() {
        // The header bytes are read from disk on the first call only; later calls return the same
        // buffer.
        if (binaryHeader == null) {
            binaryHeader = FrameListFromRaw.readRawHeader(file(), header());
        }
        return binaryHeader;
    }

    public ByteBuffer readMeasurementRawHeader() {
        // Delegates to the raw file the measurement itself provides, which can be a different
        // object from this one; returns null when there is no measurement.
        if (measurement != null) {
            return measurement.rawFile().readRawHeader();
        }
        return null;
    }

    public boolean hasFrames() {
        // True for in-memory frames, after the reducing constructor, or after readFrames has run
        // once.
        return frames != null;
    }

    @Override
    public List<RawFrame> readFrames() {
        if (frames == null) {
            // The first call builds the frame list from the file with the Original reduction and
            // keeps it for later calls.
            frames = new FrameListFromRaw(file(), getDefaultReduce());
        }
        return frames;
    }

    @Override
    public RtFramePredictor.ReferenceConvertTo getDataFormat() {
        if (dataFormat == null) {
            dataFormat = RawFile.super.getDataFormat();
        }
        return dataFormat;
    }


    @Override
    public BadPixels getBadPixels() {
        if (badPixels == null) {
            badPixels = RawFile.super.getBadPixels();
        }
        return badPixels;
    }

    public FrameListFromRaw.Reduce getReduce() {
        return reduce;
    }

    public FrameListFromRaw.Reduce getDefaultReduce() {
        return FrameListFromRaw.Reduce.Original;
    }

    @Override
    public File file() {
        // The path is resolved through the location function on every call rather than stored.
        if (measurement != null) {
            return fileLocation.file(measurement);
        } else {
            return file;
        }
    }

    public void write(Measurement measurement, String prefix, Rectangle selection) {
        // Assigning the measurement first makes file() resolve to that measurement's location,
        // which is then the target of the write.
        this.measurement = measurement;
        write(file(), prefix, selection);
    }

    public void write(File file, String prefix, Rectangle selection) {
        this.file = file;
        // Uses the frames field directly rather than readFrames, so it writes whatever frames are
        // currently held.
        RawFileWriter.writeFramesAndHeader(file, frames, header(), prefix, selection, null);
    }

    /**
     * The location function returns null for any measurement, and the no-argument form has null
     * frames and a header with a continuous frame count and zero bands and width.
     */
    public static class FakeRawFile extends CachedRawFile {
        public FakeRawFile() {
            super(null, new RawHeader(FrameCount.Continuously, new BandCount(0), new PixelWidth(0)), (m) -> null);
        }

        public FakeRawFile(List<RawFrame> frames, RawHeader header) {
            super(frames, header, (m) -> null);
        }

        public FakeRawFile(List<RawFrame> frames) {
            // The header takes the frame count from the list size and its sizes from the first
            // frame, so an empty list fails at get(0).
            this(frames, new RawHeader(new FrameCount(frames.size()), frames.get(0).getRows(), frames.get(0).getColumns()));
        }
    }

    /**
     * Reads eagerly: a reducing mode shrinks each frame and records the new frame count and the
     * first frame's column width, or 0 when there are no frames, as the header's reduced size;
     * otherwise the unreduced list is kept as is.
     */
    public CachedRawFile(Measurement measurement, MeasurementFileLocation fileLocation, FrameListFromRaw.Reduce reduce) throws FileNotFoundException {
        this(measurement, fileLocation);
        this.reduce = reduce;
        FrameListFromRaw frameList = new FrameListFromRaw(file(), reduce);
        if (reduce.isReduced()) {
            frames = new ArrayList<>();
            for (int i = 0; i < frameList.size(); i++) {
                frames.add(frameList.get(i).recudeFrame(reduce));
            }
            header.setReducedSize(new FrameCount(frames.size()), frames.isEmpty() ? new PixelWidth(0) : frames.get(0).columns);
        } else {
            frames = frameList;
        }
    }
}

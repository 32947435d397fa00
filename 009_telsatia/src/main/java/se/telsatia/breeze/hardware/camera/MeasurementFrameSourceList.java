/*
 * Provides raw frames for a list of measurements by reading fixed-size frames straight from each
 * measurement's raw file. Normal data always has a source list; white and dark reference lists
 * exist only when the first measurement with data has references. Each list keeps its own position
 * and wraps around to the first measurement after the last, so callers can keep asking for frames
 * indefinitely. open() must be called before getFrame so that the file channels exist,
 * resetPosition starts every list over, and close() releases the channels.
 */
package se.telsatia.breeze.hardware.camera;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.util.raw.ByteListFromRaw;
import se.telsatia.map.common.error.Logg;

public class MeasurementFrameSourceList {
    private final FrameSourceList rawSourceList;
    private final FrameSourceList whiteRefSourceList;
    private final FrameSourceList darkRefSourceList;
    /**
     * Decided once from the first measurement with data and used to guard every access to the two
     * reference lists, which are null when it is false.
     */
    private final boolean hasReferences;
    /**
     * Makes open() a no-op when the lists are already open.
     */
    private boolean open;

    private interface FrameSource {
        byte[] getFrame(int index);

        FrameCount getNumberOfFrames();

        void open();

        void close();
    }

    /**
     * Only measurements with data are included, so the normal, white and dark lists built from the
     * same measurements line up one to one.
     */
    private static class FrameSourceList {
        private final ArrayList<FrameSource> frameSources = new ArrayList<>();
        /**
         * Index of the current source in frameSources, with line being the next frame to read from
         * it.
         */
        private int index;
        private int line;

        public FrameSourceList(List<Measurement> measurements, StateCamera.RawType type) {
            for (var measurement : measurements) {
                if (measurement.hasData()) {
                    frameSources.add(new ChannelFrameSource(measurement, type));
                }
            }
        }

        public void resetPosition() {
            line = 0;
            index = 0;
        }

        public void open() {
            for (var source : frameSources) {
                source.open();
            }
        }

        public void close() {
            for (var source : frameSources) {
                source.close();
            }
        }

        public byte[] getFrame() {
            FrameSource frameSource = frameSources.get(index);

            // When the current source runs out, move to the next one. For example, sources of 3
            // and 2 frames give 0,1,2,0,1 and then the first source's 0 again. A source with zero
            // frames reached this way is still read once at line 0 and left on the next call.
            if (line >= frameSource.getNumberOfFrames().value) {
                line = 0;

                index++;

                if (index == frameSources.size()) {
                    index = 0;
                }

                frameSource = frameSources.get(index);
            }

            return frameSource.getFrame(line++);
        }

    }

    /**
     * Reads every frame into memory when the file exists and otherwise holds no frames, so its
     * open and close have nothing to do.
     */
    private static class CachingFrameSource implements FrameSource {
        private final List<byte[]> frames;

        public CachingFrameSource(Measurement measurement, StateCamera.RawType type) {
            Logg.trace("Creating cache for measurement {} with state {}", measurement, type);

            RawFile rawFile = type.getFileByState(measurement);

            if (rawFile.file().exists()) {
                Logg.trace(".. found reference file");
                frames = new ByteListFromRaw(rawFile.file());
            } else {
                Logg.trace(".. empty reference");
                frames = new ArrayList<>();
            }
        }

        public byte[] getFrame(int index) {
            return frames.get(index);
        }

        public FrameCount getNumberOfFrames() {
            return new FrameCount(frames.size());
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Reads one frame per call from the raw file through a FileChannel, positioned from the header
     * offset.
     */
    private static class ChannelFrameSource implements FrameSource {
        private final RawHeader header;
        private final ByteBuffer byteBuffer;
        private final int bufferSize;
        private final RawFile fileByState;
        private final long headerOffset;
        private FileChannel channel;

        public ChannelFrameSource(Measurement measurement, StateCamera.RawType type) {
            Logg.trace("Creating cache for measurement {} with state {}", measurement, type);

            this.fileByState = getFileByStateOrThrowException(measurement, type);
            this.header = fileByState.header();

            // If the data size differs between reference data and normal data, raise an error
            if (type != StateCamera.RawType.Normal) {
                DataSize normalHeaderDataSize = getFileByStateOrThrowException(measurement, StateCamera.RawType.Normal).header().dataSize();
                if (normalHeaderDataSize != header.dataSize()) {
                    throw new RuntimeException("The data size for " + type.toString().toLowerCase() + " (" + header.dataSize() + ") is different from the measurement file (" + normalHeaderDataSize + ")");
                }
            }

            // One frame holds every band of one line, so its size is bands × pixel width × bytes
            // per sample, for example 200 × 640 × 2 = 256000 bytes; the multiplication is done in
            // long.
            this.bufferSize = (int) (header.bandCount().value * (long) header.pixelWidth().value * header.dataSize().size);
            // The same buffer is reused for every read, which is why getFrame copies it before
            // returning.
            this.byteBuffer = ByteBuffer.allocate(bufferSize);
            this.headerOffset = header.getHeaderOffset();
        }

        private static RawFile getFileByStateOrThrowException(Measurement measurement, StateCamera.RawType type) {
            RawFile rawFileByState = type.getFileByState(measurement);
            if (rawFileByState == null) {
                throw new RuntimeException("Cant create frame source, no raw file for type: " + type);
            }
            return rawFileByState;
        }

        @Override
        public void open() {
            // Opening twice throws, but close() sets the channel back to null, so the source can
            // be opened again afterwards.
            if (channel != null) { throw new RuntimeException("Channel already open for file: " + fileByState.file()); }

            try {
                channel = new FileInputStream(fileByState.file()).getChannel();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }

        public byte[] getFrame(int index) {
            try {
                // Frame n starts at headerOffset + n × frame size, for example 512 + 3 × 256000 =
                // 768512; the long cast keeps the product from overflowing int on large files.
                channel.position(headerOffset + index * (long) bufferSize);
                channel.read(byteBuffer);
                // The copy is made before clear() resets the buffer position, so the next read
                // refills the buffer from its start.
                byte[] frame = byteBuffer.array().clone();
                byteBuffer.clear();
                return frame;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public FrameCount getNumberOfFrames() {
            return header.frameCount();
        }

        @Override
        public void close() {
            if (channel != null) {
                try {
                    channel.close();
                    channel = null;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Throws when no measurement has data, which also guarantees the normal list has at least one
     * source.
     */
    public MeasurementFrameSourceList(BreezeProgress progress, List<Measurement> measurements) {
        progress.setInfoText("Initiating Sample File Reader");

        Measurement firstMeasurementWithData = getFirstMeasurementWithData(measurements);

        if (firstMeasurementWithData == null) {
            throw new RuntimeException("Cant create source list from measurement list without data");
        }

        rawSourceList = new FrameSourceList(measurements, StateCamera.RawType.Normal);

        if (firstMeasurementWithData.hasReferences()) {
            hasReferences = true;
            whiteRefSourceList = new FrameSourceList(measurements, StateCamera.RawType.WhiteReference);
            darkRefSourceList = new FrameSourceList(measurements, StateCamera.RawType.DarkReference);
        } else {
            hasReferences = false;
            darkRefSourceList = null;
            whiteRefSourceList = null;
        }

    }

    public void resetPosition() {
        rawSourceList.resetPosition();

        if (hasReferences) {
            whiteRefSourceList.resetPosition();
            darkRefSourceList.resetPosition();
        }
    }

    public byte[] getFrame(StateCamera.RawType type) {
        // The requested type is first mapped through getData(); asking for reference frames when
        // there are no references throws instead of returning null.
        StateCamera.RawType rawTypeToGet = type.getData();
        if (rawTypeToGet == StateCamera.RawType.Normal) {
            return rawSourceList.getFrame();
        }
        else if (hasReferences && rawTypeToGet == StateCamera.RawType.WhiteReference) {
            return whiteRefSourceList.getFrame();
        }
        else if (hasReferences && rawTypeToGet == StateCamera.RawType.DarkReference) {
            return darkRefSourceList.getFrame();
        } else {
            throw new RuntimeException("Frame source has no frames for raw type: " + rawTypeToGet);
        }
    }

    public boolean hasReferences() {
        return hasReferences;
    }

    public void open() {
        // Repeated calls return early, so ChannelFrameSource never sees a second open on an
        // already open channel.
        if(open){
            return;
        }
        rawSourceList.open();
        if (hasReferences) {
            whiteRefSourceList.open();
            darkRefSourceList.open();
        }
        open = true;
    }

    /**
     * Closes regardless of the open flag; ChannelFrameSource skips sources whose channel is
     * already null, so repeated calls do no harm.
     */
    public void close() {
        rawSourceList.close();
        if (hasReferences) {
            whiteRefSourceList.close();
            darkRefSourceList.close();
        }
        open = false;
    }

    private Measurement getFirstMeasurementWithData(List<Measurement> measurements) {
        for (var measurement : measurements) {
            if (measurement.hasData()) {
                return measurement;
            }
        }
        return null;
    }
}

/*
 * Writes image frames to a headerless little-endian raw file one line at a time, optionally
 * cropping each frame to a bounding box of columns. A single reusable buffer is sized for one
 * frame, pixel width times band count times sample size; each frame's samples are appended in
 * row-then-column order, and the buffer is flushed to the file channel only when full, which
 * increments the line count. The nested Live class puts a background thread in front of the writer
 * so capture code can hand off frames from a pool and have them saved asynchronously.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import se.telsatia.breeze.common.frame.DoubleFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FramePool;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.hardware.Camera;

public class RawFileFrameWriter implements AutoCloseable {

    private final DataSize dataSize;

    /**
     * Number of full buffers written, which equals the number of frames written when each frame
     * exactly fills the buffer.
     */
    private int lineCount = 0;

    private final FileOutputStream out;
    protected FileChannel fileChannel;
    protected ByteBuffer byteBuffer;
    private final Rectangle boundingBox;

    public RawFileFrameWriter(File file, BandCount bandCount, PixelWidth pixelWidth, DataSize dataSize){
        this(file, bandCount, pixelWidth, dataSize, null);
    }

    public RawFileFrameWriter(File file, BandCount bandCount, PixelWidth pixelWidth,
                              DataSize dataSize, Rectangle boundingBox){
        this.dataSize = dataSize;
        this.boundingBox = boundingBox;

        // Creates missing parent folders; the FileOutputStream then truncates any existing file.
        file.getParentFile().mkdirs();

        try {
            this.out = new FileOutputStream(file);
            this.fileChannel = out.getChannel();
            // For example 1024 pixels wide, 186 bands and 2-byte samples give 1024 * 186 * 2 =
            // 380928 bytes per line; with a bounding box only its width in columns counts.
            if (boundingBox != null)
                this.byteBuffer = ByteBuffer.allocate(boundingBox.width * bandCount.value * dataSize.size);
            else
                this.byteBuffer = ByteBuffer.allocate(pixelWidth.value * bandCount.value * dataSize.size);
            this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeHeader(ByteBuffer headerBuffer){
        // Writes the optional leading header bytes from position 0; a zero-capacity buffer writes
        // nothing. It must be called before any frame so the header ends up at the start of the
        // file.
        if (headerBuffer.capacity() > 0) {
            try {
                headerBuffer.position(0);
                fileChannel.write(headerBuffer);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void writeFrames(Collection<? extends Frame> frames) {
        for (Frame frame : frames)
            writeFrame(frame);
    }

    public void writeFrame(Frame frame){
        int start = 0;
        // Columns run from 0 to the frame width, or from boundingBox.x up to but not including x +
        // width, so a box at x=100, width 50 keeps columns 100 to 149.
        int end = frame.getColumns().value;
        if (boundingBox != null){
            start = boundingBox.x;
            end = start + boundingBox.width;
        }

        if (frame instanceof DoubleFrame) {
            DoubleFrame doubleFrame = (DoubleFrame) frame;
            for (int row = 0; row < frame.getRows().value; row++) {
                for (int col = start; col < end; col++) {
                    byteBuffer.putDouble(doubleFrame.getFrameValueNative(row, col));
                }
            }
        }else {
            for (int row = 0; row < frame.getRows().value; row++) {
                for (int col = start; col < end; col++) {
                    // Non-double frames are narrowed to the configured sample size; for any other
                    // data size nothing is put, the buffer never fills and no line is written.
                    if (dataSize == DataSize.BYTE_1) {
                        byteBuffer.put((byte)frame.getFrameValue(row, col));
                    }else if (dataSize == DataSize.SHORT_2) {
                        byteBuffer.putShort((short)frame.getFrameValue(row, col));
                    }else if (dataSize == DataSize.FLOAT_4) {
                        byteBuffer.putFloat(frame.getFrameValue(row, col));
                    }
                }
            }
        }
        // A frame is written to the file only once the buffer is completely full; a partly filled
        // buffer is not flushed, even by close.
        if (!byteBuffer.hasRemaining()){
            writeBufferAndIncreaseLineCount();
        }
    }

    @Override
    public void close(){
        try {
            fileChannel.close();
            out.close();
            byteBuffer.clear();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public FrameCount lineCount(){
        return new FrameCount(lineCount);
    }

    private void writeBufferAndIncreaseLineCount() {
        try {
            // Writing from position 0 after filling sends the whole buffer; clear then readies it
            // for the next frame.
            byteBuffer.position(0);
            fileChannel.write(byteBuffer);
            byteBuffer.clear();
            lineCount++;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Frames are taken from framePool, filled by the caller, queued with addFrameToQueue, written
     * by the background thread and returned to framePool for reuse. pending counts queued but not
     * yet written frames, and saving stops the thread.
     */
    public static class Live {

        private final File file;
        private final RawFileFrameWriter writer;
        private final FramePool framePool;
        private final FramePool frameQueue;
        private final AtomicInteger pending = new AtomicInteger();
        private boolean saving = true;

        public Live(Camera cam, File file){
            this(file, cam.getBandCount(), cam.getWidth(),
                    cam.getBandNames(), cam.getDataSize());
        }

        public Live(File file, BandCount bandCount, PixelWidth pixelWidth,
                    BandNames bandNames, DataSize dataSize) {
            this.file = file;
            this.writer = new RawFileFrameWriter(file, bandCount, pixelWidth, dataSize, null);
            this.framePool = new FramePool(bandCount, pixelWidth, bandNames, dataSize);
            // The trailing 0 gives a pool used only as a handoff queue between the caller and the
            // saving thread.
            this.frameQueue = new FramePool(bandCount, pixelWidth, bandNames, dataSize, 0);

            new BreezeThread("Live.Raw") {
                @Override
                public void run() {
                    try {
                        // Polls the queue and sleeps 10 ms when it is empty. An exception while
                        // saving is rethrown and ends the thread; after close it is swallowed
                        // because the writer has already been closed.
                        while (saving){
                            RawFrame frame2Save = frameQueue.poll();
                            if (frame2Save != null){
                                writer.writeFrame(frame2Save);
                                framePool.returnFrame(frame2Save);
                                pending.decrementAndGet();
                            }else {
                                ThreadUtil.sleep(10);
                            }
                        }
                    }catch (Exception e){
                        if (saving)
                            throw e;
                    }
                }
            }.start();
        }

        public File getFile() {
            return file;
        }

        public BandCount getBandCount(){
            // The pool's frame rows are the bands and its columns the pixel width, matching the
            // writer's layout.
            return framePool.getFrameRows();
        }

        public PixelWidth getPixelWidth(){
            return framePool.getFrameColumns();
        }

        public DataSize getDataSize(){
            return framePool.getDataSize();
        }

        public RawFrame getFrameFromPool(){
            return framePool.getFrame();
        }

        public void addFrameToQueue(RawFrame frame){
            // The counter is raised before queueing so that finish cannot see zero while a frame
            // is still on its way to the thread.
            pending.incrementAndGet();
            frameQueue.returnFrame(frame);
        }

        public FrameCount finish(){
            // Blocks until every queued frame has been written or saving has already stopped, then
            // closes and reports how many lines reached the file.
            ThreadUtil.awaitOrThrow(() -> !saving || pending.get() == 0);
            close();
            return new FrameCount(writer.lineCount);
        }

        public void close(){
            // Only the first call takes effect; queued frames not yet written are dropped before
            // the writer is closed.
            if (saving) {
                frameQueue.clear();
                saving = false;
                writer.close();
            }
        }
    }
}

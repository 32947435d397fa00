/*
 * Reads a framed binary stream from a runtime over TCP, or from a memory mapped file that is set
 * up over the socket, and passes frames to a pluggable handler that fills a frame queue. connect
 * opens the socket, optionally sends MmfStart and waits for a reply line, then starts one listener
 * thread. disconnect sets the stop flag, releases any memory mapped wait and closes the socket so
 * that a blocked read ends. For each message the listener reads a 25-byte little-endian header and
 * the metadata bytes. It then reads an event or error body itself, or leaves the body of any other
 * type to the handler.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class BufferedTcpStream implements TcpStream {
    public static boolean PrintDebug = false;
    private static final int streamTypeFieldSize = 1;
    private static final int frameNumberFieldSize = 8;
    private static final int inTimeFieldSize = 8;
    private static final int metaDataFieldSize = 4;
    private static final int dataBodyFieldSize = 4;
    /**
     * Wire header layout: a 1-byte type, an 8-byte frame number at offset 1, an 8-byte time at
     * offset 9, a 4-byte metadata size at 17 and a 4-byte body size at 21, 25 bytes in all.
     */
    public static int HEADERSIZE = streamTypeFieldSize + frameNumberFieldSize + inTimeFieldSize + metaDataFieldSize + dataBodyFieldSize;
    private static final int MaxQueueSize = 10_000;
    private Thread socketListener;
    /**
     * Only its backing array is used, as the reusable 25-byte header buffer of the listener
     * thread.
     */
    private final ByteBuffer byteBuffer;
    private final HandleFrame frameHandle;
    /**
     * The frame handler fills it on the listener thread, and getFrame, getQueueSize and clearQueue
     * work on it; its capacity is 10,000 frames.
     */
    private final OverflowReuseQueue<FrameStack> frameQueue = new OverflowReuseQueue<>(MaxQueueSize);
    private Socket clientSocket;
    private final String host;
    private final int port;
    private final StreamCallback callback;
    private InputStream inputStream;
    private BufferedOutputStream outputStream;
    private final File memoryMappedFile;
    private MemoryMappedFile.MmfClient mmfClient;
    /**
     * Stays true until a StreamStarted event arrives, and becomes true again after an EndOfStream
     * event is handled.
     */
    private boolean endOfStream = true;
    /**
     * Set by disconnect. The listener checks it only between messages, so a read already blocked
     * on the socket ends through the socket close instead.
     */
    private boolean stopped = false;

    public interface StreamCallback {
        void onStart();

        void onStop();
    }

    /**
     * Uses no-op callbacks and no memory mapped file, so all data arrives over the socket.
     */
    public BufferedTcpStream(HandleFrame frameHandle, String host, int port) {
        this(frameHandle, host, port, new StreamCallback() {
            @Override
            public void onStop() {
            }

            @Override
            public void onStart() {
            }
        }, null);
    }

    public BufferedTcpStream(HandleFrame frameHandle, final String host, final int port, final StreamCallback callback, File memoryMappedFile) {
        this.frameHandle = frameHandle;
        this.host = host;
        this.port = port;
        this.callback = callback;
        this.memoryMappedFile = memoryMappedFile;
        this.byteBuffer = ByteBuffer.allocate(HEADERSIZE);
    }

    @Override
    public void connect() {
        try {
            this.clientSocket = new Socket(host, port);
            this.clientSocket.setTcpNoDelay(true);
            this.inputStream = clientSocket.getInputStream();
            this.outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
            // The reply comes in on the same input stream that the listener reads, so it is
            // awaited before the listener starts.
            if (memoryMappedFile != null) {
                sendAndAwaitResponse(new Command("MmfStart", new Command.Argument("Path", memoryMappedFile)));
            }
            this.socketListener = new SocketStreamListener();
            this.socketListener.start();
        } catch (IOException ex) {
            throw new RuntimeException(String.format("Failed to connect to Breeze Runtime on host:%s, port:%d", host, port), ex);
        }
    }

    private void sendAndAwaitResponse(Command command) throws IOException {
        // A new reader is made for each call. The command goes out as one JSON line ended by CRLF,
        // and the call waits up to 5 seconds for a non-empty reply line, with the timeout message
        // naming the command.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        outputStream.write((command.toJsonString() + "\r\n").getBytes());
        outputStream.flush();
        ThreadUtil.awaitOrThrow(() -> {
            try {
                return reader.readLine().length() > 0;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, new Time.Seconds(5.0), "Timeout waiting for response, for command: " + command.toJsonString());
    }

    @Override
    public void disconnect() {
        try {
            // Set first so that the listener loop starts no new message once its current work
            // returns.
            stopped = true;
            // stop releases a listener that is polling in receiveNewLine. MmfStop is then sent
            // while the socket is still open.
            if (mmfClient != null) {
                mmfClient.stop();
                sendAndAwaitResponse(new Command("MmfStop"));
            }
            // Closing the socket makes a blocked read in the listener fail, which ends its loop
            // through the handlers in run.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(clientSocket);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public final void clearQueue() {
        this.frameQueue.clear();
    }

    @Override
    public FrameStack getFrame() {
        return this.frameQueue.pollActive();
    }

    @Override
    public final int getQueueSize() {
        return this.frameQueue.getActiveCount();
    }

    @Override
    public boolean isEndOfStream() {
        return endOfStream;
    }

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The ordinal is the wire type byte, so the constants must keep this order: Error 0,
     * RawPixelLine 1, PredictionLines 2, RgbPixelLine 3, Event 4.
     */
    public enum HeaderType {
        Error, RawPixelLine, PredictionLines, RgbPixelLine, Event;

        public byte getType() {
            return (byte) this.ordinal();
        }
    }

    public static class HeaderException extends RuntimeException {
        public HeaderException(String msg) {
            super(msg);
        }
    }

    public static class TcpHeader {
        private static final int inTimeOffset = streamTypeFieldSize + frameNumberFieldSize;
        private static final int metaDataSizeOffset = inTimeOffset + inTimeFieldSize;
        private static final int dataSizeOffset = metaDataSizeOffset + metaDataFieldSize;

        private final HeaderType type;
        private final long frameNumber;
        private final HeaderTime inTime;
        private final int metaDataSize;
        private final int bodySize;

        /**
         * Parses the first 25 bytes of array. A type byte outside 0 to 4, including any negative
         * byte, throws HeaderException because the reader has lost its place in the stream.
         */
        public TcpHeader(byte[] array) {
            final byte type = array[0];
            final HeaderType[] headerValues = HeaderType.values();
            if (type >= 0 && type < headerValues.length) {
                this.type = headerValues[type];
                this.frameNumber = bytesToLong(array, 1);
                this.inTime = new NanoTime(bytesToLong(array, inTimeOffset));
                this.metaDataSize = bytesToInt(array, metaDataSizeOffset);
                this.bodySize = bytesToInt(array, dataSizeOffset);
            } else {
                throw new HeaderException("Breeze Runtime stream is not in sync: " + type);
            }
        }

        /**
         * Reads 4 bytes little-endian from offset; for example, the bytes 01 00 00 00 give 1.
         */
        public static int bytesToInt(final byte[] bytes, int offset) {
            return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        public static long bytesToLong(final byte[] bytes, int offset) {
            return ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        }

        public HeaderType getType() {
            return this.type;
        }

        public long getFrameNumber() {
            return this.frameNumber;
        }

        public HeaderTime getInTime() {
            return this.inTime;
        }

        public int getMetaDataSize() {
            return this.metaDataSize;
        }

        public int getBodySize() {
            return this.bodySize;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Type: " + this.type.toString());
            sb.append(", FrameNumber: " + this.frameNumber);
            sb.append(", InTime: " + sdf.format(this.inTime.toTimestamp()));
            sb.append(", MetaDataSize: " + this.metaDataSize);
            sb.append(", BodySize: " + this.bodySize);
            return sb.toString();
        }
    }

    public interface HeaderTime {
        Timestamp toTimestamp();

        long getValue();
    }

    /**
     * Counts time in 100-nanosecond ticks, 10,000 per millisecond, from a base whose tick count at
     * the Unix epoch is TICKS_AT_EPOCH.
     */
    public static class NanoTime implements HeaderTime {
        private static final long TICKS_PER_MILLISECOND = 10_000L;
        private static final long TICKS_AT_EPOCH = 621_355_968_000_000_000L;
        private final long time;

        public NanoTime(long time) {
            this.time = time;
        }

        @Override
        public Timestamp toTimestamp() {
            // Example: 636842582656710000 minus 621355968000000000 is 15486614656710000 ticks, and
            // dividing by 10,000 gives 1548661465671 ms since the epoch; integer division drops
            // any sub-millisecond ticks.
            return new Timestamp((time - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
        }

        @Override
        public long getValue() {
            return this.time;
        }

        /**
         * Takes epoch milliseconds and is the inverse of toTimestamp for whole milliseconds.
         */
        public static NanoTime fromTime(long time) {
            return new NanoTime(time * TICKS_PER_MILLISECOND + TICKS_AT_EPOCH);
        }

        public static NanoTime now() {
            return fromTime(System.currentTimeMillis());
        }
    }


    /**
     * read is called on the listener thread for every message that is neither an event nor an
     * error, after its header and metadata have been read. It is given the listener, whose public
     * readData reads from whichever source is active. getDataSize sets the mapped line size, and
     * getType appears in sync error messages.
     */
    public interface HandleFrame {

        void read(OverflowReuseQueue<FrameStack> rawQueue, SocketStreamListener listener, TcpHeader header) throws IOException;

        int getDataSize();

        HeaderType getType();
    }

    /**
     * Reads messages strictly in order. Every byte of a message must be consumed before the next
     * header read, or the next type byte is taken from the middle of a body.
     */
    public class SocketStreamListener extends Thread {
        public SocketStreamListener() {
            super("TcpStreamManager.SocketStreamListener");
        }

        @Override
        public void run() {
            try {
                byte[] header = byteBuffer.array();
                byte[] metaBytes = null;
                // Starts at 0, so the first error is logged.
                Long lastErrorTime = 0L;
                long suppressionMs = new Time.Seconds(1.0).ms;
                // The mapped client is created on this thread, after connect has already had
                // MmfStart acknowledged.
                if (memoryMappedFile != null) {
                    // 41 is the line header size of the memory mapped feed
                    mmfClient = new MemoryMappedFile.MmfClient(memoryMappedFile, 41, frameHandle.getDataSize(), 10);
                }
                // With a mapped file, each pass first waits for the next line to be published,
                // then reads the header, metadata and body from it, and then acknowledges it.
                while (!stopped) {
                    if (mmfClient != null) {
                        mmfClient.receiveNewLine();
                    }
                    readData(header);
                    TcpHeader tcpHeader = new TcpHeader(header);
                    // The metadata buffer is sized from the first header and reused for every
                    // later message.
                    if (metaBytes == null)
                        metaBytes = new byte[tcpHeader.getMetaDataSize()];

                    readData(metaBytes);
                    HeaderType type = tcpHeader.getType();

                    // Event bodies are matched by substring, and any other event text is read and
                    // ignored.
                    if (type.equals(HeaderType.Event)) {
                        String msg = readMessage(tcpHeader);
                        if (msg.contains("StreamStarted"))
                        {
                            endOfStream = false;
                            callback.onStart();
                        }
                        else if (msg.contains("EndOfStream")) {
                            callback.onStop();
                            endOfStream = true;
                        }
                    } else if (type.equals(HeaderType.Error)) {
                        Long currentTime = System.currentTimeMillis();
                        // Errors within the window have their body read but are not logged.
                        String errorMsg = readMessage(tcpHeader);
                        // Each logged error doubles the window. Example: an error at t=0 is logged
                        // and sets the window to 2 s, an error at t=1.5 s is silent, and an error
                        // at t=3 s is logged and sets the window to 4 s.
                        if ((currentTime - lastErrorTime) > suppressionMs) {
                            lastErrorTime = currentTime;
                            suppressionMs *= 2;
                            Logg.error("StreamError. Further errors will be suppressed for " + (suppressionMs / 1000) + " seconds.", errorMsg);
                        }
                    } else {
                        frameHandle.read(frameQueue, this, tcpHeader);
                    }
                    if (mmfClient != null) {
                        mmfClient.receivedLine();
                    }
                }
            } catch (HeaderException ex) {
                // A header out of sync ends the thread, and the exception is rethrown with the
                // handler's type, expected data size and port added.
                throw new HeaderException(ex.getMessage() + "\n" + frameHandle.getType() + " expected data size: " + frameHandle.getDataSize() + ", on port: " + port);
            } catch (SocketException ex) {
            } catch (IOException ex) {
                // A SocketException, including the one readBufferFromTcpStream raises for a broken
                // link, ends the thread without logging. Other I/O errors are reported unless the
                // message equals this exact text.
                if (!"Socket Closed".equals(ex.getMessage())) {
                    ErrorHandler.logAndReportException("Tcp stream read error", ex);
                }
            }
            // Runs after the loop ends by stop or by a caught I/O error, and releases the
            // mappings.
            if (mmfClient != null) {
                mmfClient.close();
                mmfClient = null;
            }
        }

        private String readMessage(TcpHeader tcpHeader) throws IOException {
            // The body length comes from the header, and the bytes are decoded with the platform
            // default charset.
            byte[] msgBuffer = new byte[tcpHeader.getBodySize()];
            readData(msgBuffer);
            return new String(msgBuffer);
        }

        /**
         * Public so that frame handlers read bodies from the same source as this listener.
         */
        public void readData(byte[] buffer) throws IOException {
            if (mmfClient != null) {
                mmfClient.receiveData(buffer);
            } else {
                readBufferFromTcpStream(buffer);
            }
        }

        private void readBufferFromTcpStream(byte[] buffer) throws IOException {
            int pos = 0;
            // read may return fewer bytes than asked for, so it loops until the buffer is full. At
            // end of stream read returns -1, which lowers pos on each pass until it is negative.
            // The next read then throws IndexOutOfBoundsException, which becomes the
            // SocketException that run catches quietly.
            while (socketListener != null) {
                try {
                    pos += inputStream.read(buffer, pos, buffer.length - pos);
                    if (pos == buffer.length) {
                        return;
                    }
                } catch (IndexOutOfBoundsException er) {
                    throw new SocketException("TcpStream connection to BreezeRuntime was broken", er);
                }
            }
        }
    }
}

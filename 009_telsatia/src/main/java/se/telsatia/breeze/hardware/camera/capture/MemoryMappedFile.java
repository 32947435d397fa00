/*
 * Passes fixed-size lines from a writer to a reader through a ring of lines in a memory mapped
 * data file. Flow control uses an 8-byte acknowledgement in a second mapped file, named after the
 * data file with a _response suffix. Each line holds an 8-byte little-endian sequence index, then
 * the header and then the data. The client polls a line until its index equals the one it expects,
 * reads the rest, then writes that index to the response file. The server blocks once a full ring
 * is unacknowledged.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.performance.MeasuredFps;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class MemoryMappedFile {

    // Runs a server and a client in this process over a memory mapped file
    public static void main(String[] args) throws Throwable {
        File file = new File("C:/data/test.mem");
        file.getParentFile().mkdirs();

        // Sends 10,001 blank lines of 1,020,000 bytes through a 10-line ring while the receiving
        // thread reads 10,000 of them.
        new Thread(() -> testRecieve(file, 1020000, 10, 10000)).start();

        MmfServer server = new MmfServer(file, 1020000, 10);
        byte[] data = new byte[1020000];
        for (int i = 0; i <= 10000; i++) {
            server.send(data, i);
        }

        Thread.sleep(1000);
        System.exit(0);
    }

    // Test how fast we can send and receive data
    private static void testRecieve(File file, int dataSize, int bufferSize, int numberOfFrames) {
        final MmfClient client = new MmfClient(file, BufferedTcpStream.HEADERSIZE, dataSize, bufferSize);
        MeasuredFps fps = new MeasuredFps();
        byte[] header = new byte[BufferedTcpStream.HEADERSIZE];
        byte[] line = new byte[dataSize];
        long lastRecievedIndex = 0;
        int missingFrames = 0;
        int i = 0;
        // Each line is the 8-byte index plus the header plus the data; this size turns frames per
        // second into bytes per second.
        int lineSize = BufferedTcpStream.HEADERSIZE + dataSize + 8;
        while (i++ < numberOfFrames) {
            client.recieve(header, line);

            BufferedTcpStream.TcpHeader tcpHeader = new BufferedTcpStream.TcpHeader(header);
            long index = tcpHeader.getFrameNumber();
            // Gaps between frame numbers are counted only once a nonzero frame number has been
            // seen.
            if (lastRecievedIndex > 0) {
                missingFrames += index - (lastRecievedIndex + 1);
            }
            fps.increase();
            lastRecievedIndex = index;
        }

        System.out.println(fps.getActual());
        System.out.println("Data transfer rate " + UpdateHelper.formatSize((long)(fps.getActual().value * lineSize)) + "/sec");
        System.out.println("Missing frames: " + missingFrames);
    }

    public static class MmfServer {
        private final File dataFile;
        private final int dataSize;
        private final int bufferLines;
        private long sendIndex;
        private final FileChannel responseChannel;
        private final MappedByteBuffer responseBuffer;
        private final FileChannel dataChannel;
        private final MappedByteBuffer dataBuffer;
        private final int lineSize;
        private int line = 0;

        public MmfServer(File dataFile, int dataSize, int bufferLines) {
            this.dataFile = dataFile;
            this.dataSize = dataSize;
            this.bufferLines = bufferLines;
            // Example: 25 header bytes plus 1,020,000 data bytes plus the 8-byte index gives
            // 1,020,033 bytes per line in the demo.
            this.lineSize = BufferedTcpStream.HEADERSIZE + dataSize + Long.BYTES;
            // Sequence numbers start at bufferLines, so a line whose index field is still zero
            // never matches, and the acknowledgement that the client sets to 0 reads as
            // bufferLines behind.
            sendIndex = bufferLines;

            try {
                // Waits for the client to create the response file; the data file is then deleted
                // and created again, which removes lines left by an earlier run.
                responseChannel = tryOpenFile(getReponseFile(dataFile), "client response");
                responseBuffer = responseChannel.map(FileChannel.MapMode.READ_ONLY, 0, Long.BYTES);
                dataFile.delete();
                dataChannel = FileChannel.open(dataFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                dataBuffer = dataChannel.map(FileChannel.MapMode.READ_WRITE, 0, lineSize * bufferLines);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void send(byte[] data, int frameNumber) {
            // Relative puts write the line from the current position. The index at the line start
            // is put last, with an absolute put after the header and data, so the client's index
            // check is what marks the line as ready.
            int offset = line * lineSize;
            dataBuffer.putLong((long) (0));
            dataBuffer.put(BufferedTcpStream.HeaderType.RawPixelLine.getType());
            // Long.reverseBytes turns the buffer's big-endian writes into the little-endian layout
            // that TcpHeader parses.
            dataBuffer.putLong(Long.reverseBytes((long)frameNumber));
            dataBuffer.putLong((long) (0));
            dataBuffer.putInt(0);
            dataBuffer.putInt(Integer.reverseBytes(dataSize));
            dataBuffer.put(data);
            dataBuffer.putLong(offset, Long.reverseBytes(sendIndex));
            line++;
            if (line == bufferLines) {
                dataBuffer.rewind();
                line = 0;
            }

            // Waits until fewer than bufferLines sent lines are unacknowledged. Example with 10
            // lines: the first send uses index 10 against an acknowledgement of 0, so it waits
            // until the client acknowledges 10. Later, index 25 may proceed once the client has
            // acknowledged 16.
            ThreadUtil.awaitOrThrow(() -> sendIndex - Long.reverseBytes(responseBuffer.getLong(0))< bufferLines, new Time.Seconds(5.0), "Timeout waiting for client to read frames");
            sendIndex++;
        }

        /**
         * Closes and unmaps each file, then deletes it; of the two classes, only the server
         * deletes the files.
         */
        public void stop() {
            try {
                responseChannel.close();
                UnloadMap(responseBuffer);
                Files.delete(getReponseFile(dataFile).toPath());

                dataChannel.close();
                UnloadMap(dataBuffer);
                Files.delete(dataFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class MmfClient {
        private final File file;
        private final int bufferLines;
        /**
         * Must start at the same value as the server's sendIndex, which is bufferLines.
         */
        private int recieveIndex = 0;
        private final FileChannel responseChannel;
        private final MappedByteBuffer responseBuffer;
        private final FileChannel dataChannel;
        private final MappedByteBuffer dataBuffer;
        private final int lineSize;
        private final byte[] recieveData = new byte[8];
        private int line = 0;
        private boolean stopped = false;

        /**
         * lineSize must equal the server's, so headerSize and dataSize must match what the writer
         * puts in each line.
         */
        public MmfClient(File file, int headerSize, int dataSize, int bufferLines) {
            this.file = file;
            this.bufferLines = bufferLines;
            this.lineSize = headerSize + dataSize + Long.BYTES;
            recieveIndex = bufferLines;

            try {
                responseChannel = FileChannel.open(getReponseFile(file).toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                responseBuffer = responseChannel.map(FileChannel.MapMode.READ_WRITE,0, Long.BYTES);
                // Sets the acknowledgement to 0 before waiting for the data file, so the server
                // reads 0 when it opens the response file.
                responseBuffer.putLong(0, 0L);

                dataChannel = tryOpenFile(file, "server data");
                dataBuffer = dataChannel.map(FileChannel.MapMode.READ_ONLY,0, lineSize * bufferLines);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads one full line in order. The header and data lengths must add up to the line,
         * because receiveData reads relatively from where receiveNewLine left the position.
         */
        public final void recieve(byte[] header, byte[] data) {
            receiveNewLine();
            receiveData(header);
            receiveData(data);
            receivedLine();
        }

        public final void receiveNewLine() {
            int offset = line * lineSize;
            // Polls the first 8 bytes of the current line until they hold the expected index,
            // which leaves the position at the header. After stop it returns at once without
            // reading.
            ThreadUtil.awaitOrThrow(() -> {
                if (stopped) return true;
                dataBuffer.position(offset);
                dataBuffer.get(recieveData);
                return BufferedTcpStream.TcpHeader.bytesToLong(recieveData, 0) == recieveIndex;
            }, new Time.Seconds(5.0), "Timeout waiting for frame index: " + recieveIndex);
        }

        public final void receiveData(byte[] buffer) {
            dataBuffer.get(buffer);
        }

        public void receivedLine() {
            // Publishes the index just read, then advances; the server reads this value to free
            // ring space.
            responseBuffer.putLong(0, Long.reverseBytes(recieveIndex++));
            line++;
            if (line == bufferLines) {
                dataBuffer.rewind();
                line = 0;
            }
        }

        public void stop() {
            stopped = true;
        }

        public void close() {
            try {
                responseChannel.close();
                UnloadMap(responseBuffer);

                dataChannel.close();
                UnloadMap(dataBuffer);

                System.out.println("Mmf client closed: " + file.getName());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static FileChannel tryOpenFile(File file, String details) throws IOException {
        // Tries up to 25 times with 200 ms sleeps, about 5 seconds, and needs a non-empty file. A
        // file that disappears between the check and the open is retried.
        for (int i = 0; i < 25; i++) {
            if (file.exists() && file.length() > 0) {
                try {
                    return FileChannel.open(file.toPath(), StandardOpenOption.READ);
                } catch (NoSuchFileException e) {
                    // Ignore
                }
            }
            ThreadUtil.sleep(200);
        }
        throw new RuntimeException("Timeout wainting to connect to " + details + " file");
    }

    private static File getReponseFile(File dataFile) {
        return new File(dataFile.getParentFile(), dataFile.getName() + "_response");
    }

    /**
     * Releases the mapping at once instead of at garbage collection. It uses the internal cleaner
     * on Java 8 and earlier and Unsafe.invokeCleaner on later versions, and any failure is logged,
     * not thrown.
     */
    public static void UnloadMap(MappedByteBuffer map) {
        try {
            int version = getVersion();
            if (version <= 8) {
                // Java version 8 and earlier
                Object cleaner = Class.forName("sun.nio.ch.DirectBuffer").getMethod("cleaner").invoke(map);
                if (cleaner != null)
                    Class.forName("sun.misc.Cleaner").getMethod("clean").invoke(cleaner);
            } else {
                // Java version later than 8
                Class<?> c = Class.forName("sun.misc.Unsafe");
                Field field = c.getDeclaredField("theUnsafe");
                field.setAccessible(true);
                Object inv = field.get(null);
                c.getMethod("invokeCleaner", ByteBuffer.class).invoke(inv, map);
            }
        } catch (Exception e) {
            Logg.error("Cannot unload mapped byte buffer", e);
        }
    }

    private static int getVersion() {
        // A legacy string starting with "1." gives the single digit after it. A newer string gives
        // the part before the first dot, or the whole string if it has no dot.
        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        return Integer.parseInt(version);
    }
}

package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.raw.RawHeader;

/**
 * Reads all frames of a raw file into a list of byte arrays, one per frame.
 */
public class ByteListFromRaw extends ArrayList<byte[]> {

    public ByteListFromRaw(File rawFile) {
        super(readFrames(rawFile));
    }

    /**
     * Each frame is bandCount times pixelWidth times dataSize bytes, e.g. 224 bands, 1024 pixels,
     * 2 bytes gives 458,752 bytes.
     */
    private static List<byte[]> readFrames(File rawFile) {
        List<byte[]> frames = new ArrayList<>();
        RawHeader    header = RawHeader.findByRaw(rawFile);
        ByteBuffer buffer = ByteBuffer.allocate(header.bandCount().value * header.pixelWidth().value * header.dataSize().size);

        try (FileInputStream fs = new FileInputStream(rawFile)) {
            FileChannel fc = fs.getChannel();
            for (int c = 0; c < header.frameCount().value; c++) {
                // A single read may return fewer bytes than the buffer, so reads repeat until the
                // frame is full; reaching the end of the file before that is an error.
                while (buffer.hasRemaining()) {
                    if (fc.read(buffer) < 0) {
                        throw new IOException("Unexpected end of raw file at frame " + c);
                    }
                }
                // Clones, because the same backing array is reused for every frame.
                frames.add(buffer.array().clone());
                buffer.clear();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return frames;
    }
}

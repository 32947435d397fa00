/*
 * Writes two samples with ByteBuffer in a chosen byte order, wraps them in a one-band, two-pixel
 * BIL frame handle of the matching data size, and reads both pixels back as floats.
 */
package se.telsatia.breeze.common.frame;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;

/**
 * Frames of 8-byte and 4-byte samples read back the values they were written with.
 */
public class FrameTypeTest {

    @Test
    public void aDoubleFrameReadsItsValues() {
        // The 16 bytes hold two 8-byte doubles, pixel 0 then pixel 1 of the single band.
        byte[] data = new byte[16];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putDouble(1.5).putDouble(-2.25);
        FrameType frameType = FrameType.createFrameHandle(DataSize.DOUBLE_8, new BandCount(1), new PixelWidth(2),
                new BandNames("500"), RtInterleave.BIL, RtByteOrder.LittleEndian, false);

        RawFrame frame = frameType.create(data);

        // 1.5 and -2.25 are exact in both float and double, so the comparison needs zero
        // tolerance.
        assertEquals(1.5f, frame.getFrameValue(0, 0), 0f);
        assertEquals(-2.25f, frame.getFrameValue(0, 1), 0f);
    }

    @Test
    public void aBigEndianFloatFrameReadsItsValues() {
        byte[] data = new byte[8];
        // The bytes are big-endian here, so the handle is given RtByteOrder.BigEndian for them to
        // decode to the same values.
        ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).putFloat(1.5f).putFloat(-2.25f);
        FrameType frameType = FrameType.createFrameHandle(DataSize.FLOAT_4, new BandCount(1), new PixelWidth(2),
                new BandNames("500"), RtInterleave.BIL, RtByteOrder.BigEndian, false);

        RawFrame frame = frameType.create(data);

        assertEquals(1.5f, frame.getFrameValue(0, 0), 0f);
        assertEquals(-2.25f, frame.getFrameValue(0, 1), 0f);
    }
}

/*
 * Builds a minimal little-endian ASD byte image by hand, writes it to a temporary file, and checks
 * that ASDFileParser reads the white reference block that follows the spectrum of a float-format
 * file.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class ASDFileParserTest {

    @Test
    public void whiteReferenceOfAFloatFileIsReadAfterTheSpectrum() throws Exception {
        // Header, two float channels, reference header with an empty description, white reference.
        ByteBuffer buf = ByteBuffer.allocate(520).order(ByteOrder.LITTLE_ENDIAN);
        // The field offsets are those the parser reads. The format byte comes from the parser's
        // own FLOAT_FORMAT constant.
        buf.put(186, (byte) 1).putFloat(191, 350f).putFloat(195, 1f).put(199, ASDFileParser.FLOAT_FORMAT).putShort(204, (short) 2);
        // The spectrum holds 1 and 3 and the reference holds 2 and 4, so reading the wrong block
        // fails the assertion.
        buf.putFloat(484, 1f).putFloat(488, 3f).putFloat(512, 2f).putFloat(516, 4f);
        File file = File.createTempFile("spectrum", ".asd");
        file.deleteOnExit();
        Files.write(file.toPath(), buf.array());
        assertThat(new ASDFileParser(file).data.whiteReference, is(new float[] {2f, 4f}));
    }
}

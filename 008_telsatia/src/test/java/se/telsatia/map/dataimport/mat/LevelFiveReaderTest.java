package se.telsatia.map.dataimport.mat;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import se.telsatia.map.common.RandomInputStream;

public class LevelFiveReaderTest {

	/**
	 * A 1x1 int32 variable keeps its value in a small data element (type and size in one int,
	 * followed by the four value bytes); a double variable after it is read as well.
	 */
	@Test
	public void readsScalarStoredAsSmallDataElement() throws Exception {
		// The 128 header bytes plus 8 + 48 and 8 + 64 for the two elements fill the 256 bytes
		// exactly.
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		byte[] text = new byte[116];
		Arrays.fill(text, (byte) ' ');
		byte[] head = "MATLAB 5.0 MAT-file".getBytes("US-ASCII");
		System.arraycopy(head, 0, text, 0, head.length);
		// 116 text bytes, 8 offset bytes, then version and endian marker make the 128-byte header.
		b.put(text).putLong(0).put(new byte[] { 0, 1, 'I', 'M' });
		// int32 scalar x = 42
		b.putInt(14).putInt(48);
		// The 48 bytes are 16 for the flags, 16 for the dimensions, and 8 each for the small name
		// and value elements.
		b.putInt(6).putInt(8).putInt(12).putInt(0);
		b.putInt(5).putInt(8).putInt(1).putInt(1);
		b.putInt((1 << 16) | 1).put(new byte[] { 'x', 0, 0, 0 });
		b.putInt((4 << 16) | 5).putInt(42);
		// double 1x2 y = [1.5 2.5]
		b.putInt(14).putInt(64);
		// The 64 bytes are 16 + 16 + 8, plus 24 for the two doubles with their tag.
		b.putInt(6).putInt(8).putInt(6).putInt(0);
		b.putInt(5).putInt(8).putInt(1).putInt(2);
		b.putInt((1 << 16) | 1).put(new byte[] { 'y', 0, 0, 0 });
		b.putInt(9).putInt(16).putDouble(1.5).putDouble(2.5);

		File f = File.createTempFile("levelfive", ".mat");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array(), 0, b.position());
		}
		RandomInputStream in = new RandomInputStream(f, null);
		LevelFiveReader reader = new LevelFiveReader(in);
		ArrayList<AbstractVariable> vars = new ArrayList<AbstractVariable>();
		reader.getVariables(vars);
		assertEquals(2, vars.size());
		assertEquals("x", vars.get(0).name);
		assertEquals(42.0, vars.get(0).getDouble(0, 0, 0), 0);
		assertEquals("y", vars.get(1).name);
		assertEquals(2.5, vars.get(1).getDouble(0, 1, 0), 0);
		in.close();
		f.delete();
	}
}

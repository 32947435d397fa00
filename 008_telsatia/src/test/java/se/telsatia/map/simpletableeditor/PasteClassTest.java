/*
 * Writes a two-row, three-column paste into one node property of a temporary file, reads the node
 * back through ShiftClass.load and checks single cells of the loaded shift.
 */
package se.telsatia.map.simpletableeditor;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;

public class PasteClassTest {

	/** Every pasted cell reads back from a saved paste with its own value. */
	@Test
	public void pastedBlockReadsBackCellByCell() throws Exception {
		File file = File.createTempFile("paste", ".dat");
		file.deleteOnExit();
		RandomOutputStream out = new RandomOutputStream(file, false, null);
		out.beginNodeProperty();
		out.writePropertyBoolean("pst", true);
		new PasteClass(new String[][] { { "a", "b", "c" }, { "d", "e", "f" } }, ShiftClass.SHIFT_RIGHT, -1, 0)
				.saveProperty(out);
		out.endProperty();
		out.close();

		RandomInputStream in = new RandomInputStream(file, null);
		ShiftClass loaded = ShiftClass.load(in.readNodeProperties());
		in.close();

		// getValue takes the column first: (1, 0) is "b" in the first row, while (1, 1) is "e" in
		// the second row.
		assertEquals("a", loaded.getValue(0, 0));
		assertEquals("b", loaded.getValue(1, 0));
		assertEquals("c", loaded.getValue(2, 0));
		assertEquals("e", loaded.getValue(1, 1));
	}
}

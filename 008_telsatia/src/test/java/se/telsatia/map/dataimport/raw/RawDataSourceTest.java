package se.telsatia.map.dataimport.raw;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class RawDataSourceTest {

	/** With consecutive delimiters kept apart, an empty field still counts as a column. */
	@Test
	public void emptyFieldsKeepTheirColumns() throws Exception {
		File f = File.createTempFile("raw", ".csv");
		try (FileWriter w = new FileWriter(f)) {
			w.write("1,,3\n4,,6\n");
		}
		RawDataSource ds = new RawDataSource(new File[] { f }, (byte) 1, false);
		ds.indexDataSource(null, (byte) 2, false, false);
		assertEquals(3, ds.getColumnCount());
		// Row 1, column 2 is the 6 after the empty field. With the empty field dropped, it would
		// move to column 1.
		assertEquals("6", ds.getValueAt_Transpose(1, 2).toString());
		ds.closeConnections();
		f.delete();
	}
}

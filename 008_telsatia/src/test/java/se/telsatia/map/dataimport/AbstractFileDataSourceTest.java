/*
 * Indexes a two-by-two CSV and swaps the source's first channel for a read-only handle, so writing
 * a longer value into a cell cannot succeed. Every cell read afterwards must still hold its old
 * value.
 */
package se.telsatia.map.dataimport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import org.junit.Test;

import se.telsatia.map.dataimport.raw.RawDataSource;

public class AbstractFileDataSourceTest {

	/** A longer value that cannot be written to a read-only file leaves the cells as they were. */
	@Test
	public void failedWriteKeepsTheCells() throws Exception {
		File f = File.createTempFile("raw", ".csv");
		try (FileWriter w = new FileWriter(f)) {
			w.write("1,2\n3,4\n");
		}
		RawDataSource ds = new RawDataSource(new File[] { f }, (byte) 1, false);
		ds.indexDataSource(null, (byte) 2, false, false);
		// The open channel is closed before it is replaced, and the read-only handle makes any
		// write to the file throw.
		ds.channels[0].close();
		ds.channels[0] = new RandomAccessFile(f, "r");

		// The new value has three characters against the single character stored for that cell.
		ds.setValueAt_Transpose("100", 0, 0);

		assertEquals("1", ds.getValueAt_Transpose(0, 0).toString());
		assertEquals("2", ds.getValueAt_Transpose(0, 1).toString());
		assertEquals("3", ds.getValueAt_Transpose(1, 0).toString());
		ds.closeConnections();
		f.delete();
	}
}

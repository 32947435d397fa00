/*
 * Writes CSV files to the temp directory, indexes them with RawDataSource and reads cells through
 * getValueAt_Transpose. One test checks that an empty field between two commas still makes a
 * column. The other saves a source merged from two files through DataTreeManager, loads it into a
 * new object and reads the same cells back. Each test closes its sources and deletes its files.
 */
package se.telsatia.map.dataimport.raw;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeManager;

public class RawDataSourceTest {

	/** With consecutive delimiters kept apart, an empty field still counts as a column. */
	@Test
	public void emptyFieldsKeepTheirColumns() throws Exception {
		File f = csv("1,,3\n4,,6\n");
		RawDataSource ds = new RawDataSource(new File[] { f }, (byte) 1, false);
		ds.indexDataSource(null, (byte) 2, false, false);
		// 1,,3 must give three columns, and row 1, column 2 is the 6 that follows the empty field.
		assertEquals(3, ds.getColumnCount());
		assertEquals("6", ds.getValueAt_Transpose(1, 2).toString());
		ds.closeConnections();
		f.delete();
	}

	/** A source of two files merged by rows reads the same cells after it is saved and loaded. */
	@Test
	public void mergedRowsReadBackAfterSaveAndLoad() throws Exception {
		// Two files of two rows each; merged by rows they give four rows, those of a first.
		File a = csv("1,2\n3,4\n"), b = csv("5,6\n7,8\n");
		RawDataSource ds = new RawDataSource(new File[] { a, b }, (byte) 1, false);
		ds.indexDataSource(null, (byte) 2, false, false);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RandomOutputStream out = new RandomOutputStream(new DataOutputStream(bytes), null);
		// The original source is closed before loading, so the reads below can only go through the
		// loaded copy.
		DataTreeManager.SaveToStream(ds, out, DataTreeManager.incSaveIndex(), true);
		ds.closeConnections();
		RandomInputStream in = new RandomInputStream(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
		in.setDataTreeManager(new DataTreeManager(true));
		RawDataSource loaded = (RawDataSource) DataTreeManager.LoadFromStream(in);

		// Row 1 is a's second row, 3,4, so column 1 is 4; row 3 is b's second row, 7,8, so column
		// 0 is 7.
		assertEquals("4", loaded.getValueAt_Transpose(1, 1).toString());
		assertEquals("7", loaded.getValueAt_Transpose(3, 0).toString());
		loaded.closeConnections();
		a.delete();
		b.delete();
	}

	private static File csv(String text) throws Exception {
		File f = File.createTempFile("raw", ".csv");
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}
}

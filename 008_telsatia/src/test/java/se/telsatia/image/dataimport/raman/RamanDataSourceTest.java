package se.telsatia.image.dataimport.raman;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RamanDataSourceTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Test
	public void headerLineIsNoImageRow() throws Exception {
		// a header line, then two image rows of two pixels with two layers
		File file = tempFolder.newFile("raman.txt");
		// Of the five lines, the header line must be skipped. Only the four data lines give the
		// two rows and two columns asserted below.
		Files.writeString(file.toPath(), "y\tx\tA\tB\n1\t0\t5\t6\n1\t1\t5\t6\n2\t0\t5\t6\n2\t1\t5\t6\n");
		RamanDataSource source = new RamanDataSource(new File[] {file}, (byte) 0, false);

		// tab delimited, as the import panel indexes it
		source.indexDataSource(null, (byte) 0, false, false);

		assertEquals(2, source.getRowCount());
		assertEquals(2, source.getColumnCount());
	}
}

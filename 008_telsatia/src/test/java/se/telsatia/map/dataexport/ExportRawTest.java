/*
 * Exports a one-cell matrix as tab-separated text with a comma decimal separator and both headers
 * off, then checks that the file holds only the formatted value.
 */
package se.telsatia.map.dataexport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;

public class ExportRawTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/** With a decimal separator given, values keep all their digits and get no grouping. */
	@Test
	public void decimalSeparatorKeepsValue() throws Exception {
		ExportRaw export = new ExportRaw();
		export.model = new MVmatrix(new double[][]{{1234.5678}}).createTableModel(true);
		export.file = tempFolder.newFile("a.txt");
		export.properties = new Properties();
		export.properties.put("decimalseparator", ",");
		// With both headers off, the file holds just the single value, so the whole text can be
		// compared.
		export.properties.put("header", "false");
		export.properties.put("obsheader", "false");

		export.saveRaw('\t', "MV", ProgressManager.createEmpty());

		// trim drops the trailing line break, so only the formatted number is compared.
		assertEquals("1234,5678", Files.readString(export.file.toPath()).trim());
	}
}

package se.telsatia.map.common.swing.filechooser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.raw.RawImportInfo;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;

public class jopensaveDialogTest {

	/**
	 * Under "All supported files" a plain CSV or tab-separated TXT goes to the importer that
	 * accepts it (text files), not to the first one listing its extension (ENVI library files).
	 */
	@Test
	public void allSupportedFilesPicksTheImporterThatAcceptsTheFile() throws Exception {
		File dir = Files.createTempDirectory("import-filter").toFile();
		// A fresh home folder means the ini file is created there, not in the real home.
		System.setProperty("user.home", dir.getPath());
		Product.setRunningProduct(Product.Evince);
		IniManager.LoadIni(Product.Evince);
		Evince.initExtended();
		jopensaveDialog dialog = ImportHelper.createFileDialog("Import", null);
		for (String[] file : new String[][] { { "data.csv", "," }, { "data.txt", "\t" } }) {
			File f = new File(dir, file[0]);
			// Each file gets a header row and one data row, joined with the file's own delimiter.
			Files.writeString(f.toPath(), String.join(file[1], "Sample", "400", "500") + "\na" + file[1] + "0.1" + file[1] + "0.2\n");
			dialog.setSelectedFile(f);
			assertEquals(file[0], RawImportInfo.class, dialog.getMatchingFilter().object.getClass());
		}
	}
}

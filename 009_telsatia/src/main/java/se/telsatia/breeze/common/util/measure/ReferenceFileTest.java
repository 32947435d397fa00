/*
 * Puts a timestamp-named file and a notes file in the White reference folder of a temporary
 * workspace. It checks that the white reference found is the timestamped file.
 */
package se.telsatia.breeze.common.util.measure;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReferenceFileTest
{
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	@Test
	public void shouldSkipFileWithoutTimestampInName() throws Exception
	{
		File white = new File(tempFolder.getRoot(), "Data/Runtime/References/White");
		white.mkdirs();
		new File(white, "20240101_120000.raw").createNewFile();
		new File(white, "notes.txt").createNewFile();

		// The expected name carries no extension.
		assertEquals("20240101_120000", ReferenceFile.getLastDarkAndWhiteReferencesFromWorkspace(tempFolder.getRoot()).white.getFileName());
	}
}

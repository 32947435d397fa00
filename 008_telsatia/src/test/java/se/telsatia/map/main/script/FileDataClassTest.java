package se.telsatia.map.main.script;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class FileDataClassTest {

	/** Copying or moving a file into the folder it is already in keeps its content. */
	@Test
	public void copyAndMoveIntoOwnFolderKeepTheFile() throws Exception {
		Path dir = Files.createTempDirectory("fdc");
		File file = dir.resolve("a.txt").toFile();
		Files.writeString(file.toPath(), "data");

		FileDataClass fdc = new FileDataClass(file);
		// A copy into its own folder returns the same file.
		assertEquals(file.getCanonicalFile(), fdc.copy(dir.toString()).getFile().getCanonicalFile());
		assertEquals("data", Files.readString(file.toPath()));

		// A move into its own folder must not delete the file.
		fdc.move(dir.toString());
		assertEquals("data", Files.readString(file.toPath()));
	}
}

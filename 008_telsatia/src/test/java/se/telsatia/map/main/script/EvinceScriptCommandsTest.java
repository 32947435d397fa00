package se.telsatia.map.main.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class EvinceScriptCommandsTest {

	/** numlist(min, max) counts from min to max in steps of one. */
	@Test
	public void numlistCountsFromMinToMax() {
		// Both ends are included.
		assertArrayEquals(new Double[] { 1.0, 2.0, 3.0 }, EvinceScriptCommands.numlist(1.0, 3.0));
		// With one argument the count starts at 0 and runs up to it.
		assertArrayEquals(new Double[] { 0.0, 1.0, 2.0 }, EvinceScriptCommands.numlist(2.0));
	}

	/** A list file that names a file no longer in its folder lists the files that are there. */
	@Test
	public void listfilesSkipsNamesOfMissingFiles() throws Exception {
		Path dir = Files.createTempDirectory("list");
		Files.writeString(dir.resolve("a.txt"), "data");
		Path list = dir.resolve("files.lst");
		Files.writeString(list, "a.txt\nmissing.txt\n");

		// missing.txt is dropped, not returned as a file that does not exist.
		FileDataClass[] files = EvinceScriptCommands.listfiles(list.toString());
		assertEquals(1, files.length);
		// The name comes without its extension.
		assertEquals("a", files[0].getFilename());
	}
}

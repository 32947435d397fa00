package se.telsatia.breeze.common.realtime.descriptor.usgs;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UsgsMicaFileTest {

	private File tempDir;
	private File sourceFile;

	@Before
	public void setUp() throws IOException {
		tempDir = Files.createTempDirectory("dncolors-test").toFile();
		sourceFile = new File(tempDir, "sample.mcf");
		// An empty command file only supplies the base name "sample" and the directory used by
		// every fallback lookup.
		Files.createFile(sourceFile.toPath());
	}

	@After
	public void tearDown() {
		// Clean up created files
		File[] files = tempDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		// Only files directly inside are removed; the directory delete fails silently if anything
		// else remains.
		tempDir.delete();
	}

	@Test
	public void usesExactFileDnColorsPath_WhenItExists() throws IOException {
		// given a file that exists at the given full path
		File name = new File(tempDir, "colors.clr");
		Files.createFile(name.toPath());

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, name.getAbsolutePath());

		// then
		assertThat(colors, is(not(nullValue())));
		assertThat(colors.getFile().getAbsolutePath(), is(name.getAbsolutePath()));
	}

	@Test
	public void fallsBackToSameFolder_SameFilename_WhenDirectPathMissing() throws IOException {
		// given: a color file that exists in the same folder with the same filename
		File name = new File(tempDir, "colors.clr");
		Files.createFile(name.toPath());

		// and a fileDnColors path that does not exist (different folder, same name)
		String fileDnColors = new File(new File("C:/nonexistent/path"), "colors.clr").getAbsolutePath();

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, fileDnColors);

		// then
		assertThat(colors, is(not(nullValue())));
		assertThat(colors.getFile().getAbsolutePath(), is(name.getAbsolutePath()));
	}

	@Test
	public void fallsBackToBaseNamePlusExtension_FromFileDnColors_WhenStillMissing() throws IOException {
		// given: base filename "sample" (from source) and a referenced file with extension "cmap" that exists
		File name = new File(tempDir, "sample.cmap");
		Files.createFile(name.toPath());

		// and the fileDnColors points to a non-existing folder and filename
		String fileDnColors = new File(new File("Z:/nowhere"), "anything.cmap").getAbsolutePath();

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, fileDnColors);

		// then
		assertThat(colors, is(not(nullValue())));
		assertThat(colors.getFile().getAbsolutePath(), is(name.getAbsolutePath()));
	}

	@Test
	public void triesFallbackExtensions_clr_Then_txt_WhenNoFileDnColorsProvided_clrWins() throws IOException {
		// given: a clr file exists
		File name = new File(tempDir, "sample.clr");
		Files.createFile(name.toPath());

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, null);

		// then
		assertThat(colors, is(not(nullValue())));
		assertThat(colors.getFile().getAbsolutePath(), is(name.getAbsolutePath()));
	}

	@Test
	public void triesFallbackExtensions_txt_WhenNoClrPresent() throws IOException {
		// given: only txt exists
		File name = new File(tempDir, "sample.txt");
		Files.createFile(name.toPath());

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, null);

		// then
		assertThat(colors, is(not(nullValue())));
		assertThat(colors.getFile().getAbsolutePath(), is(name.getAbsolutePath()));
	}

	/**
	 * Nothing is created, so every lookup fails and null is returned instead of an empty map.
	 */
	@Test
	public void returnsNull_WhenNothingMatches() {
		// given: no files exist

		// when
		UsgsMicaFile.DnColors colors =
				UsgsMicaFile.readDnColors(sourceFile, null);

		// then
		assertThat(colors, is(nullValue()));
	}
}

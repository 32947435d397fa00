/*
 * Tests that SpectralReferenceHelper.getReferenceFile finds the white or dark reference stored
 * beside a raw capture, for three naming styles: a "whiteref_"/"darkref_" prefix, a
 * "_whiteref"/"_darkref" suffix, and the .wrw/.drw extensions. Each test writes small placeholder
 * files into its own temporary directory, which setUp creates and tearDown deletes with everything
 * in it. The file contents are never read by the assertions, which compare only the returned path
 * against the path that was written.
 */
package se.telsatia.breeze.common.util.measure;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.notNullValue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.breeze.common.util.measure.ReferenceFile.RuntimeReference;

public class SpectralReferenceHelperTest
{
	private Path tempDir;

	@Before
	public void setUp() throws IOException
	{
		tempDir = Files.createTempDirectory("RefFind_");
	}

	@After
	public void tearDown()
	{
		try
		{
			if (tempDir != null && Files.exists(tempDir))
			{
				// Files.walk lists a directory before its contents, so reversing the natural path
				// order puts the longer child paths first and each directory is already empty when
				// its turn to be deleted comes.
				Files.walk(tempDir)
					.map(Path::toFile)
					.sorted((file, otherFile) -> -file.compareTo(otherFile))
					.forEach(File::delete);
			}
		}
		catch (IOException ignored) {}
	}

	@Test
	public void Finds_WhiteRef_WithPrefix_SameExtAsRaw() throws IOException
	{
		// raw file with known extension
		Path raw = tempDir.resolve("sample.raw");
		Files.writeString(raw, "raw");
		// reference with prefix and same ext
		Path white = tempDir.resolve("whiteref_sample.raw");
		Files.writeString(white, "white");

		// The raw file and the reference share the ".raw" extension here, while the next test uses
		// ".img" for both.
		File found = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.White);
		assertThat(found, notNullValue());
		assertThat(found.getAbsolutePath(), equalTo(white.toString()));
	}

	@Test
	public void Finds_DarkRef_WithPrefix_UsesRawImgExt() throws IOException
	{
		// raw file uses .img ext
		Path raw = tempDir.resolve("sample.img");
		Files.writeString(raw, "raw");
		// dark reference name uses prefix "darkref"
		Path dark = tempDir.resolve("darkref_sample.img");
		Files.writeString(dark, "dark");

		File found = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.Dark);
		assertThat(found, notNullValue());
		assertThat(found.getAbsolutePath(), equalTo(dark.toString()));
	}

	@Test
	public void Finds_SuffixVariants_White_And_Dark() throws IOException
	{
		// references with _whiteref/_darkref suffix, paths compared case-insensitively
		Path raw = tempDir.resolve("capture.RAW");
		Files.writeString(raw, "raw");
		Path whiteSuffix = tempDir.resolve("capture_whiteref.raw");
		Path darkSuffix = tempDir.resolve("capture_darkref.raw");
		Files.writeString(whiteSuffix, "white");
		Files.writeString(darkSuffix, "dark");

		File foundWhite = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.White);
		File foundDark = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.Dark);
		assertThat(foundWhite, notNullValue());
		assertThat(foundDark, notNullValue());
		// The raw file is named with ".RAW" and the references with ".raw", so both sides are
		// lowercased before comparing.
		assertThat(foundWhite.getAbsolutePath().toLowerCase(), equalTo(whiteSuffix.toString().toLowerCase()));
		assertThat(foundDark.getAbsolutePath().toLowerCase(), equalTo(darkSuffix.toString().toLowerCase()));
	}

	@Test
	public void Finds_SpecialCase_Wrw_Drw() throws IOException
	{
		// The raw extension "anyext" appears in neither reference name; only the shared base name
		// "data" ties the .wrw and .drw files to it.
		Path raw = tempDir.resolve("data.anyext");
		Files.writeString(raw, "raw");
		Path wrw = tempDir.resolve("data.wrw");
		Path drw = tempDir.resolve("data.drw");
		Files.writeString(wrw, "white");
		Files.writeString(drw, "dark");

		File whiteFound = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.White);
		File darkFound  = SpectralReferenceHelper.getReferenceFile(raw.toFile(), RuntimeReference.Dark);
		assertThat(whiteFound, notNullValue());
		assertThat(darkFound, notNullValue());
		assertThat(whiteFound.getAbsolutePath(), equalTo(wrw.toString()));
		assertThat(darkFound.getAbsolutePath(), equalTo(drw.toString()));
	}
}

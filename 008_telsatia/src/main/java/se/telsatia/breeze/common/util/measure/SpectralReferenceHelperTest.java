/*
 * Checks the reference lookup against real files. Each test gets a fresh temporary directory,
 * writes a measurement file and one or two reference files beside it, and asserts that the helper
 * returns exactly that reference path. Together the tests cover the prefix with the measurement's
 * extension, the suffix variants and the fixed .wrw/.drw names.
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

public class SpectralReferenceHelperTest {
    private Path tempDir;

    @Before
    public void setUp() throws IOException {
        tempDir = Files.createTempDirectory("RefFind_");
    }

    @After
    public void tearDown() {
        // Best-effort cleanup
        try {
            if (tempDir != null && Files.exists(tempDir)) {
                // Sorting the paths in reverse puts every child before its parent directory, so
                // files are deleted before the folders that hold them; failures are ignored.
                Files.walk(tempDir)
                        .map(Path::toFile)
                        .sorted((a, b) -> -a.compareTo(b))
                        .forEach(File::delete);
            }
        } catch (IOException ignored) {
        }
    }

    @Test
    public void Finds_WhiteRef_WithPrefix_SameExtAsRaw() throws IOException {
        // Measurement
        Path meas = tempDir.resolve("sample.raw");
        Files.writeString(meas, "raw");

        // Expect: whiteref_sample.raw exists
        Path expected = tempDir.resolve("whiteref_sample.raw");
        Files.writeString(expected, "white");

        File ref = SpectralReferenceHelper.getWhiteReferenceFile(meas.toFile());
        assertThat(ref, notNullValue());
        assertThat(ref.getAbsolutePath(), equalTo(expected.toString()));
    }

    @Test
    public void Finds_DarkRef_WithPrefix_UsesRawImgExt() throws IOException {
        // With a .img measurement, the prefix pattern's first extension is img, so
        // darkref_sample.img is found before any .raw candidate is tried.
        Path meas = tempDir.resolve("sample.img");
        Files.writeString(meas, "raw");

        // Expect: darkref_sample.img exists (ext from measurement is preferred)
        Path expected = tempDir.resolve("darkref_sample.img");
        Files.writeString(expected, "dark");

        File ref = SpectralReferenceHelper.getDarkReferenceFile(meas.toFile());
        assertThat(ref, notNullValue());
        assertThat(ref.getAbsolutePath(), equalTo(expected.toString()));
    }

    @Test
    public void Finds_SuffixVariants_White_And_Dark() throws IOException {
        // With an upper-case extension, which probed extension matches first can depend on whether
        // the file system ignores case. The returned path may then differ from the expected one
        // only in case, which is why the assertions below compare lower-cased paths.
        Path meas = tempDir.resolve("capture.RAW");
        Files.writeString(meas, "raw");

        // Suffix patterns: <name>_whiteref.<ext>, <name>_darkref.<ext>
        Path wh = tempDir.resolve("capture_whiteref.raw");
        Path dk = tempDir.resolve("capture_darkref.raw");
        Files.writeString(wh, "white");
        Files.writeString(dk, "dark");

        File whRef = SpectralReferenceHelper.getWhiteReferenceFile(meas.toFile());
        File dkRef = SpectralReferenceHelper.getDarkReferenceFile(meas.toFile());
        assertThat(whRef, notNullValue());
        assertThat(dkRef, notNullValue());
        // Compare paths case-insensitively
        assertThat(whRef.getAbsolutePath().toLowerCase(), equalTo(wh.toString().toLowerCase()));
        assertThat(dkRef.getAbsolutePath().toLowerCase(), equalTo(dk.toString().toLowerCase()));
    }

    @Test
    public void Finds_SpecialCase_Wrw_Drw() throws IOException {
        // Measurement has arbitrary extension, references end with .wrw and .drw
        Path meas = tempDir.resolve("data.anyext");
        Files.writeString(meas, "raw");

        Path wrw = tempDir.resolve("data.wrw");
        Path drw = tempDir.resolve("data.drw");
        Files.writeString(wrw, "white");
        Files.writeString(drw, "dark");

        File whRef = SpectralReferenceHelper.getWhiteReferenceFile(meas.toFile());
        File dkRef = SpectralReferenceHelper.getDarkReferenceFile(meas.toFile());
        assertThat(whRef, notNullValue());
        assertThat(dkRef, notNullValue());
        assertThat(whRef.getAbsolutePath(), equalTo(wrw.toString()));
        assertThat(dkRef.getAbsolutePath(), equalTo(drw.toString()));
    }
}

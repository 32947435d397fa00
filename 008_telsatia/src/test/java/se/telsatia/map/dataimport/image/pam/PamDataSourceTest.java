package se.telsatia.map.dataimport.image.pam;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.map.common.progress.ProgressManager;

public class PamDataSourceTest {

	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/** A P5 header with a comment line is read up to its end, and the pixels after it. */
	@Test
	public void readsP5WithComment() throws Exception {
		File file = tempFolder.newFile("a.pgm");
		Files.write(file.toPath(), "P5\n# made by a scanner\n2 1\n255\n\u0007\t".getBytes());

		PamDataSource.PAMImage image = PamDataSource.parse(ProgressManager.createEmpty(), file, true);

		assertEquals(2, image.width);
		assertEquals(9, image.pixels[0][1][0]);
	}
}

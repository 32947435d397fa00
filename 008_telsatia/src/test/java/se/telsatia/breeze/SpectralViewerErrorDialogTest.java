package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Test;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The spectral viewer, started as SpectralViewer.main does behind the licence check, shows an
 * error dialog when File › Open is given a raw file whose header is gone. The raw file it starts
 * with has its thumbnail already, so no runtime is asked for one.
 */
public class SpectralViewerErrorDialogTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void openingARawFileWithoutItsHeaderShowsTheError() throws Exception {
		File folder = Files.createDirectories(Files.createTempDirectory("spectral").resolve("recordings/scan1")).toFile();
		SpectralViewer.SpectralViewerFrame frame = startViewer(folder);

		// The header is removed only after the viewer has opened the file, so starting succeeds
		// and only this later open fails.
		Files.delete(new File(folder, "scan.hdr").toPath());
		frame.openFile(new File(folder, "scan.raw")); // what File › Open does with the file chosen
		BreezeOptionDialog dialog = GuiComponentFinder.awaitComponent(frame, BreezeOptionDialog.class);
		assertEquals("Error", dialog.getTitle());
	}

	/**
	 * new SpectralViewer on a raw file written into the folder, with its thumbnail, and the
	 * options after it; its window once it has opened the file.
	 */
	static SpectralViewer.SpectralViewerFrame startViewer(File folder, String... options) throws Exception {
		File raw = SpectralViewerStartTest.writeMeasurement(folder);
		// A thumbnail is put beside the raw file beforehand, so the viewer needs no runtime to
		// make one.
		ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "scan.png"));
		initForBreezeBehindLicenceCheck(Product.SpectralViewer);
		String[] args = Stream.concat(Stream.of(raw.getPath()), Stream.of(options)).toArray(String[]::new);
		// new SpectralViewer waits until its window closes and then ends the program
		Thread viewer = new Thread(() -> new SpectralViewer(new SpectralViewer.CommandLineSpectralViewerArgs(args)));
		// A daemon thread, so the viewer, which waits for its window to close, does not keep the
		// test JVM running.
		viewer.setDaemon(true);
		viewer.start();
		return (SpectralViewer.SpectralViewerFrame) GuiComponentFinder.genericComponentWait(() -> {
			for (Frame f : Frame.getFrames()) {
				// The title names the raw file only once the measurement is loaded, which also
				// tells this frame from others still open.
				if (f instanceof SpectralViewer.SpectralViewerFrame && f.isShowing() && f.getTitle().contains(raw.getAbsolutePath())) {
					return f;
				}
			}
			return null;
		}, new Time.Seconds(60), "the viewer did not open the file");
	}
}

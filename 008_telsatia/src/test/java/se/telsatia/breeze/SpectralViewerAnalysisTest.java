package se.telsatia.breeze;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.swing.JMenu;

import org.junit.Test;

/**
 * The spectral viewer started with -analysis (as SpectralViewer.main does, behind the licence
 * check) offers Analyse Tree and Apply Changes at the top of its Analyse menu.
 */
public class SpectralViewerAnalysisTest extends AbstractStartTest {

	@Test(timeout = 120000)
	public void analysisSwitchAddsAnalyseTreeAndApplyChanges() throws Exception {
		// Menu 3 is taken to be Analyse, which the first assert checks.
		JMenu analyse = SpectralViewerErrorDialogTest.startViewer(Files.createDirectories(Files.createTempDirectory("spectral").resolve("recordings/scan1")).toFile(), "-analysis")
				.getJMenuBar().getMenu(3);

		assertEquals("Analyse", analyse.getText());
		assertEquals("Analyse Tree", analyse.getItem(0).getText());
		// Item 1, between the two items, is not checked.
		assertEquals("Apply Changes", analyse.getItem(2).getText());
	}
}

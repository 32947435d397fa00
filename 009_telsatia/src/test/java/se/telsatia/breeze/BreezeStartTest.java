package se.telsatia.breeze;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * Starts Breeze the way its main does. Without a licence the start path ends at the licence
 * check, which shows its message in the main frame.
 */
public class BreezeStartTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    @Test(timeout = 180000)
    public void startShowsTheLicenceMessageWithoutALicence() throws Exception {
        Breeze.CommandLineBreezeArgs args = new Breeze.CommandLineBreezeArgs(
                new String[] {"-workspace=" + workspace.getRoot().getAbsolutePath()});
        Thread start = new Thread(() -> Breeze.startBreeze(args), "BreezeStartTest");
        start.setDaemon(true);
        start.start();

        BreezeFrame frame = awaitShownFrame();
        assertTrue(GuiComponentFinder.awaitComponentTreeContainsText(frame, "No valid license"));

        frame.stop();
        start.join(60000);
    }

    private static BreezeFrame awaitShownFrame() throws InterruptedException {
        while (true) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof BreezeFrame breezeFrame && breezeFrame.isShowing()) {
                    return breezeFrame;
                }
            }
            Thread.sleep(100);
        }
    }
}

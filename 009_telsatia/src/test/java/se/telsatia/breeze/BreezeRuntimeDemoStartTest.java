package se.telsatia.breeze;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the runtime demo through its main and checks that its window is shown, in release mode
 * by default.
 */
public class BreezeRuntimeDemoStartTest {

    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    @Test(timeout = 120000)
    public void mainShowsTheRuntimeFrame() throws Exception {
        BreezeRuntimeDemo.main(new String[] {"-workspace=" + workspace.getRoot().getAbsolutePath()});

        BreezeRuntimeFrame frame = null;
        while (frame == null) {
            for (Frame shown : Frame.getFrames()) {
                if (shown instanceof BreezeRuntimeFrame runtimeFrame && runtimeFrame.isShowing()) {
                    frame = runtimeFrame;
                }
            }
            Thread.sleep(100);
        }
        // Release is the default when neither -release nor -debug is given.
        assertTrue(frame.getTitle().startsWith("Breeze Runtime Demo"));
        assertTrue(frame.getTitle().endsWith("(Release)"));
        frame.dispose();
    }
}

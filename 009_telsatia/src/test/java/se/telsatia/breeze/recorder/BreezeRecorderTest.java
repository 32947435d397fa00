package se.telsatia.breeze.recorder;

import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * The Recorder page, opened as the start page opens it: its side panel with the measurement,
 * reference and camera settings is shown.
 */
public class BreezeRecorderTest extends AbstractStartTest {

    @Test(timeout = 120000)
    public void openedRecorderShowsItsSidePanel() throws Exception {
        // The frame comes up behind the licence check, as it does at start.
        BreezeFrame frame = createFrameBehindLicenceCheck();

        // as OpenEntryProgressAction opens it
        BreezeRecorder recorder = new BreezeRecorder(BreezeProgressManager.createEmpty(), frame, BreezeType.Recorder, new GroupWithoutIO(), measurement -> {
        });
        // The measurement callback above does nothing, since this test records nothing.
        recorder.showSelectedEntry(false);

        MainViewPanel view = GuiComponentFinder.getComponent(recorder, MainViewPanel.class);
        assertTrue(view.getLeftSettingsPanel().isVisible());
        // Disposed on the event thread and waited for, so the frame is gone before the next test.
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

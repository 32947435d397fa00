package se.telsatia.breeze.recorder;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractBreeze;
import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.MainViewPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.runtime.DefaultBreezeRuntime;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.update.UpdateHelper.Product;

/**
 * The Recorder page, opened as the start page opens it: its side panel with the measurement,
 * reference and camera settings is shown.
 */
public class BreezeRecorderTest extends AbstractStartTest {

    @Test(timeout = 120000)
    public void openedRecorderShowsItsSidePanel() throws Exception {
        File workspace = Files.createTempDirectory("breeze-workspace").toFile();
        initForBreezeBehindLicenceCheck(Product.Breeze);
        AbstractBreeze.readGeneralCommandLineArgs(new Breeze.CommandLineBreezeArgs(new String[] {"-workspace=" + workspace}));
        BreezeFrame frame = new BreezeFrame(WorkspaceManager.getInstance(), new DefaultBreezeRuntime(), AbstractBreeze.getGraphicsDevice(), Breeze::createMainPanel, Product.Breeze, false, false, false);

        // as OpenEntryProgressAction opens it
        BreezeRecorder recorder = new BreezeRecorder(BreezeProgressManager.createEmpty(), frame, BreezeType.Recorder, new GroupWithoutIO(), measurement -> {
        });
        recorder.showSelectedEntry(false);

        MainViewPanel view = GuiComponentFinder.getComponent(recorder, MainViewPanel.class);
        assertTrue(view.getLeftSettingsPanel().isVisible());
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

/*
 * Builds a workflow, a group and a measurement from the WithoutIO classes, giving only the group a
 * real temporary folder. It asks EntryMainHelper to show the measurement from a RecordGroupPanel.
 * The page then visible in the frame's view stack must be a RecordMeasurementPanel that contains
 * the Identifier label and a visible viewList component.
 */
package se.telsatia.breeze.frontend.main.record;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.record.measurement.RecordMeasurementPanel;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * Go to measurement on an Analyzer page opens the measurement's page with its labels and tabs.
 */
public class RecordGroupPanelTest extends AbstractStartTest {

    @Test(timeout = 120000)
    public void goToMeasurementOpensTheMeasurementPage() throws Exception {
        BreezeFrame frame = createFrameBehindLicenceCheck();
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        GroupWithoutIO group = new GroupWithoutIO(workflow);
        group.setFolder(Files.createTempDirectory("group").toFile());
        // not yet recorded, so the page reads no raw file
        Measurement measurement = group.addChild(new MeasurementWithoutIO("sampleA", group) {
            @Override
            public boolean hasData() {
                return false;
            }
        });

        EntryMainHelper.showMeasurementPanel(new RecordGroupPanel(BreezeProgressManager.createEmpty(), frame, workflow), measurement);

        RecordMeasurementPanel page = (RecordMeasurementPanel) frame.getViewStack().getVisiblePanel(RecordMeasurementPanel.class);
        assertNotNull(GuiComponentFinder.getComponentContainingText(page, "Identifier"));
        // viewList is found by component name; its visibility shows that the page's tabs were laid
        // out.
        assertTrue(GuiComponentFinder.getComponent(page, "viewList", Component.class).isVisible());
        // Disposes the frame on the event thread so the next GUI test starts without it.
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

package se.telsatia.breeze.frontend.main.record;

import static org.junit.Assert.assertNotNull;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * Go to measurement on an Analyzer page opens the group's measurement page.
 */
public class RecordGroupPanelTest extends AbstractStartTest {

    @Test(timeout = 120000)
    public void goToMeasurementOpensTheMeasurementPage() throws Exception {
        BreezeFrame frame = createFrameBehindLicenceCheck();
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();

        RecordGroupPanel groupPage = new RecordGroupPanel(BreezeProgressManager.createEmpty(), frame, workflow);
        BreezeMainPanel measurementPage = groupPage.createOpenPanel(BreezeProgressManager.createEmpty(), new GroupWithoutIO(workflow));

        assertNotNull(GuiComponentFinder.getComponentContainingText(measurementPage, "Identifier"));
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

/*
 * Opens an Analyzer page for a workflow with one measurement in a frame, waits until its
 * measurement table view has content, and listens to the table model for changes. It then triggers
 * the project's interaction from the test thread and checks that every table model event it causes
 * fires on the event thread.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.visualization.TableViewPanel;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * The Table tab of an Analyzer page changes its rows and columns on the event thread, where its
 * header is painted, also when the project's interaction comes from another thread.
 */
public class BreezeInteractionTableTest extends AbstractStartTest {

    /**
     * The timeout bounds the GUI startup and the waits below, so a stuck page fails the test
     * instead of blocking.
     */
    @Test(timeout = 120000)
    public void groupTableChangesOnTheEventThread() throws Exception {
        BreezeFrame frame = createFrameBehindLicenceCheck();
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        GroupWithoutIO group = (GroupWithoutIO) workflow.addChild(new GroupWithoutIO(workflow));
        group.setFolder(Files.createTempDirectory("group").toFile());
        group.addChild(new MeasurementWithoutIO("sampleA", group));
        RecordGroupPanel page = new RecordGroupPanel(BreezeProgressManager.createEmpty(), frame, workflow);
        // Selecting the first item, adding the page and showing the entry are Swing operations, so
        // they run together on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            page.selectFirstItem(true);
            frame.addPage(page);
            page.showSelectedEntry(false);
        });
        TableViewPanel view = GuiComponentFinder.awaitComponent(page, "measurementTable", TableViewPanel.class);
        // Waits up to 30 seconds until the view has a visualization whose content is ready, and
        // fails with "no table" otherwise.
        ThreadUtil.awaitOrThrow(() -> view.getVisualization() != null && view.getVisualization().isContentReady(), new Time.Seconds(30), "no table");
        BreezeInteractionTable table = (BreezeInteractionTable) view.getVisualization();
        AtomicBoolean offEventThread = new AtomicBoolean();
        // compareAndSet from false records the first event that fires off the event thread and
        // keeps the flag true after that, so later events on the event thread cannot clear it.
        table.getInnerTable().getTable().getModel().addTableModelListener(e -> offEventThread.compareAndSet(false, !SwingUtilities.isEventDispatchThread()));

        // as the page's selection of the first row does, from its own thread
        table.getProject_GUI().doInteractionOnly();
        // The empty task waits until every task queued on the event thread so far has run,
        // including table changes the interaction posted there, before the assertion.
        SwingUtilities.invokeAndWait(() -> { });

        assertFalse(offEventThread.get());
        // The frame is disposed on the event thread.
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

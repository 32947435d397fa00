/*
 * Starts the frame, saves a workflow with one limit configuration holding a 0 to 3 limit on factor
 * y, and opens it in EditWorkflowPanel with that limit selected. The panel's BreezeTable then gets
 * a max through its cell editor and a min through setValuesAt. A Workflow read back from the
 * folder must hold both values.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;

import se.telsatia.breeze.AbstractStartTest;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTableModel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList.BreezeListType;
import se.telsatia.breeze.util.automation.GuiComponentFinder;

/**
 * A limit of Project options › Limits, typed into its cell or set from the cell menu's Value
 * field, is the limit the workflow saves.
 */
public class EditLimitPanelTest extends AbstractStartTest {

    @Test(timeout = 120000)
    public void limitTypedIntoItsCellOrSetFromTheValueFieldIsSavedWithTheWorkflow() throws Exception {
        BreezeFrame frame = createFrameBehindLicenceCheck();
        Workflow workflow = new Workflow("study", Files.createTempDirectory("play").toFile());
        PropertyFactor y = workflow.getPropertyFactors().add(new PropertyFactor("y"));
        LimitConfiguration limit = new LimitConfiguration("Default");
        limit.addChild(new PropertyLimit(y, new MinMax(0, 3)));
        workflow.getVisualisationNode().addLimit(limit);
        // Saved first, so the reload below compares against a file that already held the 0 to 3
        // limit.
        workflow.save();
        EditWorkflowPanel options = new EditWorkflowPanel(BreezeProgressManager.createEmpty(), frame, BreezeType.Workflow, workflow, true);
        options.selectEntry(BreezeListType.Limit, limit);
        BreezeTable table = GuiComponentFinder.getComponent(options, BreezeTable.class);

        // Column 2 is edited as the max and column 1 is set as the min, as the assertions below
        // read them.
        table.editCellAt(0, 2);
        BreezeTextField field = (BreezeTextField) table.getEditorComponent();
        field.getTextField().setText("2.5");
        // Commits the typed 2.5 as the cell's value.
        field.triggerChange(true);
        ((BreezeTableModel) table.getModel()).setValuesAt("0.5", new int[] {0}, 1);

        // The first child of the first limit is the PropertyLimit for y, since this workflow holds
        // only that one.
        PropertyLimit saved = new Workflow(workflow.getFolder()).getVisualisationNode().getLimitList().getFirst().getChildList().getFirst();
        assertEquals(2.5f, saved.getMax(), 0f);
        assertEquals(0.5f, saved.getMin(), 0f);
        // Disposing on the event thread closes the frame created for this test.
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}

/*
 * Tests for EditDescriptorPanel, run against a workflow stub without I/O. Each test puts a
 * prepared node under the analysis tree root, shows it in a test panel and checks the panel's
 * widgets or the resulting tree. TestEditDescriptorPanel wraps the panel in an EditWorkflowPanel
 * whose selectEntry does nothing and whose getViewClass returns a fresh ViewClass.
 * PreparedModelSegmentationNode is a model segmentation node with its ports already created. The
 * tests cover how a segmentation node is displayed, how changing its type to descriptor replaces
 * the node and drops its ports, and how the input list leaves out a descriptor's own descendants.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;

import org.junit.Test;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.summary.CountSamplesDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

public class EditDescriptorPanelTest extends MockBreezePropertiesAndMasterCache
{
    @Test
    public void shouldDisplaySegmentationNodeWithFields()
    {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        // The node is attached to the tree before showEntry, so the panel sees it in its workflow.
        PreparedModelSegmentationNode model = new PreparedModelSegmentationNode();
        workflow.getAnalyseTree().getRoot().addChild(model);

        EditDescriptorPanel editDescriptorPanel = new TestEditDescriptorPanel(BreezeType.Workflow, workflow);
        editDescriptorPanel.showEntry(model, null);

        // assert segmentation node
        assertThat(editDescriptorPanel.getInputComboBox().getSelectedItem().toString(), is("None"));
        assertThat(editDescriptorPanel.getTypeComboBox().getSelectedItem().toString(), is("Segmentation"));
        assertThat(editDescriptorPanel.getFunctionComboBox().getSelectedItem(), instanceOf(ModelSegmentation.Info.class));
        assertThat(editDescriptorPanel.getAliasTextField().getText(), is(""));

        FunctionPropertyPanel propertyPanel = editDescriptorPanel.getFunctionPropertyPanel();
        assertThat(propertyPanel.getParameterComboBoxByLabelText("Model").getSelectedItem(), nullValue());
        // These are the values a freshly created model segmentation shows: no model chosen, min
        // area 50, shrink 0 and the Normal separate/merge mode.
        assertThat(propertyPanel.getParameterTextFieldByLabelText("Min area").getText(), is("50"));
        assertThat(propertyPanel.getParameterTextFieldByLabelText("Shrink").getText(), is("0"));
        assertThat(propertyPanel.getParameterComboBoxByLabelText("Separate / Merge").getSelectedItem().toString(), is("Normal"));

        assertThat(editDescriptorPanel.getOutputComboBox().getSelectedItem().toString(), is("value"));
    }

    @Test
    public void changeTypeShouldChangeSegmentationNodeToDescriptorNodeAndRemovePorts()
    {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        PreparedModelSegmentationNode model = new PreparedModelSegmentationNode();
        workflow.getAnalyseTree().getRoot().addChild(model);

        EditDescriptorPanel editDescriptorPanel = new TestEditDescriptorPanel(BreezeType.Project, workflow);
        editDescriptorPanel.showEntry(model, null);

        // This triggers the type change through the combo box's listener, just as a user selection
        // would, so the tree is rewritten.
        editDescriptorPanel.getTypeComboBox().setSelectedItemAndTrigger(AbstractBreezeFunctionInfo.FunctionType.Descriptor);

        // assert
        assertThat(workflow.getAnalyseTree().getRoot().getChild(0), instanceOf(DescriptorTreeNode.class));
        assertThat(workflow.getAnalyseTree().getRoot().getChild(0).getFunction(), instanceOf(AbstractDescriptor.class));

        // The prepared node had ports from recreateSegmentationPorts, so a child count of 0 shows
        // they were dropped along with the segmentation.
        assertThat("all ports are removed", workflow.getAnalyseTree().getRoot().getChild(0).getChildCount(), is(0));
    }

    @Test
    public void inputShouldNotOfferDescendantsOfADescriptorNode()
    {
        WorkflowWithoutIO workflow = new WorkflowWithoutIO();
        DescriptorTreeNode parent = new DescriptorTreeNode();
        parent.setFunction(new CountSamplesDescriptor(new CountSamplesDescriptor.Info()));
        DescriptorTreeNode child = new DescriptorTreeNode();
        child.setFunction(new CountSamplesDescriptor(new CountSamplesDescriptor.Info()));
        parent.addChild(child);
        workflow.getAnalyseTree().getRoot().addChild(parent);

        EditDescriptorPanel editDescriptorPanel = new TestEditDescriptorPanel(BreezeType.Workflow, workflow);
        editDescriptorPanel.showEntry(parent, null);

        // Every entry in the input combo box is compared by identity, so the child node must not
        // appear even once as a possible input for its own parent.
        for (int i = 0; i < editDescriptorPanel.getInputComboBox().getItemCount(); i++)
            assertThat(editDescriptorPanel.getInputComboBox().getItemAt(i), not(sameInstance((Object) child)));
    }

    private static class TestEditDescriptorPanel extends EditDescriptorPanel
    {
        public TestEditDescriptorPanel(BreezeType type, Workflow workflow)
        {
            // The EditWorkflowPanel is built with a fake frame and Project type, and the anonymous
            // subclass turns selectEntry into a no-op for these tests.
            super(new EditWorkflowPanel(null, new BreezeFrame.FakeBreezeFrame(), BreezeType.Project, workflow, false)
            {
                @Override
                public void selectEntry(Object selected)
                {

                }

                @Override
                public ViewClass getViewClass()
                {
                    return new ViewClass();
                }
            }, workflow);
        }
    }
    private static class PreparedModelSegmentationNode extends SegmentationNode
    {
        public PreparedModelSegmentationNode()
        {
            // Ports are created after the function is set, because they are derived from the
            // segmentation function.
            setFunction(new ModelSegmentation(new ModelSegmentation.Info()));
            recreateSegmentationPorts(null);
        }
    }
}

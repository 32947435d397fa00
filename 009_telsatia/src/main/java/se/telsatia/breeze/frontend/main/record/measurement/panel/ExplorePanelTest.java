/*
 * Checks that AddSamplesPanel.getOrCreateSegmentationNode creates a manual segmentation only when
 * none can be found, using a stub workflow without IO. Each test calls it twice on fresh panels
 * and counts every segmentation node under the root; the count grows by one on the first call and
 * stays put on the second. Two tests switch the segmentation level to 0 between calls, checking
 * that the level fallback in getManualSegmentations finds the existing node instead of creating
 * another.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

public class ExplorePanelTest
{
	@Test
	public void testGetOrCreateManualSegmentationFirstLevel()
	{
		Workflow workflow = new MeasurementWithoutIO().getWorkflow();
		
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(1)); 

		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(1));
	}
	
	@Test
	public void testGetOrCreateManualSegmentationRootLevelWithManualSegmentation()
	{
		Workflow workflow = new MeasurementWithoutIO().getWorkflow();
		
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(1)); 
		
		workflow.getVisualisationNode().setSegmentationLevel(0);
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(1)); 
	}
	
	@Test
	public void testGetOrCreateManualSegmentationSecondLevel()
	{
		Workflow workflow = new MeasurementWithoutIO().getWorkflow();
		
		// The model segmentation is counted too, so the expected totals start at 1 and reach 2
		// after the manual one is created.
		addModelSegmentation(workflow);
		assertThat(getSegmentationNodeCount(workflow), is(1)); 
				
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(2)); 
		
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(2));
	}

	@Test
	public void testGetOrCreateManualSegmentationFirstLevelWithModel()
	{
		Workflow workflow = new MeasurementWithoutIO().getWorkflow();
		
		addModelSegmentation(workflow);
		assertThat(getSegmentationNodeCount(workflow), is(1)); 
				
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(2)); 
		
		workflow.getVisualisationNode().setSegmentationLevel(0);
		assertThat(new AddSamplesPanel(workflow).getOrCreateSegmentationNode() != null, is(true)); 
		assertThat(getSegmentationNodeCount(workflow), is(2)); 
	}

	/**
	 * Counts all segmentation nodes of any kind found recursively below the workflow root.
	 */
	private int getSegmentationNodeCount(Workflow workflow)
	{
		List<SegmentationNode> list = new ArrayList<>(); 
		SegmentationNode.addSegmentationsRecursive(list, workflow.getRoot());
		return list.size();
	}

	/**
	 * Same steps as the creation branch of getOrCreateSegmentationNode, but with a model
	 * segmentation and without saving.
	 */
	private void addModelSegmentation(Workflow workflow)
	{
		SegmentationNode node = (SegmentationNode)FunctionHelper.createNew(new ModelSegmentation.Info());
		node.recreateSegmentationPorts(workflow);
		workflow.getRoot().addChild(node);
		workflow.getVisualisationNode().setDefaultLevel(true);
	}
}

/*
 * Checks which files the workflow export puts into the archive. The test builds a study under
 * Record with a group and a measurement, and a workflow under Play linked to it by study id, with
 * a model attached through a PLS quantification node. It exports twice and extracts each archive.
 * Without study files, only the study's workflow.xml appears; with them, groupA and m1 appear as
 * well. Both runs contain the model XML and the workflow XML.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;
import se.telsatia.breeze.util.ZipManager;

public class PPExportWorkflowTest extends MockBreezePropertiesAndMasterCache
{
	@Test
	public void exportWorkflow()
	{
		// Clears the cache first, so entries left by other tests cannot affect the study lookup by
		// id.
		BreezeMasterCache.clearInstance();
		BreezeProgressManager progressManager = BreezeProgressManager.createEmpty();
		File tempFolder = this.tempFolder.getRoot();
		File recordFolder = new File(tempFolder, "Record");
		recordFolder.mkdirs();
		Workflow workflow = new Workflow("studyA", recordFolder);
		workflow.save();
		Group group = new Group("groupA", workflow);
		group.save();
		Measurement measurement = new Measurement("m1", group);
		measurement.save();
		// Registering the study is required, because export finds it through the master cache's
		// study list.
		BreezeMasterCache.getInstance().getStudyList().add(workflow);
		File playFolder = new File(tempFolder, "Play");
		playFolder.mkdirs();
		Workflow project = new Workflow("workflowA", playFolder);
		// This link is what makes export include the Record study.
		project.setStudyId(workflow.getUid());
		project.save();
		Analyse analyse = new Analyse("modelA");
		analyse.save();
		// Attaches the model so the export has a connected model to add, as the model.xml
		// assertion expects.
		add(project, analyse);
		// Export only entry
		{
			File zipFile = new File(tempFolder, "archive.zip");
			// Arguments: no model project files, no study files, connected models on, no workflow
			// folder, no end member files.
			PPExportWorkflow.export(progressManager, project, zipFile, false, false, true, false, false);
			ZipManager zipManager = new ZipManager(zipFile);
			File destinationFolder = new File(tempFolder, "test");
			zipManager.extractAll(progressManager, destinationFolder.toPath(), true);
			MatcherAssert.assertThat("study", new File(destinationFolder, "Record/studyA/workflow.xml").exists(), Matchers.is(true));
			MatcherAssert.assertThat("studyGroup", new File(destinationFolder, "Record/studyA/groupA").exists(), Matchers.is(false));
			MatcherAssert.assertThat("studyMeasurement", new File(destinationFolder, "Record/studyA/groupA/m1").exists(), Matchers.is(false));
			MatcherAssert.assertThat("analyse", new File(destinationFolder, "Model/modelA/model.xml").exists(), Matchers.is(true));
			MatcherAssert.assertThat("workflow", new File(destinationFolder, "Play/workflowA/workflow.xml").exists(), Matchers.is(true));
		}
		// Export everything
		{
			File zipFile = new File(tempFolder, "archive.zip");
			// Only includeStudyFiles changes to true, so the study's group and measurement folders
			// are now expected.
			PPExportWorkflow.export(progressManager, project, zipFile, false, true, true, false, false);
			ZipManager zipManager = new ZipManager(zipFile);
			File destinationFolder = new File(tempFolder, "test");
			zipManager.extractAll(progressManager, destinationFolder.toPath(), true);
			MatcherAssert.assertThat("study", new File(destinationFolder, "Record/studyA/workflow.xml").exists(), Matchers.is(true));
			MatcherAssert.assertThat("studyGroup", new File(destinationFolder, "Record/studyA/groupA").exists(), Matchers.is(true));
			MatcherAssert.assertThat("studyMeasurement", new File(destinationFolder, "Record/studyA/groupA/m1").exists(), Matchers.is(true));
			MatcherAssert.assertThat("analyse", new File(destinationFolder, "Model/modelA/model.xml").exists(), Matchers.is(true));
			MatcherAssert.assertThat("workflow", new File(destinationFolder, "Play/workflowA/workflow.xml").exists(), Matchers.is(true));
		}
	}
	
	/**
	 * Creates a PLS quantification node that refers to the model, puts it under the workflow root,
	 * and registers the model in the master cache's analysis list.
	 */
	private void add(Workflow project, Analyse analyse)
	{
		FunctionTreeNode node = FunctionHelper.createNew(new PlsPredQuantificationDescriptor.Info());
		((PlsPredQuantificationDescriptor) node.getFunction()).setAnalyse(analyse);
		project.getRoot().addChild(node);
		BreezeMasterCache.getInstance().getAnalyseList().add(analyse);
		
	}

}

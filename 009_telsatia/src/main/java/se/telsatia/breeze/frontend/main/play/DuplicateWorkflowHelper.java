/*
 * Duplicates a workflow into a new Workflow built in the same folder as the source, under a new
 * name. The measurement step either copies every group and measurement folder, plus any "Export"
 * folders at each level, or just creates a default group. The analysis step duplicates each
 * analysis found by the old study id, points its spectral groups and the function tree at the new
 * workflow, and registers it in the master cache. End-member file paths in the new tree are then
 * rewritten from the old folder to the new one and the workflow is saved. One
 * BreezeProgressManager is shared by all steps, and an abort stops each loop at its next item.
 */
package se.telsatia.breeze.frontend.main.play;

import java.io.File;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseList;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;

public class DuplicateWorkflowHelper {

	public static Entry duplicateWorkflow(
			BreezeProgressManager bpm,
			Object o,
			String newName,
			boolean copyMeasurements, 
			boolean copyAnalyse) {
		
		// The caller must pass a Workflow here; any other object fails this cast with a
		// ClassCastException.
		Workflow workflow = (Workflow) o;
		Workflow newWorkflow = new Workflow(workflow.getFolder(), newName, true);
		if (copyMeasurements) {
			copyWorkflowMeasurements(bpm, workflow, newWorkflow);
		} else {
			// When measurements are not copied, the new workflow gets its default group in place
			// of copied groups.
			newWorkflow.createDefaultGroup();
		}
		if (copyAnalyse) {
			copyWorkflowAnalysis(bpm, workflow, newWorkflow);
		}
		//update end member file paths in workflow fct-tree
		updatePathInTree(newWorkflow.getAnalyseTree().getRoot(), workflow.getFolder().getAbsolutePath(), newWorkflow.getFolder().getAbsolutePath());
		// Saving comes last so the tree edits from the analysis copy and the path update are
		// included.
		newWorkflow.save();
		return newWorkflow;
	}

	public static void copyWorkflowMeasurements(BreezeProgressManager bpm, Workflow oldWorkflow,
			Workflow newWorkflow) {
		// The group maximum is the measurement count over all groups, and each copied measurement
		// advances it by step; with 3 groups of 4 measurements the maximum is 12 and incStepGroup
		// runs 12 times if nothing aborts.
		int maxNrOfMeasurements = oldWorkflow.getAllMeasurements().size();
		int step = bpm.setGroupMaximumAndReset(maxNrOfMeasurements);

		for(Group g : oldWorkflow.getChildList()){
			// An abort keeps the groups already copied and skips the rest.
			if (bpm.isAborted()) {
				break;
			}
			Group newGroup = new Group(g.getName(), newWorkflow);
			newWorkflow.addChild(newGroup);
			copyGroupMeasurements(bpm, step, g, newGroup);
			newGroup.save();
			
			copyExportFolders(bpm, g, newGroup);
		}
		// The workflow-level Export folder is copied even when the loop was stopped by an abort.
		copyExportFolders(bpm, oldWorkflow, newWorkflow);
	}

	public static void copyGroupMeasurements(BreezeProgressManager bpm, int step, Group g, Group newGroup) {
		for(Measurement m : g.getChildList()) {
			if (bpm.isAborted()) {
				break;
			}
			// Each measurement folder is copied whole into a same-named folder under the new
			// group, and the new Measurement is built on that copy.
			File newFolder = new File(newGroup.getFolder(), m.getName());
			newFolder.mkdirs();
			FileHelper.copyFolder(bpm, m.getFolder(), newFolder);
			Measurement newM = new Measurement(newFolder, newGroup);
			newGroup.addChild(newM);
			
			bpm.incStepGroup(step);
			
			copyExportFolders(bpm, m, newM);
		}
	}

	private static void copyExportFolders(BreezeProgressManager bpm, Entry oldEntry, Entry newEntry) {
		// Nothing is copied unless an "Export" entry exists and is a directory.
		File exportFolder = new File(oldEntry.getFolder(), "Export"); //$NON-NLS-1$
		if(exportFolder.exists() && exportFolder.isDirectory()) {
			FileHelper.copyFolder(bpm, exportFolder, new File(newEntry.getFolder(), "Export")); //$NON-NLS-1$
		}
	}

	public static void copyWorkflowAnalysis(BreezeProgressManager bpm, Workflow oldWorkflow,
			Workflow newWorkflow) {

		// Each new analysis is added to this shared list, so getUniqueName in later iterations
		// also avoids names created earlier in the same loop.
		AnalyseList al = BreezeMasterCache.getInstance().getAnalyseList();
		List<BasicAnalyse> oldAnalyseList = oldWorkflow.getAnalysisFromStudyId();
		
		bpm.setMaximumAndReset(oldAnalyseList.size());
		for (BasicAnalyse balanalyse: oldAnalyseList) {
			if (bpm.isAborted()) {
				break;
			}
			
			bpm.setInfoText("Duplicating analyse: " + balanalyse.getName()); //$NON-NLS-1$
			
			// Every analysis returned for the study id is assumed to be an Analyse.
			Analyse oldAnalyse = (Analyse) balanalyse;
			
			String newName = EntryMainHelper.getUniqueName(oldAnalyse.getName(), al);
			Analyse newAnalyse = oldAnalyse.createDuplicateAndSave(newName);
			
			AnalyseSpectralGroup.AnalyseSpectralGroups analyseGroups = newAnalyse.getGroups();
			// The groups are retargeted before the study id is changed and the analysis is saved,
			// so the saved copy already refers to the new workflow.
			updateAnalysisGroups(analyseGroups, oldWorkflow, newWorkflow);
			
			newAnalyse.setStudyId(newWorkflow.getStudyId());
			newAnalyse.save();
			al.add(newAnalyse);
			
			//update analyse in fct-tree
			updateAnalysisInTree(newWorkflow.getAnalyseTree().getRoot(), oldAnalyse, newAnalyse);
			
			bpm.incStep();
		}
	}

	/**
	 * Only groups tagged with the old study id change: the old group id leads to the old group's
	 * name, and the new workflow's group with that name supplies the new id. If the name has no
	 * match, the group id stays as it was, but the study id is still switched and the data
	 * cleared.
	 */
	private static void updateAnalysisGroups(AnalyseSpectralGroup.AnalyseSpectralGroups analyseGroups,
			Workflow oldWorkflow, Workflow newWorkflow) {
		
		//update studyid and group id
		String oldStudyId = oldWorkflow.getStudyId();
		for(AnalyseSpectralGroup sg: analyseGroups) {
			if(oldStudyId.equals(sg.getStudyId())) {
				sg.setStudyId(newWorkflow.getStudyId());
				Group g = oldWorkflow.getGroupById(sg.getGroupId());
				if(g !=null ) {
					Group newG = newWorkflow.getGroupByName(g.getName()); 
					if(newG != null) {
						sg.setGroupId(newG.getUid());
					}
				}
				sg.clear(); //remove data
			}
		}
	}
	
	/**
	 * Walks the tree depth-first from this node and changes every AnalyseParameter whose value is
	 * the old analysis uid to the new uid.
	 */
	private static void updateAnalysisInTree(FunctionTreeNode newNode, BasicAnalyse oldAnalyse, Analyse newAnalyse) {
		List<FunctionParameter> paramList = newNode.getFunction().getParameterList();
		for(FunctionParameter p : paramList) {
			if(p instanceof AnalyseParameter) {
				AnalyseParameter ap = (AnalyseParameter) p;
				if(oldAnalyse.getUid().equals(ap.getValueStr())) {
					ap.setValueStr(newAnalyse.getUid());
				}
			}
		}
		List<FunctionTreeNode> childList = newNode.getChildList();
		for(FunctionTreeNode childNode : childList) {
			updateAnalysisInTree(childNode, oldAnalyse, newAnalyse);
		}
	}
	
	/**
	 * Walks the tree depth-first and passes each end-member file parameter's value through
	 * FileHelper.updateFilePath, changing the old workflow folder to the new one.
	 */
	private static void updatePathInTree(FunctionTreeNode node, String oldPath, String newPath) {
		List<FunctionParameter> paramList = node.getFunction().getParameterList();
		for(FunctionParameter p : paramList) {
			if(p instanceof MembersSetting.EndMemberFileParameter) {
				MembersSetting.EndMemberFileParameter fp = (MembersSetting.EndMemberFileParameter) p;
				fp.setValueStr(FileHelper.updateFilePath(fp.getValueStr(), oldPath, newPath));
			}
		}
		List<FunctionTreeNode> childList = node.getChildList();
		for(FunctionTreeNode childNode : childList) {
			updatePathInTree(childNode, oldPath, newPath);
		}
	}
}

/*
 * Builds a workflow list by loading each subfolder of a directory as a Workflow, sorts it by date,
 * and answers lookups over it. During loading, a duplicate id is replaced with a fresh one that is
 * saved, a folder with a missing XML file is skipped with a warning, and a legacy group or design
 * root in a Project list is converted into a new study. Any other failure stops the whole load.
 * Lookups cover name sorting, filtering, finding workflows whose analyse tree references an
 * analyse, and resolving a measurement from its folder path.
 */
package se.telsatia.breeze.entry.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.group.BasicGroup;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflowList;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.legacy.LegacyGroupToStudyFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.util.SortedFileList;
import se.telsatia.map.common.error.Logg;

@SuppressWarnings("FieldCanBeLocal")
public abstract class BaseWorkflowList extends BasicWorkflowList
{
	/**
	 * Decides which legacy roots may be converted and which parent folder name
	 * getMeasurementFromFolder accepts.
	 */
	private final BreezeType type;

	public BaseWorkflowList(BreezeProgress breezeProgress, File path, BreezeType type, boolean loadCalculationGrids)
	{
		this.type = type;
		SortedFileList.SortedFolderList sortedWorkflowFolderList = new SortedFileList.SortedFolderList(path);
		List<File> folders = sortedWorkflowFolderList.getFiles();
		// Only directly loaded folders call incStep; skipped and converted folders do not advance
		// the progress.
		breezeProgress.setMaximumAndReset(folders.size());
		for (File workFlowFolder : folders)
		{
			try
			{
				try
				{
					Workflow workflow = new Workflow(workFlowFolder, null, loadCalculationGrids);
					// The check runs before add, so the earlier folder keeps its id and the later
					// one is given a new id and saved to disk.
					Workflow findItem = byId(workflow.getUid());
					if (findItem != null)
					{
						Logg.warn(type + " workflow \"" + findItem.getName() + "\" and \"" + workflow.getName()
								+ "\" has the same id (" + workflow.getUid() + ")");
						workflow.getEntryData().setUid(UniqueUID.getUniqueId());
						workflow.save();
					}
					add(workflow);
					breezeProgress.incStep();
				}
				catch (XmlParserHelper.XmlFileNotFoundException e)
				{
					Logg.warn("Could not parse workflow in folder {}", workFlowFolder);
				}
				catch (XmlParserHelper.XmlInvalidRootNodeException e)
				{
					// Only a group or design root in a Project list is converted; any other root
					// node, or these roots in other list types, is rethrown.
					if (isGroupNodeName(e.nodeName()) && type == BreezeType.Project)
					{
						Workflow moveLegacyGroupIntoNewStudy = LegacyGroupToStudyFormat.moveLegacyGroupIntoNewStudy(workFlowFolder);
						add(moveLegacyGroupIntoNewStudy);
						continue;
					}
					throw e;
				}
			}
			catch (XmlParserHelper.XmlParseException e)
			{
				// A rethrown XmlParseException passes out unchanged. Any other exception is
				// wrapped with the folder path, followed by its message after a blank line when
				// there is one, so one bad folder aborts the constructor.
				throw e;
			}
			catch (Exception e)
			{
				throw new RuntimeException("Error parsing in workflow: " + workFlowFolder.getAbsolutePath() + ((e.getMessage() != null) ? "\n\n" + e.getMessage() : ""), e);
			}
		}
		// Date order is the list's own order; getSortedList returns a separate copy sorted by
		// name.
		ListHelper.sortEntriesByDate(this);
	}

	@Override
	public Workflow byId(String uid)
	{
		return (Workflow) super.byId(uid);
	}

	private static boolean isGroupNodeName(String name)
	{
		return name.equals("group") || name.equals("design");
	}

	public List<BasicWorkflow> getSortedList()
	{
		List<BasicWorkflow> workflowList = new ArrayList<>(this);
		// Case-insensitive, so "alpha" and "Alpha" compare equal and keep their date order, since
		// List.sort is stable.
		workflowList.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
		return workflowList;
	}

	public Collection<BasicWorkflow> workflowsAssociatedToAnalyse(Analyse analyse)
	{
		Collection<BasicWorkflow> workflowList = new ArrayList<>();
		for (BasicWorkflow workflow : this)
		{
			FunctionTreeNode root = workflow.getAnalyseTree().getRoot();
			if (workflowsAssociatedToAnalyse(root, analyse))
			{
				workflowList.add(workflow);
			}
		}
		return workflowList;
	}

	/**
	 * Depth-first search that returns at the first node whose analyse uid matches; a null node uid
	 * never matches, because equals is called on the analyse's uid.
	 */
	private boolean workflowsAssociatedToAnalyse(FunctionTreeNode node, Analyse analyse)
	{
		String analyseUid = node.getAnalyseUid();
		if (analyse.getUid().equals(analyseUid))
		{
			return true;
		}
		else
		{
			for (FunctionTreeNode workflowNode : node.getChildList())
			{
				if (workflowsAssociatedToAnalyse(workflowNode, analyse))
				{
					return true;
				}
			}
			return false;
		}
	}

	public List<BasicWorkflow> filter(BreezeFilter filter)
	{
		List<BasicWorkflow> resultingList;
		resultingList = stream().filter(filter::matches).collect(Collectors.toList());
		return resultingList;
	}

	public Measurement getMeasurementFromFolder(File measurementFolder)
	{
		// Expects a layout such as <type folder>/W/G/M, where W holds workflow.xml and G holds
		// group.xml; that path yields getMeasurement("M", "G", "W"), and any other shape returns
		// null.
		String measurementUID = measurementFolder.getName();
		File groupFolder = measurementFolder.getParentFile();
		if (groupFolder != null && new File(groupFolder, "group.xml").exists())
		{
			String groupUid = groupFolder.getName();
			File workflowFolder = groupFolder.getParentFile();
			if (workflowFolder != null && new File(workflowFolder, "workflow.xml").exists())
			{
				String workflowUid = workflowFolder.getName();
				File projectFolder = workflowFolder.getParentFile();
				if (projectFolder != null && projectFolder.getName().equals(type.getFolderName()))
				{
					return getMeasurement(measurementUID, groupUid, workflowUid);
				}
			}
		}
		return null;
	}

	private Measurement getMeasurement(String measurementUID, String groupUid, String workflowUid)
	{
		for (BasicWorkflow workflow : this)
		{
			// Folder names are compared with entry names, and the first workflow with a matching
			// name ends the search whether or not the measurement is found.
			if (workflow.getName().equals(workflowUid))
			{
				for (BasicGroup basicGroup : ((Workflow) workflow).getChildList())
				{
					Group group = (Group) basicGroup;
					if (group.getName().equals(groupUid))
					{
						for (Measurement measurement : group.getChildList())
						{
							if (measurement.getName().equals(measurementUID))
							{
								return measurement;
							}
						}
					}
				}
				return null;
			}
		}
		return null;
	}
}

/*
 * Exports a workflow to a zip archive through a two-page wizard. The constructor builds a file
 * chooser page and an options page, and finishWizard runs export on a progress dialog using the
 * checkbox values. export queues the linked study, the connected models and the workflow into one
 * ZipManager, and nothing is written until its single perform call. When end member files are
 * included, the file parameters of spectral descriptors are rewritten to workspace-relative paths,
 * so the saved XML points at the copies stored in the archive. The original values are restored
 * afterwards in a finally block.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.tuple.Pair;

import lombok.SneakyThrows;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.ConstrainedSpectralUnmixerDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsMicaFile;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;

public class PPExportWorkflow extends AbstractWizardPanel.AbstractExportWizard
{
	/**
	 * Gives the export option a fixed name and description, and creates a PPExportWorkflow for the
	 * given parent, tab and input data.
	 */
	public static class Info extends PPInfo.PPExportInfo
	{
		@Override
		public String getDescription()
		{
			return "Project workflow with connected models";
		}

		@Override
		public String getName()
		{
			return "Project";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel asParent, String currentTab, Object inputData) 
		{
			return new PPExportWorkflow(asParent, currentTab, inputData);
		}
	}
	/**
	 * Folder inside the archive that receives end member and spectral library files.
	 */
	private static final String endMemberDestinationFolder = "Data/Customize/Spectral libraries";
	/**
	 * Value written into rewritten parameters. For example, a file named a.txt becomes
	 * "$workspace/Data/Customize/Spectral libraries/a.txt", which matches where the archive stores
	 * that file.
	 */
	private static final String endMemberWorkspaceRelative = "$workspace/" + endMemberDestinationFolder + "/";
	
	private final FileChooserPanel fileSelectionPanel;
	private final BreezeCheckBox includeStudyFilesCheckBox = new BreezeCheckBox("Include Record measurements", false);
	private final BreezeCheckBox includeConnectedModelFilesCheckBox = new BreezeCheckBox("Include Connected models", true);
	private final BreezeCheckBox includeConnectedEndMemberFilesCheckBox = new BreezeCheckBox("Include Connected end member files and groupings", true);
	private final BreezeCheckBox includePlayFilesCheckBox = new BreezeCheckBox("Include Workflow measurements", false);
	private final BreezeCheckBox openExplorerCheckBox = new BreezeCheckBox("Open file location after export", true);
	
	public PPExportWorkflow(EntryMainPanel asParent, String currentTab,  Object entry)
	{
		super(asParent, asParent.getPageType(), currentTab, entry);
		fileSelectionPanel = new FileChooserPanel(this, PPTextHelper.getChooseWriteFilenameFolderDefaultText(), true);
		fileSelectionPanel.addExtension(new String[]{"zip"}, "Zip file (*.zip)");
		fileSelectionPanel.addFiltersIntoDialog();
		fileSelectionPanel.setMultiSelectionEnabled(false);
		fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		// The default target is a file in the workspace data path, with a name derived from the
		// entry. mkdirs makes sure the chooser's starting directory exists.
		File file = new File(WorkspaceManager.getInstance().getWorkspace().getDataPath(), PPExportHtml.createDefaultExportFileName((Entry) entry, "zip"));
		file.getParentFile().mkdirs();
		fileSelectionPanel.setCurrentDirectory(file.getParentFile());
		fileSelectionPanel.setSelectedFile(file);
		viewClassList.add(new ViewClass("Export file", PPTextHelper.getChooseFolderDefaultText(), fileSelectionPanel));
		PPDescriptionPanel descriptionPanel = new PPDescriptionPanel("The export includes the workflow and connected models.\n"
									+ "Use options below to include more items\n\n"
									+ "Press Finish to complete export");
		viewClassList.add(new ViewClass("Settings", "Setting for export workflow", descriptionPanel));
		includeStudyFilesCheckBox.setName("includeStudyFiles");
		descriptionPanel.addOption(includeStudyFilesCheckBox);
		descriptionPanel.addOption(includeConnectedModelFilesCheckBox);
		includePlayFilesCheckBox.setName("includePlayFiles");
		descriptionPanel.addOption(includePlayFilesCheckBox);
		openExplorerCheckBox.setName("openExplorer");
		descriptionPanel.addOption(openExplorerCheckBox);
		// Shows a note with the group and measurement counts of the workflow being exported.
		descriptionPanel.addBottomOption(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Note, Workflow.getWorkflow(entry).formatNumberGroupsAndMeasurements()+" will be exported"));
		setLists(viewClassList);
	}
	/**
	 * Returns no input data; the export reads its content from entryData when the wizard finishes.
	 */
	@Override
	public Object getInData(BreezeProgressManager progressManager, UpdateVisualizationJob updateVisualizationJob, String action)
	{
		return null;
	}
	
	@Override
	protected void finishWizard()
	{
		// A null result means no approved selection, so the wizard does nothing.
		File zipFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
		if (zipFile == null)
		{
			return;
		}
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this)
		{

			@Override
			public void runAction() throws Exception
			{
				setInfoText("Exporting workflow and connected models to archive file");
				// Passes true for includeModelProjectFiles, so an export started from the wizard
				// adds each model's project file whenever it exists.
				export(getProgressManager(), Workflow.getWorkflow(entryData), zipFile, true, includeStudyFilesCheckBox.isSelected(), includeConnectedModelFilesCheckBox.isSelected(),  includePlayFilesCheckBox.isSelected(), includeConnectedEndMemberFilesCheckBox.isSelected());
			}
			
			@Override
			public void onFinish()
			{
				// Runs after the action and opens the folder that contains the archive, if the
				// user asked for it.
				if (openExplorerCheckBox.isSelected())
				{
					FileHelper.openExplorerOnPath(zipFile.getParentFile());
				}
			}

		}, "Export workflow");
	}
	
	/**
	 * Adds the study first, then the connected models, then the workflow itself. Every add only
	 * queues an entry, and perform writes them all with progress reporting.
	 */
	protected static void export(BreezeProgress progressManager, Workflow entry, File zipFile, boolean includeModelProjectFiles, boolean includeStudyFiles, boolean includeConnectedModels, boolean includePlayFiles, boolean includeConnectedEndMemberFiles)
	{
		ZipManager zipManager = new ZipManager(zipFile);
		// The study is found by id in the master cache. If it is not there, the study part is
		// skipped and the rest is still exported.
		Workflow studyEntry = BreezeMasterCache.getInstance().getStudyList().byId(entry.getStudyId());
		if (studyEntry!=null)
		{
			addFolderOrXmlFile(studyEntry, includeStudyFiles, includeConnectedEndMemberFiles, zipManager);
		}
		if (includeConnectedModels)
		{
			for(BasicAnalyse analyse : entry.getConnectedAnalysis())
			{
				addModel(includeModelProjectFiles, zipManager, analyse);
			}
		}
		addFolderOrXmlFile(entry, includePlayFiles, includeConnectedEndMemberFiles, zipManager);
		zipManager.perform(progressManager);
	}
	
	/**
	 * Places the entry under a folder named after its type and name, so in the test a study
	 * becomes Record/studyA and a workflow becomes Play/workflowA. The XML is always added, and
	 * the whole folder only when includeFolder is set.
	 */
	public static void addFolderOrXmlFile(Workflow project, boolean includeFolder, boolean includeConnectedEndMemberFiles, ZipManager zipManager)
	{
		String id = project.getType().name();
		File xmlFile = project.getXml();
		ArrayList<Pair<TextParameter, String>> changedParameters = new ArrayList<>();
		// The finally block undoes every parameter rewrite, even if saving or zipping throws, so
		// the in-memory workflow never keeps the archive-relative paths.
		try
		{
			// Short-circuits, so parameters are only rewritten when end member files are
			// requested. The result says whether any parameter changed.
			boolean changed = includeConnectedEndMemberFiles && setFilesToWorkflowRelative(project, zipManager, changedParameters);
			if (includeConnectedEndMemberFiles)
			{
				// The whole groupings directory goes under Data/Customize, but only if it exists.
				File groupingFolder = GroupingUtils.getGroupingsDirectory();
				if (FileHelper.exists(groupingFolder))
				{
					zipManager.addFolder(groupingFolder, "Data/Customize");
				}
			}
			
			if (changed)
			{
				// With rewritten parameters, the project is saved to a temporary XML, which leaves
				// the original file on disk untouched. The archive entry still uses the original
				// XML file name.
				xmlFile = FileHelper.createTempFileInWorkspace("xml");
				project.saveNoChangeIndex(xmlFile);
			}
			if (includeFolder)
			{
				// The folder holds the groups and measurements, for example Record/studyA/groupA
				// in the test.
				zipManager.addFolder(project.getFolder(), id);
			}
			zipManager.addFile(xmlFile, id+"/"+project.getName(), project.getXml().getName(), true);
		}
		finally
		{
			// Restore the original parameter values
			for(Pair<TextParameter, String> changePar : changedParameters)
			{
				changePar.getLeft().setValueStr(changePar.getRight());
			}
		}
	}
	
	/**
	 * Walks every descriptor node. Angle mapper and constrained unmixer nodes are handled by
	 * updateEndMemberFiles, and USGS nodes have their library files copied here. Each rewrite is
	 * recorded in changedParameters before the value is replaced.
	 */
	private static boolean setFilesToWorkflowRelative(Workflow project, ZipManager zipManager, ArrayList<Pair<TextParameter, String>> changedParameters)
	{
		boolean changed = false;
		for(DescriptorTreeNode treeNode : project.getAllDescriptorNodes())
		{
			AbstractBreezeFunction function = treeNode.getFunction();
			if (function instanceof SpectralAngleMapperDescriptor || function instanceof ConstrainedSpectralUnmixerDescriptor)
			{
				changed |= updateEndMemberFiles(project, function, zipManager, changedParameters);
			}
			else if (function instanceof UsgsDescriptor)
			{
				UsgsDescriptor usgsDescriptor = (UsgsDescriptor) function;
				// Checks up to five library parameters: i=1 gives "library", i=2 gives "library2",
				// up to "library5". Parameters that are absent or not file parameters are skipped.
				for(int i=1; i<=5; i++)
				{
					if (usgsDescriptor.getParameterByName("library"+(i>1?("" + i):"")) instanceof FileParameter fileParameter)
					{
						File file = fileParameter.getFile(project);
						// Missing library files are ignored and leave their parameter unchanged.
						if (!FileHelper.notExists(file))
						{
							UsgsMicaFile micaFile = new UsgsMicaFile(file, project);
							// Fallback location: a DN colors file with the same name placed next
							// to the library file, used only when the mica file's own DN colors
							// path does not exist.
							File dnFile = new File(file.getParentFile(), micaFile.getDnColorsFile().getName());
							if (micaFile.getDnColorsFile().exists())
							{
								zipManager.addFile(micaFile.getDnColorsFile(), endMemberDestinationFolder);
							}
							else if (dnFile.exists())
							{
								zipManager.addFile(dnFile, endMemberDestinationFolder);
							}
							if (micaFile.getSpecprFile().exists())
							{
								zipManager.addFile(micaFile.getSpecprFile(), endMemberDestinationFolder);
							}
							zipManager.addFile(file, endMemberDestinationFolder);
							// The old text is saved before the value is replaced, so the finally
							// block in addFolderOrXmlFile can restore it.
							changedParameters.add(Pair.of(fileParameter, fileParameter.getText()));
							fileParameter.setValueStr(endMemberWorkspaceRelative + file.getName());
							changed = true;
						}
					}
				}
			}
		}
		return changed;
	}
	@SneakyThrows
	private static boolean updateEndMemberFiles(Workflow project, AbstractBreezeFunction function, ZipManager zipManager, ArrayList<Pair<TextParameter, String>> changedParameters)
	{
		boolean changed = false;
		for(int i=1; i<=10; i++)
		{
			String parName = "endMember"+i;
			if (function.getParameterByName(parName) instanceof MembersSetting.EndMemberFileParameter endMemberFile)
			{
				File file = endMemberFile.getFile(project);
				if (!FileHelper.notExists(file))
				{
					// A false result is treated as a name clash in the archive. The file is copied
					// to a temp file with a prefix such as "endMember3_" and added again, and the
					// method throws only if that also fails.
					if (!zipManager.addFile(file, endMemberDestinationFolder))
					{
						File copyFile = FileHelper.copyToTempFile(file, parName + "_");
						if (!zipManager.addFile(copyFile, endMemberDestinationFolder))
						{
							throw new FileAlreadyExistsException("File already exists: " + copyFile.getName());
						}
						// From here on, the parameter is pointed at the copy's name, so the XML
						// matches the entry that was actually stored.
						file = copyFile;
					}
					changedParameters.add(Pair.of(endMemberFile, endMemberFile.getText()));
					endMemberFile.setValueStr(endMemberWorkspaceRelative + file.getName());
					changed = true;
				}
			}
		}
		return changed;
	}
	/**
	 * Adds the connected models first and removes each one from the filtered study list, so the
	 * second loop only adds the study's remaining models and each model is added once.
	 */
	public static void includeAllModels(boolean includeModelProjectFiles, ZipManager zipManager, Workflow entry)
	{
		List<BasicAnalyse> modelList = RecordWorkflowPanel.filter(BreezeMasterCache.getInstance().getAnalyseList(), new BreezeFilter.AnalyseStudy(entry));
		for(BasicAnalyse analyse : entry.getConnectedAnalysis())
		{
			addModel(includeModelProjectFiles, zipManager, analyse);
			modelList.remove(analyse);
		}
		for(BasicAnalyse analyse : modelList)
		{
			addModel(includeModelProjectFiles, zipManager, analyse);
		}
	}
	/**
	 * Only Analyse instances are exported; other BasicAnalyse types are ignored. Files go under
	 * Model/<name>, for example Model/modelA/model.xml in the test. The XML is always added, the
	 * project file only when requested and present, and the ONNX file whenever it exists.
	 */
	public static void addModel(boolean includeModelProjectFiles, ZipManager zipManager, BasicAnalyse analyse)
	{
		if (analyse instanceof Analyse)
		{
			Analyse model = (Analyse) analyse;
			zipManager.addFile(model.getXml(), "Model/"+model.getName());
			File projectFile = model.getProjectFile();
			if (includeModelProjectFiles && projectFile.exists())
			{
				zipManager.addFile(projectFile, "Model/"+model.getName());
			}
			File onnxFile = model.getOnnxFile();
			if (onnxFile.exists())
			{
				zipManager.addFile(onnxFile, "Model/"+model.getName());
			}
		}
	}
}

/*
 * A wizard that imports one or more spectrum files into a Group. The first page picks the files.
 * Leaving that page calls setImportPanel, which rebuilds every later page for the chosen format:
 * an optional merge page, optional format settings, an identify page and the final settings page.
 * Finish runs importData in a progress dialog. importData loads the files into a temporary
 * project, then the original data set becomes measurements of the group, the workflow is
 * optionally applied and the temporary project is closed. A separate static setTheme helper
 * recolours a Swing component tree.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.JTableHeader;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.PPDescriptionPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTabbedPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.frontend.wizard.WizardPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.MultiImportPanel;
import se.telsatia.map.dataimport.identifier.CellIdentifierPanel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class PPImportSpectra extends AbstractWizardPanel.AbstractImportWizard implements ImportInterface {
	/**
	 * Registry entry for this importer: supplies the text shown for it and builds a new wizard for
	 * the given main panel and entry data.
	 */
	public static class Info extends PPInfo.PPImportInfo {
		@Override
		public String getDescription() {
			return "Single spectrum (i.e. txt or csv files)";
		}
		
		@Override
		public String getName() {
			return "Spectrum";
		}		

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String title, Object entryData) {
			return new PPImportSpectra(mainPanel, title, entryData);
		}
	}

	/**
	 * Holds the first wizard page, whose selection and matching filter drive every later page and
	 * the imported matrix name.
	 */
	private final FileChooserPanel fileSelectionPanel;
	private final BreezeCheckBox applyCheckBox;
	private final ViewClass settingsViewClass;

	private AbstractImportPanel importPanel;
	private AbstractImportInfo importInfo;
	private final Group group;
	private MultiImportPanel multiImportPanel;

	public PPImportSpectra(EntryMainPanel mainPanel, String title, Object entryData) {
		super(mainPanel, mainPanel.getPageType(), title, entryData);
		// getGroup throws when the entry data has no Group, so construction stops before any page
		// is built.
		group = getGroup(entryData);
		// Pages are rebuilt only after the base validation passes; a null file list still returns
		// Ok but leaves the existing pages in place.
		fileSelectionPanel = new FileChooserPanel(this, "Select file(s) for external data import and press Next.") {
			@Override
			public WizardStep.LeaveResult checkValidContent(WizardStep.WizardControlCallback control) {
				if (super.checkValidContent(control).ok()) {
					List<File> openFiles = PPImportSpectra.this.fileSelectionPanel.getSelectedFiles();
					if (openFiles != null) {
						PPImportSpectra.this.setImportPanel(PPImportSpectra.this.fileSelectionPanel.getMatchingFilter(), openFiles);
					}
					return WizardStep.LeaveResult.Ok;
				}
				return WizardStep.LeaveResult.Failed;
			}
		};
		fileSelectionPanel.addDataFileFilters(FileChooserPanel.FilterType.DATA2D);
		fileSelectionPanel.addAllSupported();
		fileSelectionPanel.setMultiSelectionEnabled(true);
		PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel("Settings for file import. Press Finish to complete import");
		viewClassList.add(new ViewClass("Select file(s)", "Select file(s) for external data import", fileSelectionPanel));
		// Selected by default, so the workflow is applied to the imported measurements unless the
		// user clears it.
		settingsViewPanel.addOption(applyCheckBox = new BreezeCheckBox("Automatically apply workflow to imported files", true));
		applyCheckBox.setName("applychanges");
		// Kept in a field because setImportPanel removes it along with the other later pages and
		// appends it again as the last page.
		settingsViewClass = new ViewClass("Settings", "Setting for file import", settingsViewPanel);
		viewClassList.add(settingsViewClass);
		setLists(viewClassList);
	}

	public void setImportPanel(AbstractImportInfo importInfo, List<File> openFiles) {
		this.importInfo = importInfo;
		// Trims the list back to the file selection page so that going back and picking other
		// files does not stack duplicate pages.
		while (viewClassList.size() > 1) {
			viewClassList.remove(1);
		}
		multiImportPanel = null;
		// A merge page is added only for two or more files. If the format reports zero merge
		// types, an information message is thrown and the list stays trimmed. For example, three
		// files of a format with merge support give Merge, optional format settings, Identify and
		// Settings after the first page.
		if (openFiles.size() > 1) {
			if (importInfo.getMultipleMergeTypes() == 0) {
				throw new ErrorHandler.InformationMessageException("Merge of multiple files is not supported for selected file format(s).\nPlease try to use the \"Merge different files\" tab instead");
			}
			viewClassList.add(new ImportPageViewClass("Merge", "Merge multiple files", "", multiImportPanel = new MultiImportPanel(importInfo, getFiles())));
		}
		// The import panel gets an empty progress manager and this wizard as its ImportInterface,
		// which exposes getFiles and includeFileNames.
		importPanel = importInfo.getImportPanel(ProgressManager.createEmpty(), this, null);
		if (importPanel.hasSettings()) {
			viewClassList.add(new ImportPageViewClass(importPanel.getType(), 
					"Settings for file import", "", importPanel));
		}
		viewClassList.add(new ImportPageViewClass("Identify", "Identify data", "", new CellIdentifierPanel(null, importInfo.isMultiLayer(), false, true)));
		viewClassList.add(settingsViewClass);
		setLists(viewClassList);

		// Resets to the first page, then moves straight to the page after file selection, so the
		// rebuilt pages start fresh.
		if (viewClassList.size() > 1) {
			enterFirstStep();
			enterStep(1);
		}
	}
	
	public Group getGroup(Object entryData) {
		Group group = Group.getGroup(entryData);
		if (group != null) {
			return group;
		}
		throw new ErrorHandler.InformationMessageException("No Group to import into.\nPlease add a Group and try again.");
	}

	@Override
	public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixType) {
		return null;
	}

	@Override
	protected void finishWizard() {
		// The import runs in a cancellable progress dialog; onFinish switches the main panel to
		// its "Table" tab.
		BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
			@Override
			public void onFinish() {
				PPImportSpectra.this.mainPanel.selectTab("Table");
			}

			@Override
			public void runAction() throws Exception {
				setInfoText("Importing...");
				BreezeProgressManager pManager = getProgressManager();
				// importData returns the project even when its case import fails; the next lines
				// still read its primary case.
				Project_GUI evinceProject = PPImportSpectra.this.importData(getProgressManager());
				DataSet dataSet = evinceProject.getPrimaryCase().getOriginalDataSet();
				// The matrix takes its name from getSelectedFile, a single file, even when several
				// were chosen and merged.
				dataSet.getOriginalMatrix().setName(FileHelper.getFileName(PPImportSpectra.this.fileSelectionPanel.getSelectedFile()));
				List<Measurement> measurements = new PPImportEvinceModel.ImportFromEvince(PPImportSpectra.this.group)
						.apply(pManager, dataSet, PPImportEvinceModel.ImportFromEvince.ImportDataType.Single);
				// Workflow changes are applied only to the measurements just created for this
				// group.
				if (PPImportSpectra.this.applyCheckBox.isSelected()) {
					ApplyChanges.applyChanges(pManager, measurements);
				}
				evinceProject.closeProject(false);
				System.gc();
			}
		}, "Importing data");
	}

	/**
	 * Builds a fresh project, fills its primary case from the import panel's cell identifier model
	 * and then tidies the model. Callers must close the returned project.
	 */
	private Project_GUI importData(ProgressManager pManager) {
		Project_GUI evinceProject = Project_GUI.createNewProject(false);
		Case theCase = evinceProject.getPrimaryCase();
		pManager.setInfoText("Checking file");
		// The model is fetched before finishIdentify, so identification is finalised only after
		// the model for this import exists.
		CellIdentifierModel model = importPanel.getCellIdentifierModel(pManager);
		importPanel.finishIdentify(pManager);
		boolean importSuccess = theCase.importCaseFromModel(model, evinceProject, pManager, new Properties());
		
		if (importSuccess){
			// **** Finish the import of the EVINCE table
			if(importInfo != null ) {
				importInfo.finishImport(pManager, evinceProject, theCase, null);
			}
			
			// **** Update the GUI
			DataContainer dcc = theCase.getDsContainer();
			// The navigator is refreshed from the first tree node only when the container exists
			// and has nodes.
			if( dcc != null && dcc.getTreeNodeCount() > 0 ) {
				//...........UPDATE THE PROJECT NAVIGATOR..................				
				evinceProject.updateDataTree(dcc.getTreeNodeAt(0));				
			}
			
			// The model is released only when it is not a data source; formats that support data
			// sources just close connections, the others clean up fully.
			if( ! model.isDataSource() ){
				if (importInfo.supportDataSource()){
					model.closeConnections();					
				} else {
					model.cleanUp();					
				}
			}			
		}
		
		return evinceProject;
	}

	@Override
	public File[] getFiles() {
		// Converts the current selection to an array; the zero-length argument lets toArray
		// allocate one of the right size.
		List<File> openFiles = fileSelectionPanel.getSelectedFiles();
		return openFiles.toArray(new File[0]);
	}

	/**
	 * Returns 0 when no merge page exists, which is the case for a single selected file.
	 */
	public byte getMergeType() {
		if (multiImportPanel != null) {
			return multiImportPanel.getMergeType();
		}
		return 0;
	}

	@Override
	public boolean includeFileNames() {
		return true;
	}

	/**
	 * Wraps a wizard page in a description panel whose showEntry refreshes that page each time it
	 * is shown.
	 */
	private class ImportPageViewClass extends ViewClass {
		public ImportPageViewClass(String name, String subTitle, String description, WizardPageClass wizardPage) {
			super(name, subTitle, null);
			PPDescriptionPanel settingsViewPanel = new PPDescriptionPanel(description, false) {
				@Override
				public void showEntry(Object entrydata, Object viewdata) {
					// Import panels get this wizard to reread files and settings. The identifier
					// panel first lays out from the cached model, then reloads its table model
					// inside a progress dialog.
					if (wizardPage instanceof AbstractImportPanel) {
						AbstractImportPanel panel = (AbstractImportPanel) wizardPage;
						panel.updateInfo(PPImportSpectra.this);
					} else if (wizardPage instanceof CellIdentifierPanel) {
						CellIdentifierPanel cellIdentifierPanel = (CellIdentifierPanel) wizardPage;
						if (importPanel != null) {
							CellIdentifierModel model = importPanel.getCashedCiModel();
							if (model != null) {
								cellIdentifierPanel.setLayoutFromLayers(model.isMultiLayer(), model.isMultiImport());
							}
						}
						BreezeProgressDialog.startProgress(PPImportSpectra.this.mainPanel.getFrame(), pm -> {
							pm.setInfoText("Checking file");
							if (importPanel != null) {
								cellIdentifierPanel.setTableModel(pm, importPanel.getCellIdentifierModel(pm, false), true);
							}
						}, "Checking file");
					}
				}
			};
			settingsViewPanel.addOptionFillBoth(wizardPage);
			setPanel(settingsViewPanel);
		}
	}

	/**
	 * Recolours a component from the current theme and then recurses into its children. Tables
	 * also get selection, grid and header colours, titled borders get the label colour, and tabbed
	 * panes get the themed UI.
	 */
	public static void setTheme(Component component) {
		BreezeTheme theme = BreezeTheme.getInstance();
		component.setForeground(theme.getLabelForeground());
		component.setBackground(theme.getPanelBackground());

		if (component instanceof JTable) {
			JTable table = (JTable) component;
			table.setSelectionBackground(theme.getSelectionBackground());
			table.setGridColor(theme.getTableGridColor());
			JTableHeader header = table.getTableHeader();
			header.setBackground(theme.getSettingPanelBackground());
			header.setForeground(theme.getLabelForegroundDifuse());
		} else if (component instanceof JScrollPane) {
			JScrollPane scrollPane = (JScrollPane) component;
			if (scrollPane.getBorder() instanceof TitledBorder) {
				TitledBorder border = (TitledBorder) scrollPane.getBorder();
				border.setTitleColor(theme.getLabelForeground());
			}
			// A scroll pane's viewport is themed explicitly so its background follows the panel
			// colour.
			setTheme(scrollPane.getViewport());
		} else if (component instanceof JPanel) {
			JPanel panel = (JPanel) component;
			if (panel.getBorder() instanceof TitledBorder) {
				TitledBorder border = (TitledBorder) panel.getBorder();
				border.setTitleColor(theme.getLabelForeground());
			}
		} else if (component instanceof JTabbedPane) {
			JTabbedPane tabbedPane = (JTabbedPane) component;
			tabbedPane.setUI(new BreezeTabbedPanel.BreezeTabbedPaneUI());
		} else if (component instanceof JButton) {
			JButton button = (JButton) component;
			button.setForeground(theme.getLabelForeground());
			button.setBackground(theme.getPanelBackground());
		}
		// Children of any JComponent are themed after the type-specific branch above, so nested
		// tables and panels inside panels are reached.
		if (component instanceof JComponent) {
			JComponent jcomp = (JComponent) component;
			for (int i = 0; i < jcomp.getComponentCount(); i++) {
				setTheme(jcomp.getComponent(i));
			}
		}
	}

	public FileChooserPanel getFileSelectionPanel() {
		return fileSelectionPanel;
	}
}

/*
 * Runs a two-page Swing wizard that merges new data into an existing matrix: the first page
 * imports data against an OriginalDataSource that wraps the current matrix, and the second
 * identifies cells in the imported table. Answers to the import interface come from the
 * multi-import panel when one is set, and otherwise from fixed defaults. When the cell identifier
 * page is entered, a background progress task loads the cell identifier model into that page. The
 * resulting model is either a MultiCellIdentifierModel, which finishes the import itself, or is
 * passed to every wizard page in turn.
 */
package se.telsatia.map.dataimport.merge;

import java.awt.Dimension;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.FileChooserPage;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.dataimport.MultiImportPanel;
import se.telsatia.map.dataimport.identifier.CellIdentifierPanel;
import se.telsatia.map.dataimport.multi.MultiCellIdentifierModel;
import se.telsatia.map.dataimport.multi.MultiImageImportPanel;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MergeWizard extends AbstractWizard implements
		ImportInterface {

	/**
	 * Test entry point: fills a 10 x 10 matrix with i*j (cell 3,4 holds 12), wraps it as the
	 * original source and runs the wizard without a project.
	 */
	public static void main(String[] args) throws Exception {
		Evince.initNoShow();

		MVmatrix vmatrix = new MVmatrix(10, 10, "Test");
		for (int i = 0; i < vmatrix.getN(); i++)
			for (int j = 0; j < vmatrix.getK(); j++)
				vmatrix.setValue(i, j, i * j);

		OriginalDataSource source = new OriginalDataSource(vmatrix);

		MergeWizard mergeWizard = new MergeWizard(null, source);
		mergeWizard.executeWizard();

	}

	private AbstractImportPanel importPanel = null;
	private CellIdentifierPanel cellIdentifierPanel;
	private MultiImageImportPanel multiImageImportPanel;
	private boolean showAutoIdentify;
	private final Project_GUI project_GUI;
	private MultiImportPanel multiImportPanel;
	private File[] openFiles;
	/**
	 * Starts at -1 so that the first page change, with any index of 0 or more, passes the
	 * comparison in pageChangedLocal.
	 */
	private int lastpage = -1;
	/**
	 * Set by setMultiImportPanel and used in place of the import panel's model while importPanel
	 * is null.
	 */
	private CellIdentifierModel multiModel;


	public MergeWizard(Project_GUI project_GUI, OriginalDataSource source) {

		this.project_GUI = project_GUI;

		multiImageImportPanel = new MultiImageImportPanel(this, source);

		// Add Empty border
		setBorder(new EmptyBorder(4, 12, 0, 12));

		addPage(multiImageImportPanel, "Page1");

		cellIdentifierPanel = new CellIdentifierPanel(this, false, true,
				false);
		addPage(cellIdentifierPanel, "Page2");

	}

	
	/*
	 *
	 * @return Whether the user is able to finish the wizard. 
	 * 
	 */
	
	@Override
	public boolean canFinish() {
		// When showAutoIdentify is false, a page that can only advance still allows finishing.
		return currentPage != null	&& (currentPage.canFinish() || (!showAutoIdentify && currentPage.canNext()));

	}

	@Override
	public void cleanUpChild() {
		super.cleanUpChild();

		// Each panel is cleaned once and then nulled, so a repeated clean-up skips it.
		if (multiImportPanel != null) {
			multiImportPanel.cleanUp();
			multiImportPanel = null;
		}
		if (importPanel != null) {
			importPanel.cleanUp();
			importPanel = null;
		}
		if (cellIdentifierPanel != null) {
			cellIdentifierPanel.cleanUp();
			cellIdentifierPanel = null;
		}
		if (multiImageImportPanel != null) {
			multiImageImportPanel.cleanUp();
			multiImageImportPanel = null;
		}
	}

	@Override
	public int executeWizard() {
		return executeWizard(null);
	}

	public int executeWizard(File file) {
		setPreferredSize(new Dimension(800, 600));

		wizardWindow = new WizardDialog("Data Merge Wizard", this, true, true,
				false);
		// An existing file opens the dialog directly on page index 1, the cell identifier page;
		// otherwise it opens on the import page.
		if (file != null && file.exists())
			return wizardWindow.executeWizard(1);
		else
			return wizardWindow.executeWizard(0);
	}

	@Override
	public boolean finished() {
		if (canFinish()) {
			return true;
		}
		return false;
	}

	public void finishIdentify(ProgressManager pwin) {
		if (importPanel != null)
			importPanel.finishIdentify(pwin);
	}

	
	
	public String finishImport(ProgressManager pwin, CellIdentifierModel model,
			AbstractDataMatrix oldDataMatrix) {
		
		
		// A multi-cell model finishes the whole import on its own, and the pages are not
		// consulted.
		if ( model instanceof MultiCellIdentifierModel){
			MultiCellIdentifierModel mimodel= (MultiCellIdentifierModel) model;
			return mimodel.finishImport(pwin, oldDataMatrix);
			
		}

		String out = null;
		// Joins the non-null results of all wizard pages in page order, so results "a", null and
		// "b" give "ab"; if every page returns null, the method returns null.
		for (int i = 0; i < getPageCount(); i++) {
			if (getPageAt(i) instanceof WizardPageClass) {
				String s = getWizardPageAt(i).finishImport(pwin,
						model, oldDataMatrix);
				if (s != null) {
					if (out == null)
						out = s;
					else
						out += s;
				}
			}
		}
		return out;
	}

	public CellIdentifierModel getCellIdentifierModel() {
		return getCellIdentifierModel(null);
	}

	public CellIdentifierModel getCellIdentifierModel(ProgressManager pwin) {
		if (importPanel != null)
			return importPanel.getCellIdentifierModel(pwin);
		else
			return multiModel;
	}

	@Override
	public String getDescription() {
		return "Merge";
	}

	@Override
	public File[] getFiles() {
		if (multiImportPanel != null)
			return multiImportPanel.getFiles();
		return openFiles;
	}

	@Override
	public ImageIcon getIcon() {
		return null;
	}

	@Override
	public byte getMergeType() {
		if (multiImportPanel != null)
			return multiImportPanel.getMergeType();
		return 0;
	}

	@Override
	public Project_GUI getProjectGUI() {
		return project_GUI;
	}

	@Override
	public boolean includeFileNames() {
		if (multiImportPanel != null)
			return multiImportPanel.includeFileNames();
		return false;
	}

	@Override
	public boolean isLastPage() {
		// The ternary binds after the &&, so the result is false unless the superclass reports the
		// last page and a page is current; a file chooser page is then never treated as the last
		// one.
		return super.isLastPage() && currentPage != null ? !(currentPage instanceof FileChooserPage) : false;
	}

	public void setMultiImportPanel(AbstractImportInfo importInfo, CellIdentifierModel model)
			throws Exception {
		multiModel=model;
		importInfo.getImportPanel(null, this, null);
		// Clearing importPanel makes getCellIdentifierModel and the page-change task use the
		// stored multiModel.
		importPanel=null;
	}

	@Override
	public boolean showStepsOnFirstPage() {
		return false;
	}

	public int showWizard() {
		wizardWindow = new WizardDialog("Data Merge Wizard", this, true, true,
				false);
		return ((WizardDialog) wizardWindow).showWizard();
	}

	@Override
	protected String getHelpID(){
		return "evinceMergeproject";
	}
	
	@Override
	protected void pageChangedLocal(WizardPageClass wpc, int lastpage) {

		if (wpc instanceof CellIdentifierPanel) {
			// The parameter shadows the field: the model is loaded only when the index passed in
			// is greater than the one stored by the previous call.
			if (this.lastpage < lastpage) {
				if (importPanel != null) {
					CellIdentifierModel model = importPanel
							.getCashedCiModel();
					if (model != null)
						cellIdentifierPanel.setLayoutFromLayers(
								model.isMultiLayer(), model.isMultiImport());
				}
				// The model is built inside the progress task, and only then are the title and
				// buttons refreshed, so they reflect the loaded table.
				final ProgressManager pwin = new ProgressManagerImpl() {
					@Override
					public Object doWork() {
						setInfoText("Checking file");
						CellIdentifierModel model = multiModel;
						if (importPanel != null) {
							model = importPanel.getCellIdentifierModel(
									this, false);
						}
						if (model != null) {
							if (importPanel != null)
								;
							cellIdentifierPanel.setTableModel(this, model,
									true);
						}
						MergeWizard.this.updateTitle();
						MergeWizard.this.updateButtons(false);
						return null;
					}
				};
				pwin.setDeciSeconds(1);
				pwin.invokeLater();
			}
		} 
		// Stored after every page change, whatever the page type, for the next comparison.
		this.lastpage = lastpage;
	}

}

/*
 * Imports a single model into the workspace as an Analyse through a two-page wizard: a file
 * chooser and a settings page that fills an OnnxImportData. On Finish, a progress action builds
 * the Analyse in one of three ways. If a model method was chosen, it creates and saves a new
 * Analyse and copies the file in as its ONNX file. Otherwise a zip is extracted into the workspace
 * folder, or a directory is copied under the model path. Any Analyse that results gets the study
 * id, is saved, added to the master cache's analyse list and selected.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.pp.ImportSettingsPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.wizard.AbstractWizardPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.swing.filechooser.FileTools;

public class PPImportModel extends AbstractWizardPanel.AbstractImportWizard {

	@Getter
	private final FileChooserPanel fileSelectionPanel;
	private final BreezeMasterCache masterCache = BreezeMasterCache.getInstance();
	private final OnnxImportData onnxImportDataSettings = new OnnxImportData();

	public PPImportModel(EntryMainPanel mainPanel, String name) {
		super(mainPanel, mainPanel.getPageType(), name, null);

		// Multi-selection is not enabled, so finishWizard works from the one selected file.
		fileSelectionPanel = new FileChooserPanel(this, "Select model file and press Finish.", false);
		fileSelectionPanel.addExtension(new String[] { "zip" }, "Archive model");
		fileSelectionPanel.addAllSupported();
		fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());

		viewClassList.add(new ViewClass("Select file(s)", "Select model file", fileSelectionPanel));

		// The settings panel shares onnxImportDataSettings with this wizard; the modelMethod it
		// sets is what importAnalyse checks first.
		ImportSettingsPanel settingsPanel = new ImportSettingsPanel(fileSelectionPanel, onnxImportDataSettings);
		viewClassList.add(new ViewClass("Settings", "Setting for file import", settingsPanel));

		setLists(viewClassList);
	}

	@Override
	protected void finishWizard() {

		// The file and workspace paths are read at Finish time and captured for the action.
		final File file = fileSelectionPanel.getSelectedFile();
		final WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
		final File workspaceFolder = workspace.getFolder();
		final File modelPath = workspace.getModelPath();

		AbstractWizardPanel.WizardProgressAction action = new AbstractWizardPanel.WizardProgressAction(this) {

			@Override
			public void runAction() throws IOException {
				// A null result, from a zip that yields no matching entries, means nothing is
				// stored or selected.
				final Analyse analyse = importAnalyse(file, workspaceFolder, modelPath);
				if (analyse != null) {
					setAnalyseValues(analyse);
				}
			}

			private Analyse importAnalyse(File file, File workspaceFolder, File modelPath) throws IOException {
				// A chosen model method takes precedence over the file extension; the file is
				// copied unchanged, so "net.onnx" becomes an Analyse named "net".
				if (onnxImportDataSettings.modelMethod != null) {
					final Analyse analyse = new Analyse(FilenameUtils.getBaseName(file.getName()), onnxImportDataSettings.modelMethod);
					analyse.save();
					FileUtils.copyFile(file, analyse.getOnnxFile());
					return analyse;
				}

				// The info text is set only on the archive and folder paths, not the ONNX path.
				setInfoText("Importing...");
				if (FileTools.hasExtension(file, "zip")) {
					// Extraction goes to the workspace folder with "model.xml" and 3 passed to
					// ZipManager; the parent of the first returned file is taken as the model
					// folder.
					List<File> analyseList = (new ZipManager(file))
							.extractAllShowWarning(getFrame(), getProgressManager(), workspaceFolder.toPath(), true,
									"model.xml", 3);
					// An empty list falls through to return null.
					if (analyseList.size() > 0) {
						return new Analyse(analyseList.get(0).getParentFile());
					}
				} else {
					// The progress maximum is the folder's size in truncated kilobytes; for
					// example, 10,240 bytes gives 10.
					long totalSize = FileUtils.sizeOfDirectory(file) / 1024;
					getProgressManager().setMaximumAndReset((int) totalSize);

					// The filter accepts everything and only advances progress per visited file.
					FileFilter progressFilter = f -> {
						getProgressManager().incStep((int) (f.length() / 1024));
						return true;
					};
					// The folder is copied into a subfolder of the model path named after the source
					// folder's base name, and the analyse is built from that subfolder.
					final File analyseFolder = new File(modelPath, FilenameUtils.getBaseName(file.getName()));
					FileUtils.copyDirectory(file, analyseFolder, progressFilter);
					return new Analyse(analyseFolder);
				}
				return null;
			}
		};

		BreezeProgressDialog.startProgressWithCancel(getFrame(), action, "Importing model");
	}

	/**
	 * Requires mainPanel to be a ModelMainPanel because of the cast. The study id is set before
	 * the save so that it is stored, and the analyse is cached before selection.
	 */
	private void setAnalyseValues(Analyse analyse) {
		analyse.setStudyId(((ModelMainPanel) mainPanel).getStudyContext().getUid());
		analyse.save();
		masterCache.getAnalyseList().add(analyse);
		mainPanel.selectEntry(analyse);
	}

	/**
	 * Holds the model method picked on the settings page; the wizard reads the private field
	 * directly, which Java allows from the enclosing class.
	 */
	public static class OnnxImportData {
		@Setter
		private BasicAnalyse.ModelMethod modelMethod;
	}

	/**
	 * Lists this wizard as "Model"; createWizard ignores its third argument.
	 */
	public static class Info extends PPInfo.PPImportInfo {

		@Override
		public String getDescription() {
			return "Archived model from file";
		}

		@Override
		public String getName() {
			return "Model";
		}

		@Override
		public BreezeMainPanel createWizard(EntryMainPanel mainPanel, String name, Object o) {
			return new PPImportModel(mainPanel, name);
		}
	}
}

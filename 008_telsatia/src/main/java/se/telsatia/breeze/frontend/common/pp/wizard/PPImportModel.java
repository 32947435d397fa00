/*
 * Imports a model into the current workspace through a two-page wizard: a file selection page and
 * an import settings page. Both pages feed finishWizard, which runs the import inside a
 * cancellable progress dialog. If the settings panel has set a model method, the chosen file is
 * copied as the ONNX file of a new, saved Analyse. Otherwise a zip archive is extracted into the
 * workspace folder, or an xml file's folder (or a chosen folder) is copied under the model path.
 * Any resulting Analyse is tagged with the study id, saved, added to the master cache list and
 * selected in the main panel.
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
    /**
     * Handed to ImportSettingsPanel. Its modelMethod can only be set through the Lombok setter,
     * and finishWizard reads it later to pick the import route.
     */
    private final OnnxImportData onnxImportDataSettings = new OnnxImportData();

    public PPImportModel(EntryMainPanel mainPanel, String title) {
        super(mainPanel, mainPanel.getPageType(), title, null);

        fileSelectionPanel = new FileChooserPanel(this, "Select model file and press Finish.", false);
        fileSelectionPanel.addExtension(new String[]{"zip"}, "Archive model");
        fileSelectionPanel.addExtension(new String[]{"xml"}, "Model files (*.xml)");
        fileSelectionPanel.addAllSupported();
        fileSelectionPanel.setCurrentDirectory(WorkspaceManager.getInstance().getWorkspace().getDataPath());
        viewClassList.add(new ViewClass("Select file(s)", "Select model file", fileSelectionPanel));

        ImportSettingsPanel importSettingsPanel = new ImportSettingsPanel(fileSelectionPanel, onnxImportDataSettings);
        viewClassList.add(new ViewClass("Settings", "Setting for file import", importSettingsPanel));

        setLists(viewClassList);
    }

    @Override
    protected void finishWizard() {
        // The selection and workspace paths are read once here and passed as arguments into the
        // progress action.
        File selectedFile = fileSelectionPanel.getSelectedFile();
        WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
        File workspaceFolder = workspace.getFolder();
        File modelFolder = workspace.getModelPath();

        BreezeProgressDialog.startProgressWithCancel(getFrame(), new AbstractWizardPanel.WizardProgressAction(this) {
            @Override
            public void runAction() throws IOException {
                Analyse analyse = importAnalyse(selectedFile, workspaceFolder, modelFolder);
                if (analyse != null)
                    setAnalyseValues(analyse);
            }

            private Analyse importAnalyse(File file, File targetFolder, File modelPath) throws IOException {

                // A non-null model method skips archive and folder handling entirely. The analyse
                // is named after the file's base name, so "net.onnx" gives "net", and it is saved
                // before the file is copied to its ONNX location.
                if (onnxImportDataSettings.modelMethod != null) {
                    Analyse analyse = new Analyse(FilenameUtils.getBaseName(file.getName()), onnxImportDataSettings.modelMethod);
                    analyse.save();
                    FileUtils.copyFile(file, analyse.getOnnxFile());
                    return analyse;
                }

                setInfoText("Importing...");
                if (FileTools.hasExtension(file, "zip")) {
                    ZipManager zip = new ZipManager(file);

                    // Extraction goes into the workspace folder, and the returned list holds the
                    // extracted files matching "model.xml". An empty list falls through to return
                    // null, so nothing is added to the cache.
                    List<File> modelXmlFiles = zip.extractAllShowWarning(
                            PPImportModel.this.getFrame(), getProgressManager(), targetFolder.toPath(), true,
                            "model.xml", 3);

                    /*
                     * Create analyse from the folder of the first extracted model file
                     */
                    if (modelXmlFiles.size() > 0)
                        return new Analyse(modelXmlFiles.get(0).getParentFile());
                } else {
                    // An xml file means its containing folder is the model. Any other selection is
                    // treated as a folder and copied whole.
                    File dataDir = file;
                    if (FileTools.hasExtension(file, "xml"))
                        dataDir = file.getParentFile();

                    // Progress is counted in kilobytes with integer division: a 5000-byte file
                    // adds 4 steps, and a file under 1024 bytes adds none.
                    long totalSize = FileUtils.sizeOfDirectory(dataDir) / 1024;
                    getProgressManager().setMaximumAndReset((int) totalSize);

                    // Advances the progress by the size in kilobytes of each copied file
                    FileFilter incProgressFilter = f -> {
                        // The filter accepts every file and is used only as a hook to advance the
                        // progress bar as the copy visits each entry.
                        getProgressManager().incStep((int) (f.length() / 1024));
                        return true;
                    };

                    // The target is the model path plus the folder's base name; getBaseName strips
                    // the last extension, so "resnet.v2" becomes "resnet".
                    File nTargetDir = new File(modelPath, FilenameUtils.getBaseName(dataDir.getName()));
                    FileUtils.copyDirectory(dataDir, nTargetDir, incProgressFilter);

                    /*
                     * Create analyse from the copied model folder
                     */
                    return new Analyse(nTargetDir);
                }
                // Reached only when a zip archive yielded no model.xml file.
                return null;
            }
        }, "Importing model");

    }

    /**
     * Assumes the main panel is a ModelMainPanel; the cast throws ClassCastException for any other
     * panel. The analyse is saved again here so the study id is stored.
     */
    private void setAnalyseValues(Analyse analyse) {
        analyse.setStudyId(((ModelMainPanel) mainPanel).getStudyContext().getUid());
        analyse.save();
        masterCache.getAnalyseList().add(analyse);
        mainPanel.selectEntry(analyse);
    }

    /**
     * Registry entry for this wizard; createWizard passes pageType into the title argument and
     * ignores the entry.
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
        public BreezeMainPanel createWizard(EntryMainPanel masterPage, String pageType, Object entry) {
            return new PPImportModel(masterPage, pageType);
        }
    }

    /**
     * Mutable holder shared between the settings page and finishWizard; a null modelMethod selects
     * the archive/folder import.
     */
    @Setter
    public static class OnnxImportData {
        private BasicAnalyse.ModelMethod modelMethod;
    }
}

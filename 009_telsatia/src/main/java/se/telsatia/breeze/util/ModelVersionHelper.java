/*
 * Manages a model folder's history. Before the live model.map, model.xml and model.onnx files are
 * replaced, they are zipped into versions/model_N.zip. An archive can be unpacked back over the
 * folder, and archives can be listed, compared and deleted. Version numbers come from archive file
 * names, parsed by one pattern, and from the analysis's version index; the current folder counts
 * as version -1. Archiving, reverting, logged deletes and first creation are recorded through
 * ModelLogHelper in the model folder's log.yaml.
 */
package se.telsatia.breeze.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.ModelInformation;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;

/**
 * Keeps track of model history
 * Archives older models when saving
 * Can restore older models into active
 */
public class ModelVersionHelper {
    /**
     * The only names that are archived and, on revert, extracted back; anything else in the model
     * folder is left out of the zip.
     */
    private static final Set<String> files = new HashSet<>(Arrays.asList("model.map", "model.xml", "model.onnx"));
    /**
     * Matches names like model_12.zip and captures 12 as the version; names such as model_12a.zip
     * do not match and are ignored everywhere.
     */
    private static final Pattern pattern = Pattern.compile("model_(?<serial>\\d+)\\.zip");

    /**
     * Chooses the next version number, zips the live model files into versions/, logs the archive
     * and moves the analysis to the new number and a new unique version id.
     */
    public static void archiveModelFiles(Analyse analyse, BreezeProgressManager manager) {
        File modelFolder = analyse.getFolder();
        File outFolder = new File(modelFolder, "versions");

        int versionNumber = analyse.getVersionIndex();

        // When the versions folder is created here, the analysis index is used unchanged as the
        // number, with no +1.
        if (!outFolder.exists()) {
            if (!outFolder.mkdir()) {
                Logg.warn("Failed to create versions folder");
            }
        } else {
            File[] archives = getVersionFiles(outFolder);
            if (archives != null) {
                // The next number is one above the larger of the index and the highest archive;
                // for example, index 3 with model_2.zip and model_5.zip gives max(3, 5) + 1 = 6.
                // With no archives the fallback is 0, so the result is the index + 1.
                versionNumber = Math.max(versionNumber, Arrays.stream(archives).mapToInt(ModelVersionHelper::getVersionFromFile).max().orElse(archives.length)) + 1;
            }
        }

        ArrayList<File> filesToRemove = new ArrayList<>();
        // requireNonNull throws if the model folder cannot be listed.
        filesToRemove.addAll(Arrays.asList(Objects.requireNonNull(modelFolder.listFiles((dir, name) -> files.contains(name)))));

        // The check is on the count alone, so a single file with any of the three names takes this
        // path: nothing is zipped and the index and version are unchanged.
        if (filesToRemove.size() == 1) {
            //Only model.map exists (most likely not saved yet)
            ModelLogHelper.Log(modelFolder, "New model created", ModelLogHelper.Action.CREATED, versionNumber);
            return;
        }

        File outFile = new File(outFolder, "model_" + versionNumber + ".zip");
        ZipManager zipOutputUtil = new ZipManager(outFile);
        // The files are only copied into the zip; this method leaves them in the folder.
        filesToRemove.forEach(zipOutputUtil::addFile);
        zipOutputUtil.perform(manager);

        ModelLogHelper.Log(modelFolder, "Model archived, version number: " + versionNumber, ModelLogHelper.Action.ARCHIVE, versionNumber);
        analyse.setVersionIndex(versionNumber);  // increase counter
        analyse.setVersion(UniqueUID.getUniqueId());  // change version

    }

    /**
     * Loads the models from model.map and saves the first one in reduced form as
     * model_reduced.map. The returned path is the same even when no model was collected, in which
     * case nothing is written here.
     */
    public static File createReducedModel(File modelFolder, BreezeProgressManager manager) {
        File modelFile = new File(modelFolder, "model.map");
        File reducedFile = new File(modelFolder, "model_reduced.map");
        List<AbstractModel> models = new ArrayList<>();
        ModelManager.collectModels(manager, modelFile, models);
        if (models.size() > 0) {
            models.get(0).saveModel(manager, null, reducedFile, AbstractModel.SaveType.REDUCED);
        }
        return reducedFile;
    }

    /**
     * With no versions folder this returns without a toast or log entry. A missing archive raises
     * a warning exception. A completed revert logs REVERT, which stores the number in the log's
     * restoredFromHistoricVersion.
     */
    public static void unpackModelFiles(File modelFolder, BreezeProgress detailed, int versionNumber) {
        File outFolder = new File(modelFolder, "versions");

        if (!outFolder.exists()) {
            return;
        }

        File inFile = new File(outFolder, "model_" + versionNumber + ".zip");

        if (!inFile.exists()) {
            throw new ErrorHandler.WarningMessageException("Model archive file not found");
        }
        ZipManager zipInputUtil = new ZipManager(inFile);
        zipInputUtil.extractAll(detailed, modelFolder.toPath(), true);

        ToastHandler.getInstance().showToast("Model reverted to version " + versionNumber);
        ModelLogHelper.Log(modelFolder, "Reverted to previous model version: " + versionNumber, ModelLogHelper.Action.REVERT, versionNumber);
    }

    /**
     * Lists the aspects that differ between two versions as comma-separated labels; for example, a
     * changed method and changed ML results give "Method,ML training results". The result is "No
     * changes" when there is no versions folder and an empty string when nothing differs. The
     * ModelInformation diff is taken only when the from side has information.
     */
    public static String compareVersions(File modelFolder, int versionFrom, int versionTo) {
        File outFolder = new File(modelFolder, "versions");
        if (!outFolder.exists()) {
            return "No changes";
        }

        Analyse fromAnalysis = getAnalysisFromVersion(modelFolder, versionFrom);
        Analyse toAnalysis = getAnalysisFromVersion(modelFolder, versionTo);

        ArrayList<String> changes = new ArrayList<>();

        if (!fromAnalysis.getModelMethod().getMethod().equals(toAnalysis.getModelMethod().getMethod())) {
            changes.add("Method");
        }


        if (!fromAnalysis.getTopRuntimeMLResults().equals(toAnalysis.getTopRuntimeMLResults())) {
            changes.add("ML training results");
        }

        ModelInformation fromModelInformation = fromAnalysis.getModelInformation();
        ModelInformation toModelInformation = toAnalysis.getModelInformation();
        if (fromModelInformation != null) {
            String diff = fromModelInformation.getDiff(toModelInformation);
            if (!diff.isEmpty())
                changes.add(diff);
        }

        return changes.isEmpty() ? "" : String.join(",", changes);
    }

    public static Analyse getAnalysisFromVersion(File modelFolder, int versionNumber) {
        // Archives are looked up without change comparison, because comparing calls back into this
        // method. An unknown number, including -1, falls back to the model folder itself, which is
        // why the identity check below can tell the two cases apart.
        File versionFile = getAvailableVersions(modelFolder, false)
                .stream().filter(version -> version.version == versionNumber)
                .map(VersionFile::getModelZipFile).findFirst().orElse(modelFolder);

        Analyse fromAnalysis;
        //Version is either a old model archive or model folder
        if (versionFile == modelFolder) {
            fromAnalysis = new Analyse(modelFolder);
            fromAnalysis.getEntryData().setName("Current");
        } else {
            ZipManager zipInputUtil = new ZipManager(versionFile);
            File extractedModelFile = zipInputUtil.extractSpecificFile("model.xml");
            try {
                // The extracted file is renamed to model.xml in its own directory, replacing any
                // file there, and that directory is opened as the Analyse. A failed move is only
                // printed, and the Analyse is still built.
                Files.move(extractedModelFile.toPath(), extractedModelFile.getParentFile().toPath().resolve("model.xml"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
            fromAnalysis = new Analyse(extractedModelFile.getParentFile());
            fromAnalysis.getEntryData().setName("Version " + versionNumber);
        }
        return fromAnalysis;
    }

    public static void deleteModelArchive(File archive) {
        deleteModelArchive(archive, false);
    }

    public static void deleteModelArchive(File archive, boolean logEvent) {
        // A failed delete is only warned about; logging still goes ahead.
        if (!archive.delete()) {
            Logg.warn("Error deleting file");
        }

        if (logEvent) {
            int version = getVersionFromFile(archive);
            // The archive's grandparent is the model folder that holds versions/. The version is
            // parsed from the name, giving -1 for a name that does not match the pattern.
            ModelLogHelper.Log(archive.getParentFile().getParentFile(), "Removed previous model version: " + version, ModelLogHelper.Action.REMOVE);
        }
    }

    @RequiredArgsConstructor
    @Data
    public static class VersionFile {
        /**
         * For the current model this is the model folder itself rather than a zip, paired with
         * version -1.
         */
        private final File modelZipFile;
        private final int version;
        private final String changes;
        private final String fileSizeString;
    }

    private static File[] getVersionFiles(File outFolder) {
        // listFiles gives null when the folder cannot be listed as a directory.
        return outFolder.listFiles((dir, name) -> pattern.matcher(name).matches());
    }

    /**
     * Returns one entry per archive plus one for the current folder. Change text is filled in only
     * when compareChanges is set, and every comparison extracts model.xml from the archives
     * involved.
     */
    public static List<VersionFile> getAvailableVersions(File modelFolder, boolean compareChanges) {
        File outFolder = new File(modelFolder, "versions");
        if (!outFolder.exists()) {
            //If versions not yet initialized only the current model matters
            return new ArrayList<>(List.of(new VersionFile(modelFolder, -1, "No changes", "")));
        }

        File[] archives = getVersionFiles(outFolder);

        // The current folder goes last so each entry is compared with the one before it in listing
        // order. The archives are ordered by version number.
        List<File> allVersions = new ArrayList<>(List.of(archives));
        allVersions.sort(Comparator.comparingInt(ModelVersionHelper::getVersionFromFile));
        allVersions.add(modelFolder);

        List<VersionFile> filteredFiles = new ArrayList<>(allVersions.size());
        for (int i = 0; i < allVersions.size(); i++) {
            File file = allVersions.get(i);
            int version = getVersionFromFile(file);
            String changes = "No changes";
            // The lowest archive keeps "No changes". Each later entry is passed as the from side
            // against its predecessor, so the current folder is compared with the highest archive.
            if (compareChanges && i - 1 >= 0) {
                File previousFile = allVersions.get(i - 1);
                int previousVersion = getVersionFromFile(previousFile);
                changes = compareVersions(modelFolder, version, previousVersion);
            }
            long size = 0;
            // For the folder, only the regular files directly inside it are counted, so the
            // contents of versions/ and other subfolders are excluded.
            if (file.isDirectory() && file.listFiles() != null) {
                size = Arrays.stream(Objects.requireNonNull(file.listFiles())).filter(File::isFile).mapToLong(File::length).sum();
            } else {
                size = file.length();
            }
            // The size is rounded down to whole units, so 1536 bytes shows as "1 KB".
            filteredFiles.add(new VersionFile(file, version, changes, FileUtils.byteCountToDisplaySize(size)));
        }

        //We want current model first, sort by last modified
        filteredFiles.sort(Comparator.comparing((VersionFile a) -> a.modelZipFile.lastModified()).reversed());

        return filteredFiles;
    }

    private static int getVersionFromFile(File file) {
        final Matcher m = pattern.matcher(file.getName());
        if (m.matches()) {
            // Digits beyond the int range make parseInt throw instead of returning a version.
            return Integer.parseInt(m.group("serial"));
        }
        //Must be current model folder
        return -1;
    }
}

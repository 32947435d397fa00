/*
 * Stores user-editable spectral groupings as JSON files in a workspace folder and loads them back.
 * Each grouping holds named, coloured groups of end-member names, plus the end-member source files
 * it applies to. Every lookup of the folder first ensures it exists. The same lookup copies the
 * installed built-in groupings into the folder whenever the version marker there does not match
 * the running version. `listGroupings` deserializes each `.json` file, skips unreadable ones,
 * filters by source file and sorts by name. `Grouping` and `Group` keep a two-way link: each group
 * points back to its grouping. The serialize and deserialize methods define the on-disk JSON shape
 * shared by both directions.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.error.Logg;

public class GroupingUtils {
    public static final String GROUPINGS_DIRECTORY_NAME = "Spectral groupings";

    /**
     * Sentinel grouping with `isNone` and `readOnly` set, no groups and no end-member files; it is
     * not read from or written to the groupings folder.
     */
    public static final Grouping NONE_GROUPING = new Grouping("None", "NONE", null,
            true, true, false, false, new File("0"), null, null);

    /**
     * When set, this replaces the workspace-derived folder for every method here, including the
     * built-in copy target.
     */
    @Setter
    private static File testGroupingsDirectory = null;
    public static List<Grouping> listGroupings() {
        return listGroupings(Collections.emptyList());
    }

    /**
     * An empty filter keeps every grouping. Otherwise a grouping is kept if any given file matches
     * it. A grouping with no recorded end-member files matches any file, via
     * `containsEndMemberFile`.
     */
    public static List<Grouping> listGroupings(List<File> endMemberSourceFiles) {
        File dir = getOrCreateGroupingDirectory();

        ArrayList<Grouping> groupings = new ArrayList<>();

        // `listFiles` returns null on an I/O error; `ObjectUtils.isEmpty` covers both that and an
        // empty folder.
        File[] files = dir.listFiles((dir1, name) -> name.endsWith(".json"));

        if (ObjectUtils.isEmpty(files)) {
            return groupings;
        }

        for (File file : files) {
            try {
                Grouping grouping = deserializeGroupingFile(file);
                if (ObjectUtils.isEmpty(endMemberSourceFiles) || endMemberSourceFiles.stream().anyMatch(grouping::containsEndMemberFile)) {
                    groupings.add(grouping);
                }
            } catch (IOException | JSONException e) {
                Logg.warn("Cannot deserialize grouping file at: " + file.getAbsolutePath(), e);
            }
        }

        return groupings.stream()
                .sorted(Comparator.comparing(Grouping::getGroupingName))
                .collect(Collectors.toList());
    }

    public static File getGroupingsDirectory() {
        if (testGroupingsDirectory != null) return testGroupingsDirectory;
        return new File(WorkspaceManager.getInstance().getWorkspace().getCustomizePath(), GROUPINGS_DIRECTORY_NAME);
    }

    /**
     * The 8-character random id is embedded in the file name with the same pattern
     * `getGroupingFileFromId` uses, so a grouping can later be located from its id alone.
     */
    public static Pair<File, String> getGroupingFile() {
        File dir = getOrCreateGroupingDirectory();
        String id = UUID.randomUUID().toString().substring(0, 8);
        return Pair.of(new File(dir, "grouping-" + id + ".json"), id);
    }

    public static File getGroupingFileFromId(String id) {
        File dir = getOrCreateGroupingDirectory();
        return new File(dir, "grouping-" + id + ".json");
    }

    @SneakyThrows
    private static File getOrCreateGroupingDirectory() {
        File dir = getGroupingsDirectory();

        boolean doFillDirectoryWithBuiltIn = true;
        // we want to fill the directory with the built-in groupings if the version file is not present or different than the Breeze version
        Path versionFile = dir.toPath().resolve("version.property");

        if (!dir.exists()) {
            boolean createdDir = dir.mkdirs();
            if (!createdDir) {
                throw new IOException("Unable to create grouping directory: " + dir);
            }
            Logg.debug("Grouping directory created: " + dir);
        } else if (versionFile.toFile().exists()) {
            // An existing folder without a version file is always refilled. An existing folder
            // with one is refilled only when its content differs from the current version string.
            doFillDirectoryWithBuiltIn = !FileHelper.contains(versionFile, InitClass.getBreezeVersion().format(true));
        }

        // If the built-in folder is missing, no version file is written. Every later call
        // therefore logs the error again and tries to fill once more.
        File builtInGroupingDir = Paths.get(SettingsManager.getBreezeInstallFolder(), "Data", "mica", GROUPINGS_DIRECTORY_NAME).toFile();
        if (!builtInGroupingDir.exists()) {
            Logg.error("Cannot find built-in grouping directory: " + builtInGroupingDir.getAbsolutePath());
        } else if (doFillDirectoryWithBuiltIn) {
            Logg.debug("Grouping directory filled with builtin from: " + builtInGroupingDir.getAbsolutePath());
            // The built-in folder is copied into the parent of `dir`. Because both folders share
            // `GROUPINGS_DIRECTORY_NAME`, the files merge into `dir` and overwrite same-named
            // files there.
            FileUtils.copyDirectoryToDirectory(builtInGroupingDir, dir.getParentFile());
            Files.writeString(versionFile, InitClass.getBreezeVersion().format(true));
        }
        return dir;
    }

    @NoArgsConstructor
    @AllArgsConstructor

    @Getter
    @Setter
    public static class Grouping {
        private String groupingName;
        private String id;
        private String legacyHashCode;

        private boolean readOnly;
        private boolean isNone;
        private boolean isUpdated;
        private boolean isMarkedForDeletion;
        private File sourceFile;
        private List<GroupingUtils.Group> groups;
        private List<File> endMemberFiles;

        /**
         * Returns the first group whose elements contain the exact name; a group with null
         * elements is treated as empty.
         */
        public Optional<GroupingUtils.Group> getGroupFromEndMember(String endMember) {
            if (ObjectUtils.isNotEmpty(groups)) {
                return groups.stream().filter(g -> {
                    List<String> elements = Optional.ofNullable(g.elements).orElse(Collections.emptyList());
                    return elements.contains(endMember);
                }).findFirst();
            } else {
                return Optional.empty();
            }
        }

        public List<String> getGroupNames() {
            if (ObjectUtils.isNotEmpty(groups)) {
                return groups.stream().map(GroupingUtils.Group::getGroupName).toList();
            } else {
                return Collections.emptyList();
            }
        }

        public Optional<GroupingUtils.Group> getGroupFromGroupName(String groupName) {
            if (ObjectUtils.isNotEmpty(groups)) {
                return groups.stream().filter(g -> g.getGroupName().equals(groupName)).findFirst();
            } else {
                return Optional.empty();
            }
        }

        public boolean hasLegacyHashCode() {
            return StringUtils.isNotBlank(legacyHashCode);
        }

        /**
         * Appends new files after the existing ones in order. A `LinkedHashSet` drops files that
         * are already present by `File` equality.
         */
        public void addEndMemberFiles(List<File> endMemberFiles) {
            if (ObjectUtils.isEmpty(endMemberFiles)) return;
            if (this.endMemberFiles == null) {
                this.endMemberFiles = new ArrayList<>(endMemberFiles);
            } else {
                LinkedHashSet<File> set = new LinkedHashSet<>(this.endMemberFiles);
                set.addAll(endMemberFiles);
                this.endMemberFiles = new ArrayList<>(set);
            }
        }

        /**
         * Initialises the list even when the argument is null, so afterwards `endMemberFiles` is
         * never null.
         */
        public void addEndMemberFile(File endMemberFile) {
            if (this.endMemberFiles == null) {
                this.endMemberFiles = new ArrayList<>();
            }
            if (endMemberFile == null) return;
            if (!this.endMemberFiles.contains(endMemberFile)) {
                this.endMemberFiles.add(endMemberFile);
            }
        }

        /**
         * The back-reference is set before the group is added, so every group in the list points
         * to this grouping.
         */
        public void addGroup(GroupingUtils.Group group) {
            if (groups == null) {
                groups = new ArrayList<>();
            }
            group.setGrouping(this);
            groups.add(group);
        }

        /**
         * With files recorded, a match is either an equal `File` or any file with the same name in
         * another folder. For example, `/a/x.csv` matches a stored `/b/x.csv`.
         */
        public boolean containsEndMemberFile(File endMemberFile) {
            if (ObjectUtils.isEmpty(endMemberFiles)) {
                return true;
            }
            return endMemberFiles.contains(endMemberFile) || endMemberFiles.stream().anyMatch(file -> file.getName().equals(endMemberFile.getName()));
        }

        public void saveToFile() throws IOException {
            saveToFile(false);
        }

        /**
         * Unless asked to keep it, the legacy hash is cleared, so `serializeGroupingToJsonObject`
         * omits it and it is gone after reload.
         */
        public void saveToFile(boolean keepLegacyHash) throws IOException {
            if (!keepLegacyHash) {
                this.legacyHashCode = null;
            }
            GroupingUtils.serializeGroupingFile(Grouping.this);
        }

        /**
         * The copy is writable and marked updated, with no legacy hash. Its groups are copied and
         * re-linked to the new grouping. It is not written to disk until `saveToFile` is called.
         */
        public Grouping copyWithNewIdAndSourceFile() {
            Pair<File, String> newGroupingPair = GroupingUtils.getGroupingFile();
            Grouping newGrp = new Grouping(
                    this.groupingName,
                    newGroupingPair.getRight(),
                    null,
                    false,
                    false,
                    true,
                    false,
                    newGroupingPair.getLeft(),
                    null,
                    endMemberFiles != null ? new ArrayList<>(endMemberFiles) : null
            );
            if (ObjectUtils.isNotEmpty(this.getGroups())) {
                newGrp.setGroups(this.getGroups().stream().map(grp -> grp.copy(newGrp)).collect(Collectors.toCollection(ArrayList::new)));
            }
            return newGrp;
        }

        @Override
        public int hashCode() {
            // Includes `groups`; `Group.hashCode` leaves out its `grouping` back-reference, which
            // keeps this from recursing forever.
            return Objects.hash(groupingName, id, isNone, groups, endMemberFiles);
        }
    }


    @AllArgsConstructor

    @Getter
    @Setter
    public static class Group {
        private String groupName;
        private String colorHex;
        private List<String> elements;
        private Grouping grouping;

        /**
         * Builds a new class each call, named after the group and coloured with `colorHex`.
         */
        public CatClass getCatClass(CategoryFactor factor) {
            CatClass cc = new CatClass(groupName, factor);
            cc.setColor(colorHex);
            return cc;
        }

        public void addElement(String elementName) {
            if (elements == null) {
                elements = new ArrayList<>();
            }
            if (!elements.contains(elementName)) {
                elements.add(elementName);
            }
        }

        public void removeElement(String elementName) {
            if (ObjectUtils.isEmpty(elements)) return;
            elements.remove(elementName);
        }

        /**
         * Copies the element list so edits to the copy do not affect the original; an empty list
         * becomes null.
         */
        public GroupingUtils.Group copy(Grouping newGrouping) {
            return new GroupingUtils.Group(groupName, colorHex, ObjectUtils.isEmpty(elements) ? null : new ArrayList<>(elements), newGrouping);
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupName, colorHex, elements);
        }
    }

    public static void serializeGroupingFile(Grouping grouping) throws IOException {
        serializeGroupingFile(grouping.getSourceFile(), grouping);
    }

    public static void serializeGroupingFile(File groupingFile, Grouping grouping) throws IOException {
        // Overwrites the target file as UTF-8 JSON indented by 4 spaces.
        try (FileWriter fw = new FileWriter(groupingFile, StandardCharsets.UTF_8)) {
            fw.write(serializeGroupingToJsonObject(grouping).toString(4));
        }
    }

    public static String serializeToCompactXmlValidString(Grouping grouping) {
        // Single-line JSON escaped for XML 1.0, so it can sit inside an XML value.
        return StringEscapeUtils.escapeXml10(serializeGroupingToJsonObject(grouping).toString());
    }

    public static JSONObject serializeGroupingToJsonObject(Grouping grouping) {
        JSONObject mainObject = new JSONObject();

        mainObject.put("groupingName", grouping.getGroupingName());
        // A blank id gets a fresh random one in the JSON only. The object's own id stays blank, so
        // each serialization writes a different id.
        if (StringUtils.isBlank(grouping.getId())) {
            mainObject.put("id", UUID.randomUUID().toString().substring(0, 8));
        } else {
            mainObject.put("id", grouping.getId());
        }
        mainObject.put("readOnly", grouping.isReadOnly());
        if (grouping.hasLegacyHashCode()) {
            mainObject.put("legacyHashCode", grouping.getLegacyHashCode());
        }

        JSONArray groups = new JSONArray();

        if (ObjectUtils.isNotEmpty(grouping.getGroups())) {
            for (Group group : grouping.getGroups()) {
                JSONObject groupObject = new JSONObject();
                groupObject.put("groupName", group.getGroupName());
                groupObject.put("colorHex", group.getColorHex());
                groupObject.put("elements", new JSONArray(group.getElements()));
                groups.put(groupObject);
            }
        }

        mainObject.put("groups", groups);

        mainObject.put("endMemberSourceFiles", grouping.getEndMemberFiles());

        return mainObject;
    }

    /**
     * `groupingName`, `id`, `endMemberSourceFiles` and `groups` are required; a missing key raises
     * `JSONException`. `readOnly` defaults to false and `legacyHashCode` to null. The transient
     * flags always start false.
     */
    public static Grouping deserializeGroupingString(String groupingString, File groupingFile) {
        JSONObject mainObject = new JSONObject(groupingString);

        String groupingName = mainObject.getString("groupingName");
        String id = mainObject.getString("id");
        JSONArray endMemberSourceFilesJson = mainObject.getJSONArray("endMemberSourceFiles");
        List<File> endMemberFiles = new ArrayList<>();
        if (ObjectUtils.isNotEmpty(endMemberSourceFilesJson)) {
            for (int i = 0; i < endMemberSourceFilesJson.length(); i++) {
                endMemberFiles.add(new File(endMemberSourceFilesJson.getString(i)));
            }
        }
        JSONArray groupsArray = mainObject.getJSONArray("groups");

        boolean readOnly = mainObject.has("readOnly") && mainObject.getBoolean("readOnly");
        String legacyHashCode = mainObject.has("legacyHashCode") ? mainObject.getString("legacyHashCode") : null;

        Grouping grouping = new Grouping(
                groupingName,
                id,
                legacyHashCode,
                readOnly,
                false,
                false,
                false,
                groupingFile == null ? getGroupingFileFromId(id) : groupingFile,
                null,
                endMemberFiles
        );

        List<Group> groups = new ArrayList<>();

        for (int i = 0; i < groupsArray.length(); i++) {
            JSONObject grouObject = groupsArray.getJSONObject(i);

            String groupName = grouObject.getString("groupName");
            String colorHex = grouObject.getString("colorHex");
            // Each group needs `groupName`, `colorHex` and `elements`, and is linked back to the
            // grouping being built.
            JSONArray elementsArray = grouObject.getJSONArray("elements");

            List<String> elements = new ArrayList<>();

            for (int j = 0; j < elementsArray.length(); j++) {
                String element = elementsArray.getString(j);
                elements.add(element);
            }

            Group group = new Group(
                    groupName,
                    colorHex,
                    elements,
                    grouping
            );

            groups.add(group);
        }

        grouping.setGroups(groups);

        return grouping;
    }

    public static Grouping deserializeGroupingFile(File groupingFile) throws IOException {
        // `Files.readString` decodes as UTF-8. Read errors propagate, and `listGroupings` logs and
        // skips them.
        String json = Files.readString(groupingFile.toPath());
        return deserializeGroupingString(json, groupingFile);
    }

}

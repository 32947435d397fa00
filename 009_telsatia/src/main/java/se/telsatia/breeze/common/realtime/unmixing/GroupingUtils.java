/*
 * Keeps spectral groupings as JSON files in one folder and converts between those files and
 * in-memory objects. Each lookup of a grouping file goes through getOrCreateGroupingDirectory,
 * which creates the folder when needed and fills it from the install folder's built-in groupings
 * whenever it is empty. Serialization writes a Grouping, its Groups and its end-member file paths
 * to JSON. Deserialization rebuilds them and links each Group back to its parent Grouping.
 * Grouping and Group are mutable beans with helpers for membership lookups, merging and copying.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.error.Logg;

public class GroupingUtils {

	public final static String GROUPINGS_DIRECTORY_NAME = "Spectral groupings";
	/**
	 * Constructor order is name, id, legacyHashCode, readOnly, isNone, isUpdated,
	 * isMarkedForDeletion, sourceFile, groups, endMemberFiles, so this grouping is read-only,
	 * flagged isNone, has id "NONE" and has no groups or end-member files.
	 */
	public final static Grouping NONE_GROUPING = new Grouping("None", "NONE", null, true, true, false, false, new File("0"),
			null, null);
	/**
	 * When non-null, getGroupingsDirectory returns this folder instead of the workspace path;
	 * setTestGroupingsDirectory sets it.
	 */
	private static File testGroupingsDirectory = null;

	public static List<Grouping> listGroupings() {
		return listGroupings(Collections.emptyList());
	}

	/**
	 * Each file in the folder is parsed, and one that cannot be read or parsed is logged and
	 * skipped. A null or empty filter keeps every grouping. Otherwise a grouping is kept when any
	 * filter file passes containsEndMemberFile, which also passes groupings that list no
	 * end-member files. The result is sorted by grouping name.
	 */
	public static List<Grouping> listGroupings(List<File> filterFiles) {
		var groupingsDir = getOrCreateGroupingDirectory();
		List<Grouping> result = new ArrayList<>();
		var groupingFiles = groupingsDir.listFiles();
		if (ObjectUtils.isEmpty(groupingFiles)) {
			return result;
		}
		for (File file : groupingFiles) {
			try {
				var grouping = deserializeGroupingFile(file);
				if (ObjectUtils.isEmpty(filterFiles) || filterFiles.stream().anyMatch(grouping::containsEndMemberFile)) {
					result.add(grouping);					
				}
			} catch (IOException | JSONException e) {
				Logg.warn("Cannot deserialize grouping file at: " + file.getAbsolutePath(), e);
			}
		}
		return result.stream().sorted(Comparator.comparing(Grouping::getGroupingName)).collect(Collectors.toList());
	}

	public static File getGroupingsDirectory() {
		if (testGroupingsDirectory != null) {
			return testGroupingsDirectory;
		}
		return new File(WorkspaceManager.getInstance().getWorkspace().getCustomizePath(), GROUPINGS_DIRECTORY_NAME);
	}

	/**
	 * Pair of a new grouping file and its id (the first 8 characters of a random UUID)
	 */
	public static Pair<File, String> getGroupingFile() {
		var groupingsDir = getOrCreateGroupingDirectory();
		String uuid = UUID.randomUUID().toString().substring(0, 8);
		// The name pattern matches getGroupingFileFromId, so the returned id alone locates this
		// file later.
		return Pair.of(new File(groupingsDir, "grouping-" + uuid + ".json"), uuid);
	}

	public static File getGroupingFileFromId(String id) {
		var groupingsDir = getOrCreateGroupingDirectory();
		return new File(groupingsDir, "grouping-" + id + ".json");
	}

	/**
	 * SneakyThrows lets the IOException from a failed mkdirs, or from the copy, reach callers
	 * without being declared.
	 */
	@SneakyThrows
	private static File getOrCreateGroupingDirectory() {
		var groupingsDir = getGroupingsDirectory();
		if (!groupingsDir.exists()) {
			if (groupingsDir.mkdirs()) {
				Logg.debug("Grouping directory created: " + groupingsDir);
			} else {
				throw new IOException("Unable to create grouping directory: " + groupingsDir);
			}
		}
		// This check runs on every call, not only after creation, so a folder that was emptied
		// later is refilled.
		if (FileHelper.isDirectoryEmpty(groupingsDir)) {
			var toCopy = Paths.get(SettingsManager.getBreezeInstallFolder(), "Data", "mica", GROUPINGS_DIRECTORY_NAME)
					.toFile();
			if (!toCopy.exists()) {
				Logg.error("Cannot find built-in grouping directory: " + toCopy.getAbsolutePath());
			} else {
				Logg.debug("Grouping directory filled with builtin from: " + toCopy.getAbsolutePath());
				// copyDirectoryToDirectory copies the source folder itself into the parent.
				// Because the source folder has the same name, its files land in groupingsDir. If
				// the built-in folder is missing, only an error is logged and the empty folder is
				// returned.
				FileUtils.copyDirectoryToDirectory(toCopy, groupingsDir.getParentFile());
			}
		}
		return groupingsDir;
	}

	public static void serializeGroupingFile(Grouping grouping) throws IOException {
		serializeGroupingFile(grouping.getSourceFile(), grouping);
	}

	public static void serializeGroupingFile(File sourceFile, Grouping grouping) throws IOException {
		// FileWriter replaces any existing content, and the JSON is indented by 4 spaces.
		try (var writer = new FileWriter(sourceFile, StandardCharsets.UTF_8)) {
			writer.write(serializeGroupingToJsonObject(grouping).toString(4));
		}
	}
	
	public static String serializeToCompactXmlValidString(Grouping grouping) {
		// The JSON is compact and escaped for XML 1.0, so it can sit inside XML text or an
		// attribute.
		return StringEscapeUtils.escapeXml10(serializeGroupingToJsonObject(grouping).toString());
	}

	public static JSONObject serializeGroupingToJsonObject(Grouping grouping) {
		JSONObject json = new JSONObject();
		json.put("groupingName", grouping.getGroupingName());
		// A blank id gets a fresh random id in the output only, because the Grouping object keeps
		// its blank id. Two serializations of it therefore carry different ids.
		if (StringUtils.isBlank(grouping.getId())) {
			json.put("id", UUID.randomUUID().toString().substring(0, 8));
		} else {
			json.put("id", grouping.getId());
		}
		json.put("readOnly", grouping.isReadOnly());
		// The key is written only when the value is non-blank, and deserialization reads a missing
		// key as null.
		if (grouping.hasLegacyHashCode()) {
			json.put("legacyHashCode", grouping.getLegacyHashCode());
		}
		JSONArray groups = new JSONArray();
		if (ObjectUtils.isNotEmpty(grouping.getGroups())) {
			for (var group : grouping.getGroups()) {
				JSONObject groupJson = new JSONObject();
				groupJson.put("groupName", group.getGroupName());
				groupJson.put("colorHex", group.getColorHex());
				JSONArray elements = new JSONArray(group.getElements());
				groupJson.put("elements", elements);
				groups.put(groupJson);
			}
		}
		json.put("groups", groups);
		json.put("endMemberSourceFiles", grouping.getEndMemberFiles());
		return json;
	}

	/**
	 * groupingName, id, groups and endMemberSourceFiles are required, and a missing one makes
	 * getString or getJSONArray throw JSONException. readOnly and legacyHashCode are optional.
	 * isNone, isUpdated and isMarkedForDeletion always start false.
	 */
	public static Grouping deserializeGroupingString(String content, File sourceFile) {
		JSONObject json = new JSONObject(content);
		String groupingName = json.getString("groupingName");
		String id = json.getString("id");
		var filesJson = json.getJSONArray("endMemberSourceFiles");
		List<File> sourceFiles = new ArrayList<>();
		if (ObjectUtils.isNotEmpty(filesJson)) {
			for (int j = 0; j < filesJson.length(); ++j) {
				sourceFiles.add(new File(filesJson.getString(j)));
			}
		}
		var groupsJson = json.getJSONArray("groups");
		boolean readOnly = json.has("readOnly") && json.getBoolean("readOnly");
		String legacyHashCode = json.has("legacyHashCode") ? json.getString("legacyHashCode") : null;
		// The grouping is built with null groups first so that each Group created below can
		// reference it as its parent. A null sourceFile is replaced by the file derived from the
		// id.
		var grouping = new Grouping(groupingName, id, legacyHashCode, readOnly, false, false, false,
				sourceFile == null ? getGroupingFileFromId(id) : sourceFile, null, sourceFiles);
		List<Group> groups = new ArrayList<>();
		for (int i = 0; i < groupsJson.length(); ++i) {
			var groupJson = groupsJson.getJSONObject(i);
			String groupName = groupJson.getString("groupName");
			String colorHex = groupJson.getString("colorHex");
			var elementsJson = groupJson.getJSONArray("elements");
			List<String> elements = new ArrayList<>();
			for (int j = 0; j < elementsJson.length(); ++j) {
				elements.add(elementsJson.getString(j));
			}
			groups.add(new Group(groupName, colorHex, elements, grouping));
		}
		grouping.setGroups(groups);
		return grouping;
	}

	public static Grouping deserializeGroupingFile(File sourceFile) throws IOException {
		// Files.readString decodes UTF-8, which matches the charset serializeGroupingFile writes.
		return deserializeGroupingString(Files.readString(sourceFile.toPath()), sourceFile);
	}

	/**
	 * The Lombok all-args constructor takes the fields in declaration order, and the positional
	 * constructor calls in this file depend on that order.
	 */
	@Getter
	@Setter
	@AllArgsConstructor
	@NoArgsConstructor
	public static class Grouping {
		private String groupingName;
		private String id;
		private String legacyHashCode;
		private boolean readOnly;
		/**
		 * isNone, isUpdated and isMarkedForDeletion exist only in memory and are not serialized.
		 */
		private boolean isNone;
		private boolean isUpdated;
		private boolean isMarkedForDeletion;
		private File sourceFile;
		private List<Group> groups;
		private List<File> endMemberFiles;

		/**
		 * Returns the first group whose element list contains the name, treating a null element
		 * list as empty.
		 */
		public Optional<Group> getGroupFromEndMember(String endmember) {
			if (ObjectUtils.isNotEmpty(groups)) {
				return groups.stream()
						.filter(g -> Optional.ofNullable(g.elements).orElse(Collections.emptyList()).contains(endmember))
						.findFirst();
			}
			return Optional.empty();
		}
		
		public List<String> getGroupNames() {
			if (ObjectUtils.isNotEmpty(groups)) {
				return groups.stream().map(Group::getGroupName).toList();
			}
			return Collections.emptyList();
		}
		
		public Optional<Group> getGroupFromGroupName(String groupName) {
			if (ObjectUtils.isNotEmpty(groups)) {
				return groups.stream()
						.filter(p -> p.getGroupName().equals(groupName))
						.findFirst();						
			}
			return Optional.empty();
		}

		public boolean hasLegacyHashCode() {
			return StringUtils.isNotBlank(legacyHashCode);
		}

		/**
		 * Merges the lists, keeping first-occurrence order and dropping duplicates by File.equals.
		 * For example, [a, b] plus [b, c] gives [a, b, c].
		 */
		public void addEndMemberFiles(List<File> files) {
			if (ObjectUtils.isEmpty(files)) {
				return;
			}
			if (endMemberFiles == null) {
				endMemberFiles = new ArrayList<>(files);
			} else {
				var set = new LinkedHashSet<>(endMemberFiles);
				set.addAll(files);
				endMemberFiles = new ArrayList<>(set);
			}
		}

		/**
		 * The list is initialized even when the argument is null.
		 */
		public void addEndMemberFile(File sourcefile) {
			if (endMemberFiles == null) {
				endMemberFiles = new ArrayList<>();
			}
			if (sourcefile == null) {
				return;
			}
			if (!endMemberFiles.contains(sourcefile)) {
				endMemberFiles.add(sourcefile);
			}
		}

		/**
		 * The back-reference is set before the group is added, so the group points to this
		 * grouping.
		 */
		public void addGroup(Group group) {
			if (groups == null) {
				groups = new ArrayList<>();
			}
			group.setGrouping(this);
			groups.add(group);
		}

		/**
		 * An empty list matches every file. Otherwise a file matches by equality or by bare file
		 * name, so a stored /b/x.hdr matches a query for /a/x.hdr.
		 */
		public boolean containsEndMemberFile(File endMember) {
			if (ObjectUtils.isEmpty(endMemberFiles)) {
				return true;
			}
			return endMemberFiles.contains(endMember)
					|| endMemberFiles.stream().anyMatch(f -> f.getName().equals(endMember.getName()));
		}

		public void saveToFile() throws IOException {
			saveToFile(false);
		}
		
		/**
		 * By default the legacy hash code is cleared, so the written file omits that key.
		 */
		public void saveToFile(boolean keepLegacyHashCode) throws IOException {
			if (!keepLegacyHashCode) {
				this.legacyHashCode = null;				
			}
			GroupingUtils.serializeGroupingFile(this);
		}
		
		/**
		 * The copy gets a new id and a new file, becomes writable, is marked updated and drops the
		 * legacy hash code. Its groups are copied with their parent set to the copy. Nothing is
		 * written to disk until saveToFile is called.
		 */
		public Grouping copyWithNewIdAndSourceFile() {
			var newIdAndSourceFile = GroupingUtils.getGroupingFile();
			var newGrouping = new Grouping(this.groupingName,
					newIdAndSourceFile.getRight(),
					null,
					false, false, true, false,
					newIdAndSourceFile.getLeft(), null, endMemberFiles != null ? new ArrayList<>(endMemberFiles) : null);
			if (ObjectUtils.isNotEmpty(getGroups())) {
				newGrouping.setGroups(this.getGroups().stream().map(e -> e.copy(newGrouping)).collect(Collectors.toCollection(ArrayList::new)));				
			}
			return newGrouping;
		}

		@Override
		public int hashCode() {
			return Objects.hash(groupingName, id, isNone, groups, endMemberFiles);
		}

	}

	@Getter
	@Setter
	@AllArgsConstructor
	public static class Group {
		private String groupName;
		private String colorHex;
		private List<String> elements;
		private Grouping grouping;

		public CatClass getCatClass(CategoryFactor factor) {
			var catClass = new CatClass(groupName, factor);
			catClass.setColor(colorHex);
			return catClass;
		}
		
		public void addElement(String element) {
			if (elements == null) {
				elements = new ArrayList<>();
			}
			if (!elements.contains(element)) {
				elements.add(element);
			}
		}
		
		public void removeElement(String element) {
			if (ObjectUtils.isEmpty(elements)) {
				return;
			}
			elements.remove(element);
		}
		
		/**
		 * An empty element list becomes null in the copy.
		 */
		public Group copy(Grouping newParent) {
			return new Group(groupName, colorHex, ObjectUtils.isEmpty(elements) ? null : new ArrayList<>(elements), newParent);
		}

		@Override
		public int hashCode() {
			// The parent grouping is left out, so hashing a Grouping, which hashes its groups,
			// does not cycle back through the parent.
			return Objects.hash(groupName, colorHex, elements);
		}


	}
	
	public static void setTestGroupingsDirectory(File folder) {
		testGroupingsDirectory = folder;
	}

}

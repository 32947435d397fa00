/*
 * Builds lookup tables, once per run, that map end-member names to group classes under three
 * schemes: default, TSG and custom. Two bundled CSV resources supply the default and TSG classes,
 * their colors and the name-to-class links. An optional semicolon-separated workspace file
 * supplies custom classes. getGroupClass reads these tables, MicaCatClass uses it to show a member
 * under its group's name and color, and saveGroup writes a grouping in the same format the custom
 * file is read in.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs.groups;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;

/**
 * Utility class containing all the grouping information that serves as the bridge between the
 * end member name from the mica command file and the components of the USGS auto-grouping feature
 */
public class MicaGroups {

	/**
	 * Created on the first getInstance call; if the constructor throws, it stays null and the next
	 * call tries again.
	 */
	private static MicaGroups instance;

	public static MicaGroups getInstance() {
		if (instance == null) {
			instance = new MicaGroups();
		}
		return instance;
	}

	private final CategoryFactor categoryDefault = new CategoryFactor("Default", "Default");
	private final CategoryFactor categoryTSG = new CategoryFactor("TSG", "TSG");
	private final CategoryFactor categoryCustom = new CategoryFactor("Custom", "Custom");

	private final HashMap<String, CatClass> hashMapDefault;
	private final HashMap<String, CatClass> hashMapTSG;
	private final HashMap<String, CatClass> hashMapCustom;


	/**
	 * parseCategories must run before createMatch, because createMatch looks up by name the
	 * classes that parseCategories adds.
	 */
	private MicaGroups() {
		try {
			parseCategories(categoryDefault, categoryTSG);

			HashMap<String, String> namesDefault = new HashMap<>();
			HashMap<String, String> namesTSG = new HashMap<>();
			parseIntoHashMap(namesDefault, namesTSG);

			hashMapDefault = createMatch(categoryDefault, namesDefault);
			hashMapTSG = createMatch(categoryTSG, namesTSG);

			hashMapCustom = new HashMap<>();
			parseCustom();
		} catch (Exception err) {
			throw new RuntimeException(err);
		}
	}

	/**
	 * Index 0 gives the default category, 1 the TSG one, and any other value the custom one.
	 */
	public CategoryFactor getCategory(int index) {
		if (index == 0) {
			return categoryDefault;
		} else if (index == 1) {
			return categoryTSG;
		}
		return categoryCustom;
	}

	private void parseCustom() throws IOException {
		// Place this file in the workspace data path to add your own classes.
		File groupingsFile = new File(WorkspaceManager.getInstance().getWorkspace().getDataPath(), "custom_usgs_groups.csv");
		File tempFile = new File(WorkspaceManager.getInstance().getWorkspace().getTempPath(), "telsatia_test_groupings.csv");
		// The data-path file wins; the temp-path file is read only when the data-path one is
		// absent, which is how the unit test adds rows.
		if (tempFile.exists() && !groupingsFile.exists()) {
			groupingsFile = tempFile;
		}

		if (groupingsFile.exists()) {
			List<String> lines = Files.readAllLines(groupingsFile.toPath());

			CatClass groupClass = null;
			// For every line, add an entry to the hash map
			for (int i = 1; i < lines.size(); ++i) {
				String[] segs = lines.get(i).split(";", -1);
				if (segs.length < 2) {
					continue;
				}
				String member = segs[0].trim();

				String className = segs[1].trim();
				if (!className.isEmpty()) {
					String r = segs.length > 4 ? segs[2].trim() : "";
					String g = segs.length > 4 ? segs[3].trim() : "";
					String b = segs.length > 4 ? segs[4].trim() : "";

					Color color = null;
					if (!r.isEmpty()) {
						color = new Color(RtDataFormat.toNumberInt(r), RtDataFormat.toNumberInt(g), RtDataFormat.toNumberInt(b));
					}
					groupClass = categoryCustom.addClass(className, color);
				}

				// Add every member to the hash map
				hashMapCustom.put(member, groupClass);
			}
		}
	}

	private HashMap<String, CatClass> createMatch(CategoryFactor category, HashMap<String, String> names) {
		// Create a map with the exact CatClass, instead of the name
		HashMap<String, CatClass> out = new HashMap<>();

		for (Map.Entry<String, String> entry : names.entrySet()) {
			CatClass cc = category.getClass(entry.getValue());
			out.put(entry.getKey(), cc);
		}
		return out;
	}

	/**
	 * Skips the first two lines of the colors resource. Column 0 names a default class, columns 1
	 * to 3 give its RGB, and column 5 names a TSG class that gets the same color; a blank red
	 * value sets no color.
	 */
	private static void parseCategories(CategoryFactor categoryDefault, CategoryFactor categoryTSG) throws IOException {
		final List<String> lines = readLinesFromResource("MICA_mcf_groups_colors.csv");

		for (int i = 2; i < lines.size(); ++i) {
			String[] segs = lines.get(i).split(",", -1);

			String className = segs[0].trim();

			String r = segs[1].trim();
			String g = segs[2].trim();
			String b = segs[3].trim();

			Color color = null;
			if (!r.isEmpty()) {
				color = new Color(RtDataFormat.toNumberInt(r), RtDataFormat.toNumberInt(g), RtDataFormat.toNumberInt(b));
			}

			if (!className.isEmpty()) {
				CatClass aClass = categoryDefault.addClass(className);
				if (color != null) {
					aClass.setColor(color);
				}
			}

			className = segs[5].trim();
			if (!className.isEmpty()) {
				CatClass aClass = categoryTSG.addClass(className);
				if (color != null) {
					aClass.setColor(color);
				}
			}
		}
	}

	private void parseIntoHashMap(HashMap<String, String> namesDefault,
			HashMap<String, String> namesTSG) throws IOException {

		final List<String> lines = readLinesFromResource("MICA_mcf_groups.csv");

		String lastClassRL = "";
		String lastClassSG = "";
		String lastClassCustomRL = "";
		String lastClassCustomSG = "";
		// For every line, link the names in columns 0 and 10 to their group columns.
		// An empty group column reuses the last class seen in that column.
		for (int i = 2; i < lines.size(); ++i) {
			// The -1 limit keeps blank trailing fields, so they still count toward the fixed
			// column indices read below.
			String[] segs = lines.get(i).split(",", -1);
			// Four separate carry values are needed because each name/group column pair continues
			// its own last class; names from column 10 go into the same default and TSG maps as
			// names from column 0.
			lastClassRL = add(namesDefault, segs, 0, 5, lastClassRL);
			lastClassSG = add(namesTSG, segs, 0, 6, lastClassSG);
			lastClassCustomRL = add(namesDefault, segs, 10, 15, lastClassCustomRL);
			lastClassCustomSG = add(namesTSG, segs, 10, 16, lastClassCustomSG);
		}
	}

	/**
	 * Scheme 3 reads only the custom map, scheme 1 tries TSG and falls back to default, and every
	 * other value reads only the default map; a name found nowhere yields null.
	 */
	public static CatClass getGroupClass(String microName, int groupingInfo) {
		// Gets the group class from a micro name. Capable of handling different grouping name schemes in Breeze.
		MicaGroups instance = MicaGroups.getInstance();
		HashMap<String, CatClass> hashMapCustom = instance.hashMapCustom;

		if (groupingInfo == 3) {
			return hashMapCustom.get(microName);
		}

		HashMap<String, CatClass> hashMapDefault = instance.hashMapDefault;
		HashMap<String, CatClass> hashMapTSG = instance.hashMapTSG;

		// First, check TSG
		CatClass tsgClass = null;
		if (groupingInfo == 1) {
			tsgClass = hashMapTSG.get(microName);
			if (tsgClass != null) {
				return tsgClass;
			}
		}

		// Then, default
		return hashMapDefault.get(microName);
	}

	/**
	 * Records the name in column colL with the class in column colR, or with the carried class
	 * when that column is blank, and returns the class to carry forward. A row with a blank name
	 * returns the carry unchanged, so a class on such a row is not remembered. A name seen before
	 * with a different class throws.
	 */
	private static String add(HashMap<String, String> namesDefault, String[] segs, int colL, int colR, String initial) {
		String microName = segs[colL].trim();
		if (!microName.isEmpty()) {
			String lastClass = initial;

			String className = segs[colR].trim();
			if (!className.isEmpty()) {
				lastClass = className;
			}

			String cc = namesDefault.get(microName);
			if (cc != null && !lastClass.equals(cc)) {
				throw new RuntimeException("Ambiguous values for name: " + microName + " = " + lastClass + ", " + cc);
			}
			namesDefault.put(microName, lastClass);
			return lastClass;
		}
		return initial;
	}

	private static List<String> readLinesFromResource(String resourceName) throws IOException {
		// Reads from the /micaGroups classpath folder using the platform default charset.
		try (InputStream is = MicaGroups.class.getResourceAsStream("/micaGroups/" + resourceName); InputStreamReader reader = new InputStreamReader(is); BufferedReader br = new BufferedReader(reader)) {
			return br.lines().collect(Collectors.toList());
		}
	}

	@SneakyThrows
	public static void saveGroup(List<Reference> end_members, File saveGroupsFile, int groupingInfo) {
		// Save what the end members grouping would look like if written out to a mcf file.
		HashMap<CatClass, List<String>> fastFinder = new HashMap<>();

		// Names without a group are left out of the file.
		for (Reference emr : end_members) {
			CatClass group = MicaGroups.getGroupClass(emr.getName(), groupingInfo);
			if (group != null) {
				fastFinder.computeIfAbsent(group, k -> new ArrayList<>()).add(emr.getName());
			}
		}

		// Each group's first member is written with the group name and RGB, and later members with
		// empty fields, which parseCustom reads back into the same group. Group order follows the
		// HashMap and is not fixed.
		try (PrintWriter pw = new PrintWriter(new FileWriter(saveGroupsFile))) {
			pw.println("Name;Group name;R;G;B");
			for (Map.Entry<CatClass, List<String>> entry : fastFinder.entrySet()) {
				List<String> members = entry.getValue();
				CatClass cc = entry.getKey();
				String name = cc.getName();
				java.awt.Color color = cc.getColor();

				for (int i = 0; i < members.size(); ++i) {
					String mn = members.get(i);
					if (i == 0) {
						pw.println(mn + ";" + name + ";" + color.getRed() + ";" + color.getGreen() + ";" + color.getBlue());
					} else {
						pw.println(mn + ";;;;");
					}
				}
			}
		}
	}

	/**
	 * One end member's class; it reports its group's name and color when a group is found, while
	 * getActualClassName keeps the member name.
	 */
	public static class MicaCatClass extends CatClass {
		@Getter
		private CatClass groupClass;

		public MicaCatClass(String microName, CategoryFactor categoryFactor, int displayInfo, int classId) {
			this(microName, categoryFactor, displayInfo, null, classId);
		}

		public MicaCatClass(String microName, CategoryFactor categoryFactor, int displayInfo, CategoryFactor templateFactor, int classId) {
			super(microName, categoryFactor);
			this.groupClass = MicaGroups.getGroupClass(microName, displayInfo);

			// With a template factor, a class of the same name in that factor replaces the
			// looked-up one, so members share the template's class objects.
			if (this.groupClass != null && templateFactor != null) {
				CatClass classByName = templateFactor.getClassByName(this.groupClass.getName());
				if (classByName != null) {
					// Replace the group class with the one from the template factor
					this.groupClass = classByName;
				}
			}

			if (groupClass != null) {
				// Extra info is the group name and its color string joined by a colon.
				setExtraInfo(groupClass.getName() + ":" + groupClass.getColorString());
			}
			setIndex(classId);
		}

		@Override
		public String getName() {
			if (groupClass != null) {
				return groupClass.getName();
			}
			return super.getName();
		}

		public String getActualClassName() {
			return super.getName();
		}

		@Override
		public Color getColor() {
			// Returns the color used in group display
			if (groupClass != null) {
				return groupClass.getColor();
			}
			return super.getColor();
		}
	}

	/**
	 * A small demo method that saves the current micro group grouping to a file
	 */
	public static void main(String[] args) {
		// Writes the grouping of the default command file under the custom scheme.
		List<Reference> end_members = UsgsDescriptor.getReferences(new File(UsgsDescriptor.getDefaultMica()), new WorkflowWithoutIO());

		saveGroup(end_members, new File("C:/tmp/groups.csv"), 3);
	}
}

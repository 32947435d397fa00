/*
 * Models a categorical factor whose samples store a float whose integer part selects a class by
 * its value index. Classes form a tree: the factor keeps an ordered list of root classes, and each
 * class may hold subclasses. Classes are added by hand, parsed from "class" child nodes in XML,
 * or, when categoryBy is Group or Measurement, created from the sample's group or measurement and
 * written back into the sample. Grouping moves root classes under a new root and ungrouping
 * reinserts them. Most derived views (leaf lists, colour arrays, index maps) are built by
 * delegating to each root's forEveryClass.
 */
package se.telsatia.breeze.common.entry.factor.category;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyseList;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorCache;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailClassification;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

/**
 * Iteration yields only the root classes, in list order; subclasses are reached through each
 * CatClass.
 */
public class CategoryFactor extends Factor<CategoryFactor> implements Iterable<CatClass> {
	public static final String XML_NODENAME = "qualitative";
	/**
	 * Root classes only. A class's position here (indexOf) can differ from its value index, which
	 * is what sample values refer to.
	 */
	private final List<CatClass> classList = new ArrayList<>();
	@Getter @Setter
	private CategoryBy categoryBy = CategoryBy.Manual;

	/**
	 * Manual makes the factor editable (isEditable); Group and Measurement make getStringValue
	 * derive the class from the sample's parent group or its measurement.
	 */
	public enum CategoryBy {
		Manual("Manually"),Group("Automatic from group name"), Measurement("Automatic from measurement name");
		private final String description;

		CategoryBy(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}

		/**
		 * Matches the node text against constant names, ignoring case; a null node or unknown text
		 * yields Manual.
		 */
		public static CategoryBy parse(Node node) {
			if (node != null) {
				for (CategoryBy value : values()) {
					if (value.name().equalsIgnoreCase(node.getTextContent())) return value;
				}
			}
			return Manual;
		}
	}

	/**
	 * Reads only attributes here; classes are appended afterwards by parseCategoryFactor from the
	 * child nodes.
	 */
	public CategoryFactor(NamedNodeMap nnm) {
		super(nnm);
		categoryBy = CategoryBy.parse(nnm.getNamedItem("by"));
	}

	/**
	 * Gets a fresh uid and a red "-" no-class as the first root, the name that isMissing and
	 * getStringValue treat as missing.
	 */
	public CategoryFactor(String name) {
		this(name, UniqueUID.getUniqueId());
		addNoClass("-", Color.red);
	}

	/**
	 * Starts with no classes at all, not even a no-class.
	 */
	public CategoryFactor(String name, String uid) {
		super(name, uid);
	}

	@Override
	public Element save(Element variablesNode) {
		Element node = super.save(variablesNode);
		// Manual is left out because CategoryBy.parse falls back to Manual when the attribute is
		// absent, so it still reads back unchanged.
		if (!categoryBy.equals(CategoryBy.Manual)) {
			node.setAttribute("by", categoryBy.name());
		}
		return node;
	}

	/**
	 * If a class with that name already exists (case-insensitive, among roots), that class is
	 * marked as no-class and recoloured instead of a new one being added.
	 */
	public void addNoClass(String className, Color col) {
		CatClass cl = addClass(className);
		cl.setNoClass();
		cl.setColor(col);
	}

	/**
	 * Appends without any duplicate-name check, unlike addClass(String).
	 */
	public void addClass(CatClass cat) {
		classList.add(cat);
	}

	public CatClass addClass(String className, Color color) {
		CatClass catClass = addClass(className);
		catClass.setColor(color);
		return catClass;
	}

	/**
	 * Existence is checked among root classes, ignoring case, so adding "Red" when "red" exists
	 * returns the existing class.
	 */
	public CatClass addClass(String className) {
		if (!classExists(className)) {
			CatClass cat = new CatClass(className, this);
			this.addClass(cat);
			return cat;
		}
		return getClass(className);
	}

	@Override
	public void appendXMLSettings(Element parent) {
		for (CatClass cla : this) {
			cla.save(parent);
		}
	}

	@Override
	public CategoryFactor clone() {
		CategoryFactor cloned = new CategoryFactor(getName(), UniqueUID.getUniqueId());
		for (CatClass cl : this) cloned.addClass(cl.clone(cloned));
		return cloned;
	}

	/**
	 * Keeps the uid but flattens the tree: only leaf classes are copied, all as roots, so grouping
	 * is dropped.
	 */
	public CategoryFactor cloneLeafsKeepId() {
		CategoryFactor cloned = new CategoryFactor(getName(), getUid());
		for (CatClass cl : getLeafs()) cloned.addClass(cl.clone(cloned));
		return cloned;
	}

	/**
	 * The class of this sample
	 * @param sample Sample to classify
	 * @return
	 */
	public CatClass getClass(BasicSample sample) {
		// A missing sample falls back to the first root class (the "-" no-class when built by the
		// String constructor), or null when there are no classes.
		if (isMissing(sample)) {
			if (classList.isEmpty()) {
				return  null;
			}
			return classList.getFirst();
		}
		return getClassByValueIndx(sample);
	}

	/**
	 * Uses the integer part of the stored value, e.g. 2.7f selects value index 2, searched across
	 * the whole tree.
	 */
	public CatClass getClassByValueIndx(BasicSample sample) {
		Float value = sample.getSampleValues().getValue(this);
		if (value != null) {
			return getClassByValueIdx(value.intValue());
		}
		return null;
	}

	public int getClassIndex(String className) {
		CatClass c = getClass(className);
		if (c != null) {
			return getClassIndex(c);
		}
		return -1;
	}

	/**
	 * An explicit index, set by group, takes priority over the position among roots; a class that
	 * is not a root and has no index gives -1.
	 */
	public int getClassIndex(CatClass c) {
		if (c == null) return -1;
		if (c.getIndex() != null) return c.getIndex();
		return indexOf(c);
	}

	/**
	 * Get class by name
	 * @param name
	 * @return
	 */
	public CatClass getClass(String name) {
		return getClass(classList, name, null);
	}

	public CatClass getClassByUid(String uid) {
		for (CatClass cl : classList) {
			if (uid.equals(cl.getUid())) {
				return cl;
			}
		}
		return null;
	}

	public CatClass getClassByName(String name) {
		for (CatClass cl : classList) {
			if (name.equals(cl.getName())) {
				return cl;
			}
		}
		return null;
	}

	/**
	 * gets the class by class type
	 * @param m
	 *            the class type in integer form
	 * @return The class
	 */

	public CatClass getClassByValueIdx(int m) {
		return getClass(classList, null, m);
	}

	/**
	 * Depth-first: each class is tested before its subclasses, so the first match in that order
	 * wins. A null name or null index disables that criterion; names are compared ignoring case.
	 */
	private CatClass getClass(List<CatClass> classList, String name, Integer index) {
		for (CatClass cl : classList) {
			if ((name != null && cl.getName().equalsIgnoreCase(name)) || (index != null && index == cl.getValueIdx())) {
				return cl;
			}
			CatClass c = getClass(cl.getSubClasses(), name, index);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return Number of root classes
	 */
	public int getClassCount() {
		return classList.size();
	}

	public int getTotalCount() {
		IntHolder number = new IntHolder(0);
		forEveryClass(cc -> number.add(1));
		return number.getValue();
	}

	/**
	 * Length for arrays indexed by value index: if the value indexes are 0, 1 and 4, the size is
	 * 5.
	 */
	public int getMaxSize() {
		return getMaxIndex() + 1;
	}

	public int getMaxIndex() {
		return getMinMaxIndex().max().intValue();
	}

	/**
	 * Min and max of the value indexes of every visited class.
	 */
	public MinMax getMinMaxIndex() {
		MinMax minMax = new MinMax();
		forEveryClass(catClass -> minMax.add(catClass.getValueIdx()));
		return minMax.checkEmpty();
	}

	/**
	 * Returns the list of root classes
	 * @return
	 */
	public List<CatClass> getClasses() {
		// The live root list, so callers' changes alter the factor.
		return classList;
	}

	public int indexOf(CatClass catClass) {
		return classList.indexOf(catClass);
	}

	public Color getColor(BasicSample sample) {
		CatClass cl = getClass(sample);
		if (cl != null) {
			return cl.getColor();
		}
		return null;
	}

	@Override
	public String getEntryString(BasicSample sample) {
		return getStringValue(sample);
	}

	@Override
	public float getFloatValue(String entryString) {
		// Searches roots only, ignoring case; an unknown name yields 0f.
		for (CatClass catClass : classList) {
			if (catClass.getName().equalsIgnoreCase(entryString)) return catClass.getValueIdx();
		}
		return 0f;
	}

	@Override
	public String getStringValue(BasicSample sample, int digits) {
		// In Group mode the class is found by the group's uid or name, or created, and the
		// sample's stored value is overwritten with that class's index, so reading the string also
		// classifies the sample.
		if (categoryBy.equals(CategoryBy.Group)) {
			Measurement measurement = sample.measurement();
			Group group = measurement.getParent();
			CatClass groupClass = getOrAddEntry(group);
			sample.getSampleValues().setValue(this, getClassIndex(groupClass));
			return groupClass.getName();
		} else if (categoryBy.equals(CategoryBy.Measurement)) {
			Measurement measurement = sample.measurement();
			CatClass measurementClass = getOrAddEntry(measurement);
			sample.getSampleValues().setValue(this, getClassIndex(measurementClass));
			return measurementClass.getName();
		}
		CatClass c = getClass(sample);
		if (c != null) {
			return c.getName();
		}
		// Same "-" text that isMissing treats as the missing class.
		return "-";
	}

	@Override
	public String getType() {
		return "Category";
	}

	@Override
	public Iterator<CatClass> iterator() {
		return classList.iterator();
	}

	@Override
	public void setValue(String value, BasicSample sample) {
		// A null, empty or whitespace-only value clears the sample's entry; otherwise the class is
		// created if needed and the sample gets its value index via getFloatValue.
		if (value == null || value.trim().length() <= 0) {
			sample.getSampleValues().removeValue(this);
		} else {
			if (!classExists(value)) {
				this.addClass(value);
			}
			sample.getSampleValues().setValue(this, getFloatValue(value));
		}
	}

	/**
	 * Root classes only, ignoring case.
	 */
	private boolean classExists(String value) {
		for (CatClass object : this) {
			if (object.getName().equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean isMissing(BasicSample sample) {
		// Missing when the sample is null, has no value, its integer value is not below the root
		// count, no class has that value index, or the class is named "-". With 3 roots, a value
		// of 5.0 counts as missing even if a subclass has value index 5.
		if (sample != null) {
			Float value = sample.getSampleValues().getValue(this);
			if (value != null) {
				int clc = value.intValue();
				if (clc < getClassCount()) {
					CatClass c = getClassByValueIdx(clc);
					if (c != null) {
						return "-".equals(c.getName());
					}
				}
			}
		}
		return true;
	}

	/**
	 * One RGBA row per value index; slots no class uses stay all zero, including alpha.
	 */
	public int[][] createColorArray() {
		int[][] colArray = new int[getMaxSize()][4];
		forEveryClass(catClass -> {
			setColorArray(colArray[catClass.getValueIdx()], catClass.getColor());
		});
		return colArray;
	}

	/**
	 * Layout is 256 shade levels by value index by RGBA. Level 255 holds the exact class colour
	 * and is filled first, because levels 0 to 254 are derived from it: either copied, or darkened
	 * with per = j / 256 (j = 128 gives 0.5). Each level's alpha is 255.
	 */
	public int[][][] createClassColorIndexFromClassTypes(boolean useblending, double offset) {
		int[][][] classColorIndex = new int[256][getMaxSize()][4];
		int maxi = classColorIndex.length - 1;

		forEveryClass(catClass -> {
			int i = catClass.getValueIdx();
			Color col = catClass.getColor();
			setColorArray(classColorIndex[maxi][i], col);
			for (int j = 0; j < classColorIndex.length - 1; j++) {
				for (int k = 0; k < 3; k++) {
					if (useblending) {
						double per = (double) (j) / (double) classColorIndex.length;
						classColorIndex[j][i][k] = RtPerfectSpread.blendDark(classColorIndex[maxi][i][k], per, offset);
					} else {
						classColorIndex[j][i][k] = classColorIndex[maxi][i][k];
					}
				}
				classColorIndex[j][i][3] = 255;
			}
		});
		return classColorIndex;
	}

	/**
	 * Alpha is always opaque.
	 */
	public static void setColorArray(int[] color, Color cl) {
		color[0] = cl.getRed();
		color[1] = cl.getGreen();
		color[2] = cl.getBlue();
		color[3] = 255;
	}

	public static CategoryFactor parseCategoryFactor(Node node) {
		return parseCategoryFactor(node, true);
	}

	/**
	 * The factor comes from FactorCache, shared globally when useGlobalFactor is set; every child
	 * node named "class" in any case is appended as a CatClass.
	 */
	public static CategoryFactor parseCategoryFactor(Node node, boolean useGlobalFactor) {
		FactorCache factorParent = FactorCache.getInstance();
		NamedNodeMap nnm = node.getAttributes();
		CategoryFactor factor = (CategoryFactor)factorParent.getFactor(Factor.Type.Category, nnm, useGlobalFactor);
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node cfNode = list.item(i);
			String nodeName = cfNode.getNodeName().toLowerCase();
			if (nodeName.equals("class")) {
				factor.addClass(new CatClass(cfNode, factor));
			}
		}
		return factor;
	}

	/**
	 * Finds the analyse owning the factor id, first in the master cache and then in the runtime
	 * list. The node is parsed into a non-global factor, and each of its added leaves either
	 * updates the same-named class or is added. With clearFactor, previously added roots are
	 * dropped first.
	 */
	public static void syncAnalyseCategoryFactor(Node node, boolean clearFactor) {
		NamedNodeMap nnm = node.getAttributes();
		Node idNode = nnm.getNamedItem("id");
		if (idNode != null && BreezeMasterCache.isInstanceMasterCache()) {
			BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byFactorId(idNode.getNodeValue());
			if (analyse == null) {
				RtAnalyseList rtAnalyseList = BreezeMasterCache.getRtAnalyseListOrNull();
				if (rtAnalyseList != null) {
					analyse = rtAnalyseList.byFactorId(idNode.getNodeValue());
				}
			}
			if (analyse != null) {
				CategoryFactor factor = analyse.getCategoryFactor();
				if (factor != null) {
					if (clearFactor) {
						factor.removeAdded();
					}
					CategoryFactor factorToSync = parseCategoryFactor(node, false);
					for (CatClass classToSync : factorToSync.getLeafs()) {
						if (classToSync.isAdded()) {
							CatClass c = factor.getClass(classToSync.getName());
							if (c != null) {
								// getClass matches ignoring case, so this adopts the incoming
								// name's letter case.
								c.setName(classToSync.getName());
								c.setColor(classToSync.getColorString());
							} else {
								factor.addClass(classToSync);
							}
						}
					}
				}
			}
		}
	}

	public void removeAdded() {
		// Walks backwards so removing an entry does not shift the entries still to be checked.
		// Roots only.
		for (int i = classList.size() - 1; i >= 0; i--) {
			if (classList.get(i).isAdded()) {
				classList.remove(i);
			}
		}
	}

	/**
	 * Default name joins the class names, e.g. classes "A" and "B" give "A,B".
	 */
	public CatClass group(List<CatClass> classes) {
		// If no name set, set as... with,
		return group(classes, suggestName(classes, ","));
	}

	public CatClass group(List<CatClass> classes, String name) {
		// Freezes each class's value index into its index, so getClassIndex still reports it after
		// classes move under the group.
		forEveryClass(catClass -> catClass.setIndex(catClass.getValueIdx()));
		// First calculate the max index of the group class
		Integer groupIndex = getMaxSize();
		// The group's index is one past the current largest value index, taken before the group is
		// added: if the maximum is 4, it gets 5.
		CatClass group = addClass(name);
		group.setIndex(groupIndex);
		for (CatClass cat : classes) {
			// No-class entries stay at root level and are not grouped.
			if (!cat.isNoClass()) {
			group.addSubClass(cat);
			classList.remove(cat);
			cat.setIncluded(true);
			}
		}
		return group;
	}

	public void ungroup(CatClass group) {
		// Each subclass with an index goes before the first root whose value index exceeds it.
		// With roots at value indexes 0, 3, 7 and index 5, the loop stops at 7 and inserts at
		// position 2. A subclass without an index is appended.
		for (CatClass catClass : group.getSubClasses()) {
			Integer index = catClass.getIndex();
			if (index != null) {
				// Insert class at correct position
				int i = 0;
				while (i < classList.size() && classList.get(i).getValueIdx() <= index.intValue()) {
					i++;
				}
				classList.add(i, catClass);
			} else {
				classList.add(catClass);
			}
			catClass.setParent(group.getParent());
		}
		// The group itself is removed only after its subclasses are back among the roots.
		classList.remove(group);
	}

	/**
	 * Only included classes give a name, and it is that of their topmost ancestor, so grouped
	 * leaves report their group's name.
	 */
	public String getClassificationString(int i) {
		CatClass catClass = getClassByValueIdx(i);
		if (catClass != null && catClass.isIncluded()) {
			return getRootClass(catClass).getName();
		} else {
			return "-";
		}
	}

	public CatClass getRootClass(CatClass catClass) {
		while (catClass.getParent() != null) {
			catClass = catClass.getParent();
		}
		return catClass;
	}

	/**
	 * Copies the included flag and extra info by name, then rebuilds each of the analyse factor's
	 * groups here from the matching classes, copying the group's colour and extra info.
	 */
	public void syncAnalyseFactor(CategoryFactor analyseFactor) {
		for (CatClass c : classList) {
			CatClass sc = analyseFactor.getClass(c.getName());
			// Reset included if from analyse factor
			c.setIncluded(sc != null && sc.isIncluded());
			if (sc != null) {
				c.setExtraInfo(sc.getExtraInfo());
			}
		}
		// New classes may come directly in sub in Export data, not in the analyse, but this is messy, we should probably not allow this
		// adding them to model class is just useless
		for (CatClass sc : analyseFactor.getClasses()) {
			if (!sc.getSubClasses().isEmpty()) {
				List<CatClass> list = new ArrayList<>();
				for (CatClass ssc : sc.getSubClasses()) {
					CatClass c = getClass(ssc.getName());
					if (c != null) {
						list.add(c);
					}
				}
				if (!list.isEmpty()) {
					CatClass c = group(list, sc.getName());
					CatClass c2 = analyseFactor.getClass(c.getName());
					if (c2 != null) {
						c.setColor(c2.getColor());
						c.setExtraInfo(c2.getExtraInfo());
					}
				}
			}
		}
	}

	public void syncModelFactor(CategoryFactor studyFactor) {
		syncModelFactor(studyFactor, true);
	}

	/**
	 * Study roots are matched by uid first, then by name. Matches get the study's name and colour;
	 * unmatched ones are cloned after the loop and, by default, marked excluded.
	 */
	public void syncModelFactor(CategoryFactor studyFactor, boolean setNewClassesExcluded) {
		setName(studyFactor.getName());
		// First update existing, remember new ones
		List<CatClass> newClasses = new ArrayList<>();
		for (CatClass c : studyFactor) {
			CatClass modelClass = getClassByUid(c.getUid());
			if (modelClass == null) {
				modelClass = getClass(c.getName());
			}
			if (modelClass != null) {
				// Update existing
				modelClass.setName(c.getName());
				modelClass.setColor(c.getColor());
			} else {
				newClasses.add(c);
			}
		}
		for (CatClass c : newClasses) {
			CatClass clone = c.clone(this);
			if (setNewClassesExcluded) {
				clone.setIncluded(false);
			}
			addClass(clone);
		}
	}

	/**
	 * Delegates to each root's own traversal, in root order.
	 */
	public void forEveryClass(ClassCallback callback) {
		getClasses().forEach(catClass -> catClass.forEveryClass(callback));
	}

	/**
	 * Keys are names; values come from getClassIndex by name, so names equal ignoring case share
	 * the first match's index. The short cast wraps indexes above 32767.
	 */
	public HashMap<String, Short> getClassIndexHashMap() {
		final HashMap<String, Short> hashMap = new HashMap<>();
		forEveryClass(c -> {
			hashMap.put(c.getName(), (short) getClassIndex(c.getName()));
		});
		return hashMap;
	}

	public List<CatClass> getAllClasses() {
		final List<CatClass> list = new ArrayList<>();
		forEveryClass(catClass -> list.add(catClass));
		return list;
	}

	/**
	 * Every visited class except no-class entries.
	 */
	public List<CatClass> getRealClasses() {
		final List<CatClass> list = new ArrayList<>();
		forEveryClass(catClass -> {
			if (!catClass.isNoClass()) list.add(catClass);
		});
		return list;
	}

	/**
	 * Leaves are classes with no subclasses, in traversal order.
	 */
	public List<CatClass> getLeafs() {
		final List<CatClass> list = new ArrayList<>();
		forEveryClass(catClass -> {
			if (catClass.getSubClasses().isEmpty()) {
				list.add(catClass);
			}
		});
		return list;
	}

	/**
	 * The included array is indexed by visit position across every class, non-leaves included, not
	 * by value index.
	 */
	public List<CatClass> getLeafs(boolean[] included) {
		final List<CatClass> list = new ArrayList<>();
		final IntHolder ih = new IntHolder();
		forEveryClass(catClass -> {
			if (catClass.getSubClasses().isEmpty() && included[ih.getValue()]) {
				list.add(catClass);
			}
			ih.increase();
		});
		return list;
	}

	public boolean isAllIncluded() {
		for (CatClass catClass : getAllClasses()) {
			if (!catClass.isIncluded()) return false;
		}
		return true;
	}

	/**
	 * Root classes only.
	 */
	public List<CatClass> getIncludedRoot() {
		List<CatClass> list = new ArrayList<>();
		for (CatClass catClass : classList) {
			if (catClass.isIncluded()) {
				list.add(catClass);
			}
		}
		return list;
	}

	/**
	 * Indexed by leaf value index and holding that leaf's root value index; slots without a leaf
	 * stay 0.
	 */
	public int[] getRootMap() {
		int[] map = new int[getMaxSize()];
		for (CatClass catClass : getLeafs()) {
			map[catClass.getValueIdx()] = getRootClass(catClass).getValueIdx();
		}
		return map;
	}

	/**
	 * Maps each leaf's value index to its position among the leaves: leaves with value indexes 2
	 * and 5 map to 0 and 1.
	 */
	public int[] getLeftIndexMap() {
		int[] map = new int[getMaxSize()];
		int index = 0;
		for (CatClass catClass : getLeafs()) {
			map[catClass.getValueIdx()] = index++;
		}
		return map;
	}

	public void sortAccordingToIndex() {
		// List.sort is stable, so classes with equal index keep their relative order.
		classList.sort(Comparator.comparing(CatClass::getIndexOrZero));
	}

	public static String suggestName(List<CatClass> classes, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (CatClass catClass : classes) {
			if (sb.length() > 0) {
				sb.append(delimiter);
			}
			sb.append(catClass.getName());
		}
		return sb.toString();
	}

	/**
	 * Creates an index color category with 1 to number in name
	 * @param number Number of index colors
	 * @return the category
	 */
	public static CategoryFactor indexColor(int number) {
		CategoryFactor factor = new CategoryFactor("Index color");
		for (int i = 0; i < number; i++) {
			factor.addClass(""+(i+1));
		}
		return factor;
	}

	/**
	 * Keys are this factor's class indexes; values are the other factor's index for the same name,
	 * or -1 when it lacks that name.
	 */
	public HashMap<Integer, Integer> getClassMap(CategoryFactor factor) {
		HashMap<Integer, Integer> map = new HashMap<>();
		forEveryClass(c -> map.put(getClassIndex(c), factor.getClassIndex(c.getName())));
		return map;
	}

	/**
	 * Swaps positions in the root list only; value indexes are untouched.
	 */
	public void swap(int i1, int i2) {
		CatClass o1 = classList.get(i1);
		classList.set(i1, classList.get(i2));
		classList.set(i2, o1);
	}

	/**
	 * Builds ENVI-style header lines: the class count, names with no-class entries written as
	 * "Unclassified", then RGB triplets in the same order.
	 */
	public String toEnviClassificationFormat() {
		StringBuffer sb = new StringBuffer();
		List<CatClass> allClasses = getAllClasses();
		sb.append("classes = ");
		sb.append(allClasses.size());
		sb.append("\n");
		sb.append("class names = {");
		boolean first = true;
		for (CatClass c : allClasses) {
			if (!first) {
				sb.append(", ");
			}
			if (c.isNoClass()) {
				sb.append("Unclassified");
			} else {
				sb.append(c.getName());
			}
			first = false;
		}
		sb.append("}\n");
		sb.append("class lookup = {");
		first = true;
		for (CatClass c : allClasses) {
			if (!first) {
				sb.append(", ");
			}
			Color color = c.getColor();
			sb.append(color.getRed());
			sb.append(", ");
			sb.append(color.getGreen());
			sb.append(", ");
			sb.append(color.getBlue());
			first = false;
		}
		sb.append("}\n");
		return sb.toString();
	}

	@Override
	public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction function, BasicAnalyse analyse, boolean useSampleBounds, boolean showBackground) {
		return new ThumbnailClassification(measurement, sample, analyse, this, useSampleBounds, showBackground, function);
	}

	public List<CatClass> getGroupedClasses() {
		List<CatClass> all = getAllClasses();
		// When any class is grouped, later classes whose name repeats an earlier visited one are
		// dropped; otherwise every class is returned.
		if (all.stream().anyMatch(CatClass::isGrouped)) {
			ArrayList<CatClass> list = new ArrayList<>();
			HashSet<String> hashMap = new HashSet<>();
			for (CatClass c : all) {
				if (hashMap.contains(c.getName())) {
					continue;
				}
				list.add(c);
				hashMap.add(c.getName());
			}
			return list;
		}
		return all;
	}

	/**
	 * Each entry gets a class through getOrAddEntry, and matched classes are struck from the
	 * candidate list. A change in root count means classes were added. Any remaining candidate
	 * that is not a no-class is removed from the root list and counts as a change.
	 */
	public boolean synchronizeEntries(List<? extends Entry> entries) {
		List<CatClass> allClasses = getAllClasses();
		int number = getClassCount();
		for (Entry object : entries) {
			allClasses.remove(getOrAddEntry(object));
		}
		boolean changed = number != getClassCount();
		// Remove classes that was previously added but we do not have anymore
		for (int i = allClasses.size() - 1; i >= 0; i--) {
			CatClass catClass = allClasses.get(i);
			if (catClass.isNoClass()) {
				continue;
			}
			classList.remove(catClass);
			changed = true;
		}
		return changed;
	}

	/**
	 * Looks up by uid, then by name ignoring case; a found class takes the entry's current name
	 * and a missing one is created, then the entry's uid is stored.
	 */
	private CatClass getOrAddEntry(Entry object) {
		CatClass groupClass = getClassByUid(object.getUid());
		if (groupClass == null) {
			groupClass = getClass(object.getName());
		}
		if (groupClass != null) {
			groupClass.setName(object.getName());
		} else {
			groupClass = addClass(object.getName());
		}
		groupClass.setUid(object.getUid());
		return groupClass;
	}

	public boolean isEditable() {
		return categoryBy.equals(CategoryBy.Manual);
	}

	/**
	 * Flags each value index used by a sample of the measurement at its current level; indexes at
	 * or beyond getMaxSize are ignored.
	 */
	public boolean[] getIncluded(Measurement measurement) {
		boolean[] included = new boolean[getMaxSize()];
		for (Sample s : measurement.getSamplesForCurrentLevel()) {
			Float value = s.getSampleValues().getValue(this);
			if (value != null) {
				int index = value.intValue();
				if (index < included.length) {
					included[index] = true;
				}
			}
		}
		return included;
	}

	public static CategoryFactor withNoClass(String name) {
		return withNoClass(name, UniqueUID.getUniqueId(), Color.red);
	}

	public static CategoryFactor withNoClass(String name, String uid) {
		return withNoClass(name, uid, Color.red);
	}

	/**
	 * The no-class is named after BreezeProperties' default non-classified value.
	 */
	public static CategoryFactor withNoClass(String name, String uid, Color color) {
		CategoryFactor category = new CategoryFactor(name, uid);
		category.addNoClass(BreezeProperties.getInstance().getDefaultNonClassifiedValue(), color);
		return category;
	}

	/**
	 * Callback that forEveryClass applies to each visited class.
	 */
	public interface ClassCallback {
		void withClass(CatClass catClass);
	}
}

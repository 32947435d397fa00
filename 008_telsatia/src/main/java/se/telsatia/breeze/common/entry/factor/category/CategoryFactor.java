/*
 * A categorical factor whose classes form a tree of CatClass objects. Each sample stores a float
 * value index, which is mapped back to a class by a depth-first search on value index or on a
 * case-insensitive name. Classes come from manual edits, from XML "class" child nodes, or,
 * depending on categoryBy, from the name of a sample's measurement or of its parent. Grouping
 * moves top-level classes under a new parent, and ungrouping puts them back in their old order
 * using the index stored at grouping time. Several builders produce arrays indexed by value index
 * for colour lookup and for root or leaf mapping.
 */
package se.telsatia.breeze.common.entry.factor.category;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailClassification;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

public class CategoryFactor extends Factor<CategoryFactor> implements Iterable<CatClass> {
	public static final String XML_NODENAME = "qualitative";
	/**
	 * Holds only top-level classes; subclasses hang off each CatClass, so reaching every class
	 * needs the recursive walks in forEveryClass and getClass(List, ...). The order here drives
	 * indexOf, swap and the first-class fallback in getClass(BasicSample).
	 */
	private final List<CatClass> classList = new ArrayList<>();
	/**
	 * In Group and Measurement mode, getStringValue derives the class from the sample and writes
	 * it back into the sample. Only Manual mode is editable, and save writes the attribute only
	 * when the mode is not Manual.
	 */
	@Getter
	@Setter
	private CategoryBy categoryBy = CategoryBy.Manual;
	@Getter
	@Setter
	private boolean supportsGroupings;

	/**
	 * A missing or unmatched "by" attribute parses to Manual. supportsGroupings is true only when
	 * the attribute exists and its value parses as true.
	 */
	public CategoryFactor(NamedNodeMap item) {
		super(item);
		categoryBy = CategoryBy.parse(item.getNamedItem("by"));
		Node groupingsNode = item.getNamedItem("supportsGroupings");
		supportsGroupings = groupingsNode != null && Boolean.parseBoolean(groupingsNode.getNodeValue());
	}

	/**
	 * Starts with a red no-class named "-", which is the name isMissing treats as missing.
	 */
	public CategoryFactor(String factorName) {
		this(factorName, UniqueUID.getUniqueId());
		addNoClass("-", Color.red);
	}

	public CategoryFactor(String factorName, String uid) {
		super(factorName, uid);
	}

	/**
	 * Leaving out "by" for Manual round-trips, because the XML constructor falls back to Manual.
	 */
	public Element save(Element parent) {
		Element factorXML = super.save(parent);
		if (!categoryBy.equals(CategoryBy.Manual)) {
			factorXML.setAttribute("by", categoryBy.name());
		}
		factorXML.setAttribute("supportsGroupings", Boolean.toString(supportsGroupings));
		return factorXML;
	}

	/**
	 * When a class of that name already exists (case-insensitive), that class is turned into the
	 * no-class and recoloured instead of a new one being created.
	 */
	public CatClass addNoClass(String name, Color color) {
		CatClass classN = addClass(name);
		classN.setNoClass();
		classN.setColor(color);
		return classN;
	}

	/**
	 * Appends with no duplicate-name check, unlike addClass(String).
	 */
	public void addClass(CatClass newClass) {
		classList.add(newClass);
	}

	public CatClass addClass(String name, Color color) {
		CatClass class1 = addClass(name);
		class1.setColor(color);
		return class1;
	}

	/**
	 * classExists looks only at top-level classes, so a name held only by a subclass gets a new
	 * top-level class. For an existing name, the class returned is the first case-insensitive
	 * match in the tree.
	 */
	public CatClass addClass(String name) {
		if (!classExists(name)) {
			CatClass newClass = new CatClass(name, this);
			addClass(newClass);
			return newClass;
		}
		return getClass(name);
	}

	/**
	 * Each top-level class writes its own XML under the factor element.
	 */
	@Override
	public void appendXMLSettings(Element arg0) {
		for (CatClass curClass : this) {
			curClass.save(arg0);
		}
	}

	/**
	 * The copy gets a new uid, and each class is cloned with the copy as its owner. categoryBy and
	 * supportsGroupings stay at their defaults of Manual and false.
	 */
	@Override
	public CategoryFactor clone() {
		CategoryFactor factor = new CategoryFactor(getName(), UniqueUID.getUniqueId());
		forEach(clazz -> factor.addClass(clazz.clone(factor)));
		return factor;
	}

	/**
	 * Keeps the uid but flattens the tree: only leaf classes are cloned, and they become
	 * top-level, so group parents are dropped.
	 */
	public CategoryFactor cloneLeafsKeepId() {
		CategoryFactor factor = new CategoryFactor(getName(), getUid());
		getLeafs().forEach(clazz -> factor.addClass(clazz.clone(factor)));
		return factor;
	}

	/**
	 * A missing sample maps to the first top-level class, which is the no-class for factors built
	 * by the String constructor or withNoClass. The result is null when the factor has no classes.
	 */
	public CatClass getClass(BasicSample sample) {
		if (isMissing(sample)) {
			if (classList.isEmpty()) {
				return null;
			}
			return classList.getFirst();
		}
		return getClassByValueIndx(sample);
	}

	/**
	 * Truncates the stored float to an int, e.g. 2.0 to 2, then searches the whole tree by value
	 * index. The result is null when the sample has no value or no class carries that index.
	 */
	public CatClass getClassByValueIndx(BasicSample sample) {
		Float value = sample.getSampleValues().getValue(this);
		if (value != null) {
			return getClassByValueIdx(value.intValue());
		}
		return null;
	}

	/**
	 * Get class index from class name
	 */
	public int getClassIndex(String className) {
		CatClass catClass = getClass(className);
		if (catClass != null) {
			return getClassIndex(catClass);
		}
		return -1;
	}

	/**
	 * Get class index from class object
	 */
	public int getClassIndex(CatClass catClass) {
		// A class's stored index, set by group, wins over its position. The fallback position
		// covers top-level classes only, so an unindexed subclass gives -1.
		if (catClass == null) {
			return -1;
		}
		if (catClass.getIndex() != null) {
			return catClass.getIndex();
		}
		return indexOf(catClass);
	}

	/**
	 * Case-insensitive and depth-first: the first match in the tree wins.
	 */
	public CatClass getClass(String className) {
		return getClass(classList, className, null);
	}

	/**
	 * Exact match on top-level classes only; a null uid throws NullPointerException.
	 */
	public CatClass getClassByUid(String uid) {
		for (CatClass cl : classList) {
			if (uid.equals(cl.getUid())) {
				return cl;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive and top-level only, unlike the case-insensitive tree search of
	 * getClass(String).
	 */
	public CatClass getClassByName(String name) {
		for (CatClass cl : classList) {
			if (name.equals(cl.getName())) {
				return cl;
			}
		}
		return null;
	}

	public CatClass getClassByValueIdx(int valueIdx) {
		return getClass(classList, null, valueIdx);
	}

	/**
	 * Pre-order search: each class is tested before its subclasses, and later siblings only after
	 * the whole subtree. The public callers pass exactly one of className and valueIdx, and the
	 * other is null.
	 */
	private CatClass getClass(List<CatClass> classList, String className, Integer valueIdx) {
		for (CatClass clazz : classList) {
			if ((className != null && clazz.getName().equalsIgnoreCase(className)) || (valueIdx != null && valueIdx == clazz.getValueIdx())) {
				return clazz;
			}
			CatClass subClass = getClass(clazz.getSubClasses(), className, valueIdx);
			if (subClass != null) {
				return subClass;
			}
		}
		return null;
	}

	public int getClassCount() {
		return classList.size();
	}

	/**
	 * Counts every class in the tree, whereas getClassCount counts top-level classes only.
	 */
	public int getTotalCount() {
		IntHolder iholder = new IntHolder(0);
		forEveryClass(clazz -> {
			iholder.add(1);
		});
		return iholder.getValue();
	}

	/**
	 * Gives the length of arrays indexed by value index. For example, value indices 0, 2 and 5
	 * give 6, leaving slots 1, 3 and 4 unused.
	 */
	public int getMaxSize() {
		return getMaxIndex() + 1;
	}

	public int getMaxIndex() {
		return getMinMaxIndex().max().intValue();
	}

	/**
	 * Get minimum and maximum class index from value index
	 */
	public MinMax getMinMaxIndex() {
		MinMax minMaxIndex = new MinMax();
		forEveryClass(clazz -> minMaxIndex.add(clazz.getValueIdx()));
		return minMaxIndex.checkEmpty();
	}

	/**
	 * Returns the live list, so changes made by a caller alter this factor.
	 */
	public List<CatClass> getClasses() {
		return classList;
	}

	/**
	 * The identity search comes first, so a distinct but equal class cannot be mistaken for this
	 * one. The equals-based indexOf is used only when no identical element exists.
	 */
	public int indexOf(CatClass cls) {
		for (int i = 0; i < this.classList.size(); i++) {
			if (this.classList.get(i) == cls) {
				return i;
			}
		}
		return this.classList.indexOf(cls);
	}

	public Color getColor(BasicSample sample) {
		CatClass clazz = getClass(sample);
		if (clazz != null) {
			return clazz.getColor();
		}
		return null;
	}

	@Override
	public String getEntryString(BasicSample sample) {
		return getStringValue(sample);
	}

	/**
	 * Matches top-level names case-insensitively. An unknown name yields 0, which cannot be told
	 * apart from a class whose value index is 0.
	 */
	@Override
	protected float getFloatValue(String value) {
		for (CatClass clazz : classList) {
			if (clazz.getName().equalsIgnoreCase(value)) {
				return clazz.getValueIdx();
			}
		}
		return 0;
	}

	@Override
	protected String getStringValue(BasicSample sample, int index) {
		if (categoryBy.equals(CategoryBy.Group)) {
			CatClass clazz = getOrAddEntry(sample.measurement().getParent());
			sample.getSampleValues().setValue(this, getClassIndex(clazz));
			return clazz.getName();
		}
		if (categoryBy.equals(CategoryBy.Measurement)) {
			CatClass clazz = getOrAddEntry(sample.measurement());
			sample.getSampleValues().setValue(this, getClassIndex(clazz));
			return clazz.getName();
		}
		CatClass clazz = getClass(sample);
		if (clazz != null) {
			return clazz.getName();
		}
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
	public void setValue(String strValue, BasicSample sample) {
		if (strValue != null && strValue.trim().length() > 0) {
			if (!classExists(strValue)) {
				addClass(strValue);
			}
			sample.getSampleValues().setValue(this, getFloatValue(strValue));
		} else {
			sample.getSampleValues().removeValue(this);
		}
	}

	private boolean classExists(String className) {
		for (CatClass clazz : this) {
			if (clazz.getName().equalsIgnoreCase(className)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean isMissing(BasicSample sample) {
		if (sample != null) {
			Float value = sample.getSampleValues().getValue(this);
			if (value != null) {
				int intValue = value.intValue();
				if (intValue < getClassCount()) {
					CatClass clazz = getClassByValueIdx(intValue);
					if (clazz != null) {
						return "-".equals(clazz.getName());
					}
				}
			}
		}
		return true;
	}

	public int[][] createColorArray() {
		// One RGBA row per value index. Indices that have no class keep all zeros, including an
		// alpha of 0.
		int[][] colors = new int[getMaxSize()][4];
		forEveryClass(clazz -> setColorArray(colors[clazz.getValueIdx()], clazz.getColor()));
		return colors;
	}

	/**
	 * Row 255 holds each class colour at full strength. Rows 0 to 254 either copy it or, with a
	 * background, darken it through blendDark with fraction i/256; row 128, for example, uses 0.5.
	 * Rows for classes get an alpha of 255, and value indices without a class stay zero.
	 */
	public int[][][] createClassColorIndexFromClassTypes(boolean withBackground, double intesity) {
		/* Array [level 0-255][class value index][r,g,b,a] */
		int[][][] classColorIndex = new int[256][getMaxSize()][4];
		int maxLevel = classColorIndex.length - 1;
		forEveryClass(clazz -> {
			int valueIdx = clazz.getValueIdx();
			Color foregroundColor = clazz.getColor();
			setColorArray(classColorIndex[maxLevel][valueIdx], foregroundColor);
			for (int i = 0; i < classColorIndex.length - 1; i++) {
				for (int colorIdx = 0; colorIdx < 3; colorIdx++) {
					if (withBackground) {
						double frac = i / (double) classColorIndex.length;
						classColorIndex[i][valueIdx][colorIdx] = RtPerfectSpread.blendDark(classColorIndex[maxLevel][valueIdx][colorIdx], frac, intesity);
					} else {
						classColorIndex[i][valueIdx][colorIdx] = classColorIndex[maxLevel][valueIdx][colorIdx];
					}
				}
				classColorIndex[i][valueIdx][3] = 255;
			}
		});
		return classColorIndex;
	}

	public static void setColorArray(int[] colorArray, Color color) {
		// Alpha is always set to 255, whatever the alpha of the Color.
		colorArray[0] = color.getRed();
		colorArray[1] = color.getGreen();
		colorArray[2] = color.getBlue();
		colorArray[3] = 255;
	}

	public static CategoryFactor parseCategoryFactor(Node classFactorElement) {
		return parseCategoryFactor(classFactorElement, true);
	}

	/**
	 * The instance comes from FactorCache, keyed by the element's attributes. Every child node
	 * named "class" in any case is appended through addClass(CatClass), which does no duplicate
	 * check.
	 */
	public static CategoryFactor parseCategoryFactor(Node classFactorElement, boolean peakOnly) {
		FactorCache factorCache = FactorCache.getInstance();
		NamedNodeMap factorAttribs = classFactorElement.getAttributes();
		CategoryFactor cFactor = (CategoryFactor) factorCache.getFactor(Type.Category, factorAttribs, peakOnly);
		NodeList children = classFactorElement.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node child = children.item(k);
			if (child.getNodeName().toLowerCase().equals("class")) {
				cFactor.addClass(new CatClass(child, cFactor));
			}
		}
		return cFactor;
	}

	/**
	 * Looks up the analysis owning the factor id in the master cache's analysis list, then in the
	 * real-time list. Nothing happens without an id attribute, a master cache, an analysis or its
	 * category factor. With onlyNewClass, previously added top-level classes are dropped first.
	 * Each parsed leaf flagged as added then updates the class of the same name or is appended.
	 */
	public static void syncAnalyseCategoryFactor(Node classFactorElement, boolean onlyNewClass) {
		NamedNodeMap attributeMap = classFactorElement.getAttributes();
		Node idNode = attributeMap.getNamedItem("id");
		if (idNode != null) {
			if (BreezeMasterCache.isInstanceMasterCache()) {
				BasicAnalyse analyse = BreezeMasterCache.getInstance().getAnalyseList().byFactorId(idNode.getNodeValue());
				if (analyse == null) {
					RtAnalyseList rtAnalyseListOrNull = BreezeMasterCache.getRtAnalyseListOrNull();
					if (rtAnalyseListOrNull != null) {
						analyse = rtAnalyseListOrNull.byFactorId(idNode.getNodeValue());
					}
				}
				if (analyse != null) {
					CategoryFactor cFactor = analyse.getCategoryFactor();
					if (cFactor != null) {
						if (onlyNewClass) {
							cFactor.removeAdded();
						}
						CategoryFactor newInstance = parseCategoryFactor(classFactorElement, false);
						for (CatClass clazz : newInstance.getLeafs()) {
							if (clazz.isAdded()) {
								CatClass classByName = cFactor.getClass(clazz.getName());
								if (classByName != null) {
									// The lookup ignores case, so setting the name adopts the
									// XML's spelling.
									classByName.setName(clazz.getName());
									classByName.setColor(clazz.getColorString());
								} else {
									cFactor.addClass(clazz);
								}
							}
						}
					}
				}
			}
		}
	}

	public void removeAdded() {
		// Walking backwards keeps earlier indices valid while elements are removed. Only top-level
		// classes are checked.
		for (int i = classList.size() - 1; i >= 0; i--) {
			CatClass catClass = classList.get(i);
			if (catClass.isAdded()) {
				classList.remove(i);
			}
		}

	}

	public CatClass group(List<CatClass> classList) {
		// The group name joins the member names with commas, e.g. "A,B".
		return group(classList, suggestName(classList, ","));
	}

	public CatClass group(List<CatClass> classList, String newClassName) {
		// Snapshots each value index into the class's index before the list changes, so
		// getClassIndex stays stable and ungroup can restore the order.
		forEveryClass(c -> {
			c.setIndex(c.getValueIdx());
		});
		// Taken before the new class is added. For example, value indices 0 to 4 give the group
		// index 5.
		Integer newClassValueIdx = getMaxSize();
		CatClass newCatClass = addClass(newClassName);
		newCatClass.setIndex(newClassValueIdx);
		for (CatClass clazz : classList) {
			// No-class entries never join a group and stay at the top level.
			if (clazz.isNoClass()) {
				continue;
			}
			newCatClass.addSubClass(clazz);
			this.classList.remove(clazz);
			clazz.setIncluded(true);
		}
		return newCatClass;
	}

	public void ungroup(CatClass clazz) {
		// A subclass with a stored index goes before the first top-level class whose value index
		// exceeds it. For example, index 3 in [0, 2, 5] lands between 2 and 5. Subclasses without
		// an index go to the end, and each takes the group's parent.
		for (CatClass subClass : clazz.getSubClasses()) {
			Integer index = subClass.getIndex();
			if (index != null) {
				int insertIndex = 0;
				// Place index correctly
				while (insertIndex < classList.size() && classList.get(insertIndex).getValueIdx() <= index) {
					insertIndex++;
				}
				classList.add(insertIndex, subClass);
			} else {
				classList.add(subClass);
			}
			subClass.setParent(clazz.getParent());
		}
		classList.remove(clazz);
	}

	/**
	 * Get classification from index
	 *
	 * @param index Class index
	 * @return Classification string
	 */
	public String getClassificationString(int index) {
		// An included class reports the name of its top-level ancestor, so a grouped member shows
		// its group's name. Classes that are no-class, not included or unknown give "-".
		CatClass currented = getClassByValueIdx(index);
		if (currented != null) {
			if (currented.isNoClass()) {
				return "-";
			}
			if (currented.isIncluded()) {
				return getRootClass(currented).getName();
			}
		}
		return "-";
	}

	public CatClass getRootClass(CatClass clazz) {
		CatClass rootClass = clazz;
		while (rootClass.getParent() != null) {
			rootClass = rootClass.getParent();
		}
		return rootClass;
	}

	public void syncAnalyseFactor(CategoryFactor analyseFactor) {
		// Copy included state and extra info from the analyse factor
		for (CatClass catClass : classList) {
			CatClass analyseClass = analyseFactor.getClass(catClass.getName());
			catClass.setIncluded(analyseClass != null && analyseClass.isIncluded());
			if (analyseClass != null) {
				catClass.setExtraInfo(analyseClass.getExtraInfo());
			}
		}
		for (CatClass clazz : analyseFactor.getClasses()) {
			if (clazz.getSubClasses().isEmpty()) {
				continue;
			}
			List<CatClass> groupClassList = new ArrayList<CatClass>();
			for (CatClass subClass : clazz.getSubClasses()) {
				CatClass foundClass = getClass(subClass.getName());
				if (foundClass != null) {
					groupClassList.add(foundClass);
				}
			}
			if (!groupClassList.isEmpty()) {
				CatClass newClass = group(groupClassList, clazz.getName());
				CatClass analyseClass = analyseFactor.getClass(newClass.getName());
				if (analyseClass != null) {
					newClass.setColor(analyseClass.getColor());
					newClass.setExtraInfo(analyseClass.getExtraInfo());
				}
			}
		}
	}

	public void syncModelFactor(CategoryFactor modelFactor) {
		syncModelFactor(modelFactor, true);
	}

	public void syncModelFactor(CategoryFactor modelFactor, boolean clearIncluded) {
		// Each model top-level class is matched by uid, then by name, and a match takes the
		// model's name and colour. Unmatched classes are cloned in after the loop, so later name
		// lookups only see classes that already existed. Included is cleared by default, and
		// nothing is removed.
		setName(modelFactor.getName());
		List<CatClass> toBeAdded = new ArrayList<CatClass>();
		for (CatClass modelClass : modelFactor) {
			CatClass currClass = getClassByUid(modelClass.getUid());
			if (currClass == null) {
				currClass = getClass(modelClass.getName());
			}
			if (currClass != null) {
				currClass.setName(modelClass.getName());
				currClass.setColor(modelClass.getColor());
			} else {
				toBeAdded.add(modelClass);
			}
		}
		for (CatClass newClass : toBeAdded) {
			CatClass clone = newClass.clone(this);
			if (clearIncluded) {
				clone.setIncluded(false);
			}
			addClass(clone);
		}
	}

	public void forEveryClass(ClassCallback classCallback) {
		// Each top-level class walks its own subtree through CatClass.forEveryClass.
		getClasses().forEach(clazz -> clazz.forEveryClass(classCallback));
	}

	public HashMap<String, Short> getClassIndexHashMap() {
		// Each value is the stored index or top-level position, or -1 for an unindexed subclass,
		// cast to short. Duplicate names collapse to one key.
		HashMap<String, Short> indexMap = new HashMap<String, Short>();
		forEveryClass(sc -> {
			indexMap.put(sc.getName(), (short) getClassIndex(sc.getName()));
		});
		return indexMap;
	}

	public List<CatClass> getAllClasses() {
		List<CatClass> classList = new ArrayList<CatClass>();
		forEveryClass(sc -> classList.add(sc));
		return classList;
	}

	public List<CatClass> getRealClasses() {
		List<CatClass> classList = new ArrayList<CatClass>();
		forEveryClass(sc -> {
			if (!sc.isNoClass()) {
				classList.add(sc);
			}
		});
		return classList;
	}

	public List<CatClass> getLeafs() {
		List<CatClass> leafs = new ArrayList<CatClass>();
		forEveryClass(sc -> {
			if (sc.getSubClasses().isEmpty()) {
				leafs.add(sc);
			}
		});
		return leafs;
	}

	public List<CatClass> getLeafs(boolean[] selectedIndex) {
		// selectedIndex is indexed by the position of every visited class, not only leaves, so it
		// needs getTotalCount entries.
		List<CatClass> leafs = new ArrayList<CatClass>();
		IntHolder counter = new IntHolder();
		forEveryClass(sc -> {
			if (sc.getSubClasses().isEmpty() && selectedIndex[counter.getValue()]) {
				leafs.add(sc);
			}
			counter.increase();
		});
		return leafs;
	}

	public boolean isAllIncluded() {
		// Returns true for a factor with no classes.
		for (CatClass clazz : getAllClasses()) {
			if (!clazz.isIncluded()) {
				return false;
			}
		}
		return true;
	}

	public List<CatClass> getIncludedRoot() {
		// Only top-level classes are checked; included subclasses are not returned.
		List<CatClass> rootClasses = new ArrayList<CatClass>();
		for (CatClass catClass : classList) {
			if (catClass.isIncluded()) {
				rootClasses.add(catClass);
			}
		}
		return rootClasses;
	}

	public int[] getRootMap() {
		// Maps each leaf's value index to its top-level ancestor's value index. Slots for indices
		// that are not leaves stay 0.
		int[] rootClassMap = new int[getMaxSize()];
		List<CatClass> classes = getLeafs();
		for (CatClass clazz : classes) {
			rootClassMap[clazz.getValueIdx()] = getRootClass(clazz).getValueIdx();
		}
		return rootClassMap;
	}

	public int[] getLeftIndexMap() {
		// Maps each leaf's value index to its position in leaf order. For example, leaves with
		// indices 0, 3 and 4 map to 0, 1 and 2.
		int[] rootClassMap = new int[getMaxSize()];
		int counter = 0;
		for (CatClass clazz : getLeafs()) {
			rootClassMap[clazz.getValueIdx()] = counter++;
		}
		return rootClassMap;
	}

	public void sortAccordingToIndex() {
		// Classes without a stored index sort as 0. The sort is stable, so equal keys keep their
		// relative order.
		classList.sort(Comparator.comparing(CatClass::getIndexOrZero));
	}

	public static String suggestName(List<CatClass> classList, String divider) {
		StringBuilder builder = new StringBuilder();
		for (CatClass clazz : classList) {
			if (builder.length() > 0) {
				builder.append(divider);
			}
			builder.append(clazz.getName());
		}
		return builder.toString();
	}

	public static CategoryFactor indexColor(int numberOfColors) {
		// The String constructor supplies the "-" no-class, so the factor ends up with
		// numberOfColors + 1 classes named "-", "1" up to n.
		CategoryFactor indexColor = new CategoryFactor("Index color");
		for (int i = 0; i < numberOfColors; i++) {
			indexColor.addClass((i + 1) + "");
		}
		return indexColor;
	}

	public HashMap<Integer, Integer> getClassMap(CategoryFactor factor) {
		// Keys are this factor's indices and values are the other factor's index for the same
		// name, or -1 when it has none. Equal keys overwrite each other, for example unindexed
		// subclasses that all give -1.
		HashMap<Integer, Integer> classMap = new HashMap<Integer, Integer>();
		forEveryClass(clazz -> {
			classMap.put(getClassIndex(clazz), factor.getClassIndex(clazz.getName()));
		});
		return classMap;
	}

	public void swap(int idx1, int idx2) {
		// Swaps positions in the top-level list only; value indices are unchanged.
		CatClass tmpClass = classList.get(idx1);
		classList.set(idx1, classList.get(idx2));
		classList.set(idx2, tmpClass);
	}

	public void addExtraHeaderValues(ExtraHeaderValues headerValues) {
		// Writes the class count, the names with the no-class shown as "Unclassified", and a flat
		// list of R, G, B numbers, three per class.
		List<CatClass> classList = getAllClasses();
		headerValues.add("classes", String.valueOf(classList.size()));
		StringBuilder sb = new StringBuilder();
		boolean firstTime = true;
		for (CatClass clazz : classList) {
			if (!firstTime) {
				sb.append(", ");
			}
			if (clazz.isNoClass()) {
				sb.append("Unclassified");
			} else {
				sb.append(clazz.getName());
			}
			firstTime = false;
		}
		headerValues.add("class names", sb.toString(), true);
		sb = new StringBuilder();
		firstTime = true;
		for (CatClass clazz : classList) {
			if (!firstTime) {
				sb.append(", ");
			}
			Color color = clazz.getColor();
			sb.append(color.getRed());
			sb.append(", ").append(color.getGreen());
			sb.append(", ").append(color.getBlue());
			firstTime = false;
		}
		headerValues.add("class lookup", sb.toString(), true);
	}

	@Override
	public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction fct, BasicAnalyse analyse, boolean synchronizeX, boolean updateFactorData) {
		return new ThumbnailClassification(measurement, sample, analyse, this, synchronizeX, updateFactorData, fct);
	}

	/**
	 * @return If classes are grouped, only show the main classes
	 */
	public List<CatClass> getGroupedClasses() {
		// When any class is grouped, keeps only the first class with each exact name, in
		// forEveryClass order.
		List<CatClass> classes = getAllClasses();
		if (classes.stream().anyMatch(CatClass::isGrouped)) {
			List<CatClass> mainClasses = new ArrayList<CatClass>();
			Set<String> addedClassNames = new HashSet<String>();
			for (CatClass clazz : classes) {
				if (!addedClassNames.contains(clazz.getName())) {
					mainClasses.add(clazz);
					addedClassNames.add(clazz.getName());
				}
			}
			return mainClasses;
		}
		return classes;
	}

	/**
	 * @param entryList Update class list with help of entry list
	 * @return If it has changed
	 */
	public boolean synchronizeEntries(List<? extends Entry> entryList) {
		// Starts with every class as a candidate for removal, then finds or creates a class for
		// each entry and drops it from that list. Classes left over are removed from the top
		// level, except no-class entries. The result is true when the top-level count changed or
		// anything was removed.
		List<CatClass> toBeRemoved = getAllClasses();
		int prevClassCount = getClassCount();
		for (Entry entry : entryList) {
			CatClass existingClass = getOrAddEntry(entry);
			toBeRemoved.remove(existingClass);
		}
		boolean hasToBeChanged = prevClassCount != getClassCount();
		for (int i = toBeRemoved.size() - 1; i >= 0; i--) {
			CatClass removedClass = toBeRemoved.get(i);
			if (removedClass.isNoClass()) {
				continue;
			}
			classList.remove(removedClass);
			hasToBeChanged = true;
		}
		return hasToBeChanged;
	}

	private CatClass getOrAddEntry(Entry entry) {
		// Matching by uid first lets a renamed entry keep its class. The fallback is a
		// case-insensitive name match, after which the entry's name and uid are copied onto the
		// class.
		CatClass classByUid = getClassByUid(entry.getUid());
		if (classByUid == null) {
			classByUid = getClass(entry.getName());
		}
		if (classByUid != null) {
			classByUid.setName(entry.getName());
		} else {
			classByUid = addClass(entry.getName());
		}
		classByUid.setUid(entry.getUid());
		return classByUid;
	}

	public boolean isEditable() {
		return categoryBy.equals(CategoryBy.Manual);
	}

	public boolean[] getIncluded(Measurement measurement) {
		// Flags each value index used by a sample at the current level. Values at or beyond
		// getMaxSize are ignored.
		boolean[] included = new boolean[getMaxSize()];
		for (Sample sample : measurement.getSamplesForCurrentLevel()) {
			Float value = sample.getSampleValues().getValue(this);
			if (value != null) {
				int intValue = value.intValue();
				if (intValue < included.length) {
					included[intValue] = true;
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

	public static CategoryFactor withNoClass(String name, String uid, Color color) {
		return withNoClass(name, uid, color, false);
	}

	public static CategoryFactor withNoClass(String name, String uid, Color color, boolean supportsGroupings) {
		// The no-class name comes from BreezeProperties, rather than the fixed "-" used by the
		// String constructor.
		CategoryFactor factor = new CategoryFactor(name, uid);
		factor.setSupportsGroupings(supportsGroupings);
		factor.addNoClass(BreezeProperties.getInstance().getDefaultNonClassifiedValue(), color);
		return factor;
	}

	public interface ClassCallback {
		void withClass(CatClass clazz);
	}

	/**
	 * toString returns the description for display. parse matches a constant's name
	 * case-insensitively against the node's text and falls back to Manual.
	 */
	public enum CategoryBy {
		Manual("Manually"),
		Group("Automatic from group name"),
		Measurement("Automatic from measurement name");

		private final String description;

		CategoryBy(String description) {
			this.description = description;
		}

		public String toString() {
			return description;
		}

		public static CategoryBy parse(Node node) {
			if (node != null) {
				for (CategoryBy cat : values()) {
					if (cat.name().equalsIgnoreCase(node.getTextContent())) {
						return cat;
					}
				}
			}
			return Manual;
		}
	}
}

/*
 * Stores one class position per row as a short and keeps the class names and settings in a
 * ClassTypes object, so each row value is a position in that list. Most methods taking a Double
 * position count rows and classes from 1, while the int and short forms count from 0. Changes to
 * the class list or to many rows are announced by sending a DataInfoClassEvent through the data
 * info's triggerGlobalEvent. When a Category is attached, most paths that add a class ask it to
 * update its classes. Saving and loading put the class list after the base column data unless the
 * parent group is a reference.
 */
package se.telsatia.map.datasetcontainer.classes;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnShort;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.StringDataClass;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnClass extends InnerColumnShort {

	/**
	 * May be null, as the prediction subclass passes it, so most methods check it before calling
	 * updateClasses.
	 */
	private Category category = null;
	/**
	 * Class list that every row value indexes into; it is set through holdObject, and LoadLocal is
	 * the only place here that creates one.
	 */
	private ClassTypes holdObject = null;

	public InnerColumnClass(Category category, String inName, DataGroupValues parent, CellIdentifierModel model,
			int nrOfRows) {
		super(inName, parent, model, nrOfRows);
		this.category = category;
	}

	/**
	 * addString returns the new class's position, which is used to fetch its settings for
	 * coloring; the event carries code 0 and is sent before the category updates.
	 */
	public ClassSettings addClass(String name, String color) {
		short index = holdObject.addString(name);
		ClassSettings cs = holdObject.getClassSettings(index);
		cs.setColor(PerfectSpread.getColorFromString(color));
		getDataInfo()
				.triggerGlobalEvent(new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 0));
		if (category != null) {
			category.updateClasses();
		}
		return cs;
	}

	@Override
	public AbstractInnerColumn<Integer> clone(DataGroupValues parent) {
		InnerColumnClass out = (InnerColumnClass) super.clone(parent);
		// Gives the copy its own ClassTypes from clone() instead of sharing this column's
		// reference.
		out.holdObject((ClassTypes) this.getObject().clone());
		return out;
	}

	/**
	 * Histogram of rows per class, where slot k counts rows whose value is k; every row value must
	 * be below the class count or indexing fails. For rows 0,2,2 with three classes the result is
	 * {1,0,2}.
	 */
	public int[] countClasses() {
		int sum = getSize();
		int[] out = new int[getObject().size()];
		for (int i = 0; i < sum; i++) {
			out[getValueShort(i)]++;
		}
		return out;
	}

	/**
	 * Returns null here; InnerColumnPredClass overrides it to build a Category.
	 */
	public Object createCategory(ProgressManager pm, DataSet newDataSet) throws Exception {
		return null;
	}

	public void fillColumn(short value) {
		int size = getSize();
		for (int i = 0; i < size; i++) {
			setValueShort(i, value);
		}
	}

	@Override
	public Object get(String identifier) throws Exception {
		// Adds a "category" key, matched ignoring case, in front of the keys the superclass
		// resolves.
		if (identifier.equalsIgnoreCase("category")) {
			return category;
		}
		return super.get(identifier);
	}

	public Category getCategory() {
		return category;
	}

	/**
	 * Takes the index as a zero-based class position, unlike getClassFromIndex, and wraps that
	 * class's name for scripts.
	 */
	public StringDataClass getClass(Double index) {
		int index2 = index.intValue();
		return new StringDataClass(holdObject.getTypeDescription(index2));
	}

	public Double getClassCount(String className) {
		short classIndex = holdObject.getTypeDescriptionIndex(className);
		return Double.valueOf(countValue(classIndex));
	}

	public Object getClassFromIndex(Double index) throws Exception {
		return getClassFromIndex(index, null);
	}

	/**
	 * Reads the class value of the 1-based row and returns that class's settings; with the script
	 * property clone set true, a clone of the settings is returned instead of the held object.
	 */
	public Object getClassFromIndex(Double index, Properties args) throws Exception {
		short value = getValueShort(index.intValue() - 1);
		boolean cloneArg = false;
		if (args != null) {
			if (ScriptHelper.hasKey(args, "clone")) {
				cloneArg = ScriptHelper.getPropertyBool(args, "clone");
			}
		}
		if (cloneArg) {
			return holdObject.getClassSettings(value).clone();
		} else {
			return holdObject.getClassSettings(value);
		}
	}

	/**
	 * Script form of getClassIndexInt, with each 0-based row position moved up by one, so rows 0
	 * and 4 come back as 1.0 and 5.0.
	 */
	public Double[] getClassIndex(String className) {
		int[] resI = getClassIndexInt(className);
		Double[] resD = new Double[resI.length];
		for (int i = 0; i < resI.length; i++) {
			resD[i] = resI[i] + 1.0;
		}
		return resD;
	}

	/**
	 * Two passes over the rows: the first counts matches to size the result exactly, and the
	 * second fills it in ascending row order.
	 */
	public int[] getClassIndexInt(String className) {
		short classIndex = holdObject.getTypeDescriptionIndex(className);
		int l = getSize();
		int count = 0;
		for (int i = 0; i < l; i++) {
			if (getValueShort(i) == classIndex) {
				count++;
			}
		}
		int index = 0;
		int[] res = new int[count];
		for (int i = 0; i < l; i++) {
			if (getValueShort(i) == classIndex) {
				res[index++] = i;
			}
		}
		return res;
	}

	public Object getClassSettings(String classStr) {
		return holdObject.getClassSettingsByName(classStr);
	}

	public Double getClassSize() throws Exception {
		return getClassSize(null);
	}

	/**
	 * The includenoclass property defaults to true, so without arguments the size is asked for
	 * with includeNoClass true.
	 */
	public Double getClassSize(Properties args) throws Exception {
		boolean includeNoClass = true;
		if (args != null) {
			if (ScriptHelper.hasKey(args, "includenoclass")) {
				includeNoClass = ScriptHelper.getPropertyBool(args, "includenoclass");
			}
		}
		return Double.valueOf(holdObject.getSize(includeNoClass));
	}

	public ClassTypes getHoldObject() {
		return holdObject;
	}

	/**
	 * 1-based position of this column within its parent group; a column without a parent throws.
	 */
	public Double getIndex() {
		if (parent != null) {
			return Double.valueOf(parent.getIndexOf(this) + 1.0);
		} else {
			throw new RuntimeException("Cannot get parent index");
		}
	}

	public ClassTypes getObject() {
		return holdObject;
	}

	public void holdObject(ClassTypes cs) {
		this.holdObject = cs;
	}

	public String[] list() throws Exception {
		return list(null);
	}

	/**
	 * The exclude property is a semicolon-separated list of class names, compared ignoring case,
	 * so "a;B" leaves out classes named A and b. The result keeps the order of the class list.
	 */
	public String[] list(Properties args) throws Exception {
		String[] exclude = new String[0];
		if (args != null) {
			if (ScriptHelper.hasKey(args, "exclude")) {
				exclude = ScriptHelper.getProperty(args, "exclude").split(";");
			}
		}
		List<String> l = new LinkedList<String>();
		for (int j = 0; j < holdObject.size(); j++) {
			String key = holdObject.getTypeDescription(j);
			if (!checkExclude(key, exclude)) {
				l.add(key);
			}
		}
		String[] res = new String[l.size()];
		for (int j = 0; j < l.size(); j++) {
			res[j] = l.get(j);
		}
		return res;
	}

	@Override
	public void LoadLocal(RandomInputStream is, int v) throws IOException {
		super.LoadLocal(is, v);
		// The class list follows the base data only from version 1 on, and reference groups skip
		// it, matching what SaveLocal writes.
		if (v > 0) {
			if (parent == null || !parent.isReference()) {
				ClassTypes types = new ClassTypes(this);
				types.LoadData(is, v);
				holdObject(types);
			}
		}
	}

	/**
	 * Row values are remapped before the entry leaves the list, so they keep pointing at the same
	 * classes. A name that is not found gives a negative position and nothing changes. The event
	 * carries code 1.
	 */
	public void removeClass(String classStr) {
		short classIndex = holdObject.getTypeDescriptionIndex(classStr);
		if (classIndex >= 0) {
			removeClassByIndex(classIndex);
			holdObject.remove(classIndex);
			getDataInfo()
					.triggerGlobalEvent(
							new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 1));
			category.updateClasses();
		}
	}

	/**
	 * Rows holding the removed position fall back to 0, and rows above it move down by one to
	 * match the list once that entry is removed; removing 2 turns values 0,1,2,3 into 0,1,0,2.
	 */
	public void removeClassByIndex(int index) {
		int size = getSize();
		for (int i = 0; i < size; i++) {
			int val = getValueLocal(i);
			if (val >= index) {
				if (val == index) {
					setValueShort(i, (short) 0);
				} else {
					setValueShort(i, (short) (val - 1));
				}
			}
		}
	}

	@Override
	public void SaveLocal(RandomOutputStream os, int v) throws IOException {
		super.SaveLocal(os, v);
		// Written after the base data, in the order LoadLocal reads it back; reference groups skip
		// it.
		if (!parent.isReference()) {
			getObject().SaveData(os, v);
		}
	}

	/**
	 * For a new class name, a copy of the settings with the same name, refindex and color is
	 * appended, and its position is the last one. A null index array sets every local row;
	 * otherwise the indexes are 1-based row numbers.
	 */
	public void setClass(Double[] indexes, ClassSettings cs) {
		String classStr = cs.getName();
		short clas = holdObject.getTypeDescriptionIndex(classStr);
		if (clas < 0) {
			holdObject.add(new ClassSettings(classStr, cs.getRefindex(), cs.getColor()));
			clas = (short) (holdObject.size() - 1);
			if (category != null) {
				category.updateClasses();
			}
		}
		if (indexes != null) {
			for (Double d : indexes) {
				setValueShort(d.intValue() - 1, clas);
			}
		} else {
			int l = getRowsLocal();
			for (int i = 0; i < l; i++) {
				setValueShort(i, clas);
			}
		}
	}

	/**
	 * Rows are 1-based, and an unknown name is added first. The event fires only when
	 * updateClasses is true, so several calls can be made before a single triggerGlobalEvent.
	 */
	public void setClass(Double[] position, String classStr, boolean updateClasses) {
		short clas = holdObject.getTypeDescriptionIndex(classStr);
		if (clas < 0) {
			clas = holdObject.addString(classStr);
			if (category != null) {
				category.updateClasses();
			}
		}
		for (Double d : position) {
			setValueShort(d.intValue() - 1, clas);
		}
		if (updateClasses) {
			getDataInfo()
					.triggerGlobalEvent(
							new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 2));
		}
	}

	/**
	 * Sets one 0-based row without firing any event.
	 */
	public void setClass(int index, String classStr) {
		short clas = holdObject.getTypeDescriptionIndex(classStr);
		if (clas < 0) {
			clas = holdObject.addString(classStr);
			if (category != null) {
				category.updateClasses();
			}
		}
		setValueShort(index, clas);
	}

	/**
	 * Scans only from the first to the last set position of the selection and writes the rows
	 * whose flag is set, taking selection positions as 0-based rows.
	 */
	public void setClass(InteractionArray selection, String classStr) {
		short clas = holdObject.getTypeDescriptionIndex(classStr);
		if (clas < 0) {
			clas = holdObject.addString(classStr);
			if (category != null) {
				category.updateClasses();
			}
		}
		for (int i = selection.getFirstSet(); i <= selection.getLastSet(); i++) {
			if (selection.get(i)) {
				setValueShort(i, clas);
			}
		}
		getDataInfo()
				.triggerGlobalEvent(
						new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 2));
	}

	/**
	 * Sets every row; unlike the other setClass forms, it neither notifies the category nor fires
	 * an event.
	 */
	public void setClass(String classStr) {
		short clas = holdObject.getTypeDescriptionIndex(classStr);
		if (clas < 0) {
			clas = holdObject.addString(classStr);
		}
		int l = getSize();
		for (int i = 0; i < l; i++) {
			setValueShort(i, clas);
		}
	}

	public void setClassSettings(Double index, String newClassName) {
		setClassSettings(index, newClassName, null);
	}

	/**
	 * Renames the class at a 1-based position and recolors it only when a color is given. Row
	 * values stay as they are because they hold positions, not names.
	 */
	public void setClassSettings(Double index, String newClassName, String color) {
		ClassSettings cs = holdObject.getClassSettings(index.intValue() - 1);
		cs.setName(newClassName);
		if (color != null) {
			cs.setColor(PerfectSpread.getColorFromString(color));
		}
		getDataInfo()
				.triggerGlobalEvent(
						new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 2));
	}

	/**
	 * An unknown name changes no settings, but the event still fires.
	 */
	public void setClassSettings(String name, String color) {
		ClassSettings cs = holdObject.getClassSettingsByName(name);
		if (cs != null) {
			cs.setColor(PerfectSpread.getColorFromString(color));
		}
		getDataInfo()
				.triggerGlobalEvent(
						new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 2));
	}

	/**
	 * Exchanges two class positions: rows holding either value are flipped, then the two names
	 * trade places, so each row keeps showing the same class name under its new position.
	 */
	public void swapValues(short from, short to) {
		int size = getSize();
		for (int i = 0; i < size; i++) {
			short j = getValueShort(i);
			if (j == from) {
				setValueShort(i, to);
			} else if (j == to) {
				setValueShort(i, from);
			}
		}
		String fromStr = holdObject.getTypeDescription(from);
		String toStr = holdObject.getTypeDescription(to);
		holdObject.setTypeDescription(from, toStr);
		holdObject.setTypeDescription(to, fromStr);
	}

	public void triggerGlobalEvent() {
		getDataInfo()
				.triggerGlobalEvent(
						new DataInfoClassEvent(getDataInfo(), (byte) 0, category, holdObject, 2));
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		holdObject = null;
	}

	@Override
	protected AbstractInnerColumn<Integer> createNew(String name, DataGroupValues parent,
			AbstractDataSource model, int nrOfRows) {
		return new InnerColumnClass(category, name, parent, model, nrOfRows);
	}

	/**
	 * Case-insensitive membership test; an empty array excludes nothing.
	 */
	private boolean checkExclude(String key, String[] exclude) {
		for (String s : exclude) {
			if (key.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

}

/*
 * Keeps model settings on the analysis data set: which wavelengths are included, held in a boolean
 * inclusion column, and which preprocessing transformations exist as variable modifications. Built
 * without a model, it reads the included wavelengths and the transformation flags from the
 * analysis setup XML and properties through ModelXmlFormat, then applies them to the data set.
 * Built with a model, it reads nothing. EvinceWavelengthIndex turns wavelength positions, counted
 * among NIR variables, into positions in that column. saveXml and saveEvinceModel write the state
 * back, and getVariableImportance scores a variable from a model's w and r2y matrices.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.Model.Transformation;
import se.telsatia.breeze.entry.analyse.model.ModelProperties.TransformationProperties;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.util.CompactIntegerList;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.ProjectProperties;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;

/**
 * Holds settings that are shared by all types of models, such as
 * {@link Transformation}.
 *
 */
public class CommonModelSettings {
	private final DataSet dataSet;
	private final Analyse analyse;
	private final EvinceWavelengthIndex wavelengthIndex;
	/**
	 * Null unless the three-argument constructor supplied one; a non-null value turns
	 * saveEvinceModel into a no-op.
	 */
	private AbstractModel model;
	/**
	 * Reads analysis XML and properties; as an inner class it writes through this object's
	 * wavelengthIndex.
	 */
	private final ModelXmlFormat format = new ModelXmlFormat();
	private final Project_GUI project_GUI;

	public CommonModelSettings(Analyse analyse, DataSet dataSet) {
		this.analyse = analyse;
		this.dataSet = dataSet;
		project_GUI = dataSet.getProject_GUI();
		// Must exist before the wavelength parsing below, which writes through it via format.
		wavelengthIndex = new EvinceWavelengthIndex(dataSet);
		parseWavelengthsOrSetDefault(analyse.getSetupXmlNode());

		// Each Transformation is applied in enum order, creating, updating or deleting its
		// modification to match the stored flag.
		for (Transformation type : Transformation.values()) {
			updateTransformation(format.parseTransformation(type));
		}
	}

	/**
	 * Leaves the data set as it is: no wavelengths or transformations are read.
	 */
	public CommonModelSettings(Analyse analyse, DataSet dataSet, AbstractModel model) {
		this.analyse = analyse;
		this.dataSet = dataSet;
		this.model = model;
		project_GUI = dataSet.getProject_GUI();
		wavelengthIndex = new EvinceWavelengthIndex(dataSet);
	}

	/**
	 * Stored wavelengths win; the defaults apply only when the XML yields no index at all.
	 */
	private void parseWavelengthsOrSetDefault(Node setupXmlNode) {
		boolean found = format.parseWavelengthsAndSetInDataSet(setupXmlNode);
		if (!found) {
			setDefaultWavelength();
		}
	}

	/**
	 * Includes every variable, drops those before the first NIR variable, then cuts a percentage
	 * of wavelengths from each end; each cut count is truncated toward zero.
	 */
	private void setDefaultWavelength() {
		Workflow workflow = analyse.getWorkflow();
		double beginning = analyse.getDefaultExcludeBeginningPercent(workflow);
		double ending = analyse.getDefaultExcludeEndPercent(workflow);
		wavelengthIndex.includeAll();
		wavelengthIndex.excludeNoneNirVariables();
		int k = wavelengthIndex.getWavelengthCount();
		// Example: 100 wavelengths with 5 percent gives b = 5, so wavelengths 0 to 4 are excluded;
		// 7 wavelengths with 10 percent gives b = 0.
		int b = (int) (k * beginning / 100.0);
		for (int i = 0; i < b; i++) {
			wavelengthIndex.setValue(i, false);
		}
		// Example: 100 wavelengths with 10 percent at the end gives e = 90, so wavelengths 90 to
		// 99 are excluded.
		int e = k - (int) (k * ending / 100.0);
		for (int i = e; i < k; i++) {
			wavelengthIndex.setValue(i, false);
		}
	}

	/**
	 * Entry i is a wavelength position and goes through the NIR mapping; wavelengths past the
	 * array keep their value. The data set then updates its references with an empty progress
	 * manager.
	 */
	public void updateIncludedWavelengths(boolean[] includeFlags) {
		for (int i = 0; i < includeFlags.length; i++) {
			wavelengthIndex.setValue(i, includeFlags[i]);
		}
		dataSet.updateReferences(BreezeProgressManager.createEmpty(), true);
	}

	public boolean isWavelengthIndexIncluded(int index) {
		return wavelengthIndex.getValue(index);
	}

	/**
	 * Returns 0 without a model, otherwise the unscaled importance as a float; the parameter
	 * shadows the field of the same name.
	 */
	public float getWavelengthImportance(AbstractModel viewModel, int wavelengthIndex) {
		if (viewModel != null) {
			return (float) getVariableImportance(viewModel, wavelengthIndex, false);
		}
		return 0;
	}

	/**
	 * Uses one row of w and one r2y scalar per component. The wavelength is offset by the model's
	 * NIR start index and mapped by getKrefOrig to a column of w; missing matrices, no rows or a
	 * negative column give 0.
	 */
	public static double getVariableImportance(AbstractModel model, int wavelengthIndex, boolean pressScaled) {
		final int nirStart = model.getDatatypeNIRStartIndex();

		final ModelMatrix w = (ModelMatrix) model.getMatrixByName("w");
		final ModelMatrix r2y = (ModelMatrix) model.getMatrixByName("r2y");
		if (w == null || r2y == null || w.getN() <= 0) {
			return 0;
		}

		final int origColumnIndex = w.getKrefOrig(nirStart + wavelengthIndex);
		if (origColumnIndex < 0) {
			return 0;
		}
		final int componentCount = w.getN();
		double denominator = 0;
		// Sum of r2y over all components
		for (int a = 0; a < componentCount; a++) {
			denominator += r2y.getScalar(a);
		}
		// Scaled: sqrt(sum of w² · r2y · columns of w / total r2y) · 100. Example: w = -1.5, 2.5,
		// 3.5, r2y = 0.5, 0.3, 0.1, one column: 4.225 / 0.9 ≈ 4.694, root · 100 ≈ 216.7.
		if (pressScaled) {
			double sum = 0;
			for (int a = 0; a < componentCount; a++) {
				final double r2 = r2y.getScalar(a);
				final double wAK = w.getValue(a, origColumnIndex);
				sum += wAK * wAK * r2;
			}
			final double standardW = sum * (w.getK() / denominator);
			return Math.sqrt(standardW) * 100;
		} else {
			// Unscaled: sum of |w| · r2y times 100, not divided by the r2y total; the same numbers
			// give (0.75 + 0.75 + 0.35) · 100 = 185.
			double sum = 0;
			for (int a = 0; a < componentCount; a++) {
				final double r2 = r2y.getScalar(a);
				final double wAK = Math.abs(w.getValue(a, origColumnIndex));
				sum += wAK * r2;
			}
			return sum * 100;
		}
	}

	public HashMap<Transformation, TransformationProperties> getTransformations() {
		final HashMap<Transformation, TransformationProperties> list = new HashMap<Transformation, TransformationProperties>();
		for (Transformation transformation : Transformation.values()) {
			list.put(transformation, getModification(transformation));
		}
		return list;
	}

	/**
	 * With a data set the state comes from its current modification, otherwise from the stored
	 * analysis properties.
	 */
	public TransformationProperties getModification(Transformation type) {
		if (dataSet != null) {
			return new TransformationProperties(type, getModificationFromDataSet(dataSet, type));
		} else {
			return format.parseTransformation(type);
		}
	}

	public void updateTransformation(TransformationProperties transformation) {
		updateTransformation(dataSet, transformation);
	}

	/**
	 * Enabled and present updates arguments and refreshes results; enabled and absent creates it;
	 * disabled and present deletes it; disabled and absent does nothing.
	 */
	public static void updateTransformation(DataSet dataset, TransformationProperties transformation) {
		final AbstractTransform modification = getModificationFromDataSet(dataset, transformation.getTransformation());
		final Transformation t = transformation.getTransformation();
		boolean createOrUpdate = transformation.enabled();
		if (createOrUpdate) {
			final Properties p = transformation.getProperties();
			if (modification != null) {
				modification.setExtraArgument(p);
				dataset.setTransformationResults();
			} else {
				// A new Logarithm modification is always created with includeAll true and log10
				// false, overriding those keys in the given properties.
				if (t.equals(Transformation.Logarithm)) {
					p.put("includeAll", "true");
					p.put("log10", "false");
				}
				dataset.createModification(BreezeProgressManager.createEmpty(), "var",
						t.getInfoName(),
						(Double[]) null, p);
			}
		} else {
			if (modification != null) {
				dataset.deleteModification("var", modification);
			}
		}
	}

	/**
	 * Null when the data set is null or has no variable modification of this type's tree type.
	 */
	private static AbstractTransform getModificationFromDataSet(DataSet dataSet, Transformation type) {
		if (dataSet != null) {
			return dataSet.getModificationByTreeType("var", type.getTreeType());
		}
		return null;
	}

	/**
	 * Every property lookup builds fresh ModelProperties from the analysis, so values are read
	 * anew on each call.
	 */
	public boolean hasProperty(String key) {
		return format.parseProperty(key) != null;
	}

	public String getProperty(String key) {
		return format.parseProperty(key);
	}

	/**
	 * Present values go through Boolean.parseBoolean, so any text other than a case-insensitive
	 * true reads as false.
	 */
	public boolean getPropertyBool(String key, boolean defaultValue) {
		final String value = format.parseProperty(key);
		if (value != null) {
			return Boolean.parseBoolean(value);
		}
		return defaultValue;
	}

	public double getPropertyDouble(String key, double defaultValue) {
		final String value = format.parseProperty(key);
		if (value != null) {
			return NiceDataFormat.toNumber(value);
		}
		return defaultValue;
	}

	public int getWavelengthCount() {
		return wavelengthIndex.getWavelengthCount();
	}

	/**
	 * Writes the wavelength list, then each transformation's current state, then the model's low
	 * and high cut-offs, and saves all properties under parent.
	 */
	public void saveXml(Element parent, AbstractModel model) {
		final ModelProperties p = ModelProperties.fromModel(model);
		final ModelXmlFormat xmlFormat = new ModelXmlFormat();
		xmlFormat.saveWavelength(parent, dataSet);

		for (Transformation transformation : Transformation.values()) {
			final TransformationProperties tp = this.getModification(transformation);
			tp.addToProperties(p);
		}
		p.put("cutOffLow", String.valueOf(model.getCutOffLow()), null);
		p.put("cutOffHigh", String.valueOf(model.getCutOffHigh()), null);
		p.saveProperties(parent);
	}

	/**
	 * Saves the model as an Evince project file, unless a model was given when
	 * these settings were created.
	 * 
	 * @param breezeProgress progress of the save
	 */
	public void saveEvinceModel(BreezeProgressManager breezeProgress) {
		if (model != null) {
			return;
		}

		// Analysis name, method, uid and view date are set before the save so the project file
		// carries them.
		final ProjectProperties properties = project_GUI.getProperties();
		properties.addProperty("Analyse", analyse.getName());
		properties.addProperty("Type", analyse.getModelMethod().getMethod());
		properties.addProperty("ID", analyse.getUid());
		properties.addProperty("Date", analyse.getEntryData().getViewCreatedDate());
		final File projectFile = analyse.getProjectFile();
		EvinceScriptCommands.save(breezeProgress, project_GUI, projectFile.getAbsolutePath(), null);

		// Only after the file is written: asks the analysis for its base model, stores the file
		// name (not path) under project and clears the cached model.
		analyse.getBaseModel(breezeProgress);
		analyse.getProperties().setPropertyLocal("project", projectFile.getName());
		analyse.clearCachedModel();
	}

	/**
	 * Parses and saves model xml data.
	 */
	public class ModelXmlFormat {

		/**
		 * The flag defaults to the analysis default for the type; the arguments default to empty
		 * when the key with suffix _properties is absent.
		 */
		private TransformationProperties parseTransformation(Transformation type) {
			final ModelProperties p = new ModelProperties(analyse);
			final boolean preprocessingSelected = p.getPropertyBool(type.getXmlName(),
					analyse.isDefault(type));
			final String transformationArguments = p.getProperty(type.getXmlName() + "_properties", "");
			return new TransformationProperties(type, preprocessingSelected, transformationArguments);
		}

		public String parseProperty(String propertyName) {
			final ModelProperties p = new ModelProperties(analyse);
			return p.getProperty(propertyName, null);
		}

		/**
		 * Empty list for null XML, otherwise one UidIndex per parsed list.
		 */
		public static List<UidIndex> parseWavelengths(Node xml, boolean repeatLists) {
			final List<UidIndex> uidIndices = new ArrayList<UidIndex>();
			if (xml != null) {
				parseUidList(xml, uidIndices, "wavelength", repeatLists);
			}
			return uidIndices;
		}

		/**
		 * Walks each plural element and its singular children, taking the uid attribute and text.
		 * With repeatLists the text is split on commas, one entry per part with the same uid;
		 * otherwise the whole text forms one entry.
		 */
		private static void parseUidList(Node xml, final List<UidIndex> list, String idName, boolean repeatLists) {
			final Iterable<Node> wavelengthsNodeList = XmlParserHelper.getNodeList(xml, idName + "s", null);
			for (Node wavelengthsNode : wavelengthsNodeList) {
				final Iterable<Node> wavelengthNodeList = XmlParserHelper.getNodeList(wavelengthsNode, idName, null);
				for (Node wavelengthNode : wavelengthNodeList) {
					final String uid = XmlParserHelper.getAttribute(wavelengthNode, "uid");
					final String value = wavelengthNode.getTextContent();
					if (repeatLists) {
						final String[] intervalList = value.split(",");
						for (String interval : intervalList) {
							final Iterable<Integer> indexList = CompactIntegerList.parseInterval(interval);
							addUidIndex(uid, list, indexList);
						}
					} else {
						final CompactIntegerList indexList = new CompactIntegerList(value);
						addUidIndex(uid, list, indexList);
					}
				}
			}
		}

		private static void addUidIndex(String uid, final List<UidIndex> list, final Iterable<Integer> indexList) {
			final UidIndex uidIndex = new UidIndex(uid, null);
			for (Integer index : indexList) {
				uidIndex.addIndex(index);
			}
			list.add(uidIndex);
		}

		/**
		 * Only the first list is used. Everything is excluded before the listed wavelengths are
		 * included; an empty list leaves found false, and the defaults then include everything
		 * again.
		 */
		private boolean parseWavelengthsAndSetInDataSet(Node xml) {
			boolean found = false;
			final List<UidIndex> uidIndices = parseWavelengths(xml, false);
			if (!uidIndices.isEmpty()) {
				final UidIndex wavelengths = uidIndices.get(0);
				wavelengthIndex.excludeAll();
				for (Integer index : wavelengths.indexList) {
					wavelengthIndex.setValue(index, true);
					found = true;
				}
			}
			return found;
		}

		/**
		 * Writes the shape parseWavelengthsAndSetInDataSet reads back, with the count in number;
		 * indices are wavelength positions, and no uid is written.
		 */
		private void saveWavelength(Element parent, DataSet dataSet) {
			final Element wavelengthsElement = XmlParserHelper.addElement(parent, "wavelengths");
			final Element wavelengthElement = XmlParserHelper.addElement(wavelengthsElement, "wavelength");

			final CompactIntegerList indexList = new CompactIntegerList();
			final int wavelengthCount = wavelengthIndex.getWavelengthCount();
			int includeCount = 0;
			for (int i = 0; i < wavelengthCount; i++) {
				if (wavelengthIndex.getValue(i)) {
					includeCount++;
					indexList.add(i);
				}
			}

			XmlParserHelper.setAttribute(wavelengthsElement, "number", includeCount);
			wavelengthElement.setTextContent(indexList.toString());
		}
	}

	/**
	 * Maps wavelength indices, counted among the NIR variables, to indices in
	 * the varColumn which includes all variables.
	 */
	public static class EvinceWavelengthIndex {

		private final DataSet dataSet;
		private final int[] nirIndex;
		private final InnerColumnBoolean varColumn;

		public EvinceWavelengthIndex(DataSet dataSet) {
			this.dataSet = dataSet;
			// Inclusion flags live in the var data info's primary column of type 1; setValue and
			// getValue work on it.
			varColumn = (InnerColumnBoolean) dataSet.getVarDataInfo().getPrimaryColumnByType(1);

			// Null when the category or class lookup throws, which makes getIndex the identity
			// mapping.
			nirIndex = createNirIndex(dataSet);
		}

		/**
		 * Example: NIR variables at columns 3, 4 and 5 exclude columns 0 to 2; non-NIR columns
		 * after the first NIR one are untouched.
		 */
		public void excludeNoneNirVariables() {
			// Exclude the variables before the first NIR variable
			if (nirIndex != null && nirIndex.length > 0) {
				for (int i = 0; i < nirIndex[0]; i++) {
					varColumn.setValueBool(i, false);
				}
			}
		}

		private static int[] createNirIndex(DataSet dataSet) {
			try {
				return dataSet.getCategory(dataSet.getVarDataInfo(), "Datatype").getClassIndexInt("NIR");
			} catch (RuntimeException e) {
				return null;
			}
		}

		public void includeAll() {
			varColumn.fillColumn(true);
		}

		public void excludeAll() {
			varColumn.fillColumn(false);
		}

		/**
		 * Example: with nirIndex {3, 4, 5}, getIndex(1) is 4, and getIndex(5) is 5, since
		 * positions past the NIR count or without NIR data pass through.
		 */
		public int getIndex(int i) {
			if (nirIndex == null || i >= nirIndex.length) {
				return i;
			}
			return nirIndex[i];
		}

		public void setValue(int i, boolean b) {
			varColumn.setValueBool(getIndex(i), b);
		}

		public boolean getValue(int i) {
			return varColumn.getValueBool(getIndex(i));
		}

		/**
		 * The NIR variable count when known, otherwise the number of true entries in the primary
		 * column of type 3.
		 */
		public int getWavelengthCount() {
			if (nirIndex != null) {
				return nirIndex.length;
			}
			final InnerColumnBoolean xCol = (InnerColumnBoolean) dataSet.getVarDataInfo().getPrimaryColumnByType(3);
			int count = 0;
			for (int i = 0; i < xCol.getSize(); i++) {
				if (xCol.getValueBool(i)) {
					count++;
				}
			}
			return count;
		}
	}
}

/*
 * Holds a model's realtime parameters as an object tree and converts it to and from XML DOM nodes.
 * The top level keeps a variable count, a variable index, variable names and a list of RtModel.
 * Each model sorts its module setups into forward, model and reverse lists and may nest submodels;
 * each module setup holds typed parameters (scalar, vector, matrix, string, string array). The
 * Node constructors read the tree, and save writes back the same attribute and element names they
 * read. assertCompatible checks the variable count against a band count.
 */
package se.telsatia.breeze.common.realtime;

import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.addElement;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getAttribute;
import static se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper.getNodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jblas.FloatMatrix;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class RtModelParameters {
	private int variableCount;
	private int[] variableIndex;
	private String[] variableNames;
	private final List<RtModel> models = new ArrayList<>();

	public RtModelParameters() {
	}

	/**
	 * Each of the three attributes is optional; an absent one leaves its field at the default (0
	 * or null). Each "model" node that getNodeList finds under the node becomes one RtModel,
	 * parsed recursively.
	 */
	public RtModelParameters(Node node) {
		String attribute = getAttribute(node, "variables");
		if (attribute != null) {
			variableCount = RtDataFormat.toNumberInt(attribute);
		}

		attribute = getAttribute(node, "variableIndex");
		if (attribute != null) {
			// Split on commas, so "3,7,12" yields {3, 7, 12}, each piece converted by
			// RtDataFormat.toNumberInt.
			String[] variableIndexText = attribute.split(",");
			variableIndex = new int[variableIndexText.length];
			for (int i = 0; i < variableIndexText.length; i++) {
				variableIndex[i] = RtDataFormat.toNumberInt(variableIndexText[i]);

			}
		}
		attribute = getAttribute(node, "variableNames");
		if (attribute != null) {
			// Pieces are kept exactly as split with no trimming, so "a, b" keeps the leading space
			// in " b".
			variableNames = attribute.split(",");
		}
		for (Node modelNode : getNodeList(node, "model")) {
			models.add(new RtModel(modelNode));
		}
	}

	public void addModel(RtModel model) {
		models.add(model);
	}

	/**
	 * Returns the first model and throws IndexOutOfBoundsException when none has been added or
	 * parsed.
	 */
	public RtModel getModel() {
		return models.get(0);
	}

	public List<RtModel> getModels() {
		// Returns the live list, so a caller adding to it changes this object.
		return models;
	}

	public void setVariableCount(int variableCount) {
		this.variableCount = variableCount;
	}

	public void setVariableIndex(int[] variableIndex) {
		this.variableIndex = variableIndex;

	}

	public int[] getVariableIndex() {
		return variableIndex;
	}

	public void setVariableNames(String[] variableNames) {
		this.variableNames = variableNames;

	}

	/**
	 * Adds a new "models" child under the given element and writes attributes in the same comma
	 * format the constructor parses. "variables" is always written, even as 0, while index and
	 * names are written only when set. Each model is then saved inside "models".
	 */
	public void save(Element node) {
		Element modelsElement = addElement(node, "models");

		if (variableIndex != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < variableIndex.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(variableIndex[i]);
			}
			modelsElement.setAttribute("variableIndex", sb.toString());
		}
		if (variableNames != null) {
			modelsElement.setAttribute("variableNames", String.join(",", variableNames));
		}
		modelsElement.setAttribute("variables", String.valueOf(variableCount));

		for (RtModel subModel : models) {
			subModel.save(modelsElement);
		}

	}

	/**
	 * Module setups kept in insertion order, except that insert puts an entry at the front;
	 * lookups by name go through getModuleNoThrow.
	 */
	public static class RtModuleSetupList implements Iterable<RtModuleSetup> {
		private final List<RtModuleSetup> list = new ArrayList<>();

		public void save(Element node, String type) {
			for (RtModuleSetup moduleParameters : list) {
				moduleParameters.save(node, type);
			}
		}

		public void add(RtModuleSetup moduleForward) {
			list.add(moduleForward);
		}

		public void addAll(List<RtModuleSetup> parseForwardChain) {
			list.addAll(parseForwardChain);
		}

		public void insert(RtModuleSetup moduleDimensionReduction) {
			list.add(0, moduleDimensionReduction);
		}

		public boolean hasModule(String name) {
			return getModuleNoThrow(name) != null;
		}

		/**
		 * Throws RuntimeException rather than returning null; call hasModule first when the module
		 * may be absent.
		 */
		public RtModuleSetup getModule(String name) {
			RtModuleSetup moduleNoThrow = getModuleNoThrow(name);
			if (moduleNoThrow != null) {
				return moduleNoThrow;
			}
			throw new RuntimeException("No such module: " + name);
		}

		/**
		 * Matching ignores case and stops at the first hit, so with duplicate names the later
		 * entries cannot be reached by name.
		 */
		private RtModuleSetup getModuleNoThrow(String name) {
			for (RtModuleSetup rtModuleParameters : list) {
				if (rtModuleParameters.getName().equalsIgnoreCase(name)) {
					return rtModuleParameters;
				}
			}
			return null;
		}

		@Override
		public Iterator<RtModuleSetup> iterator() {
			return list.iterator();
		}
	}

	public static class RtModel {
		private final String name;
		private final RtModuleSetupList forward = new RtModuleSetupList();
		private final RtModuleSetupList modules = new RtModuleSetupList();
		private final RtModuleSetupList reverse = new RtModuleSetupList();
		private final List<RtModel> models = new ArrayList<>();

		public RtModel(String name) {
			this.name = name;
		}

		/**
		 * Sorts each "module" node into a list by its "type" attribute; any type other than
		 * forward, model or reverse is ignored. Nested "model" nodes become submodels, parsed
		 * recursively.
		 */
		public RtModel(Node node) {
			this.name = getAttribute(node, "name");
			for (Node module : getNodeList(node, "module")) {
				String type = getAttribute(module, "type");
				if (type.equals("forward")) {
					forward.add(new RtModuleSetup(module));
				} else if (type.equals("model")) {
					modules.add(new RtModuleSetup(module));
				} else if (type.equals("reverse")) {
					reverse.add(new RtModuleSetup(module));
				}
			}
			for (Node submodel : getNodeList(node, "model")) {
				models.add(new RtModel(submodel));
			}
		}

		public void add(RtModel subModel) {
			this.models.add(subModel);

		}

		/**
		 * Writes the lists in the fixed order forward, model, reverse, tagging each module with
		 * its list type so the Node constructor can sort it back, then saves the submodels inside
		 * this model's element.
		 */
		public void save(Element node) {

			Element model = addElement(node, "model");
			model.setAttribute("name", name);

			forward.save(model, "forward");
			modules.save(model, "model");
			reverse.save(model, "reverse");
			for (RtModel subModel : models) {
				subModel.save(model);
			}
		}

		public RtModuleSetupList getForward() {
			return forward;
		}

		public RtModuleSetupList getReverse() {
			return reverse;
		}

		public RtModuleSetupList getModules() {
			return modules;
		}

		/**
		 * Searches only the "model"-type list, never forward or reverse, and throws when the name
		 * is absent.
		 */
		public RtModuleSetup getModule(String name) {
			return modules.getModule(name);
		}

		public List<RtModel> getModels() {
			return models;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * A named module with an ordered list of typed parameters. The typed getters cast the
	 * looked-up parameter to the expected subclass, so asking for the wrong kind throws
	 * ClassCastException.
	 */
	public static class RtModuleSetup {
		private String name;
		private final List<RtParameter> parameters = new ArrayList<>();

		public RtModuleSetup(String name) {
			this.name = name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public RtModuleSetup(Node module) {
			this.name = getAttribute(module, "name");
			for (Node parameter : getNodeList(module, "parameter")) {
				parameters.add(createParameter(parameter));
			}
		}

		/**
		 * Maps the "type" attribute to a subclass (value, vector, matrix, string, sarray); any
		 * other value throws RuntimeException, which aborts the whole parse.
		 */
		private RtParameter createParameter(Node parameter) {
			String type = XmlParserHelper.getAttribute(parameter, "type");
			if (type.equals("value")) {
				return new RtParameterScalar(parameter);
			} else if (type.equals("vector")) {
				return new RtParameterVector(parameter);
			} else if (type.equals("matrix")) {
				return new RtParameterMatrix(parameter);
			} else if (type.equals("string")) {
				return new RtParameterString(parameter);
			} else if (type.equals("sarray")) {
				return new RtParameterStringArray(parameter);
			} else {
				throw new RuntimeException("No such type " + type);
			}
		}

		public void add(RtParameter parameter) {
			this.parameters.add(parameter);
		}

		/**
		 * The list type is supplied by the owning RtModuleSetupList, because a setup does not
		 * record which list it belongs to.
		 */
		public void save(Element node, String t) {
			Element module = addElement(node, "module");
			module.setAttribute("name", name);
			module.setAttribute("type", t);
			for (RtParameter p : parameters) {
				p.save(module);
			}
		}

		public double getScalar(String name) {
			return ((RtParameterScalar) getParameter(name)).scalar;
		}

		/**
		 * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
		 */
		public int getScalarInt(String name) {
			return (int) getScalar(name);
		}

		public double[] getVector(String name) {
			return ((RtParameterVector) getParameter(name)).vector;
		}

		/**
		 * Converts to float first and then truncates each element, so large values round before
		 * truncation; for example 16777217.0 becomes 16777216.
		 */
		public int[] getVectorInt(String name) {
			float[] intVector = getVectorFloat(name);
			int[] vectorInt = new int[intVector.length];
			for (int i = 0; i < intVector.length; i++) {
				vectorInt[i] = (int) intVector[i];
			}
			return vectorInt;
		}

		public float[] getVectorFloat(String name) {
			double[] vector = ((RtParameterVector) getParameter(name)).vector;
			float[] floatVector = new float[vector.length];
			for (int i = 0; i < vector.length; i++) {
				floatVector[i] = (float) vector[i];
			}
			return floatVector;
		}

		public double getVector(String name, int i) {
			return ((RtParameterVector) getParameter(name)).vector[i];
		}

		/**
		 * Accepts either a string-array parameter or a plain string. A plain string is split on
		 * commas, so "a,b" gives [a, b] as a fixed-size list; the array case returns the
		 * parameter's own list. Any other parameter type throws ClassCastException.
		 */
		public List<String> getStringArray(String name) {
			RtParameter parameter = getParameter(name);
			if (parameter instanceof RtParameterStringArray) {
				return ((RtParameterStringArray) parameter).list;
			} else {
				return Arrays.asList(((RtParameterString) parameter).value.split(","));
			}
		}

		public String getString(String name) {
			return ((RtParameterString) getParameter(name)).value;
		}

		public FloatMatrix getMatrix(String name) {
			return ((RtParameterMatrix) getParameter(name)).matrix;
		}

		/**
		 * Throws when the name is absent; hasParameter performs the same lookup without throwing.
		 */
		public RtParameter getParameter(String name) {
			RtParameter parameterNull = getParameterNull(name);
			if (parameterNull != null) {
				return parameterNull;
			} else {
				throw new RuntimeException("No such parameter: " + name);
			}
		}

		public boolean hasParameter(String name) {
			return getParameterNull(name) != null;
		}

		/**
		 * Matching ignores case, and the first parameter with a matching name wins.
		 */
		private RtParameter getParameterNull(String name) {
			for (RtParameter p : parameters) {
				if (p.getName().equalsIgnoreCase(name)) {
					return p;
				}
			}
			return null;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * save writes a "parameter" element carrying the name and getType attributes, then lets the
	 * subclass fill its content through saveLocal. getType must return the tag that
	 * createParameter maps back to the same subclass.
	 */
	public abstract static class RtParameter {
		private final String name;

		public RtParameter(String name) {
			this.name = name;
		}

		abstract void saveLocal(Element node);

		abstract String getType();

		public void save(Element node) {
			Element parameter = addElement(node, "parameter");
			parameter.setAttribute("name", name);
			parameter.setAttribute("type", getType());
			saveLocal(parameter);
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class RtParameterScalar extends RtParameter {
		private double scalar;

		public RtParameterScalar(String name, double s) {
			super(name);
			scalar = s;
		}

		public void setScalar(double s) {
			scalar = s;
		}

		public RtParameterScalar(Node parameter) {
			super(getAttribute(parameter, "name"));
			scalar = RtDataFormat.toNumber(parameter.getTextContent());
		}

		@Override
		public void saveLocal(Element node) {
			// Saved as a float, so a double loses precision; 1/3 stored as 0.3333333333333333 is
			// written as "0.33333334" and reads back as 0.33333334.
			String value = Float.toString((float) scalar);
			node.setTextContent(value);
		}

		@Override
		String getType() {
			return "value";
		}
	}

	public static class RtParameterVector extends RtParameter {
		private final double[] vector;

		public RtParameterVector(String name, double[] list) {
			super(name);
			vector = list;
		}

		/**
		 * A null array yields an empty vector rather than a null one.
		 */
		public RtParameterVector(String name, float[] list) {
			super(name);
			if (list != null) {
				vector = new double[list.length];
				for (int i = 0; i < vector.length; i++) {
					vector[i] = list[i];
				}
			} else {
				vector = new double[0];
			}
		}

		public RtParameterVector(String name, int[] bandArray) {
			super(name);
			this.vector = new double[bandArray.length];
			for (int i = 0; i < bandArray.length; i++) {
				this.vector[i] = bandArray[i];
			}
		}

		public RtParameterVector(Node node) {
			super(getAttribute(node, "name"));
			// Comma-separated text content, each piece converted by RtDataFormat.toNumber, the
			// same format saveLocal writes.
			String[] vectorString = node.getTextContent().split(",");
			vector = new double[vectorString.length];
			for (int i = 0; i < vectorString.length; i++) {
				vector[i] = RtDataFormat.toNumber(vectorString[i]);
			}
		}

		@Override
		public void saveLocal(Element module) {
			StringBuilder sb = new StringBuilder();
			if (vector != null) {
				for (double d : vector) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append((float) d);
				}
			}
			String vectorAsString = sb.toString();
			module.setTextContent(vectorAsString);
		}

		@Override
		String getType() {
			return "vector";
		}
	}

	public static class RtParameterString extends RtParameter {
		private final String value;

		public RtParameterString(String name, String value) {
			super(name);
			this.value = value;
		}

		public RtParameterString(Node parameter) {
			super(getAttribute(parameter, "name"));
			value = parameter.getTextContent();
		}

		@Override
		public void saveLocal(Element module) {
			module.setTextContent(value);
		}

		public String getValue() {
			return value;
		}

		@Override
		String getType() {
			return "string";
		}

	}

	public static class RtParameterStringArray extends RtParameter {
		private final List<String> list = new ArrayList<>();

		/**
		 * The array's elements are copied into the list, so later changes to the array do not
		 * reach this parameter.
		 */
		public RtParameterStringArray(String name, String[] selectedModels) {
			super(name);
			list.addAll(Arrays.asList(selectedModels));
		}

		public RtParameterStringArray(Node parameter) {
			super(getAttribute(parameter, "name"));
			// Each "value" node's text becomes one entry, in document order, mirroring the one
			// "value" element per entry that saveLocal writes.
			for (Node value : getNodeList(parameter, "value")) {
				list.add(value.getTextContent());
			}
		}

		@Override
		public void saveLocal(Element module) {
			for (String value : list) {
				addElement(module, "value", value);
			}
		}

		@Override
		String getType() {
			return "sarray";
		}

	}

	public static class RtParameterMatrix extends RtParameter {
		private final FloatMatrix matrix;

		public RtParameterMatrix(String name, FloatMatrix matrix) {
			super(name);
			this.matrix = matrix;
		}

		public RtParameterMatrix(Node parameter) {
			super(getAttribute(parameter, "name"));
			float[][] floatArray = parseFloatArray(parameter.getTextContent());
			matrix = new FloatMatrix(floatArray);
		}

		/**
		 * Parses the "[rows,columns]v1,v2,..." text that saveLocal writes. Splitting on '[', ']'
		 * and ',' leaves an empty first token, so s[1] and s[2] hold the dimensions and the values
		 * start at s[3], filled row by row. For "[2,3]1,2,3,4,5,6", the fifth value (i = 4) lands
		 * at row 4/3 = 1, column 4%3 = 1. Empty text returns null.
		 */
		public static float[][] parseFloatArray(String str) {
			float[][] floatArray = null;
			if (str.length() > 0) {
				String[] s = str.split("[\\[\\],]");
				int r = (int) Double.parseDouble(s[1]);
				int c = (int) Double.parseDouble(s[2]);
				floatArray = new float[r][c];
				int i = 0;
				for (int startIndex = 3; startIndex < s.length; startIndex++, i++) {
					int row = i / c;
					int col = i % c;
					float parseFloat = Float.parseFloat(s[startIndex]);
					floatArray[row][col] = parseFloat;
				}
			}

			return floatArray;
		}

		@Override
		void saveLocal(Element parameter) {
			// Writes a "[rows,columns]" header followed by every value in row-major order,
			// separated by commas; a null matrix writes empty text.
			StringBuilder sb = new StringBuilder();
			if (matrix != null) {
				sb.append("[");
				sb.append(matrix.rows);
				sb.append(",");
				sb.append(matrix.columns);
				sb.append("]");
				boolean afterFirst = false;
				for (int i = 0; i < matrix.rows; i++) {
					for (int j = 0; j < matrix.columns; j++) {
						if (afterFirst) {
							sb.append(",");
						}
						sb.append(matrix.get(i, j));
						afterFirst = true;
					}
				}
			}
			parameter.setTextContent(sb.toString());
		}

		@Override
		String getType() {
			return "matrix";
		}
	}

	/**
	 * Checks only when a band count is given and variableCount is positive, so a model parsed
	 * without a "variables" attribute (count 0) accepts any band count. For example, 224 bands
	 * against 224 variables passes, while 224 against 100 throws with the analyse's name.
	 */
	public void assertCompatible(BasicAnalyse analyse, BandCount bands) {
		if (bands != null && variableCount > 0) {
			if (variableCount != bands.value) {
				throw new RuntimeException(String.format(
						"Number of bands (%d) is not compatible to number of variables (%d) in model (%s)", bands.value,
						variableCount, analyse.getName()));
			}
		}
	}
}

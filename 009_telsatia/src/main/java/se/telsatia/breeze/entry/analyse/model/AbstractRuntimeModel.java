/*
 * Holds the settings and results of an externally run model search and turns a trained model file
 * into a real-time model description. RuntimeSettings and RuntimeResultList are read from the
 * analyse setup XML when the model is built, and saveXml writes them back after the base model
 * XML. RuntimeResult values come either from saved XML or from a JSON report whose first entry
 * counts as selected. Subclasses supply the CSV export through the abstract save, which
 * saveTrainingData and saveTestData call with the residual matrix of the training set or of the
 * local prediction.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

public abstract class AbstractRuntimeModel extends DefaultModel {

	public static class RuntimeSettings implements Cloneable {
		@Setter
		public int time = 30;
		@Setter
		public String method = "Auto";
		@Setter
		public String metric = null;
		@Setter
		public String scriptFile = null;

		/**
		 * Field initializers run in order, so this copies method's initial value "Auto" and does
		 * not follow later changes to method.
		 */
		@Setter
		public String displayName = method;
		@Setter
		public boolean crossValidateAll = true;
		@Setter
		public String interpreter = null;
		@Setter
		public String customInterpreter = null;
		@Setter
		public int numberOfCvFolds = 5;
		@Setter
		public int topK = 5;

		public RuntimeSettings() {
		}

		/**
		 * Reads property elements under the first runtimeProperties child, matching keys
		 * case-insensitively; unknown keys are ignored, and with no runtimeProperties element
		 * every field keeps its default.
		 */
		public RuntimeSettings(Node xmlNode) {
			List<Node> nodeList = XmlParserHelper.getNodeList(xmlNode, "runtimeProperties");
			if (!nodeList.isEmpty()) {
				nodeList = XmlParserHelper.getNodeList(nodeList.get(0), "property");
				for (Node node : nodeList) {
					if (node.getNodeName().equals("property")) {
						final String key = XmlParserHelper.getAttribute(node, "key");
						final String value = XmlParserHelper.getAttribute(node, "value");
						if (key.equalsIgnoreCase("method"))
							method = value;
						else if (key.equalsIgnoreCase("time"))
							time = RtDataFormat.toNumberInt(value);
						else if (key.equalsIgnoreCase("crossValidateAll"))
							crossValidateAll = Boolean.parseBoolean(value);
						else if (key.equalsIgnoreCase("displayName"))
							displayName = value;
						else if (key.equalsIgnoreCase("metric"))
							metric = value;
						else if (key.equalsIgnoreCase("scriptFile"))
							scriptFile = value;
						else if (key.equalsIgnoreCase("interpreter"))
							interpreter = value;
						else if (key.equalsIgnoreCase("customInterpreter"))
							customInterpreter = value;
						else if (key.equalsIgnoreCase("numberOfCvFolds"))
							numberOfCvFolds = RtDataFormat.toNumberInt(value);
						else if (key.equalsIgnoreCase("topK"))
							topK = RtDataFormat.toNumberInt(value);
					}
				}
			}
		}

		/**
		 * Writes every field as a key/value property, using the key names the XML constructor
		 * reads, so a saved block can be loaded again.
		 */
		public void save(Element xmlElement) {
			Element propertyElement = XmlParserHelper.addElement(xmlElement, "runtimeProperties");
			addProperty(propertyElement, "method", method);
			addProperty(propertyElement, "time", String.valueOf(time));
			addProperty(propertyElement, "crossValidateAll", String.valueOf(crossValidateAll));
			addProperty(propertyElement, "displayName", displayName);
			addProperty(propertyElement, "metric", metric);
			addProperty(propertyElement, "scriptFile", scriptFile);
			addProperty(propertyElement, "interpreter", interpreter);
			addProperty(propertyElement, "customInterpreter", customInterpreter);
			addProperty(propertyElement, "numberOfCvFolds", String.valueOf(numberOfCvFolds));
			addProperty(propertyElement, "topK", String.valueOf(topK));
		}

		private void addProperty(Element xmlElement, String key, String value) {
			Element propertyElement = XmlParserHelper.addElement(xmlElement, "property");
			propertyElement.setAttribute("key", key);
			propertyElement.setAttribute("value", value);
		}

		/**
		 * A shallow copy is enough here because every field is a primitive or an immutable String.
		 */
		@Override
		public RuntimeSettings clone() {
			try {
				return (RuntimeSettings) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError();
			}
		}

	}

	public static class RuntimeResultList {
		public List<RuntimeResult> results = new ArrayList<>();

		public RuntimeResultList() {
		}

		public RuntimeResultList(Node xmlNode) {
			List<Node> node = XmlParserHelper.getNodeList(xmlNode, "runtimeResults");
			if (!node.isEmpty()) {
				final List<Node> nodeList = XmlParserHelper.getNodeList(node.get(0), "result");
				for (Node n : nodeList) {
					if (n.getNodeName().equals("result")) {
						results.add(new RuntimeResult(n));
					}
				}
			}
		}

		/**
		 * Expects a "Results" array in the JSON; org.json throws if it is missing. Only the first
		 * result is marked selected, and modelType comes from the given enum's toString because
		 * the per-result JSON constructor does not set it.
		 */
		public RuntimeResultList(JSONObject jsonData, BasicAnalyse.ModelType modelType, boolean isExternal) {
			JSONArray jsonResults = jsonData.getJSONArray("Results");
			for (int i = 0; i < jsonResults.length(); i++) {
				RuntimeResult runtimeResult = new RuntimeResult((JSONObject) jsonResults.get(i));
				runtimeResult.selected = i == 0;
				// External runs overwrite whatever AlgorithmName the JSON reported.
				if (isExternal) {
					runtimeResult.algorithmName = "External";
				}
				runtimeResult.modelType = modelType.toString();
				this.results.add(runtimeResult);
			}
		}

		public void save(Element xmlElement) {
			Element resultsElement = XmlParserHelper.addElement(xmlElement, "runtimeResults");

			for (RuntimeResult result : results) {
				result.save(resultsElement);
			}
		}

	}

	public static class RuntimeResult {
		public final String displayName;
		public String algorithmName;
		/**
		 * Five -1 entries serve as the default when no accuracy string is given; Arrays.asList
		 * gives a fixed-size list.
		 */
		public List<Double> accuracy = Arrays.asList(-1d, -1d, -1d, -1d, -1d);
		public double accuracyTest = -1d;
		public double crossValidationResult = -1d;
		public double runtimeInSeconds = 0d;
		public boolean selected = false;
		public String modelType;

		/**
		 * runtimeInSeconds falls back to -1 here when the attribute is absent, not to the field
		 * default of 0.
		 */
		public RuntimeResult(Node element) {
			algorithmName = XmlParserHelper.getAttribute(element, "algorithmName");
			displayName = XmlParserHelper.getAttribute(element, "displayName");
			runtimeInSeconds = XmlParserHelper.getDoubleAttribute(element, "runtimeInSeconds", -1d);
			accuracyTest = XmlParserHelper.getDoubleAttribute(element, "accuracyTest", -1d);
			crossValidationResult = XmlParserHelper.getDoubleAttribute(element, "crossValidationResult", -1d);
			modelType = XmlParserHelper.getAttribute(element, "modelType");
			// Accuracy is a semicolon-separated list, e.g. "0.91;0.88" becomes [0.91, 0.88]; an
			// empty or missing attribute keeps the default list.
			final String accuracyString = XmlParserHelper.getAttribute(element, "accuracy");
			if (StringUtils.isNotEmpty(accuracyString)) {
				accuracy = Arrays.stream(accuracyString.split(";")).map(Double::parseDouble).collect(Collectors.toList());
			}
		}

		/**
		 * DisplayName and RuntimeInSeconds are required and throw if absent; AlgorithmName
		 * defaults to "External". Null or missing Accuracy, AccuracyTest and
		 * CrossValidationResults keep their -1 defaults.
		 */
		public RuntimeResult(JSONObject jsonResult) {
			this.algorithmName = jsonResult.optString("AlgorithmName", "External");
			this.displayName = jsonResult.getString("DisplayName");
			if (!jsonResult.isNull("Accuracy")) {
				this.accuracy = Arrays.stream(jsonResult.getString("Accuracy").split(";"))
						.map(Double::parseDouble)
						.collect(Collectors.toList());
			}
			this.runtimeInSeconds = jsonResult.getDouble("RuntimeInSeconds");
			if (!jsonResult.isNull("AccuracyTest")) {
				this.accuracyTest = jsonResult.getDouble("AccuracyTest");
			}
			if (!jsonResult.isNull("CrossValidationResults")) {
				this.crossValidationResult = jsonResult.getDouble("CrossValidationResults");
			}
		}


		public void save(Element xmlElement) {
			Element element = XmlParserHelper.addElement(xmlElement, "result");
			element.setAttribute("algorithmName", algorithmName);
			element.setAttribute("displayName", displayName);
			element.setAttribute("modelType", modelType);
			// Joined with ";" to match the split used by both constructors.
			element.setAttribute("accuracy", StringUtils.join(accuracy, ";"));
			element.setAttribute("accuracyTest", NiceDataFormat.toString(accuracyTest));
			element.setAttribute("crossValidationResult", NiceDataFormat.toString(crossValidationResult));
			element.setAttribute("runtimeInSeconds", NiceDataFormat.toString(runtimeInSeconds));
		}

		@Override
		public String toString() {
			// Shown by its display name when present, otherwise by the algorithm name.
			if (displayName != null)
				return displayName;
			return algorithmName;
		}
	}

	@Getter
	private RuntimeSettings runtimeSettings = new RuntimeSettings();

	/**
	 * Read through the custom getRuntimeResults below, which also marks the first result selected.
	 */
	@Setter
	private RuntimeResultList runtimeResults = new RuntimeResultList();


	public AbstractRuntimeModel(BreezeProgress progress, Analyse analyse) {
		this(progress, analyse, (List<FactorOrDescriptor>) null);
	}

	public AbstractRuntimeModel(BreezeProgress progress, Analyse analyse, List<FactorOrDescriptor> variables) {
		super(progress, analyse, variables);
		parseRuntime(analyse);
	}

	public AbstractRuntimeModel(BreezeProgress progress, Analyse analyse, AbstractModel sourceModel) {
		super(progress, analyse, sourceModel);
		parseRuntime(analyse);
	}

	/**
	 * Runs after the base constructor, and replaces the default settings and empty result list
	 * only when the analyse has a setup node.
	 */
	private void parseRuntime(Analyse analyse) {
		final Node node = analyse.getSetupXmlNode();
		if (node != null) {
			runtimeSettings = new RuntimeSettings(node);
			runtimeResults = new RuntimeResultList(node);
		}
	}

	/**
	 * Exports the training residual matrix named "Xres" through the subclass save with isTraining
	 * set.
	 */
	public void saveTrainingData(BreezeProgressManager progressManager, File outputCsvFile, boolean exportConfidence) {
		save(progressManager, model.getMatrixByName("Xres"), outputCsvFile, true, exportConfidence);
	}

	/**
	 * Does nothing when the model has no local prediction node; otherwise exports its "Xres Test"
	 * matrix with isTraining false.
	 */
	public void saveTestData(BreezeProgressManager progressManager, File outputCsvFile, boolean exportConfidence) {
		AbstractPrediction predictionNode = model.getLocalPredictionNode();
		if (predictionNode != null) {
			AbstractDataMatrix dataMatrix = predictionNode.getMatrixByName("Xres Test");
			save(progressManager, dataMatrix, outputCsvFile, false, exportConfidence);
		}
	}

	protected abstract void save(BreezeProgressManager progressManager, AbstractDataMatrix dataMatrix, File outputCsvFile, boolean isTraining, boolean exportConfidence);


	/**
	 * Base XML is written first, then the runtimeProperties and runtimeResults blocks that
	 * parseRuntime reads back.
	 */
	@Override
	public void saveXml(Element child) {
		super.saveXml(child);
		runtimeSettings.save(child);
		runtimeResults.save(child);
	}

	/**
	 * Has the side effect of marking the first result selected on every call; other results keep
	 * their flag, so more than one can end up selected.
	 */
	public RuntimeResultList getRuntimeResults() {
		if (!runtimeResults.results.isEmpty())
			runtimeResults.results.get(0).selected = true;
		return runtimeResults;
	}

	/**
	 * SneakyThrows lets the FileNotFoundException and any IOException from reading the file
	 * propagate without being declared.
	 */
	@SneakyThrows
	public static RtModelParameters.RtModel createRtModel(BasicAnalyse analyse, File modelFile, double confidenceLevel, boolean exportConfidence) {
		final RtModelParameters.RtModel rtModel = new RtModelParameters.RtModel("ClassificationRuntime");

		final RtModelParameters.RtModuleSetup rtClassSetup = new RtModelParameters.RtModuleSetup("Base");
		rtModel.getModules().add(rtClassSetup);

		if (!modelFile.exists())
			throw new FileNotFoundException("Cannot find " + modelFile.getName() + " for analyse: " + analyse.getName());
		// The whole model file is read into memory and embedded as a Base64 string parameter named
		// "model".
		final byte[] fileContent = Files.readAllBytes(modelFile.toPath());
		final String base64 = Base64.getEncoder().encodeToString(fileContent);
		rtClassSetup.add(new RtModelParameters.RtParameterString("model", base64));
		rtClassSetup.add(new RtModelParameters.RtParameterScalar("confidenceLevel", confidenceLevel));
		// The confidence flag is passed as a scalar, 1 for true and 0 for false.
		rtClassSetup.add(new RtModelParameters.RtParameterScalar("storeConfidence", exportConfidence ? 1d : 0d));

		return rtModel;
	}
}

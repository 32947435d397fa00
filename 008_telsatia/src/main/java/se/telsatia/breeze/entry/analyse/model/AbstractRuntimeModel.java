/*
 * Holds a model's run settings and its list of per-algorithm results, reads both from the
 * analyse's setup XML node when constructed, and writes them back after the parent's XML in
 * saveXml. Results come either from XML attributes or from a JSON "Results" array. Settings are
 * stored as key/value property nodes. Subclasses decide how a data matrix is written to a file:
 * training export passes the model's "Xres" matrix and test export passes the local prediction's
 * "Xres Test" matrix. createRtModel packs a model file, Base64 encoded, together with confidence
 * parameters into a runtime model description.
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
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModel;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtModuleSetup;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterScalar;
import se.telsatia.breeze.common.realtime.RtModelParameters.RtParameterString;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.PythonHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;

@Getter
public abstract class AbstractRuntimeModel extends DefaultModel {
    /**
     * Defaults stay in place when the analyse has no setup node; otherwise parseRuntime replaces
     * both fields with freshly parsed objects.
     */
    private RuntimeSettings runtimeSettings = new RuntimeSettings();
    @Setter
    private RuntimeResultList runtimeResults = new RuntimeResultList();

    public AbstractRuntimeModel(BreezeProgress progressManager, Analyse analyse) {
        // The cast makes the call pick the List overload, because a bare null would match both the
        // List and the AbstractModel constructors.
        this(progressManager, analyse, (List<FactorOrDescriptor>) null);
    }

    public AbstractRuntimeModel(BreezeProgress progressManager, Analyse analyse, List<FactorOrDescriptor> selection) {
        super(progressManager, analyse, selection);
        // Field initializers have already run by this point, so a setup node found here replaces
        // the default settings and results.
        parseRuntime(analyse);
    }

    public AbstractRuntimeModel(BreezeProgress progressManager, Analyse analyse, AbstractModel model) {
        super(progressManager, analyse, model);
        parseRuntime(analyse);
    }

    /**
     * Both objects read the same node. Each one looks only for its own child element and keeps its
     * defaults (default values, or an empty list) when that element is absent.
     */
    private void parseRuntime(Analyse analyse) {
        Node setup = analyse.getSetupXmlNode();
        if (setup != null) {
            runtimeSettings = new RuntimeSettings(setup);
            runtimeResults = new RuntimeResultList(setup);
        }
    }

    public void saveTrainingData(BreezeProgressManager progressManager, File fileToSave, boolean includeConfidence) {
        // true marks the data as training data for the subclass.
        save(progressManager, model.getMatrixByName("Xres"), fileToSave, true, includeConfidence);
    }

    public void saveTestData(BreezeProgressManager progressManager, File fileToSave, boolean includeConfidence) {
        AbstractPrediction localPred = model.getLocalPredictionNode();
        // Without a local prediction node nothing is saved and no file is written.
        if (localPred != null) {
            save(progressManager, localPred.getMatrixByName("Xres Test"), fileToSave, false, includeConfidence);
        }
    }

    /**
     * trainingOrTest is true from saveTrainingData and false from saveTestData.
     */
    protected abstract void save(BreezeProgressManager progressManager, AbstractDataMatrix dataMatrix, File fileToSave, boolean trainingOrTest, boolean includeConfidence);

    @Override
    public void saveXml(Element node) {
        // The parent's XML is written first, then a runtimeProperties element, then a
        // runtimeResults element, all on the same node.
        super.saveXml(node);
        runtimeSettings.save(node);
        runtimeResults.save(node);
    }

    /**
     * This replaces the Lombok getter. Each call sets the first result's selected flag and never
     * clears the others, so if the third entry was selected, both the first and the third are true
     * afterwards.
     */
    public RuntimeResultList getRuntimeResults() {
        if (!runtimeResults.results.isEmpty()) {
            runtimeResults.results.getFirst().selected = true;
        }
        return runtimeResults;
    }

    /**
     * One algorithm's outcome; -1 stands for a metric that was not read.
     */
    public static class RuntimeResult {
        public String algorithmName;
        /**
         * Five -1 placeholders remain until a parsed "accuracy" string replaces the whole list.
         * The list length then follows the string, so "0.9;0.8" gives two entries.
         */
        public List<Double> accuracy = Arrays.asList(-1d, -1d, -1d, -1d, -1d);
        public double accuracyTest = -1;
        public double crossValidationResult = -1;
        public double runtimeInSeconds;
        public boolean selected;
        public String modelType;

        public final String displayName;

        public RuntimeResult(Node attrs) {
            this.algorithmName = XmlParserHelper.getAttribute(attrs, "algorithmName");
            this.displayName = XmlParserHelper.getAttribute(attrs, "displayName");
            // Missing numeric attributes fall back to -1.
            this.runtimeInSeconds = XmlParserHelper.getDoubleAttribute(attrs, "runtimeInSeconds", -1);
            this.accuracyTest = XmlParserHelper.getDoubleAttribute(attrs, "accuracyTest", -1);
            this.crossValidationResult = XmlParserHelper.getDoubleAttribute(attrs, "crossValidationResult", -1);
            this.modelType = XmlParserHelper.getAttribute(attrs, "modelType");
            String accString = XmlParserHelper.getAttribute(attrs, "accuracy");
            if (StringUtils.isNotEmpty(accString)) {
                // "0.91;0.88;0.95" parses to [0.91, 0.88, 0.95]. A part that is not a number
                // throws NumberFormatException.
                accuracy = Arrays.stream(accString.split(";")).map(Double::parseDouble).collect(Collectors.toList());
            }
        }

        /**
         * The JSON keys are capitalised and the cross-validation key is plural, unlike the XML
         * attribute. modelType is not set here, so the list constructor assigns it.
         */
        public RuntimeResult(JSONObject attrs) {
            this.algorithmName = attrs.optString("AlgorithmName", "External");
            // DisplayName and RuntimeInSeconds are required: getString and getDouble throw
            // JSONException when the key is missing.
            this.displayName = attrs.getString("DisplayName");
            // isNull is true both for a missing key and for a JSON null, so either case keeps the
            // default.
            if (!attrs.isNull("Accuracy")) {
                accuracy = Arrays.stream(attrs.getString("Accuracy").split(";")).map(Double::parseDouble).collect(Collectors.toList());
            }
            this.runtimeInSeconds = attrs.getDouble("RuntimeInSeconds");
            if (!attrs.isNull("AccuracyTest")) {
                this.accuracyTest = attrs.getDouble("AccuracyTest");
            }
            if (!attrs.isNull("CrossValidationResults")) {
                this.crossValidationResult = attrs.getDouble("CrossValidationResults");
            }
        }

        /**
         * Writes one "result" child with the attribute names the Node constructor reads back.
         * Accuracy is joined with ";" so it parses again, and the selected flag is not written.
         */
        public void save(Element parent) {
            final Element element = XmlParserHelper.addElement(parent, "result");
            element.setAttribute("algorithmName", algorithmName);
            element.setAttribute("displayName", displayName);
            element.setAttribute("modelType", modelType);
            element.setAttribute("accuracy", StringUtils.join(accuracy, ";"));
            element.setAttribute("accuracyTest", NiceDataFormat.toString(accuracyTest));
            element.setAttribute("crossValidationResult", NiceDataFormat.toString(crossValidationResult));
            element.setAttribute("runtimeInSeconds", NiceDataFormat.toString(runtimeInSeconds));
        }

        @Override
        public String toString() {
            // Falls back to algorithmName only when displayName is null.
            if (displayName != null) {
                return displayName;
            }
            return algorithmName;
        }
    }

    /**
     * The order matters: getRuntimeResults and the JSON constructor both treat the first entry as
     * the selected one.
     */
    public static class RuntimeResultList {

        public List<RuntimeResult> results = new ArrayList<>();

        public RuntimeResultList() {
        }

        /**
         * Only the first runtimeResults element is read, and only child nodes named "result"
         * become entries.
         */
        public RuntimeResultList(Node setup) {
            final List<Node> runtimeResultNodes = XmlParserHelper.getNodeList(setup, "runtimeResults");
            if (!runtimeResultNodes.isEmpty()) {
                final List<Node> resultNodes = XmlParserHelper.getNodeList(runtimeResultNodes.getFirst(), "result");
                for (final Node resultNode : resultNodes) {
                    if (resultNode.getNodeName().equals("result")) {
                        results.add(new RuntimeResult(resultNode));
                    }
                }
            }
        }

        /**
         * Needs a "Results" array. Index 0 becomes the selected entry and all others unselected.
         * For external models the algorithm name is forced to "External" whatever the JSON holds,
         * and every entry gets modelType's string form.
         */
        public RuntimeResultList(JSONObject analyseProperties, BasicAnalyse.ModelType modelType, boolean isExternalModel) {
            JSONArray jsonArray = analyseProperties.getJSONArray("Results");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each array element must be a JSON object, or the cast throws ClassCastException.
                RuntimeResult result = new RuntimeResult((JSONObject) jsonArray.get(i));
                result.selected = i == 0;
                if (isExternalModel) {
                    result.algorithmName = "External";
                }
                result.modelType = modelType.toString();
                results.add(result);
            }
        }

        /**
         * A runtimeResults element is added even for an empty list, so loading it back still
         * yields an empty list.
         */
        public void save(Element parentElement) {
            Element runtimeResultsElement = XmlParserHelper.addElement(parentElement, "runtimeResults");

            for (RuntimeResult result : results) {
                result.save(runtimeResultsElement);
            }
        }
    }

    /**
     * clone relies on Object.clone, so it is a shallow copy: ints and booleans are copied, while
     * the interpreter object is shared between the original and the clone.
     */
    public static class RuntimeSettings implements Cloneable {
        @Setter
        public int time = 30;

        @Setter
        public String method = "Auto";

        @Setter
        public String metric;

        @Setter
        public String scriptFile;

        /**
         * This is copied from method's initial value "Auto" at construction; later changes to
         * method do not update it.
         */
        @Setter
        public String displayName = method;

        @Setter
        public boolean crossValidateAll = true;

        @Setter
        public PythonHelper.PythonVersion interpreter;

        @Setter
        public int numberOfCvFolds = 5;

        @Setter
        public int topK = 5;

        public RuntimeSettings() {
        }

        /**
         * Starts from the field defaults. Each recognised key, compared case-insensitively,
         * overwrites its field, unknown keys are ignored, and for duplicate keys the last one
         * wins.
         */
        public RuntimeSettings(Node setup) {
            final List<Node> nodes = XmlParserHelper.getNodeList(setup, "runtimeProperties");
            if (nodes.isEmpty()) {
                return;
            }
            final List<Node> propertyNodes = XmlParserHelper.getNodeList(nodes.getFirst(), "property");
            for (final Node propertyNode : propertyNodes) {
                if (propertyNode.getNodeName().equals("property")) {
                    final String key = XmlParserHelper.getAttribute(propertyNode, "key");
                    final String value = XmlParserHelper.getAttribute(propertyNode, "value");

                    if (key.equalsIgnoreCase("method")) {
                        method = value;
                    } else if (key.equalsIgnoreCase("time")) {
                        time = RtDataFormat.toNumberInt(value);
                    } else if (key.equalsIgnoreCase("crossValidateAll")) {
                        crossValidateAll = Boolean.parseBoolean(value);
                    } else if (key.equalsIgnoreCase("displayName")) {
                        displayName = value;
                    } else if (key.equalsIgnoreCase("metric")) {
                        metric = value;
                    } else if (key.equalsIgnoreCase("scriptFile")) {
                        scriptFile = value;
                    } else if (key.equalsIgnoreCase("interpreter")) {
                        interpreter = new PythonHelper.PythonVersion(value);
                    } else if (key.equalsIgnoreCase("customInterpreter")) {
                        // Loads under the CUSTOM type, matching the key save writes for custom
                        // interpreters.
                        interpreter = new PythonHelper.PythonVersion(value, PythonHelper.PythonVersionType.CUSTOM);
                    } else if (key.equalsIgnoreCase("numberOfCvFolds")) {
                        numberOfCvFolds = RtDataFormat.toNumberInt(value);
                    } else if (key.equalsIgnoreCase("topK")) {
                        topK = RtDataFormat.toNumberInt(value);
                    }
                }
            }
        }

        /**
         * A custom interpreter is saved under "customInterpreter" and any other under
         * "interpreter", so the custom type is kept across a save and load.
         */
        public void save(Element parent) {
            Element runtimeProps = XmlParserHelper.addElement(parent, "runtimeProperties");
            addProperty(runtimeProps, "method", method);
            addProperty(runtimeProps, "time", String.valueOf(time));
            addProperty(runtimeProps, "crossValidateAll", String.valueOf(crossValidateAll));
            addProperty(runtimeProps, "displayName", displayName);
            addProperty(runtimeProps, "metric", metric);
            addProperty(runtimeProps, "scriptFile", scriptFile);
            // An unset interpreter writes no property, so loading leaves it null.
            if (interpreter != null)
                addProperty(runtimeProps, interpreter.getType() == PythonHelper.PythonVersionType.CUSTOM ? "customInterpreter" : "interpreter", interpreter.getPath());
            addProperty(runtimeProps, "numberOfCvFolds", String.valueOf(numberOfCvFolds));
            addProperty(runtimeProps, "topK", String.valueOf(topK));
        }

        /**
         * Writes a "property" child with key and value attributes, the shape the Node constructor
         * reads.
         */
        private void addProperty(Element parent, String key, String value) {
            Element property = XmlParserHelper.addElement(parent, "property");
            property.setAttribute("key", key);
            property.setAttribute("value", value);
        }

        @Override
        public RuntimeSettings clone() {
            try {
                return (RuntimeSettings) super.clone();
            } catch (CloneNotSupportedException e) {
                // Unreachable in practice, because the class implements Cloneable.
                throw new AssertionError();
            }
        }
    }

    /**
     * SneakyThrows lets the FileNotFoundException and any IOException from reading escape without
     * a throws clause.
     */
    @SneakyThrows
    public static RtModel createRtModel(BasicAnalyse analyse, File modelFile, double confidenceLevel, boolean includeConfidence) {
        RtModel rtModel = new RtModel("ClassificationRuntime");
        RtModuleSetup rtModuleSetup = new RtModuleSetup("Base");
        rtModel.getModules().add(rtModuleSetup);

        // Checked before reading so the error names both the file and the analyse.
        if (!modelFile.exists()) {
            throw new FileNotFoundException("Cannot find " + modelFile.getName() + " for analyse: " + analyse.getName());
        }

        byte[] fileBytes = Files.readAllBytes(modelFile.toPath());
        // The whole file is read into memory and stored as one Base64 string parameter named
        // "model".
        String encodedModel = Base64.getEncoder().encodeToString(fileBytes);
        rtModuleSetup.add(new RtParameterString("model", encodedModel));
        rtModuleSetup.add(new RtParameterScalar("confidenceLevel", confidenceLevel));
        // The boolean travels as a scalar: 1.0 for true and 0.0 for false.
        rtModuleSetup.add(new RtParameterScalar("storeConfidence", includeConfidence ? 1.0 : 0.0));
        return rtModel;
    }
}

/*
 * Describes a runtime workflow and turns it into runtime variables. A workflow is built from a
 * source file, from identity strings, or from JSON through fromJSONworkflow, which fills
 * prediction mode, visualization directions, the child-object flag, mandatory parameters,
 * thumbnail, stream and object formats and the analysis tree. createVariables walks the stream
 * format's stream types and gives each variable an AnalyseVariableHolder, which later fetches that
 * stream's frame from a RuntimeWorkflowFrameStack. Descriptor tuples name the descriptor columns,
 * and createDescriptorAnalyseList maps them back to analyses and factors. The stream format must
 * be set before createVariables is called, and status metadata is delegated to an owned
 * StatusList.
 */
package se.telsatia.breeze.entry.application;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.backend.entry.RtPredictionMode;
import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.variable.RtBasicVariable;
import se.telsatia.breeze.common.realtime.variable.RtCategoryVariable;
import se.telsatia.breeze.common.realtime.variable.RtVariable;
import se.telsatia.breeze.common.realtime.variable.VariableHolder;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime.MandatoryRuntimeParameter;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaInterface;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RuntimeWorkflowFrameStack;
import se.telsatia.map.common.error.Logg;

public class RuntimeWorkflow extends RtWorkflow implements MetaInterface {

    /**
     * One tuple per descriptor column (analyse uid, descriptor uid, display name); the File
     * constructor fills it from the descriptor nodes of the analysis tree.
     */
    @Getter
    private final RuntimeObjectFormat.DescriptorTuples descriptors;
    /**
     * Object rows kept as a window by addObject, which shifts old rows out instead of growing once
     * the insert position is inside the list.
     */
    @Getter
    private final List<RuntimeObjectFormat.DescriptorValues> objectValues;
    /**
     * Kept as a single instance and merged in place by updateStatus, so the metadata getters
     * always read this object.
     */
    private final StatusList statusList;

    @Getter
    @Setter
    private RuntimeStreamFormat streamFormat;
    @Getter
    @Setter
    private RuntimeObjectFormat objectFormat;

    /**
     * Stays false unless the JSON carries IncludeChildObjects.
     */
    @Getter
    private boolean includeChildObjects;
    @Getter
    private boolean useCompressedReferences;

    /**
     * Replaced as a whole when the JSON has a Fields array; otherwise an empty list.
     */
    @Getter
    private List<MandatoryRuntimeParameter> runtimeParameters = new ArrayList<>();

    @Getter
    @Setter
    private BufferedImage thumbnail;
    /**
     * Built on the first getSmallThumbnail call and then reused, so later calls return the first
     * size requested.
     */
    private BufferedImage smallThumbnail;

    /**
     * The base class is constructed first so that getAnalyseTree can be read here; each descriptor
     * node yields one tuple in tree order.
     */
    public RuntimeWorkflow(File source) {
        super(source);

        this.descriptors = new RuntimeObjectFormat.DescriptorTuples();
        this.objectValues = new ArrayList<>();
        this.statusList = new StatusList();

        EvaluationTree workflow = getAnalyseTree();
        for (DescriptorTreeNode dn : workflow.getDescriptorNodes()) {
            RuntimeObjectFormat.DescriptorTuple tuple = new RuntimeObjectFormat.DescriptorTuple(dn.getAnalyseUid(),
                    dn.getUid(), dn.getAliasOrNodeString());
            descriptors.add(tuple);
        }
    }

    /**
     * Collections start empty; fromJSONworkflow uses this constructor and then fills the rest of
     * the state through setters.
     */
    public RuntimeWorkflow(String id, String name, String dateTime, String createdTimeStr, String createdBy) {
        super(id, name, dateTime, createdTimeStr, createdBy);

        this.descriptors = new RuntimeObjectFormat.DescriptorTuples();
        this.objectValues = new ArrayList<>();
        this.statusList = new StatusList();
    }

    /**
     * Leaves every field but the three collections at its default.
     */
    public RuntimeWorkflow() {
        this.descriptors = new RuntimeObjectFormat.DescriptorTuples();
        this.objectValues = new ArrayList<>();
        this.statusList = new StatusList();
    }

    /**
     * Parses the stored creation time with EntryData.format and re-renders it with
     * EntryData.viewformat; a parse failure is rethrown unchecked.
     */
    public String getViewCreatedDate() {
        try {
            return EntryData.viewformat.format(EntryData.format.parse(getCreatedTime()));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When the list is longer than insertPos, every element moves one slot left, dropping the
     * first, and the new row overwrites insertPos, so the size stays the same; otherwise the row
     * is appended and insertPos is ignored. Example: [a, b, c] with insertPos 2 and row d becomes
     * [b, c, c], then [b, c, d].
     */
    public void addObject(RuntimeObjectFormat.DescriptorValues objectTuple, int insertPos) {
        if (objectValues.size() > insertPos) {
            for (int i = 1; i < objectValues.size(); i++) {
                objectValues.set(i - 1, objectValues.get(i));
            }
            objectValues.set(insertPos, objectTuple);
        } else {
            objectValues.add(objectTuple);
        }
    }

    @Override
    public List<String> getSortedMetadataKeys() {
        return statusList.getSortedMetadataKeys();
    }

    @Override
    public String getMetaValue(String key) {
        return statusList.getMetaValue(key);
    }

    public void updateStatus(StatusList statusList) {
        this.statusList.update(statusList);
    }

    /**
     * Needs streamFormat to be set. A stream with an analysis gives a category variable for a
     * CategoryFactor or a range variable for a PropertyFactor (factor min and max, stream color
     * scale); a stream with any other factor gives nothing; a stream without an analysis gives a
     * basic variable bounded by its own MinMax.
     */
    public List<RtBasicVariable> createVariables() {
        List<RtBasicVariable> variables = new ArrayList<>();
        RtCategoryVariable catVar = null;
        int catIndex = 0;
        for (RuntimeStreamFormat.StreamType streamType : streamFormat.getStreamTypes()) {
            BasicAnalyse analyse = streamType.getAnalyse();
            Factor factor = streamType.getFactor();
            int index = streamType.getIndex();

            if (analyse != null) {
                if (factor instanceof CategoryFactor catFac) {
                    catVar = new RtCategoryVariable(new AnalyseVariableHolder(index, analyse), catFac,
                            descriptors.getFormattedName(analyse, factor), factor.getName(),
                            analyse.getModelMethod(), streamType.isObjectOnly(), catFac);
                    variables.add(catVar);
                    catIndex = index;
                } else if (factor instanceof PropertyFactor propFac) {
                    variables.add(new RtVariable(new AnalyseVariableHolder(index, analyse), propFac,
                            descriptors.getFormattedName(analyse, factor), factor.getName(), 0,
                            factor.getMin(), factor.getMax(), streamType.isObjectOnly(), streamFormat.getColorScale()));
                }
            } else {
                MinMax minMax = streamType.getMinMax();
                variables.add(new RtBasicVariable(new AnalyseVariableHolder(index, null), streamType.getName(),
                        minMax.min().floatValue(), minMax.max().floatValue()));
            }
        }

        // Second pass runs only when at least one category variable exists: every classification
        // analysis named by a descriptor but not yet covered is added as an object-only category
        // variable that reads catIndex's frame and passes the category factor of catVar's analysis
        // as its last argument.
        if (catVar != null) {
            // This is the stream index of the category variable. If the streams produced several
            // category variables, catVar is the last one created.
            int index = catIndex;
            for (RuntimeObjectFormat.DescriptorTuple tuple : descriptors) {
                RtAnalyse analyse = tuple.getRtAnalyse();
                // The check runs against the list being built, so a later descriptor tuple with an
                // analysis already added here is skipped as well.
                if (analyse != null && !hasAnalyse(variables, analyse)) {
                    if (analyse.getModelMethod().isClassification()) {
                        String name = tuple.getName();
                        String fName = analyse.getFactor().getName();
                        // Example: tuple name "Ripeness" with factor "Color" becomes "Ripeness
                        // (Color)"; when both are equal the tuple name is kept alone.
                        if (!name.equals(fName)) {
                            name = name + " (" + fName + ")";
                        }

                        variables.add(new RtCategoryVariable(new AnalyseVariableHolder(index, analyse),
                                analyse.getCategoryFactor(), name, analyse.getName(),
                                analyse.getModelMethod(), true, catVar.getAnalyse().getCategoryFactor()));
                    }
                }
            }
        }

        return variables;
    }

    /**
     * Matches by analysis uid; variables of plain streams have no analysis and never match.
     */
    private static boolean hasAnalyse(List<RtBasicVariable> variables, BasicAnalyse analyse) {
        for (RtBasicVariable variable : variables) {
            BasicAnalyse eAnaylse = variable.getAnalyse();
            if (eAnaylse != null && analyse.getUid().equals(eAnaylse.getUid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returnerar analys element för varje descriptor kolumn och null annars.
     */
    public List<AnalyseFactor> createDescriptorAnalyseList() {
        // The result has one entry per descriptor tuple, in the same order, with null wherever the
        // tuple's analyse id is not in the workflow's analyse list.
        List<AnalyseFactor> analyseList = new ArrayList<>();
        for (RuntimeObjectFormat.DescriptorTuple tuple : getDescriptors()) {
            BasicAnalyse analyse = getAnalyseList().byId(tuple.getAnalyseId());
            if (analyse != null) {
                Factor factor = analyse.getFactor(tuple.getFactorId());
                analyseList.add(new AnalyseFactor(analyse, factor));
            } else {
                analyseList.add(null);
            }
        }

        return analyseList;
    }

    public BufferedImage getSmallThumbnail(int w, int h) {
        if (smallThumbnail == null) {
            // The scaled image is computed from thumbnail once; a later setThumbnail does not
            // refresh it.
            smallThumbnail = ImageHelper.getScaledImage(thumbnail, w, h, null);
        }
        return smallThumbnail;
    }

    public static RuntimeWorkflow fromJSON(String json) {
        return fromJSONworkflow(new JSONObject(json));
    }

    /**
     * Id, Name, Description, CreatedTime and CreatedBy are read with getString, so a missing key
     * throws a JSONException before any other field is read.
     */
    public static RuntimeWorkflow fromJSONworkflow(JSONObject jsonWorkflow) {
        if (BufferedTcpStream.PrintDebug) {
            Logg.debug(jsonWorkflow.toString(2));
        }

        RuntimeWorkflow workflow = new RuntimeWorkflow(
                jsonWorkflow.getString("Id"),
                jsonWorkflow.getString("Name"),
                jsonWorkflow.getString("Description"),
                jsonWorkflow.getString("CreatedTime"),
                jsonWorkflow.getString("CreatedBy")
        );

        // A Settings object takes precedence; otherwise, when PredictionMode is present, the whole
        // workflow object is handed to RtPredictionMode.
        if (jsonWorkflow.has("Settings")) {
            JSONObject settings = (JSONObject) jsonWorkflow.get("Settings");
            workflow.setPredictionMode(new RtPredictionMode(settings));
        } else if (jsonWorkflow.has("PredictionMode")) {
            workflow.setPredictionMode(new RtPredictionMode(jsonWorkflow));
        }

        // Each direction falls back to its own default (vertical, right, up) when its key is
        // missing; without a Visualization object the three fields keep their prior values.
        if (jsonWorkflow.has("Visualization")) {
            JSONObject visualization = (JSONObject) jsonWorkflow.get("Visualization");
            workflow.direction = visualization.optString("Direction", "vertical");
            workflow.horizontalDirection = visualization.optString("HorizontalDirection", "right");
            workflow.verticalDirection = visualization.optString("VerticalDirection", "up");
        }

        if (jsonWorkflow.has("IncludeChildObjects")) {
            workflow.setIncludeChildObjects(jsonWorkflow.getBoolean("IncludeChildObjects"));
        }

        if (jsonWorkflow.has("Fields")) {
            JSONArray fieldsArray = jsonWorkflow.getJSONArray("Fields");
            List<MandatoryRuntimeParameter> params = new ArrayList<>();
            // Each field supplies its name, value narrowed to float and unit; the three other
            // numeric arguments are passed as zero.
            for (int j = 0; j < fieldsArray.length(); j++) {
                JSONObject field = (JSONObject) fieldsArray.get(j);
                params.add(new MandatoryRuntimeParameter(field.getString("Name"),
                        0.0f, 0.0f, 0.0f, (float) field.getDouble("Value"), field.getString("Unit")));
            }
            workflow.setRuntimeParameters(params);
        }

        // A JSON null thumbnail leaves the thumbnail unset, so getSmallThumbnail then scales a
        // null image.
        if (jsonWorkflow.has("Thumbnail") && !jsonWorkflow.isNull("Thumbnail")) {
            workflow.setThumbnail(ImageHelper.base64StringToImg(jsonWorkflow.getString("Thumbnail")));
        }

        // Both formats receive the JSON and this partly built workflow, after the settings above
        // have been applied.
        workflow.setStreamFormat(new RuntimeStreamFormat(jsonWorkflow, workflow));
        workflow.setObjectFormat(new RuntimeObjectFormat(jsonWorkflow, workflow));

        if (jsonWorkflow.has("AnalyseTree")) {
            EvaluationTree analyseTree = new EvaluationTree();
            // The root is parsed with no parent, and children are attached recursively in JSON
            // order.
            analyseTree.setRoot(parseAnalyseTree(jsonWorkflow.getJSONObject("AnalyseTree"), null));
            workflow.setAnalyseTree(analyseTree);
        }

        return workflow;
    }

    private void setRuntimeParameters(List<MandatoryRuntimeParameter> runtimeParameters) {
        this.runtimeParameters = runtimeParameters;
    }

    private void setIncludeChildObjects(boolean includeChildObjects) {
        this.includeChildObjects = includeChildObjects;
    }

    /**
     * Builds the node from its function name, then applies alias, id, parameter values and
     * descriptor index before descending; Params and Nodes are required arrays, so a missing one
     * throws.
     */
    private static FunctionTreeNode parseAnalyseTree(JSONObject jsonNode, FunctionTreeNode parent) {
        FunctionTreeNode node = FunctionHelper.createDefaultFunction(jsonNode.getString("Name"));

        // An empty alias string is treated like a null one and leaves the node's default alias.
        if (!jsonNode.isNull("Alias")) {
            String alias = jsonNode.getString("Alias");
            if (!alias.isEmpty()) {
                node.setAlias(alias);
            }
        }

        // The id is applied only to node types that carry one; other nodes ignore it.
        if (!jsonNode.isNull("Id")) {
            String id = jsonNode.getString("Id");
            if (id != null && node instanceof FunctionTreeNodeWithId) {
                ((FunctionTreeNodeWithId) node).setUid(id);
            }
        }

        AbstractBreezeFunction function = node.getFunction();

        JSONArray params = jsonNode.getJSONArray("Params");
        for (Iterator<Object> it = params.iterator(); it.hasNext(); ) {
            JSONObject jsonParam = (JSONObject) it.next();
            FunctionParameter parameter = function.getParameterByName(jsonParam.getString("Name"));
            // Parameters whose name the function does not define are skipped without error.
            if (parameter != null) {
                parameter.setValueStr(jsonParam.getString("Value"));

                if (parameter instanceof ExpressionParameter ep) {
                    List<ExpressionParameter.Expression> expressions = ep.getExpressionLists();
                    // With exactly one expression its text is synced to the new value string; with
                    // none or several the expressions are left as setValueStr left them.
                    if (expressions.size() == 1) {
                        expressions.getFirst().set(parameter.getValueStr());
                    }
                }
            }
        }

        if (node instanceof DescriptorTreeNode dn) {
            // Descriptor nodes require an integer Index key; getInt throws when it is missing.
            dn.setIndex(jsonNode.getInt("Index"));
        }

        JSONArray nodes = jsonNode.getJSONArray("Nodes");
        for (Iterator<Object> it = nodes.iterator(); it.hasNext(); ) {
            JSONObject jsonChildNode = (JSONObject) it.next();
            FunctionTreeNode childNode = parseAnalyseTree(jsonChildNode, node);
            node.addChild(childNode);
        }

        return node;
    }

    /**
     * Links a variable to its stream: getResultFrame returns the frame at this stream index from
     * the stack, and analyse is null for streams without an analysis.
     */
    public static class AnalyseVariableHolder implements VariableHolder<RuntimeWorkflowFrameStack> {
        private final int index;
        private final BasicAnalyse analyse;

        public AnalyseVariableHolder(int index, BasicAnalyse analyse) {
            this.index = index;
            this.analyse = analyse;
        }

        @Override
        public Frame getResultFrame(RuntimeWorkflowFrameStack stack) {
            return stack.getFrame(index);
        }

        @Override
        public BasicAnalyse getAnalyse() {
            return analyse;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public boolean isRuntime() {
            return true;
        }
    }

    /**
     * isClassification reads the analysis's model method, so it needs a non-null analysis.
     */
    public record AnalyseFactor(BasicAnalyse analyse, Factor factor) {
        public boolean isClassification() {
            return analyse.getModelMethod().isClassification();
        }
    }
}

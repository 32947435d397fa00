/*
 * Base class for a function placed in a function tree. Subclasses register output names and
 * priority-ordered parameters, and this class builds identity, display text, tooltips, XML
 * persistence and copies from those registrations. Parameter order matters throughout: equals
 * compares parameters by index, and clone copies them by index into a fresh instance from the
 * info, so every instance of a function must build its parameters in the same order. The owning
 * Workflow is found by walking from the attached node up through root, tree, tree list and map,
 * and is cached once found.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseFactorParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AnalyseParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class AbstractBreezeFunction implements AnalyseFactorParameter.AnalyseInterface {
    /**
     * Each constant carries a color string for display; None is the only constant for which show()
     * returns false.
     */
    public enum ResultType {
        None("#66ABD2"),
        ModelStatistics("#66ABD2"),
        Spatial("#EDB77D"),
        Numeric("#66ABD2");

        private final String colorString;

        ResultType(String colorString) {
            this.colorString = colorString;
        }

        public boolean show() {
            return !equals(None);
        }

        public Color getColor() {
            return RtPerfectSpread.getColorFromString(colorString);
        }

        public String getColorString() {
            return colorString;
        }
    }

    /**
     * Kept ordered by descending priority, with equal priorities in insertion order; indexes into
     * this list are what equals, clone and getParameterByIndex rely on.
     */
    private final List<FunctionParameter> parameterList = new ArrayList<>();
    /**
     * Position in this list is the output index used by getOutputName, getOutputString and
     * getIndexFromType.
     */
    private final List<String> outputList = new ArrayList<>();
    private final AbstractBreezeFunctionInfo info;
    private FunctionTreeNodeWithId node;
    /**
     * Filled lazily by getWorkflow; a null lookup is not remembered, so it is retried on the next
     * call.
     */
    private Workflow workflowCache;

    public AbstractBreezeFunction(AbstractBreezeFunctionInfo info) {
        this.info = info;
    }

    //
    // Function methods for this to inherit from
    //

    public void addOutput(String... name) {
        Collections.addAll(outputList, name);
    }

    public void addParameter(FunctionParameter parameter) {
        addParameter(parameter, 0);
    }

    /**
     * Inserts before the first parameter with a lower priority. Example: priorities [5,0] plus a
     * new 3 gives index 1 and [5,3,0], while a new 0 goes to index 2 after the existing 0.
     */
    public void addParameter(FunctionParameter parameter, int priority) {
        parameterList.add(getPriorityStart(priority), parameter);
        parameter.setPriority(priority);
    }

    /**
     * Returns the list size when no existing parameter has a lower priority, which appends the new
     * one.
     */
    private int getPriorityStart(int priority) {
        for (int p = 0; p < parameterList.size(); p++) {
            if (parameterList.get(p).getPriority() < priority) {
                return p;
            }
        }
        return parameterList.size();
    }

    /**
     * The info decides the node class, and the node is linked back to this function instance.
     */
    public FunctionTreeNode createNode() {
        FunctionTreeNode functionTreeNode = info.createNode();
        functionTreeNode.setFunction(this);
        return functionTreeNode;
    }

    //
    // Function methods that do not need to override
    //

    public boolean equals(Object o) {
        // Two functions are equal when they have the same short name, the same parameter count,
        // and equal value hash codes at every index. Only the hash codes are compared, not the
        // values themselves.
        if (!(o instanceof AbstractBreezeFunction)) {
            return false;
        }
        AbstractBreezeFunction other = (AbstractBreezeFunction) o;
        if (!info.getShortName().equals(other.info.getShortName())
                || parameterList.size() != other.parameterList.size()) {
            return false;
        }
        for (int i = 0; i < parameterList.size(); i++) {
            if (parameterList.get(i).getValueHashCode()
                    != other.parameterList.get(i).getValueHashCode()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from the short-name hash and multiplies in every non-zero value hash, so a zero hash
     * cannot wipe out the product. Functions that are equal under equals share the name and every
     * per-index hash, so they produce the same product.
     */
    public int hashCode() {
        int h = info.getShortName().hashCode();
        for (FunctionParameter parameter : parameterList) {
            int valueHash = parameter.getValueHashCode();
            if (valueHash != 0) {
                h *= valueHash;
            }
        }
        return h;
    }

    /**
     * The match ignores case, and an unknown name returns 0, which cannot be told apart from a
     * match on the first output.
     */
    public short getIndexFromType(String outputName) {
        String[] outputs = getOutputs();
        for (short index = 0; index < outputs.length; index++) {
            if (outputs[index].equalsIgnoreCase(outputName)) {
                return index;
            }
        }
        return 0;
    }

    public AbstractBreezeFunctionInfo getInfo() {
        return info;
    }

    public String getName() {
        return getInfo().toString();
    }

    public Object getNameParam() {
        return toString();
    }

    /**
     * A null array, a negative index or an index past the end falls back to the info's short name.
     */
    public String getOutputName(int outputValue) {
        String[] outputs = getOutputs();
        if (outputs != null && outputValue >= 0 && outputValue < outputs.length) {
            return outputs[outputValue];
        }
        return info.getShortName();
    }

    /**
     * Builds "output=p1,p2"; with no parameters only the output name is returned, with no "=".
     */
    public String getNodeString(FunctionTreeNode node, int outputValue,
                                FunctionTreeNode.TextType type) {
        StringBuilder returnName = new StringBuilder();
        returnName.append(getOutputName(outputValue));
        List<FunctionParameter> parameters = getParameterList();
        if (!parameters.isEmpty()) {
            returnName.append("=");
        }
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                returnName.append(",");
            }
            FunctionParameter param = parameters.get(i);
            returnName.append(param.getNodeString());
        }
        return returnName.toString();
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this function's outputs.
     */
    public List<String> getOutputList() {
        return outputList;
    }

    public String[] getOutputs() {
        return outputList.toArray(new String[] {});
    }

    /**
     * An index at or past the end yields "NA" instead of throwing.
     */
    public String getOutputString(int outputIndex) {
        if (outputIndex < outputList.size()) {
            return outputList.get(outputIndex);
        }
        return "NA";
    }

    public FunctionParameter getParameterByIndex(int index) {
        return parameterList.get(index);
    }

    /**
     * Checks the current name and the backward-compatibility name, both ignoring case; the first
     * match in priority order wins, and null means no match.
     */
    public FunctionParameter getParameterByName(String name) {
        for (FunctionParameter parameter : parameterList) {
            if (parameter.getName().equalsIgnoreCase(name)
                    || parameter.getBackwardCompatibilityName().equalsIgnoreCase(name)) {
                return parameter;
            }
        }
        return null;
    }

    public List<FunctionParameter> getParameterList() {
        return parameterList;
    }

    public String getUnformattedValue(float value, int valueType, int decimals) {
        return getStringValue(value, valueType, decimals);
    }

    public String getStringValue(float value, int valueType, int decimals) {
        return RtDataFormat.toString(value, decimals, false);
    }

    public boolean isDescriptor() {
        return info.isDescriptor();
    }

    /**
     * Each "param" child is routed to the parameter named in it. Unknown names are skipped, and
     * parameters absent from the XML keep their current values.
     */
    public void parse(Node parentNode) {
        List<Node> paramList = XmlParserHelper.getNodeList(parentNode, "param", null);
        if (paramList != null) {
            for (Node paramNode : paramList) {
                FunctionParameter functionParameter =
                        getParameterByName(XmlParserHelper.getName(paramNode));
                if (functionParameter != null) {
                    functionParameter.parse(paramNode);
                }
            }
        }
    }

    /**
     * Writes the type attribute from the info's toString, then lets every parameter write itself
     * onto the same element.
     */
    public void save(Element parentNode) {
        Element e = parentNode;
        e.setAttribute("type", getName());
        for (FunctionParameter param : getParameterList()) {
            param.save(parentNode);
        }
    }

    public boolean supportCache() {
        return false;
    }

    /**
     * Appends to the caller's buffer using "@" as a line separator. Parameters whose toString is
     * empty, and parameters not visible for the node, are skipped. Analysis parameters also add
     * the method, the rating when one exists, and, for runtime methods, the first algorithm read
     * from the setup XML.
     */
    public void addToolTipText(Workflow workflow, FunctionTreeNode functionTreeNode,
                               StringBuffer sb) {
        if (isDescriptor()) {
            sb.append("Descriptor = ");
        } else if (info.isSegmentation()) {
            sb.append("Segmentation = ");
        }
        // The description is added only when a heading was written or the caller passed a
        // non-empty buffer.
        if (sb.length() > 0) {
            sb.append(getInfo().getDescription());
        }
        List<FunctionParameter> filteredList =
                parameterList.stream().filter(p -> !p.toString().isEmpty()).collect(Collectors.toList());
        for (FunctionParameter functionParameter : filteredList) {
            if (!functionParameter.isVisible(functionTreeNode)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("@");
            }
            // abbreviate caps each formatted value at 100 characters, counting the trailing
            // ellipsis.
            sb.append(StringUtils.abbreviate(functionParameter.format(workflow, functionTreeNode),
                    100));

            if (functionParameter instanceof AnalyseParameter) {
                AnalyseParameter analyseParameter = (AnalyseParameter) functionParameter;
                BasicAnalyse analyse = analyseParameter.getAnalyse();
                if (analyse != null) {
                    BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
                    sb.append("@Method = ");
                    sb.append(modelMethod.getMethod());
                    String formatedRating = analyse.getFormatedRating();
                    if (formatedRating != null) {
                        sb.append("@Rating = ");
                        sb.append(formatedRating);
                    }
                    if (analyse instanceof Analyse && modelMethod.isRuntime()) {
                        Node setupNode = ((Analyse) analyse).getSetupXmlNode();
                        if (setupNode != null) {
                            // The setup XML is parsed again every time the tooltip is built.
                            AbstractRuntimeModel.RuntimeResultList runtimeResultList =
                                    new AbstractRuntimeModel.RuntimeResultList(setupNode);
                            if (runtimeResultList.results.size() > 0) {
                                AbstractRuntimeModel.RuntimeResult runtimeResult = runtimeResultList.results.get(0);
                                sb.append("@Algorithm = ");
                                sb.append(runtimeResult.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Produces the info name followed by "@" and each parameter's text in priority order.
     */
    public String toString() {
        StringBuilder name = new StringBuilder(getInfo().toString());
        for (FunctionParameter parameter : parameterList) {
            name.append("@").append(parameter.toString());
        }
        return name.toString();
    }

    /**
     * Relies on info.createFunction building parameters in the same index order as this instance.
     * Only parameter values are copied here.
     */
    public AbstractBreezeFunction clone() {
        AbstractBreezeFunction newInstance = info.createFunction();
        for (int i = 0; i < parameterList.size(); i++) {
            FunctionParameter oldParameter = parameterList.get(i);
            FunctionParameter newParameter = newInstance.getParameterByIndex(i);
            newParameter.copy(oldParameter);
        }
        return newInstance;
    }

    public String getShapeType() {
        return "descriptor";
    }

    /**
     * The type is given per output index and drives colour and visibility through ResultType.
     */
    public abstract ResultType getResultType(int index);

    public boolean hasThumbnail(int index) {
        return false;
    }

    public String getUnit(FunctionTreeNode node, int index) {
        return null;
    }

    /**
     * Returns the group enum's name, or null for ungrouped functions.
     */
    public String getGroup() {
        AbstractCardInfo.GroupType group = getInfo().getGroup();
        if (group != null) {
            return group.name();
        }
        return null;
    }

    public MinMax getMinMax(int index) {
        return null;
    }

    public void setNode(FunctionTreeNodeWithId node) {
        this.node = node;
    }

    public FunctionTreeNodeWithId getNode() {
        return node;
    }

    /**
     * Returns null when no workflow can be found, while getStudyName returns an empty string in
     * the same case.
     */
    public String getStudyId() {
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            return workflow.getUid();
        }
        return null;
    }

    public String getStudyName() {
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            return workflow.getName();
        }
        return "";
    }

    public Workflow getWorkflow() {
        if (workflowCache == null) {
            workflowCache = getWorkflowFromNode(this.node);
            return workflowCache;
        } else {
            return workflowCache;
        }
    }

    /**
     * Walks node, root, tree, tree list, then map; any missing link returns null.
     */
    public static Workflow getWorkflowFromNode(FunctionTreeNode functionTreeNode) {
        if (functionTreeNode != null) {
            FunctionTreeNode root = functionTreeNode.getRoot();
            if (root != null) {
                AbstractFunctionTree abstractFunctionTree = root.getTree();
                if (abstractFunctionTree != null) {
                    FunctionTreeList parent = abstractFunctionTree.getParent();
                    if (parent != null) {
                        FunctionTreeListMap functionTreeListMap = parent.getParent();
                        if (functionTreeListMap != null) {
                            return functionTreeListMap.getWorkflow();
                        }
                    }
                }
            }
        }
        return null;
    }

    public List<ModelProperties.TransformationProperties> getTransformations() {
        return null;
    }

    public List<AdditionalFactor> getAdditionalFactors() {
        return null;
    }

    public boolean showOutputs() {
        return true;
    }

    public boolean isVisible(int column) {
        return true;
    }

    // analyse, factor and factors methods
    public String getAnalyseUid() {
        BasicAnalyse analyse = getAnalyse();
        if (analyse != null) {
            return analyse.getUid();
        }
        return null;
    }

    public BasicAnalyse getAnalyse() {
        return null;
    }

    public Factor getFactor(int index) {
        return null;
    }

    public String getFactorUid(int index) {
        Factor factor = getFactor(index);
        if (factor != null) {
            return factor.getUid();
        }
        return null;
    }

    /**
     * Defaults to the same factor as getFactor for the index.
     */
    public Factor getVisualizationFactor(int index) {
        return getFactor(index);
    }

    public boolean showInTable() {
        return true;
    }

    public void preRequisiteRuntimeExport(BreezeProgress progress) {
    }

    public boolean changeHierarchical(FunctionParameter functionParameter) {
        return true;
    }

    /**
     * The message puts the function description between blank lines, followed by "Cause:" and the
     * given text.
     */
    public static class MethodException extends RuntimeException {
        public MethodException(AbstractBreezeFunction breezeFunction, String message) {
            super("\n\n" + breezeFunction.getInfo().getDescription() + "\n\nCause: " + message);
        }
    }

}

/*
 * Tree node that binds one output of a descriptor function to a position in an analysis tree. It
 * computes that output for a sample, stores it under the node's uid and reads it back for
 * evaluation. It also acts as a factor, so descriptor values can be used like other sample
 * variables. The function and the output index travel together: setFunction binds the function to
 * the node and resets the index, parse reads the index from the "output" attribute, and save
 * writes it back.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtFramesAndRefs;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.DescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.ConnectionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.image.RtObjectValues;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class DescriptorTreeNode extends FunctionTreeNodeWithId implements FactorOrDescriptor {
    /**
     * Bound to this node by setFunction and clone; parse, save, getNodeString and getUnit use it
     * without a null check.
     */
    private AbstractBreezeFunction function;
    /**
     * Which element of the function's result array this node reports. save, addToolTipText and
     * toString handle an output only when the index is 0 or more.
     */
    private int index;

    public DescriptorTreeNode(String uid) {
        super(uid);
    }

    public DescriptorTreeNode() {
        super();
    }

    @Override
    public void calculateDescriptors(BreezeProgress breezeProgress,
                                     HashMap<AbstractBreezeFunction, float[]> results,
                                     DescriptorInterface sampleOrGroup,
                                     RtFramesAndRefs refs, RtSpatialObject spatialObject) {
        AbstractDescriptor descriptor = (AbstractDescriptor) function;

        // Children descriptors / inputs must be resolved before the functions of the input descriptors can be executed.
        boolean childDescriptorsAreInput = descriptor.childDescriptorsAreInput();
        // When children are inputs they are computed first, so their values exist before perform
        // reads them. Otherwise they run after this node (see the end of the method).
        if (childDescriptorsAreInput) {
            super.calculateDescriptors(breezeProgress, results, sampleOrGroup, refs, spatialObject);
        }

        FunctionResult functionResult = sampleOrGroup.getFunctionResult(getUid());
        // The result object is created once per sample and uid, and later runs reuse it and only
        // overwrite its value.
        if (functionResult == null) {
            functionResult = new FunctionResult(this);
            sampleOrGroup.putFunctionResult(getUid(), functionResult);
        }

        float[] result = results.get(descriptor);
        // The results map caches each function's full output array for this call. If it already
        // holds a result for this descriptor, perform is skipped and only this node's index is
        // read.
        if (result == null) {
            result = descriptor.perform(breezeProgress, this, sampleOrGroup, refs, spatialObject);
            results.put(descriptor, result);
        }
        if (result != null) {
            // Picks this node's output, for example index 1 of {4.0, 7.5} gives 7.5. A null result
            // leaves any earlier value unchanged.
            functionResult.setValue(result[index]);
        }

        // These are not inputs to this function, but might instead be dependent on the function.
        if (!childDescriptorsAreInput) {
            super.calculateDescriptors(breezeProgress, results, sampleOrGroup, refs, spatialObject);
        }
    }

    @Override
    public String getAliasOrNodeString(TextType textType) {
        if (function instanceof AddParameter.AddFunctionWithAliasInterface addFunction) {
            String rootAlias = addFunction.getRootAlias(this);

            String nodeString = function.getNodeString(this, index, textType);
            // Normal text uses the root alias when there is one and adds a count of included
            // nodes, for example alias "Mean" with 2 included gives "Mean (+2)". Other text types
            // ignore the alias.
            if (textType.equals(TextType.Normal)) {
                String res = rootAlias != null ? rootAlias : nodeString;
                int n = AddParameter.AddNodeList.getNumberIncluded(this, addFunction);
                if (n > 0) {
                    return res + " (+" + n + ")";
                } else {
                    return res;
                }
            }
            return nodeString;
        }
        return super.getAliasOrNodeString(textType);
    }

    @Override
    public DescriptorTreeNode clone(boolean clone) {
        DescriptorTreeNode node = (DescriptorTreeNode) super.clone(clone);
        if (function != null) {
            // The copied function is bound to the new node, so the clone never refers back to the
            // original node.
            node.function = function.clone();
            node.function.setNode(node);
        }
        return node;
    }

    @Override
    public double evaluate(DescriptorInterface sample) {
        // A sample with no stored result for this uid evaluates to 0.
        return getValue(sample);
    }

    @Override
    public void getDescriptors(List<DescriptorTreeNode> descriptors) {
        // Hierarchy connection descriptors, meaning those whose connection type is not visible,
        // are left out of the list, but their subtree is still searched.
        if (!isHieararchyConnectionDescriptor()) {
            descriptors.add(this);
        }

        super.getDescriptors(descriptors);
    }

    public boolean isHieararchyConnectionDescriptor() {
        return !ConnectionDescriptor.getHieararchyConnectionDescriptorType(this).isVisible();
    }

    @Override
    public AbstractBreezeFunction getFunction() {
        return function;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public String getUnit() {
        return function.getUnit(this, index);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String getNodeString(TextType textType) {
        return function.getNodeString(this, index, textType);
    }

    @Override
    public String getShapeType() {
        if (function != null) {
            // Only spatial results get a separate shape; every other result type is drawn as a
            // plain descriptor.
            return switch (getResultType()) {
                case None -> "descriptor";
                case Numeric -> "descriptor";
                case ModelStatistics -> "descriptor";
                case Spatial -> "descriptor_spatial";
            };
        }

        return "descriptor";
    }

    public AbstractBreezeFunction.ResultType getResultType() {
        return function.getResultType(index);
    }

    public String getType() {
        if (function != null) {
            return function.getName();
        }

        return null;
    }

    private float getValue(DescriptorInterface sampleOrGroup) {
        FunctionResult functionResult = sampleOrGroup.getFunctionResult(getUid());
        if (functionResult != null) {
            return functionResult.getValue();
        }

        return 0.0f;
    }

    @Override
    public void parse(Node element) {
        super.parse(element);

        String keyText = XmlParserHelper.getAttribute(element, "output");
        if (keyText != null) {
            // This runs after super.parse, and setFunction resets the index to 0, so the function
            // must be set before parsing and not replaced afterwards.
            index = function.getIndexFromType(keyText);
        }

        function.parse(element);
    }

    @Override
    public Node save(Node parentElement) {
        Element element = (Element) super.save(parentElement);
        function.save(element);

        // A negative index writes no "output" attribute, and on reload the index then stays at the
        // value setFunction gave it.
        if (index >= 0) {
            XmlParserHelper.setAttribute(element,"output", function.getOutputString(index));
        }

        return element;
    }

    @Override
    public void setFunction(AbstractBreezeFunction function) {
        this.function = function;
        function.setNode(this);
        // Every new function starts at its first output.
        index = 0;
    }

    @Override
    public void addToolTipText(Workflow workflow, StringBuffer toolTipData) {
        if (function != null && index >= 0) {
            function.addToolTipText(workflow, this, toolTipData);

            String[] outputs = function.getOutputs();
            if (outputs != null && outputs.length>1) {
                // A non-empty output key is shown; otherwise the output's plain name is used.
                String keyText = function.getOutputString(index);
                if (keyText.length() > 0) {
                    toolTipData.append("@Output = " + keyText);
                } else if (outputs != null) {
                    toolTipData.append("@Output = " + outputs[index]);
                }
            }
        }
    }

    @Override
    public String toString() {
        if (function != null) {
            if (index >= 0) {
                // Produces "name@key", or "name@output" when the key is empty, or just the
                // function's name when the index is negative.
                String keyText = function.getOutputString(index);

                if (keyText.length() > 0) {
                    return function.toString() + "@" + keyText;
                } else {
                    String[] outputs = function.getOutputs();
                    if (outputs != null) {
                        return function.toString() + "@" + outputs[index];
                    }
                }
            }

            return function.toString();
        }

        return super.toString();
    }

    /**
     * Is it the same analyse as the parent
     */
    public boolean hasParentSimilarAnalyse() {
        if (getParent() instanceof DescriptorTreeNode descriptorTreeNode) {
            String a1 = descriptorTreeNode.getAnalyseUid();
            String a2 = getAnalyseUid();
            // False when the parent is not a descriptor node or has no analysis uid.
            return a1 != null && a1.equals(a2);
        }
        return false;
    }

    public String getSummaryViewGroupName() {
        return getFunction().getGroup();
    }

    public boolean equalAnalyseAndFactor(String analyseUid, String factorUid, AdditionalFactor additionalFactor) {
        final String nodeAnalyseUid = getAnalyseUid();

        // A node with no analysis uid matches any analysis; only a defined uid can reject one.
        if (nodeAnalyseUid != null && !nodeAnalyseUid.equals(analyseUid)) {
            return false;
        } // Only check if we have a defined value

        // An additional factor takes the place of the node's own factor uid in the comparison, so
        // analysis "A" with additional factor uid "f2" matches factorUid "f2" even if the node
        // holds "f1".
        if (additionalFactor != null) {
            return additionalFactor.getUid().equals(factorUid);
        }
        String nodeFactorUid = getFactorUid();

        return nodeFactorUid != null && nodeFactorUid.equals(factorUid);
    }

    public void addObjectModes(Set<RtObjectValues.ObjectMode> objectModes) {
        if (function instanceof SpatialDescriptor) {
            // The index is used as a position in SpatialDescriptor.Unit.values(), so for spatial
            // functions it must fall within the number of units.
            if (SpatialDescriptor.Unit.values()[index].requireRadius()) {
                objectModes.add(RtObjectValues.ObjectMode.Radius);
            }

            if (SpatialDescriptor.Unit.values()[index].requireRotation()) {
                objectModes.add(RtObjectValues.ObjectMode.Rotation);
            }

            if (SpatialDescriptor.Unit.values()[index].requireBorder()) {
                objectModes.add(RtObjectValues.ObjectMode.Border);
            }
        }
    }

    /* Factor functions */

    @Override
    public String getName() {
        return getAliasOrNodeString();
    }

    @Override
    public Float getValue(BasicSample sample) {
        // Returns null, not 0, when the sample has no value for this node, so factor users can
        // tell a missing value apart from a zero.
        if (sample.getDescriptorHolder().hasDescriptorValue(this)) {
            return sample.getDescriptorValue(this);
        }

        return null;
    }

    @Override
    public String getOrigUid() {
        return getUid();
    }

    @Override
    public Factor cloneKeepId() {
        // The copy keeps the node's uid and display name, so it refers to the same values under
        // the factor interface.
        return new PropertyFactor(getName(), getUid(), "");
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        if (function != null) {
            return function.getAdditionalFactors();
        }
        // Null when no function is bound, not an empty list.
        return null;
    }

    public DescriptorTreeNode getHierarchyNode(Sample sample, boolean fixedSample) {
        return PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult.getHierarchyNode(this,sample, fixedSample);
    }
}

/*
 * Stores the function results of one descriptor object, keyed by the uid of each tree node, and
 * saves or restores them as XML. On parsing, each stored id is resolved against the tree list.
 * Train/test, model data and hierarchical quantification nodes get their own result types, but
 * only when the owner is a Sample. hasResultForAllDescriptors checks that an evaluation tree is
 * fully computed.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.TreeListInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.ModelDataDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.sample.Sample;

public class DescriptorHolder {

    /**
     * One result per node uid; putting a result under an existing uid replaces the old one.
     */
    private final HashMap<String, FunctionResult> hashMap = new HashMap<>();
    /**
     * The owning object; parseResults only uses it to test whether it is a Sample and to pass it
     * to specialised results.
     */
    private final DescriptorInterface descriptor;

    public DescriptorHolder(DescriptorInterface descriptor) {
        this.descriptor = descriptor;
    }    

    public float getDescriptorValue(DescriptorTreeNode node) {
        FunctionResult functionResult = this.hashMap.get(node.getUid());
        if (functionResult != null) {
            return functionResult.getValue();
        }
        // Returns 0 both for a missing result and for a stored value of 0; use hasDescriptorValue
        // to tell them apart.
        return 0f;
    }

    public boolean hasDescriptorValue(DescriptorTreeNode node) {
        // Checks only that the key exists, so a uid stored with a null result also counts.
        return this.hashMap.containsKey(node.getUid());
    }

    public FunctionResult getFunctionResult(String uid) {
        return this.hashMap.get(uid);
    }

    public void putFunctionResult(String uid, FunctionResult fr) {
        this.hashMap.put(uid, fr);
    }

    public Set<Map.Entry<String, FunctionResult>> entrySet() {
        // The returned set is backed by the map, so removing entries through it removes them from
        // the holder.
        return this.hashMap.entrySet();
    }

    public boolean isEmpty() {
        return this.hashMap.isEmpty();
    }

    public void writeResults(Node parentNode) {

        // A "values" element is written even when the holder is empty; entries come out in HashMap
        // order, which is not specified.
        Element valuesElement = XmlParserHelper.addElement(parentNode, "values");
        for (FunctionResult functionResult : hashMap.values()) {
            functionResult.writeXmlNode(valuesElement);
        }
    }

    public void parseResults(Node parentNode, TreeListInterface treeList) {
        Node valuesNode = XmlParserHelper.getNode(parentNode, "values", null);
        if (valuesNode != null) {
            // Parsed entries are added to whatever the map already holds, because the map is not
            // cleared first.
            for (Node xmlNode : XmlParserHelper.getNodeList(valuesNode, "value", null)) {
                String id = XmlParserHelper.getId(xmlNode);
                Object byUid = treeList.getTreeNodeById(id);
                // Ids that are not found in the tree, or that belong to a node other than a
                // DescriptorTreeNode, are skipped without error.
                if (byUid != null && byUid instanceof DescriptorTreeNode) {
                    DescriptorTreeNode node = (DescriptorTreeNode) byUid;
                    // The checks run in order: train/test first, then model data, then
                    // hierarchical quantification. An owner that is not a Sample always gets a
                    // plain FunctionResult.
                    if (node.getFunction() instanceof TrainTestDescriptor && descriptor instanceof Sample) {
                        this.putFunctionResult(id, new TrainTestDescriptor.TrainTestFunctionResult(node, xmlNode, (Sample) descriptor));
                    } else if (node.getFunction() instanceof ModelDataDescriptor && descriptor instanceof Sample) {
                        this.putFunctionResult(id, new ModelDataDescriptor.ModelDataFunctionResult(node, xmlNode, (Sample) descriptor));
                    } else if (PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult.isHierarchical(node) && descriptor instanceof Sample) {
                        this.putFunctionResult(id, new PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult(node, xmlNode, (Sample) descriptor));
                    } else {
                        this.putFunctionResult(id, new FunctionResult(node, xmlNode));
                    }
                }
            }
        }
    }

    public boolean hasResultForAllDescriptors(EvaluationTree evaluationTree) {
        for (DescriptorTreeNode node : evaluationTree.getDescriptorNodes()) {
            FunctionResult functionResult = getFunctionResult(node.getUid());
            // A result that is absent or marked missing fails the check at once; an evaluation
            // tree with no descriptor nodes passes.
            if (functionResult == null || functionResult.isMissing()) {
                return false;
            }
        }

        return true;
    }

    public void clear() {
        this.hashMap.clear();
    }

}

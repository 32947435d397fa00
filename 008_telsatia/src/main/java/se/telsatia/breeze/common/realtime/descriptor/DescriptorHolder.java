/*
 * Stores one descriptor's function results keyed by uid string: a tree node uid, or a node uid
 * followed by an underscore and a sub index. Results are added directly or rebuilt from an XML
 * values element, where each id is resolved against a tree list and the result type is chosen from
 * the node's function. The map also answers completeness checks against an evaluation tree and is
 * written back out as XML.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.EvaluationTree;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.TreeListInterface;
import se.telsatia.breeze.common.realtime.descriptor.model.ModelDataDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.sample.Sample;

public class DescriptorHolder {

    private final DescriptorInterface descriptor;
    /**
     * Each key holds one result, and a later put under the same key replaces it.
     */
    private final HashMap<String, FunctionResult> hashMap = new HashMap<>();

    public DescriptorHolder(DescriptorInterface descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * A missing result reads as 0, so call hasDescriptorValue to tell an absent result from a
     * zero.
     */
    public float getDescriptorValue(DescriptorTreeNode descriptorTreeNode) {
        FunctionResult result = hashMap.get(descriptorTreeNode.getUid());
        if (result != null) {
            return result.getValue();
        }
        return 0f;
    }

    public boolean hasDescriptorValue(DescriptorTreeNode descriptorTreeNode) {
        return hashMap.containsKey(descriptorTreeNode.getUid());
    }

    public FunctionResult getFunctionResult(String functionPlanUid) {
        return hashMap.get(functionPlanUid);
    }

    /**
     * If a result has no sub index and its key is its node uid plus an underscore and a number,
     * that number becomes the sub index: node uid abc with key abc_2 sets 2, while abc_x or abc
     * sets none. The result is stored under the key either way, and a null result is stored as
     * null.
     */
    public void putFunctionResult(String uid, FunctionResult result) {
        if (result != null && result.getSubIndex() == null && result.getNode() != null) {
            final String prefix = result.getNode().getUid() + "_";
            if (StringHelper.startsWith(uid, prefix)) {
                int subIndex = RtDataFormat.toNumberInt(uid.substring(prefix.length()), -1);
                if (subIndex>=0) {
                    result.setSubIndex(subIndex);
                }
            }
        }
        hashMap.put(uid, result);
    }

    public Set<Map.Entry<String, FunctionResult>> entrySet() {
        return hashMap.entrySet();
    }

    public boolean isEmpty() {
        return hashMap.isEmpty();
    }

    /**
     * All results go under one values element, in HashMap iteration order, which is not fixed.
     */
    public void writeResults(Node rootElement) {
        Element ele = XmlParserHelper.addElement(rootElement, "values");
        Collection<FunctionResult> values = hashMap.values();
        for (FunctionResult data : values) {
            data.writeXmlNode(ele);
        }
    }

    /**
     * An id not found whole is split at its first underscore, so n7_1 finds node n7 with sub index
     * 1. Only descriptor nodes are kept. When the descriptor is a Sample, train-test, model-data
     * and hierarchical quantification functions each get their own result type, checked in that
     * order; all others get a plain FunctionResult. The unsplit id stays the key.
     */
    public void parseResults(Node dataNode, TreeListInterface tli) {
        Node cn = XmlParserHelper.getNode(dataNode, "values" ,null);
        if (cn != null) {
            List<Node> nodes = XmlParserHelper.getNodeList(cn, "value" ,null);
            for (Node node : nodes) {
                final String id = XmlParserHelper.getId(node);
                FunctionTreeNodeWithId functionNode = tli.getTreeNodeById(id);
                Integer subIndex = null;
                if (functionNode==null && id.contains("_")) {
                    final int ix = id.indexOf('_');
                    functionNode = tli.getTreeNodeById(id.substring(0, ix));
                    int n = RtDataFormat.toNumberInt(id.substring(ix + 1), -1);
                    if (n>=0) {
                        subIndex = n;
                    }
                }
                if (functionNode instanceof DescriptorTreeNode) {
                    DescriptorTreeNode node2 = (DescriptorTreeNode) functionNode;

                    AbstractBreezeFunction breezeFunction = node2.getFunction();
                    if (breezeFunction instanceof TrainTestDescriptor && descriptor instanceof Sample) {
                        putFunctionResult(id, new TrainTestDescriptor.TrainTestFunctionResult(node2, node, (Sample) descriptor));
                    } else if (breezeFunction instanceof ModelDataDescriptor && descriptor instanceof Sample) {
                        putFunctionResult(id, new ModelDataDescriptor.ModelDataFunctionResult(node2, node, (Sample) descriptor));
                    } else if (PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult.isHierarchical(node2) && descriptor instanceof Sample) {
                        putFunctionResult(id, new PlsPredQuantificationDescriptor.ConnectedQuantificationFunctionResult(node2, node, (Sample) descriptor));
                    } else {
                        putFunctionResult(id, new FunctionResult(node2, node, subIndex));
                    }
                }
            }
        }
    }

    /**
     * Returns false as soon as any descriptor node lacks a result or has one marked missing.
     * Lookups use the bare node uid, so results stored only under uid_subIndex keys do not count.
     */
    public boolean hasResultForAllDescriptors(EvaluationTree unboundEvaluationTree) {
        List<DescriptorTreeNode> nodes = unboundEvaluationTree.getDescriptorNodes();
        for (DescriptorTreeNode node : nodes) {
            final FunctionResult functionResult = getFunctionResult(node.getUid());
            if (functionResult==null || functionResult.isMissing()) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        hashMap.clear();
    }
}

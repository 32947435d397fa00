/*
 * Supplies the shared metadata for segmentation functions: each subclass creates a
 * SegmentationNode in the function tree and reports the Segmentation function type, leaving only
 * the name to each concrete subclass.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public abstract class AbstractSegmentationInfo extends AbstractBreezeFunctionInfo {

    @Override
    public FunctionTreeNode createNode() {
        return new SegmentationNode();
    }

    @Override
    public AbstractBreezeFunctionInfo.FunctionType getType() {
        return FunctionType.Segmentation;
    }

    abstract public String getName();
}

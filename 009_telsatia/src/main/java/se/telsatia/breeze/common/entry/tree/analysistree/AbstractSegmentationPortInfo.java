/*
 * Abstract function info for the segmentation kind: it builds SegmentationPort nodes and reports
 * FunctionType.Segmentation.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;

public abstract class AbstractSegmentationPortInfo extends AbstractBreezeFunctionInfo {
    @Override
    public FunctionTreeNode createNode() {
        // Each call builds a new node, so callers never share one instance.
        return new SegmentationPort();
    }

    @Override
    public FunctionType getType() {
        return FunctionType.Segmentation;
    }


}

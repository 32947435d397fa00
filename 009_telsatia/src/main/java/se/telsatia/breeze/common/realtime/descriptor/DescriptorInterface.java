/*
 * Declares the contract for a descriptor function's output: a descriptor holder, a float value for
 * each descriptor tree node, and function results read and written by descriptor uid.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;

/**
 * Interface (internal) for output from a descriptor function
 */
public interface DescriptorInterface {

    DescriptorHolder getDescriptorHolder();

    float getDescriptorValue(DescriptorTreeNode descriptorNode);

    FunctionResult getFunctionResult(String descriptorUid);

    void putFunctionResult(String descriptorUid, FunctionResult functionResult);
}

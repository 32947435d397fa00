/*
 * Static helpers for editing the analysis tree of descriptor and segmentation nodes. They find the
 * node above a given node, skipping a segmentation port and its segmentation node. They find the
 * next candidate node among siblings and move a node under it, copying matching parameter values
 * from the new parent. They also push a changed parameter down through descendant descriptors, and
 * they flag, save and repaint a workflow after edits.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.util.Collection;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionUpdateClassificationDescriptor;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;

public class EditDescriptorHelper
{
    /**
     * When the direct parent is a segmentation port, the port and its segmentation node are both
     * skipped, so the result is the segmentation node's parent. Otherwise the result is the
     * grandparent.
     */
    public static FunctionTreeNode getParent(FunctionTreeNode node)
    {
        FunctionTreeNode parent = node.getParent();
        if(parent instanceof SegmentationPort)
        {
            return ((SegmentationNode)parent.getParent()).getParent();
        } else
        {
            return parent.getParent();
        }
    }

    /**
     * Segmentations under the same parent come first: the default port of the first segmentation
     * that is not this node is returned. Only if there are none does it fall back to the first
     * other sibling whose function is a PLS prediction or expression-update classification
     * descriptor. It returns null when neither is found.
     */
    public static FunctionTreeNode getNext(FunctionTreeNode node)
    {
        FunctionTreeNode parent = node.getParent();
        Collection<SegmentationNode> segmentations = SegmentationNode.getSegmentations(parent);
        if(!segmentations.isEmpty())
        {
            for(SegmentationNode seg : segmentations)
            {
                if(seg != node)
                {
                    return seg.getDefaultPort();
                }
            }
        }
        for(FunctionTreeNode sibling : parent.getChildList())
        {
            if(sibling != node && supportNext(sibling))
            {
                return sibling;
            }
        }
        return null;
    }

    private static boolean supportNext(FunctionTreeNode function)
    {
        AbstractBreezeFunction abstractBreezeFunction = function.getFunction();
        return abstractBreezeFunction instanceof PlsPredClassificationDescriptor || abstractBreezeFunction instanceof ExpressionUpdateClassificationDescriptor;
    }

    /**
     * A null sibling, for example from getNext, leaves the tree unchanged. The node is detached
     * from its old parent before being attached and re-parented. Parameters are copied last
     * because the copy reads the new parent.
     */
    public static void changeParent(FunctionTreeNode functionTreeNode, FunctionTreeNode sibling)
    {
        if(sibling != null)
        {
            functionTreeNode.getParent().removeChild(functionTreeNode);
            sibling.addChild(functionTreeNode);
            functionTreeNode.setParent(sibling);

            copyDescriptorParametersFromParent(functionTreeNode);
        }
    }

    /**
     * Works only when both the node and its parent are descriptor nodes. A parameter is copied
     * when its class and name both match exactly. For example, a parent parameter named "Channel"
     * holding 3 sets the child's same-class "Channel" to 3. Null parent values are skipped, so the
     * child keeps its own value.
     */
    public static void copyDescriptorParametersFromParent(FunctionTreeNode functionTreeNode)
    {
        if(functionTreeNode instanceof DescriptorTreeNode && functionTreeNode.getParent() instanceof DescriptorTreeNode)
        {
            AbstractBreezeFunction parseFunction = ((DescriptorTreeNode) functionTreeNode).getFunction();
            for(FunctionParameter parent : ((DescriptorTreeNode)functionTreeNode.getParent()).getFunction().getParameterList())
            {
                for(FunctionParameter parameter : parseFunction.getParameterList())
                {
                    if(parent.getClass().equals(parameter.getClass()) && parent.getName().equals(parameter.getName()))
                    {
                        if(parent.getValueObj() != null)
                        {
                            parameter.setValue(parent.getValueObj());
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits only descriptor children that setParameter.updateParameterRecursive accepts for this
     * node and child. For each accepted child, a parameter with the same class and name takes the
     * new value only if the child's function agrees through changeHierarchical. The walk then
     * continues into that child.
     */
    public static void changeParameterRecursive(FunctionTreeNode node, FunctionParameter setParameter)
    {
        for(FunctionTreeNode child : node.getChildList())
        {
            AbstractBreezeFunction function = child.getFunction();
            if (function != null && function.isDescriptor() && setParameter.updateParameterRecursive(node, child))
            {
                for (FunctionParameter parameter : function.getParameterList())
                {
                    if (parameter.getClass().equals(setParameter.getClass()) && parameter.getName().equals(setParameter.getName()))
                    {
                        if (function.changeHierarchical(parameter))
                        {
                            parameter.setValue(setParameter.getValueObj());
                        }
                    }
                    changeParameterRecursive(child, setParameter);
                }
            }
        }
    }

    /**
     * Marks every measurement as needing changes applied and resets the visualisation default
     * level before saving. The entry list is repainted after saving so that it shows the saved
     * workflow.
     */
    public static void resetAndSaveWorkflow(BreezeMainPanel breezeMainPanel, Workflow workflow)
    {
        workflow.setApplyChangesNeededOnAllMeasurements();
        workflow.getVisualisationNode().setDefaultLevel(false);
        workflow.save();

        breezeMainPanel.repaintEntryList();
    }
}

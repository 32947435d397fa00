/*
 * Builds a ternary RGB descriptor through the function helper and checks each add node it creates.
 * Each node's function must be a classification area descriptor, and the category class it
 * resolves for that node must carry the node's alias as its name.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationAreaDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.test.MockBreezePropertiesAndMasterCache;

public class TernaryRgbDescriptorTest extends MockBreezePropertiesAndMasterCache {

    @Test
    public void addNodesAreAreaDescriptorsOfTheirClass() {
        TernaryRgbDescriptor rgb = (TernaryRgbDescriptor) FunctionHelper.createNew(new TernaryRgbDescriptor.Info()).getFunction();

        AddParameter.AddNodeList addNodes = rgb.getAddNodes();

        // Without this check an empty list would let the loop below pass without testing anything.
        assertFalse(addNodes.isEmpty());
        for (AddParameter.AddNode addNode : addNodes) {
            // The cast throws ClassCastException if any child holds a different function type,
            // which fails the test.
            PlsPredClassificationAreaDescriptor area = (PlsPredClassificationAreaDescriptor) addNode.node.getFunction();
            // Each child counts the class it is named after, in the combined image's factor.
            assertEquals(addNode.node.getAlias(), area.getClassParameter().getCatClass(addNode.node).getName());
        }
    }
}

/*
 * Segmentation that switches on which measurement group a measurement belongs to. It adds a group
 * parameter and one output, and labels its node with "Group " plus the selected group's string
 * value.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.GroupParameter;

public class GroupSegmentation extends AbstractSegmentation {

    public static class Info extends AbstractSegmentationInfo {
        @Override
        public String getImageIcon() {
            return "group";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new GroupSegmentation(this);
        }

        @Override
        public String toString() {
            return "GroupSegmentation";
        }

        @Override
        public String getName() {
            return "Group";
        }

        @Override
        public String getDescription() {
            return "Switch on measurement group belonging";
        }

        @Override
        public String getShortDescription() {
            return "Group";
        }

        @Override
        public String getHelp() {
            return "group-segmentation";
        }
    }

    public GroupSegmentation(AbstractSegmentationInfo info) {
        super(info);
        addParameter(new GroupParameter("group"), 1);
        addOutput("value");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Looks the parameter up by the name "group", so this string must match the name given to
        // GroupParameter in the constructor.
        return "Group " + getParameterByName("group").getValueStr();
    }
}

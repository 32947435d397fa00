/*
 * Defines a "Depth" workflow function with a boolean "keepInterval" parameter that defaults to
 * true and three numeric outputs: start, end and length. The nested Info class supplies the card
 * metadata and creates descriptor instances. Output labels and units are built from the owning
 * workflow's default unit. Values are formatted with the depth registration panel's formatter.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.register.RegInfo;

public class DepthDescriptor extends AbstractDescriptor {

    /**
     * Metadata for the card: Geo group and Geo license feature, with createFunction building a new
     * descriptor bound to this info.
     */
    public static class Info extends AbstractDescriptorInfo {
        public Info() {
            super();
        }

        @Override
        public String getImageIcon() {
            return "depth";
        }

        @Override
        public DepthDescriptor createFunction() {
            return new DepthDescriptor(this);
        }

        @Override
        public String toString() {
            return "Depth";
        }

        @Override
        public String getDescription() {
            return "Registration depth";
        }

        @Override
        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Geo;
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Geo;
        }

        @Override
        public String getHelp() {
            return "registration-depth";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("start", "end", "length");
        }
    }

    /**
     * The order of addOutput calls fixes the output indexes (start 0, end 1, length 2) that
     * getNodeString relies on.
     */
    public DepthDescriptor(AbstractDescriptorInfo info) {
        super(info);
        addParameter(new BooleanParameter("keepInterval", "Keep interval", "", true));
        addOutput("start");
        addOutput("end");
        addOutput("length");
    }

    /**
     * Returns node label for output
     *
     * @param index index of the parameter/output that the node represents
     */
    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        // Index 0 and 1 get " depth" appended, and every label ends with the unit in parentheses.
        // For example, with unit "m", output 0 becomes the formatted base label + " depth (m)",
        // while output 2 gets only " (m)". Without a workflow the suffix is " ()".
        return StringHelper.formatLabel(super.getNodeString(node, index, type))+(index<2?" depth":"")
                + " (" + getWorkflowUnit() + ")";
    }

    @Override
    public String getStringValue(float value, int column, int index) {
        // Every column and index is formatted the same way, regardless of which output the value
        // belongs to.
        return DepthRegistrationPanel.format(value);
    }

    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        return getWorkflowUnit();
    }

    /**
     * Falls back to an empty string when the descriptor is not attached to a workflow.
     */
    private String getWorkflowUnit() {
        Workflow workflow = getWorkflow();
        if(workflow != null) {
            return workflow.getDefaultUnit().getUnit();
        }
        return "";
    }

    @Override
    public ResultType getResultType(int index) {
        return ResultType.Numeric;
    }
}

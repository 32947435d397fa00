/*
 * Declares the three registration depth outputs, start, end and length, under the Geo licence
 * feature and group. Labels, units and value text come from the workflow's default unit and from
 * DepthRegistrationPanel.format. No values are computed in this class.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.register.RegInfo;

public class DepthDescriptor extends AbstractDescriptor {

    public DepthDescriptor(AbstractDescriptorInfo fInfo) {
        super(fInfo);
        // Adds a keepInterval flag that defaults to true; nothing in this class reads it.
        this.addParameter(new BooleanParameter("keepInterval", "Keep interval", "", true));
        this.addOutput("start");
        this.addOutput("end");
        this.addOutput("length");
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "depth";
        }
        
        @Override
        public DepthDescriptor createFunction() {
            return new DepthDescriptor(this);
        }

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

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int i, FunctionTreeNode.TextType tt) {
        // Only outputs 0 and 1 (start and end) get the " depth" suffix; with a unit of "m", output
        // 0 gives the formatted "start" label followed by " depth (m)", and output 2 gives the
        // "length" label followed by " (m)".
        return StringHelper.formatLabel(getOutputName(i)) + ((i < 2) ? " depth" : "") +" ("+getWorkflowUnit()+")";
    }

    @Override   
    public String getStringValue(float value, int valueType, int decimals) {
        // The second and third arguments are ignored, so every output is formatted the same way by
        // DepthRegistrationPanel.format.
        return DepthRegistrationPanel.format(value);
    }
    
    @Override
    public String getUnit(FunctionTreeNode fftn, int i) {
        return getWorkflowUnit();
    }

    private String getWorkflowUnit() {
        // Without a workflow the unit is empty, so labels end in "()" and getUnit returns "".
        Workflow workflow = this.getWorkflow();
        if (workflow != null) {
            return workflow.getDefaultUnit().getUnit();
        }
        return "";
    }

    @Override
    public ResultType getResultType(int i) {
        return ResultType.Numeric;
    }

}

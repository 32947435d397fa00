/*
 * Defines the white-reference action, configured by an expression text and a minimum percent. Its
 * node always reads "White Reference". The nested Info describes the action as taking a white
 * reference on that expression and creates new instances.
 */
package se.telsatia.breeze.common.realtime.action;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;

public class WhiteReferenceAction extends AbstractActionFunction {
    public WhiteReferenceAction(AbstractBreezeFunctionInfo functionInfo) {
        super(functionInfo);

        // The last argument shows the expression form by example, "class = whiteref".
        addParameter(new TextParameter("expression", "Expression", "", "Example: class = whiteref"));
        // Starts at 0.0. Per its description, the value is a minimum percent from 0 to 100 of the
        // maximum signal, so 25 would mean a quarter of that maximum.
        addParameter(new NumberParameter("percent", "Percent", 0.0, "Min percent (0-100) of max signal"));
    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int index, FunctionTreeNode.TextType textType) {
        return "White Reference";
    }

    public static class Info extends AbstractActionInfo {
        @Override
        public String getImageIcon() {
            return "sun";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            // Each call returns a separate action with its own expression and percent parameters.
            return new WhiteReferenceAction(this);
        }

        @Override
        public String toString() {
            return "WhiteReferenceAction";
        }

        @Override
        public String getShortDescription() {
            return "White reference";
        }

        @Override
        public String getDescription() {
            return "Take white reference on Expression";
        }

        @Override
        public String getHelp() {
            return "white-reference-action";
        }
    }
}

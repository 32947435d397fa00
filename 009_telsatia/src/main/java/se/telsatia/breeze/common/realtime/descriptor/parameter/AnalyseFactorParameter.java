/*
 * Adds a parameter that stores a factor uid and resolves it against the analyse its owning
 * descriptor currently returns. Whether the analyse's model method is quantification decides both
 * the label and the choices: property factors for quantification, category factors otherwise.
 * Values are looked up again on each call, and updates coming from a node in a classification
 * hierarchy are declined.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Parameter to handle analyse factors.
 */
public class AnalyseFactorParameter extends TextParameter {

    public interface AnalyseInterface {
        BasicAnalyse getAnalyse();
    }

    private final AnalyseInterface descriptor;

    public AnalyseFactorParameter(String name, AnalyseInterface descriptor) {
        super(name, "Factor", "id", null);
        this.descriptor = descriptor;
    }

    @Override
    public String getAliasOrName() {
        // The label follows the model method: "Quantification" or "Classification" when an analyse
        // is present, otherwise the alias or name.
        BasicAnalyse analyse = descriptor.getAnalyse();
        if (analyse != null) {
            if (analyse.getModelMethod().isQuantification()) {
                return "Quantification";
            }
            return "Classification";
        }
        return super.getAliasOrName();
    }

    @Override
    public boolean setValue( Object obj) {
        // Accepts only a Factor, otherwise a ClassCastException is thrown, and keeps just its uid
        // as text.
        setValueStr(((Factor)obj).getUid());
        return true;
    }

    @Override
    public Object getValueObj() {
        return getFactor();
    }

    public Factor getFactor() {
        BasicAnalyse analyse = descriptor.getAnalyse();
        if (analyse != null) {
            // Resolves the stored uid through the current analyse, so the same uid can give a
            // different Factor after the analyse changes; null with no analyse.
            return analyse.getFactor(getValueStr());
        }
        return null;
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
        BasicAnalyse analyse = descriptor.getAnalyse();
        if (analyse != null) {
            // The same quantification test as the label picks which list is offered, so label and
            // choices always agree.
            if (analyse.getModelMethod().isQuantification()) {
                return analyse.getPropertyFactors().getList().toArray();
            } else {
                return analyse.getCategoryFactors().getList().toArray();
            }
        }
        // With no analyse there are no choices, and an empty array is returned rather than null.
        return new Object[0];
    }

    /**
     * Do not update the parameter when the nodes form a classification hierarchy.
     * @param node Node holding the parameter.
     * @param affectedNode Node that has been updated
     * @return TRUE if the parameter will be updated.
     */
    @Override
    public boolean updateParameterRecursive(FunctionTreeNode node, FunctionTreeNode affectedNode) {
        return !PlsPredClassificationDescriptor.isHierarchy(node, affectedNode);
    }
}

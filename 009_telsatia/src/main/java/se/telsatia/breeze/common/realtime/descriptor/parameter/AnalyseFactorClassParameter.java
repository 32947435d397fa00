/*
 * Adds a parameter that stores the uid of a category class and resolves it against the category
 * factor of the analyse that its owning descriptor currently returns. Both the resolved value and
 * the offered options are computed afresh from the analyse on each call, so they follow changes to
 * the analyse.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;

public class AnalyseFactorClassParameter extends TextParameter {
    private final AnalyseFactorParameter.AnalyseInterface descriptor;

    public AnalyseFactorClassParameter(String name, AnalyseFactorParameter.AnalyseInterface descriptor) {
        super(name, "Class","id", null);
        this.descriptor = descriptor;
    }

    @Override
    public boolean setValue( Object obj) {
        // Accepts only a CatClass, otherwise a ClassCastException is thrown, and keeps just its
        // uid so the choice can be stored as text.
        setValueStr(((CatClass)obj).getUid());
        return true;
    }

    @Override
    public Object getValueObj() {
        // Returns the resolved CatClass rather than the uid string, so getFormatValue shows the
        // class through its toString.
        return getCatClass();
    }

    public CatClass getCatClass() {
        BasicAnalyse analyse = descriptor.getAnalyse();
        // Null when there is no analyse, when it has no category factor, or when getClassByUid
        // finds no class for the stored uid.
        if (analyse != null && analyse.getCategoryFactor() != null) {
            return analyse.getCategoryFactor().getClassByUid(getValueStr());
        }
        return null;
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
        BasicAnalyse analyse = descriptor.getAnalyse();
        if (analyse != null && analyse.getCategoryFactor() != null) {
            return analyse.getCategoryFactor().getRealClasses().toArray();
        }
        // With no analyse or no category factor the list of choices is empty rather than null.
        return new Object[0];
    }

}

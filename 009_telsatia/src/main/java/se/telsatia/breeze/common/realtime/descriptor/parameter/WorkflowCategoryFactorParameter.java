/*
 * Holds a category factor as its uid and resolves it by searching every study in BasicMasterCache.
 * Its options are the category factors of the given workflow's study.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WorkflowCategoryFactorParameter extends TextParameter {
    public WorkflowCategoryFactorParameter(String name) {
        super(name, "Category", "id", null);
    }

    @Override
    public boolean setValue(Object obj) {
        setValueStr(((Factor)obj).getUid());
        return true;
    }


    @Override
    public Object getValueObj() {
        return getFactor();
    }

    /**
     * Returns the first CategoryFactor with the stored uid, in study-list order. A non-category
     * factor with that uid is skipped and the search continues. Returns null when no study has a
     * match.
     */
    public CategoryFactor getFactor() {
        String factorUid=getValueStr();
        for (BasicWorkflow workflow:BasicMasterCache.getInstance().getStudyList()) {
            Factor factor=workflow.getFactorHolder().getFactorByUid(factorUid);
            if (factor instanceof CategoryFactor) {
                return (CategoryFactor)factor;
            }
        }
        return null;
    }

    @Override
    public Object[] getOptions(Workflow workflow, FunctionTreeNode node) {
        // Returns null when the workflow's study is not in the cache.
        BasicWorkflow bw=BasicMasterCache.getInstance().getStudyList().byId(workflow.getStudyId());
        if (bw!=null) return bw.getCategoryFactors().getList().toArray();
        else return null;
    }
}

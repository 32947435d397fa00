/*
 * Keeps a factor as its uid string and looks the factor up again on demand. setValue stores the
 * uid, and getFactor searches every workflow in the master cache's study list for that uid.
 * getOptions offers the category factors of the study that owns the given workflow.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WorkflowFactorParameter extends TextParameter {
	public WorkflowFactorParameter(String name) {
		super(name, "Category", "id", null);
	}

	@Override
	public boolean setValue(Object value) {
		// The value must be a Factor: any other type fails the cast, and null fails on getUid. The
		// method always reports success.
		String newVal = ((Factor) value).getUid();
		setValueStr(newVal);
		return true;
	}

	@Override
	public Object getValueObj() {
		return getFactor();
	}

	public Factor getFactor() {
		String factorId = getValueStr();
		// The first study whose factor holder knows the uid wins. If no study matches, the result
		// is null.
		for (BasicWorkflow workflow : BasicMasterCache.getInstance().getStudyList()) {
			Factor factor = workflow.getFactorHolder().getFactorByUid(factorId);
			if (factor != null) {
				return factor;
			}
		}
		return null;
	}

	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode responsibleNode) {
		BasicWorkflow parentStudy = BasicMasterCache.getInstance().getStudyList()
				.workflowByUid(workflow.getStudyId());
		// If the workflow's study id is not in the cache, the result is null and not an empty
		// array.
		if (parentStudy != null) {
			return parentStudy.getCategoryFactors().getList().toArray();
		}
		return null;
	}

}

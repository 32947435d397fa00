/*
 * Stores a factor of the analysis supplied by an AnalyseInterface by keeping the factor's uid in
 * the inherited text value, and resolves it back through that same analysis. The label and the
 * choice list both follow the analysis's model method. Quantification models offer property
 * factors, and so do classification models when the properties flag is set. Other classification
 * models offer category factors. With no analysis, the label falls back to the base name and an
 * empty option array is returned.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.entry.workflow.Workflow;

public class AnalyseFactorParameter extends TextParameter {
	
	public interface AnalyseInterface {
		public BasicAnalyse getAnalyse();
	}
	
	
	private final AnalyseInterface descriptor;
	/**
	 * When true, classification analyses offer property factors instead of category factors and
	 * get the "Classification properties" label.
	 */
	private final boolean propertiesFromClassification;

	public AnalyseFactorParameter(String name, AnalyseInterface descriptor) {
		this(name,descriptor, false);
	}

	public AnalyseFactorParameter(String name, AnalyseInterface descriptor, boolean usePropertiesFromClassification) {
		// Alias "Factor", XML name "id" and no default value; the alias is replaced by
		// getAliasOrName whenever an analysis is available.
		super(name, "Factor", "id", null);
		this.descriptor = descriptor;
		propertiesFromClassification = usePropertiesFromClassification;
	}
	@Override
	public String getAliasOrName() {
		BasicAnalyse analyse = descriptor.getAnalyse();
		if (analyse != null) {
			if (analyse.getModelMethod().isQuantification()) {
				return "Quantification";
			}
			else {
				if (propertiesFromClassification) {
					return "Classification properties";
				}
				else {
				return "Classification";
				}
			}
		}
		return super.getAliasOrName();
	}
	@Override
	public boolean setValue(Object obj) {
		// Only the uid is kept, so getFactor must look the Factor up again in whatever analysis
		// the descriptor returns at that time.
		Factor factor = (Factor)obj; 
		setValueStr(factor.getUid());
		return true;
	}
	@Override
	public Object getValueObj() {
		return getFactor();
	}

	/**
	 * Returns null when the descriptor has no analysis; otherwise the lookup by the stored uid is
	 * left to the analysis.
	 */
	public Factor getFactor() {
		Factor ret = null;
		BasicAnalyse analyse = descriptor.getAnalyse();
		if (analyse != null) {
			return analyse.getFactor(getValueStr());
		}
		return ret;
	}
	
	@Override
	public Object[] getOptions(Workflow workflow, FunctionTreeNode selectedNode) {
		Object[] ret = null;
		BasicAnalyse analyse = descriptor.getAnalyse();
		if (analyse != null) {
			if (analyse.getModelMethod().isQuantification() || propertiesFromClassification) {
				ret = analyse.getPropertyFactors().getList().toArray();
			}
			else {
				ret = analyse.getCategoryFactors().getList().toArray();
			}
		}
		else {
			ret = new Object[0];
		}
		return ret;
	}
	
	@Override
	public boolean updateParameterRecursive(FunctionTreeNode updateNode, FunctionTreeNode modifiedNode) {
		// The update is declined only for node pairs that
		// PlsPredClassificationDescriptor.isHierarchy reports as related; every other pair is
		// updated.
		if (PlsPredClassificationDescriptor.isHierarchy(updateNode, modifiedNode)) {
			return false;
		}
		return true;
	}
}

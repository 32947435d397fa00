/*
 * Declares a segmentation whose pixels are chosen by hand, with a minimum area, a category factor
 * picked from the workflow, and a class within that factor. The class implements
 * ClassParameterDescriptorInterface and passes itself to its ClassParameter, so that parameter can
 * call getCategoryFactor to find the factor whose classes it offers. getCatClass resolves the
 * selected class against whichever factor is current. Its single output is named "Segmentation",
 * like the other segmentations here.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ClassParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowCategoryFactorParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;

public class ManualSegmentation extends AbstractSegmentation implements ClassParameterDescriptorInterface {

	private WorkflowCategoryFactorParameter factorParameter;
	private ClassParameter classParameter;

	/**
	 * Catalog metadata for this segmentation; createFunction builds a fresh instance bound to this
	 * info.
	 */
	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "selectionNormal";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new ManualSegmentation(this);
		}

		@Override
		public String toString() {
			return "ManualSegmentation";
		}

		@Override
		public String getName() {
			return "Manual";
		}

		@Override
		public String getDescription() {
			return "Manual selection in pixel explore";
		}

		@Override
		public String getShortDescription() {
			return "Manual selection";
		}

		@Override
		public String getHelp() {
			return "manual-selection-in-pixel-explore";
		}
	}

	public ManualSegmentation(AbstractSegmentationInfo info) {
        super(info);
        // Not kept in a field; the default of 0.0 pixels sets no minimum area.
        addParameter(new NumberParameter("minarea", "Min area", 0.0, "Min area in pixels"));
		addParameter(factorParameter = new WorkflowCategoryFactorParameter("category"));
		// Passing this makes this object the source of the factor whose classes the class
		// parameter lists.
		addParameter(classParameter = new ClassParameter("class", "", "Default class", this));
        addOutput("value");
    }

    @Override
    public CategoryFactor getCategoryFactor(FunctionTreeNode node) {
        return factorParameter.getFactor();
    }

	public CatClass getCatClass() {
		// Looked up against the current factor on each call, so changing the category changes
		// which class is returned.
		return classParameter.getCatClass(factorParameter.getFactor());
	}

	@Override
    public String getOutputName(int i) {
        return "Segmentation";
    }
}

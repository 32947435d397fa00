/*
 * Sets up a spatial segmentation function by declaring its inputs: a wavelength band, median and
 * derivative kernel sizes, and a threshold. It has a single output shown as "Segmentation" and
 * requests averages. The nested Info class supplies the catalog metadata and creates instances.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BandNamesParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.frontend.common.swing.validator.PositiveValueValidator;

public class StructureSegmentation extends AbstractHolderSegmentation {

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "structure";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new StructureSegmentation(this);
		}

		@Override
		public String toString() {
			return "StructureSegmentation";
		}

		@Override
		public String getName() {
			return "Structure";
		}

		@Override
		public String getShortDescription() {
			return "Structure";
		}

		@Override
		public String getDescription() {
			return "Spatial segmentation using filters";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "structure";
		}
	}

	public StructureSegmentation(AbstractSegmentationInfo info) {
		super(info);

		// create parameters
		addParameter(new BandNamesParameter("band", "Wavelength", 1, null), 1);
		var mediankernel = new NumberParameter("mediankernel", "Median kernel", 5d, null);
		// Both kernel sizes must be positive; their defaults are 5 (median) and 7 (derivative).
		mediankernel.addValidator(new PositiveValueValidator());
		addParameter(mediankernel, 1);
		var derivatekernel = new NumberParameter("derivatekernel", "Derivate kernel", 7d, null);
		derivatekernel.addValidator(new PositiveValueValidator());
		addParameter(derivatekernel, 1);
		// No validator is attached, so this parameter accepts any number, including zero or a
		// negative value; the default is 0.03.
		addParameter(new NumberParameter("threshold", "Threshold", 0.03d, null), 1);
		addOutput("value");
	}

	@Override
	public String getOutputName(int i) {
		// Every output index gets the same name, whatever the value of i.
		return "Segmentation";
	}

	@Override
	public boolean isCalculateAverages() {
		// Always true for this function.
		return true;
	}
}

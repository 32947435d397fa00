/*
 * Declares a spatial segmentation card. Its Info supplies the icon key, names, description, help
 * key and group, and its createFunction builds the segmentation. The segmentation only registers
 * one range parameter held within 0 to 1 and a single output named value.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberRangeParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.MinMax;

public class AxisPercentageSegmentation extends AbstractSegmentation {

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "axispercentage";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			// Each call returns a new segmentation bound to this Info.
			return new AxisPercentageSegmentation(this);
		}

		@Override
		public String toString() {
			return "AxisPercentageSegmentation";
		}

		@Override
		public String getName() {
			return "Axis percentages";
		}

		@Override
		public String getShortDescription() {
			return "Axis percentages";
		}

		@Override
		public String getDescription() {
			return "Segments sample by axis percentages";
		}

		@Override
		public String getHelp() {
			return "axis-percentage-segmentation";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

	}

	public AxisPercentageSegmentation(AbstractSegmentationInfo info) {
		super(info);

		// The range defaults to the full span 0 to 1, and the allowed bounds are the same span.
		addParameter(new NumberRangeParameter("range", "Range", new MinMax(0.0f, 1.0f), "",
				new MinMax(0.0f, 1.0f), 100.0f));

		addOutput("value");
	}

}

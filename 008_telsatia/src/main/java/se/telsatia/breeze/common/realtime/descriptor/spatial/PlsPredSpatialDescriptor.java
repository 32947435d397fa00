/*
 * Declares a spatial model descriptor that reports pixel statistics of a model as four outputs:
 * average, min, max and std. It has one percent cutoff parameter, whose text says it trims pixels
 * for min and max. The nested Info supplies the card's name, icon, group, help key and search
 * keywords. Info builds descriptor instances through createFunction, which passes the Info itself
 * to the constructor.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.MinMax;

public class PlsPredSpatialDescriptor extends AbstractModelDescriptor {

	public static class Info extends AbstractDescriptorInfo {

		public String getImageIcon() {
			return "statistics";
		}

		public AbstractBreezeFunction createFunction() {
			return new PlsPredSpatialDescriptor(this);
		}

		public String toString() {
			return "PlsPredSpatial";
		}

		public String getDescription() {
			return "Statistics of pixels for quantification of properties";
		}

		public String getShortDescription() {
			return "Statistics of pixels (properties)";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "summary-statistics-of-pixels-quantification-of-pro";
		}

		@Override
		public List<String> getKeywords() {
			return Arrays.asList("average", "min", "max", "std");
		}

	}

	public PlsPredSpatialDescriptor(AbstractDescriptorInfo info) {
		super(info);

		// The cutoff defaults to 0 percent, and MinMax bounds it to 0 through 49.
		addParameter(new NumberParameter("ratio", "Outlier Cutoff (%)", 0, "Trims pixels for Min and Max", new MinMax(0, 49)));

		// Outputs are indexed in the order they are added, so average is 0, min 1, max 2 and std
		// 3.
		addOutput("average");
		addOutput("min");
		addOutput("max");
		addOutput("std");

	}

	@Override
	public List<BasicAnalyse.ModelType> getModelTypes() {
		// Both model types are offered as supported, while getModelType below reports
		// Quantification alone.
		return List.of(BasicAnalyse.ModelType.Quantification, BasicAnalyse.ModelType.ClassificationProperties);
	}

	public BasicAnalyse.ModelType getModelType() {
		return BasicAnalyse.ModelType.Quantification;
	}

	@Override
	public boolean isAverage() {
		return false;
	}

	@Override
	public AbstractBreezeFunction.ResultType getResultType(int index) {
		// Every output index, 0 through 3, yields the same ModelStatistics type.
		return AbstractBreezeFunction.ResultType.ModelStatistics;
	}

}

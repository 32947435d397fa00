/*
 * Declares a quantification-model descriptor that reports statistics over an object's pixels as
 * four outputs, in the order average, min, max and std. Unlike the band-based pixel statistics
 * descriptor, it adds no parameters. The nested Info acts as the factory and catalogue entry, and
 * it shares the Spatial group and the help key with that band-based descriptor.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;

/**
 * Statistics of predicted property values
 * <p>
 * To generate statistics of pixels from a predicted property
 */
public class PlsPredSpatialDescriptor extends AbstractModelDescriptor {
    public PlsPredSpatialDescriptor(AbstractDescriptorInfo info) {
        super(info);
        // Output order sets result indices 0 to 3, and callers address each statistic by its
        // position.
        addOutput("average");
        addOutput("min");
        addOutput("max");
        addOutput("std");
    }

    @Override
    public BasicAnalyse.ModelType getModelType() {
        // The model type reported is always Quantification.
        return BasicAnalyse.ModelType.Quantification;
    }

    @Override
    public boolean isAverage() {
        return false;
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int resultIndex) {
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "statistics";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PlsPredSpatialDescriptor(this);
        }

        @Override
        public String toString() {
            return "PlsPredSpatial";
        }

        @Override
        public String getDescription() {
            return "Statistics of pixels for quantification of properties";
        }

        @Override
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
            // The keywords repeat the output names, so a search on any statistic finds this entry.
            return Arrays.asList("average", "min", "max", "std");
        }
    }
}

/*
 * Declares a per-object pixel statistics descriptor for one chosen wavelength band, with four
 * results in the order average, min, max and std. The constructor fixes the band parameter and the
 * output order, and the label and result type it reports are derived from the output index. The
 * nested Info is the catalogue entry and the factory that builds the descriptor.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BandNamesParameter;
import se.telsatia.breeze.common.util.StringHelper;

/**
 * Statistics of pixel values at a certain wavelength
 * <p>
 * To generate statistics of pixels for a certain wavelength inside a detected object
 */
public class PixelStatisticsDescriptor extends AbstractDescriptor {
    public PixelStatisticsDescriptor(AbstractDescriptorInfo info) {
        super(info);
        // The band is the only parameter; its value picks the wavelength the statistics are taken
        // from.
        addParameter(new BandNamesParameter("band", "Wavelength", 0, null));
        // Outputs are indexed in the order they are added, so average is result 0 and std is
        // result 3; reordering these lines changes every index callers use.
        addOutput("average");
        addOutput("min");
        addOutput("max");
        addOutput("std");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int output, FunctionTreeNode.TextType type) {
        // Every output gets the same "Pixel - " prefix before its formatted output name, whatever
        // the node or text type.
        return "Pixel - " + StringHelper.formatLabel(getOutputName(output));
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int resultIndex) {
        // All four results report the same result type, whatever the index.
        return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override
        public String getImageIcon() {
            return "statistics";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            // Each call builds a fresh descriptor bound to this Info.
            return new PixelStatisticsDescriptor(this);
        }

        @Override
        public String toString() {
            return "PixelStatistics";
        }

        @Override
        public String getDescription() {
            return "Statistics of pixels for given band";
        }

        @Override
        public String getShortDescription() {
            return "Statistics of pixels (band)";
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
            // The keywords repeat the four output names, so a search on any statistic finds this
            // descriptor.
            return Arrays.asList("average", "min", "max", "std");
        }
    }
}

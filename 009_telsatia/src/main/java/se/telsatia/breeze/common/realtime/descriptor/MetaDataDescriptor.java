/*
 * Exposes one numeric output for each MetaData constant, added in declaration order, so output
 * index i always corresponds to MetaData.values()[i]. getUnit relies on that match, and labels are
 * formatted from the output strings.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.StringHelper;

public class MetaDataDescriptor extends AbstractDescriptor {

    public MetaDataDescriptor(AbstractDescriptorInfo fInfo) {
        super(fInfo);
        for (MetaData md : MetaData.values()) {
            // Adding outputs in values() order is what allows getUnit to index MetaData.values()
            // by output index.
            this.addOutput(md.toString());
        }
    }

    public static class Info extends AbstractDescriptorInfo {

        @Override   
        public String getImageIcon() {
            return "metadata";
        }
        
        @Override
        public MetaDataDescriptor createFunction() {
            return new MetaDataDescriptor(this);
        }

        public String toString() {
            return "MetaDataValues";
        }

        @Override
        public String getShortDescription() {
            return "Metadata";
        }

        @Override
        public String getDescription() {
            return "Metadata from measurement";
        }

        @Override
        public String getHelp() {
            return "metadata-from-measurement";
        }
        
        
    }

    public static enum MetaData {
        /**
         * Units start with a space so they can be appended straight after a number; constants
         * without a unit keep null.
         */
        Frames, MaxSignal, FrameRate, Wavelength, IntegrationTime(" µs"), Length(" mm"), PixelsPerLine(" px"), FieldOfView(" mm"), Resolution(" mm/px"), Speed(" mm/sec"), DroppedFrames, FileSize(" mb");
        private final String unit;

        private MetaData() {
            this(null);
        }

        private MetaData(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }

    }

    @Override
    public String getNodeString(FunctionTreeNode functionTreeNode, int i, FunctionTreeNode.TextType tt) {
        return StringHelper.formatLabel(getOutputString(i));
    }

    @Override
    public String getUnit(FunctionTreeNode node, int index) {
        // For example, index 4 is IntegrationTime and gives " µs", while index 0 (Frames) gives
        // null; an index past the last constant throws ArrayIndexOutOfBoundsException.
        return MetaData.values()[index].getUnit();
    }    

    @Override
    public ResultType getResultType(int i) {
        return ResultType.Numeric;
    }

}

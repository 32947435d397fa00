/*
 * Returns the measurement metadata entry named by the "metakey" text parameter as a number. When
 * the text does not parse, the keys MaxSignal and DroppedFrames get fixed defaults, and Frames
 * falls back to the frame count in the raw file header. Every other failure is rethrown.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluate;
import se.telsatia.breeze.common.entry.tree.evaluatetree.AbstractEvaluateInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.measurement.Measurement;

public class MetaDataEvaluate extends AbstractEvaluate {

    public MetaDataEvaluate(AbstractBreezeFunctionInfo fInfo) {
        super(fInfo);
        this.addParameter(new TextParameter("metakey", ""));
        this.addOutput("value");
    }

    public static class Info extends AbstractEvaluateInfo {
        
        @Override
        public AbstractBreezeFunction createFunction() {
            return new MetaDataEvaluate(this);
        }

        public String toString() {
            return "MetaData";
        }
    }

    @Override
    public double evaluate(FunctionTreeNode functionTreeNode, DescriptorInterface src) {
        // The source must be a Measurement, or the cast throws ClassCastException.
        Measurement measurement = (Measurement) src;
        String key = this.getParameterByIndex(0).getValueStr();
        try {
            String value = measurement.getMetaValue(key);
            // Parsed as float and widened to double, so "12.5" returns 12.5; a null value makes
            // Float.parseFloat throw NullPointerException, which this catch does not handle.
            return Float.parseFloat(value);
        } catch (NumberFormatException ex) {
            // Fall back to defaults for keys whose metadata value is not a number
            if (key.equals("MaxSignal")) {
                return MaxSignal.DEFAULT.value;
            } else if (key.equals("DroppedFrames")) {
                return 0;
            } else if (key.equals("Frames")) {
                // If there is no raw file, Frames falls through to the rethrow below.
                RawFile rawFile = measurement.rawFile();
                if (rawFile != null) {
                    return rawFile.header().frameCount().value;
                }
            }
            // Keys without a fallback, and Frames without a raw file, surface the parse failure
            // wrapped in an unchecked exception.
            throw new RuntimeException(ex);
        }
    }

}

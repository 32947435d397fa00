/*
 * Colors property values. getValue reads the holder's result frame at row index and column x,
 * scales the value into the min/max range, and looks it up in the color table the caller passes.
 * getColor scales a sample track's analysis value the same way against this variable's own table,
 * which is built from the color scale.
 */
package se.telsatia.breeze.common.realtime.variable;

import java.awt.Color;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.entry.workflow.VisualisationNode;

public class RtVariable extends RtBasicVariable {
    private final PropertyFactor factor;
    private final int index;

    private final boolean objectOnly;
    /**
     * Built once from the color scale and used only by getColor; getValue uses the table the
     * caller supplies.
     */
    private final int[][] colorIndex;

    public RtVariable(VariableHolder holder,
                      PropertyFactor factor,
                      String displayName,
                      String id,
                      int index,
                      float min,
                      float max,
                      boolean objectOnly,
                      VisualisationNode.ColorScale colorScale) {
        super(holder, displayName, id, min, max);
        this.factor = factor;
        this.index = index;

        colorIndex = colorScale.create().createColorIndex();

        this.objectOnly = objectOnly;
    }

    @Override
    public final int[] getValue(FrameStack frameStack,
                                int x,
                                int[][] colorindex,
                                int channel) {
        // Example: with min 0 and max 10, a value of 5 scales to 0.5 before toRGB. This range
        // never widens, and a zero-width range makes every value scale to 0.
        return colorindex[BreezeColor.toRGB((holder.getResultFrame(frameStack).getFrameValue(index, x) - min) * invAbs)];
    }

    @Override
    public Color getColor(SampleTrackInterface sti) {
        BasicAnalyse analyse = holder.getAnalyse();
        if (analyse != null && factor != null) {
            float value = sti.getAnalyseValue(analyse.getUid(), factor.getUid());
            int[] c = colorIndex[BreezeColor.toRGB((value - min) * invAbs)];
            // The first three entries of the table row are used as red, green and blue.
            return new Color(c[0], c[1], c[2]);
        }

        return null;
    }

    @Override
    public boolean isObjectOnly() {
        return objectOnly;
    }

    @Override
    public PropertyFactor getFactor() {
        return factor;
    }

    @Override
    public final boolean isModel() {
        return true;
    }

    @Override
    public int getFrameIndex() {
        // The frame index comes from the holder, which is 0 unless the holder overrides getIndex.
        return holder.getIndex();
    }
}

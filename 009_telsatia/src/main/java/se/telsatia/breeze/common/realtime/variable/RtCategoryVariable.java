/*
 * Colors a holder's result frame by category. The value in row 0 at column x is truncated to a
 * short and used as a class index into a per-channel color table, which is built once from the
 * color factor's class types. getColor finds the class for a sample track's analysis value through
 * the factor and caches it per value. The range is fixed at 0 to 1.
 */
package se.telsatia.breeze.common.realtime.variable;

import java.awt.Color;
import java.util.HashMap;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;

public class RtCategoryVariable extends RtBasicVariable {
    private final boolean useblending = true;

    private final double offset = 0;
    /**
     * Indexed as [channel][class index], giving the color array for that class. It is built once
     * in the constructor, with blending on and an offset of 0.
     */
    private final int[][][] classColorIndex;
    private final CategoryFactor factor;
    private final BasicAnalyse.ModelMethod modelMethod;
    /**
     * A single shared array is returned for every out-of-range index, so writing to it changes
     * every later no-color result.
     */
    private final int[] noColor = new int[4];
    private final boolean objectOnly;
    private final HashMap<Integer, CatClass> hashMap = new HashMap<>();

    public RtCategoryVariable(VariableHolder holder,
                              CategoryFactor factor,
                              String name,
                              String id,
                              BasicAnalyse.ModelMethod modelMethod,
                              boolean objectOnly,
                              CategoryFactor colorFactor) {
        super(holder, name, id, 0, 1);

        this.factor = factor;
        this.modelMethod = modelMethod;
        this.objectOnly = objectOnly;
        this.classColorIndex = colorFactor.createClassColorIndexFromClassTypes(useblending, offset);
    }

    @Override
    public final int[] getValue(FrameStack frameStack,
                                int x,
                                int[][] colorindex,
                                int channel) {

        Frame resultFrame = holder.getResultFrame(frameStack);
        // The cast drops the fraction, so 2.7 becomes index 2, and values outside the short range
        // wrap around.
        short s = (short) resultFrame.getFrameValue(0, x);


        // Indexes past the table end get the all-zero noColor. A negative index gets it too.
        if (s >= 0 && s < classColorIndex[channel].length) {
            return classColorIndex[channel][s];
        }

        return noColor;
    }

    @Override
    public final CategoryFactor getFactor() {
        return factor;
    }

    @Override
    public final boolean isModel() {
        return true;
    }

    public BasicAnalyse.ModelMethod getModelMethod() {
        return modelMethod;
    }

    @Override
    public Color getColor(SampleTrackInterface sti) {
        BasicAnalyse analyse = holder.getAnalyse();
        if (analyse != null && factor != null) {
            int value = (int) sti.getAnalyseValue(analyse.getUid(), factor.getUid());
            // Caches the class per analysis value, so factor lookups happen once for each distinct
            // value.
            CatClass cat = hashMap.get(value);
            if (cat == null) {
                cat = factor.getClassByValueIdx(value);
                hashMap.put(value, cat);
            }
            return cat.getColor();
        }

        return null;
    }

    @Override
    public boolean isObjectOnly() {
        return objectOnly;
    }
}

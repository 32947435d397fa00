/*
 * Turns one value of a holder's result frame into a color by scaling it into a fraction of a
 * min/max range and passing that to BreezeColor.toRGB. updateMinMax sets the range and copies it
 * into three per-RGB-channel slots. When min equals max, the variable is dynamic, and getValue
 * widens each channel's range to take in every value it sees. setMinMax also sends the range
 * through TcpManager for runtime variables that are not object-only. Subclasses override the
 * color-table getValue, getColor and the factor accessors.
 */
package se.telsatia.breeze.common.realtime.variable;

import java.awt.Color;
import java.util.Arrays;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class RtBasicVariable {

    protected final VariableHolder holder;
    private final String name;
    private final String displayName;
    protected float min;
    protected float max;
    protected float abs;
    protected float invAbs;

    /**
     * One slot per RGB channel, indexed by rgbChannel in getValue.
     */
    private final float[] minArray = new float[3];
    private final float[] maxArray = new float[3];
    private final float[] invAbsArray = new float[3];

    /**
     * True only when the range width is zero; set only in updateMinMax.
     */
    private boolean dynamic;

    public RtBasicVariable(VariableHolder holder, final String name, final float min, final float max) {
        this(holder, name, name, min, max);
    }

    public RtBasicVariable(VariableHolder holder, String displayName, final String name, final float min, final float max) {
        this.holder = holder;
        this.displayName = displayName;
        this.name = name;

        updateMinMax(min, max);
    }

    /**
     * Reciprocal of the width, or 0 when the width is zero or negative, so scaling yields 0
     * instead of infinity. For example, min 0 and max 100 give 0.01.
     */
    private float invAbs(float min, float max) {
        float abs = max - min;

        return abs > 0 ? 1 / abs : 0;
    }

    public Factor getFactor() {
        return null;
    }

    public VariableHolder getHolder() {
        return holder;
    }

    public void setMinMax(MinMax minMax) {
        // Float concatenation sends, for example, "0.0;100.0" for a range of 0 to 100.
        updateMinMax(minMax.min(), minMax.max());

        if (isRuntime() && !isObjectOnly()) {
            TcpManager
                    .getInstance()
                    .setProperty("VisualizationVariableMinMax", minMax.min() + ";" + minMax.max());
        }

    }

    protected boolean isRuntime() {
        // A variable with no holder is never runtime.
        return holder != null && holder.isRuntime();
    }

    public MinMax getMinMax() {
        return new MinMax(min, max);
    }

    /**
     * Refills all three channel slots, which discards any range that dynamic mode has widened.
     */
    public void updateMinMax(final float min, final float max) {
        this.min = min;
        this.max = max;
        this.abs = max - min;
        this.invAbs = invAbs(min, max);

        // For example, updateMinMax(5, 5) makes the variable dynamic.
        this.dynamic = abs == 0;

        Arrays.fill(minArray, min);
        Arrays.fill(maxArray, max);
        for (int i = 0; i < invAbsArray.length; i++) {
            invAbsArray[i] = invAbs(minArray[i], maxArray[i]);
        }
    }

    public final int getValue(FrameStack frameStack,
                              int x,
                              int channel,
                              int rgbChannel) {

        // channel selects the frame row and x the column.
        float val = getHolder().getResultFrame(frameStack).getFrameValue(channel, x);

        // Example: starting with min = max = 5, a first value of 8 raises max to 8 and invAbs to
        // 1/3, giving (8 - 5) / 3 = 1.0; a later value of 2 lowers min to 2, giving (2 - 2) / 6 =
        // 0.
        if (dynamic) {
            if (val < minArray[rgbChannel]) {
                minArray[rgbChannel] = val;
                invAbsArray[rgbChannel] = invAbs(minArray[rgbChannel], maxArray[rgbChannel]);
            }
            if (val > maxArray[rgbChannel]) {
                maxArray[rgbChannel] = val;
                invAbsArray[rgbChannel] = invAbs(minArray[rgbChannel], maxArray[rgbChannel]);
            }
        }

        return BreezeColor
                .toRGB((val - minArray[rgbChannel]) * invAbsArray[rgbChannel]);
    }

    public int[] getValue(FrameStack frameStack,
                          int x,
                          int[][] colorindex,
                          int channel) {
        // The base class has no color table mapping; subclasses supply one.
        return null;
    }

    public boolean isModel() {
        return false;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public Color getColor(SampleTrackInterface sti) {
        return null;
    }

    public BasicAnalyse getAnalyse() {
        return this.holder != null ? this.holder.getAnalyse() : null;
    }

    public boolean isObjectOnly() {
        return false;
    }

    public String getNameAndId() {
        return getNameAndId(name, getFactor(), getAnalyse());
    }

    public boolean supportLegend() {
        return true;
    }

    public int getFrameIndex() {
        return 0;
    }

    /**
     * Appends each id that is present, so name "x", factor uid "f" and analyse uid "a" give
     * "x:f:a"; null parts are skipped.
     */
    public static String getNameAndId(String name, Factor factor, BasicAnalyse analyse) {
        String res = name;
        if (factor != null) {
            res += ":" + factor.getUid();
        }

        if (analyse != null) {
            res += ":" + analyse.getUid();
        }

        return res;
    }

    /**
     * Equal names collapse to one, so "A" and "A" give "A", while "A" and "B" give "A (B)". Both
     * arguments must be non-null.
     */
    public static String getFormattedName(BasicAnalyse analyse, Factor factor) {
        String aid = analyse.getName();
        String fid = factor.getName();
        return aid.equals(fid) ? aid : (aid + " (" + fid + ")");
    }
}

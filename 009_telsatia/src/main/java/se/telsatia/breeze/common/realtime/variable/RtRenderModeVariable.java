/*
 * A variable that stands for a render mode. It has no holder and a range of 0 to 100. Its id comes
 * from the mode and the selected band. It counts as runtime, so setMinMax forwards its range, and
 * its legend support follows the mode. Two of these variables are equal when their modes are
 * equal.
 */
package se.telsatia.breeze.common.realtime.variable;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.recorder.RenderMode;

public class RtRenderModeVariable extends RtBasicVariable {
    private final RenderMode mode;
    private int band = 0;
    private final Factor factor;

    public RtRenderModeVariable(RenderMode mode) {
        // No holder, and the mode text serves as both the display name and the name.
        super(null, mode.getText(), 0, 100);
        this.mode = mode;
        factor = mode.getFactor();
    }

    public RenderMode getMode() {
        return mode;
    }

    @Override
    public Factor getFactor() {
        return factor;
    }

    public void setBand(int band) {
        this.band = band;
    }

    public int getBand() {
        return band;
    }

    /**
     * The id depends on the current band, so setBand changes it.
     */
    @Override
    public String getNameAndId() {
        return mode.getVariableName(band);
    }

    @Override
    protected boolean isRuntime() {
        // The holder is null, so the base check would return false; returning true makes setMinMax
        // forward the range.
        return true;
    }

    @Override
    public boolean supportLegend() {
        return mode.hasLegend();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RtRenderModeVariable rt) {
            return rt.getMode().equals(mode);
        }

        return super.equals(obj);
    }
}

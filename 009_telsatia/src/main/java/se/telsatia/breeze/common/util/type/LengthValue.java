package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;

public class LengthValue {
    public final float value;
    private String unit;
    
    public LengthValue(float value) {
        this(value, "mm");
    }
    /**
     * Use this to initialize a length with its unit
     * @param value - the value
     * @param unit - the unit for the value
     */
    public LengthValue(float value,String unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Create a LengthValue from a resolution and a frame count (multiplication)
     * @param res1 the resolution
     * @param res2 the frame count
     */
    public LengthValue(Resolution res1, FrameCount res2) {
        this(res1.value * res2.value); 
    }
    
    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LengthValue && ((LengthValue) other).value == value;
    }
    
    public LengthValue multiplied(float multiply) {
        return new LengthValue(value * multiply);
    }
    
    @Override
    public String toString() {
        return RtDataFormat.toString(value) + " " + unit;
    }
    
    public LengthValue withScanMarginal() {	
        return withScanMarginal(0.1f);
    }
    
    public LengthValue withScanMarginal(float marginal) {
        return new LengthValue(value * (1f + marginal));
    }

    public LengthValue withOffset(LengthValue offset) {
        return new LengthValue(value + offset.value);
    }
    
    public Time timeToTravel(Speed speed) {
        return new Time.MilliSeconds((long)(1000 * value / speed.value));
    }
    
    public FrameCount toFrames(Resolution resolution) {
        if (resolution.value > 0) {
            return new FrameCount((int)(value / resolution.value));
        } else {
            return new FrameCount((int)value);
        }
    }
}

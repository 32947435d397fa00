/*
 * Holds a field-of-view width as a float, set directly, computed as resolution times pixel width,
 * or parsed from a measurement meta value, and prints it with an mm suffix.
 */
package se.telsatia.breeze.common.util.type;

import se.telsatia.breeze.common.util.RtDataFormat;

public class FieldOfView {
    public final float value;
    
    public FieldOfView(float value) {
        this.value = value;
    }
    
    public FieldOfView(Resolution resolution,PixelWidth pixelWidth) {
        this(resolution.value * pixelWidth.value);
    }
    
    @Override
    public boolean equals(Object other) {
        return other instanceof FieldOfView && ((FieldOfView) other).value == value;
    }
    
    @Override
    public String toString() {
        return RtDataFormat.toString(value) + " mm";
    }

    public static FieldOfView fromMeasurementMetaValue(String str) {
        // null and the literal strings NA and NaN are rejected with an unchecked exception before
        // any number parsing is attempted.
        if (str == null || str.equals("NA") || str.equals("NaN")) {
            throw new FieldOfViewFromMetaValueException(str);
        }
        return new FieldOfView(RtDataFormat.toNumberFloat(str));

    }
    public static class FieldOfViewFromMetaValueException extends RuntimeException {
        public FieldOfViewFromMetaValueException(String str) {
            super(String.format("Could not create field of view from metavalue '%s'", str));
        }
    }    
}

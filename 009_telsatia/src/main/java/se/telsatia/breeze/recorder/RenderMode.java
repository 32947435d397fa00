/*
 * Lists the image render modes, each with display text exposed through the Lombok getter, a
 * description and a variable name; the two percentage modes also supply a legend factor.
 */
package se.telsatia.breeze.recorder;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;

@Getter
public enum RenderMode {
    Gray("Gray"),
    Rgb("RGB"),
    RgbSquareRoot("RGB√"),
    Intensity("Intensity"),
    Saturation("Saturation");
    private final String text;

    RenderMode(String text) {
        this.text = text;
    }

    public boolean hasLegend() {
        // Only the two percentage modes have a legend, and they are the same modes for which
        // getFactor returns a factor.
        return equals(Intensity) || equals(Saturation);
    }

    public boolean isRgb() {
        return equals(Rgb) || equals(RgbSquareRoot);
    }

    public String getDescription() {
        // The switch expressions cover every constant with no default, so adding a constant fails
        // to compile until it is handled here and in getVariableName.
        return switch (this) {
            case Gray -> "RGB converted to gray scale";
            case Rgb -> "RGB values";
            case RgbSquareRoot -> "Square root of RGB values";
            case Intensity -> "Percentage of maximum signal";
            case Saturation -> "Percentage of saturated bands";
        };
    }

    /**
     * Only Gray uses the band; for example, band 3 gives "Gray#3". Every other mode returns a
     * fixed name.
     */
    public String getVariableName(int band) {
        return switch (this) {
            case Gray -> "Gray#" + band;
            case Rgb -> "Rgb#";
            case RgbSquareRoot -> "Rgb#Square";
            case Intensity -> "Saturation#";
            case Saturation -> "Saturation#Band%";
        };
    }

    public Factor getFactor() {
        if (equals(Intensity)) {
            return new PropertyFactor(name(), "uid", "Max %");
        } else if (equals(Saturation)) {
            return new PropertyFactor(name(), "uid", "Band %");
        }
        // Gray, Rgb and RgbSquareRoot have no factor and get null.
        return null;
    }
}

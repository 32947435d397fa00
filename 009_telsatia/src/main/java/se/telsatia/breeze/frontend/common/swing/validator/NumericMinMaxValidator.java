/*
 * Checks that text parsed by NiceDataFormat.toNumber lies in an inclusive min–max range, attaching
 * a suggested replacement value to each error. Bounds come from doubles or a MinMax and can be
 * replaced later through setMinMax. The word naming the upper bound can be changed through
 * maxDescription.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import lombok.Setter;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.map.common.NiceDataFormat;

public class NumericMinMaxValidator extends AbstractValidator {

    private double min;
    private double max;
    @Setter
    private String maxDescription = "maximum";

    public NumericMinMaxValidator(double min, double max, String maxDescription) {
        this(min, max);
        this.setMaxDescription(maxDescription);
    }

    public NumericMinMaxValidator(MinMax minMax) {
        // Goes through the decimal text of the float bounds, so 0.1f becomes 0.1 and not 0.10000000149.
        this(Double.parseDouble(minMax.min().toString()), Double.parseDouble(minMax.max().toString()));
    }

    public NumericMinMaxValidator(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void setMinMax(double min, double max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public ValidatorResult validate(String s) {
        double v = NiceDataFormat.toNumber(s);
        // NaN compares false against both bounds, so text that does not parse skips both range
        // checks and reaches the NaN branch; a value equal to a bound passes.
        if (v < min) {
            // The suggestion is clamped at zero: with min -5 it suggests 0, with min 3 it suggests
            // 3.
            return ValidatorResult.of("Value is below minimum " + NiceDataFormat.toString(min))
                    .setSuggestedValue(NiceDataFormat.toString(Math.max(0.0, min)));
        }
        if (v > max) {
            return ValidatorResult.of("Value is above " + maxDescription + " " + NiceDataFormat.toString(max))
                    .setSuggestedValue(NiceDataFormat.toString(max));
        }
        // Suggests the same zero-clamped minimum as the below-range case.
        if (Double.isNaN(v)) {
            return ValidatorResult.of("NaN").setSuggestedValue(NiceDataFormat.toString(Math.max(0.0, min)));
        }
        return null;
    }

}

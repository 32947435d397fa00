/*
 * Number parameter for a slider, carrying a decimalFactor that defaults to 100 and a BreezeSlider
 * parity. setParity records the parity and, for ODD or EVEN, adds the matching positive-number
 * validator. Lombok generates getters for both fields.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import lombok.Getter;

import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.validator.EvenPositiveNumberValidator;
import se.telsatia.breeze.frontend.common.swing.validator.OddPositiveNumberValidator;

/**
 * Slider with limit values. decimalFactor specifies the decimal(s)
 */
@Getter
public class NumberSliderParameter extends NumberParameter {
    private final float decimalFactor;
    private BreezeSlider.Parity parity = BreezeSlider.Parity.NONE;

    public NumberSliderParameter(String name, String aliasName, double mDefault, String usage,
                                 MinMax minMax) {
        // Uses a decimalFactor of 100 when none is given.
        this(name, aliasName, mDefault, usage, minMax, 100);
    }

    public NumberSliderParameter(String name, String aliasName, double mDefault, String usage,
                                 MinMax minMax, float decimalFactor) {
        super(name, aliasName, mDefault, usage, minMax);
        this.decimalFactor = decimalFactor;
    }

    /**
     * The parity field is stored as given, including null. ODD adds an OddPositiveNumberValidator
     * and EVEN adds an EvenPositiveNumberValidator. NONE or null adds no validator.
     */
    public void setParity(BreezeSlider.Parity parity) {
        this.parity = parity;
        if (parity != null && parity != BreezeSlider.Parity.NONE) {
            if (parity == BreezeSlider.Parity.ODD) {
                addValidator(new OddPositiveNumberValidator());
            } else if (parity == BreezeSlider.Parity.EVEN) {
                addValidator(new EvenPositiveNumberValidator());
            }
        }
    }

}

/*
 * Checks that PropertyFactor.isMissing reports true for a fresh Sample and false once that sample
 * holds a value for the factor.
 */
package se.telsatia.breeze.entry.factor.property;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.sample.Sample;

public class PropertyFactorTest {

    @Test
    public void testMissing() {
        Sample sample = new Sample();

        PropertyFactor factor = new PropertyFactor("test");
        assertThat(
            factor.isMissing(sample),
            is(true)
                  );
    }

    @Test
    public void testNoneMissing() {
        Sample sample = new Sample();

        PropertyFactor factor = new PropertyFactor("test");
        // Any stored value, even 0f, counts as present, so zero is not treated as missing.
        sample.getSampleValues().setValue(factor, 0f);
        assertThat(
            factor.isMissing(sample),
            is(false)
                  );
    }
}

/*
 * Checks that the exact bounds 0.1 and 0.7 of a float MinMax, typed as decimal text, validate to
 * null, meaning accepted.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import se.telsatia.breeze.common.util.MinMax;

public class NumericMinMaxValidatorTest {

	@Test
	public void decimalBoundsOfFloatRangeShouldBeAccepted() {
		NumericMinMaxValidator validator = new NumericMinMaxValidator(new MinMax(0.1f, 0.7f));

		assertNull(validator.validate("0.1"));
		assertNull(validator.validate("0.7"));
	}
}

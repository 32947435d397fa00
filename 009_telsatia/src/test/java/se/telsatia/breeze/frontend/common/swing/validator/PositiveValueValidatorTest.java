/*
 * Each of three positive-number validators must return null, meaning accepted, for empty text,
 * without throwing while parsing it.
 */
package se.telsatia.breeze.frontend.common.swing.validator;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PositiveValueValidatorTest {

	@Test
	public void emptyTextShouldBeAcceptedWithoutException() {
		assertNull(new PositiveValueValidator().validate(""));
		assertNull(new EvenPositiveNumberValidator().validate(""));
		assertNull(new OddPositiveNumberValidator().validate(""));
	}
}

package se.telsatia.map.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Invalid input in a number field is replaced by the value it resets to.
 */
public class JValidateNumberFieldTest {

	@Test
	public void invalidTextIsResetWhenTheNumberAlreadyHasTheResetValue() {
		JValidateNumberField field = new JValidateNumberField(-5, 5, true);
		field.setText("abc");
		field.forceValidateInput();
		assertEquals(0, field.getNumber(), 0);
		assertEquals("0", field.getText());

		field.setText("9");
		field.forceValidateInput();
		assertEquals("0", field.getText());
	}
}

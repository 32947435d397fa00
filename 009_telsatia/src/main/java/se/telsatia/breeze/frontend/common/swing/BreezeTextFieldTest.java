/*
 * JUnit tests drive BreezeTextField through setText, setTextAndTrigger and validators and check
 * both the resulting text and whether change listeners fire. A BoolHolder records that a listener
 * ran, while assertions inside the listener check the text or value it received. The later tests
 * pin down how rejected input is reverted or clamped.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.swing.validator.TextValidator;

public class BreezeTextFieldTest {

	@Test
	public void itShouldSetText() {
		BreezeTextField textField = new BreezeTextField();

		textField.setText("hejsvej");

		assertThat(textField.getText(), is("hejsvej"));
	}

	@Test
	public void itShouldInvokeListenerOnTextChangeFromGui() {
		BoolHolder textChanged = new BoolHolder(false);
		BreezeTextField textField = new BreezeTextField();
		textField.addChangeListener(e -> {
			textChanged.setTrue();
			assertThat(e.getText(), is("hejhopp"));
		});

		textField.setTextAndTrigger("hejhopp");

		assertThat(textChanged.getValue(), is(true));
	}

	@Test
	public void itShouldInvokeListenerOnTextChangeFromGuiWhenOrigTextIsNull() {
		BoolHolder stringsAreEqual = new BoolHolder(false);

		BreezeTextField textField = new BreezeTextField();
		// Starts from null so the test checks that moving from null to "" still counts as a
		// change.
		textField.setText(null);

		textField.addChangeListener(e -> {
			stringsAreEqual.setTrue();
			assertThat(e.getText(), is(""));
		});

		textField.setTextAndTrigger("");

		assertThat(stringsAreEqual.getValue(), is(true));
	}

	@Test
	public void numberFieldShouldInvokeListenerOnTextChangeFromGui() {
		BoolHolder textChanged = new BoolHolder(false);
		BreezeTextField textField = new BreezeTextField();
		textField.setNumberField(true);
		textField.addChangeListener(e -> {
			textChanged.setTrue();
			// Checks that the event exposes the parsed integer, not only the raw text.
			assertThat(e.getValueInt(), is(2235));
		});

		textField.setTextAndTrigger("2235");

		assertThat(textChanged.getValue(), is(true));
	}

	@Test
	public void numberFieldShouldConvertDelimitersOnEnter() {
		BreezeTextField textField = new BreezeTextField();
		textField.setNumberField(true);
		// Input with a comma as the decimal delimiter must come back with a point after the change
		// is committed.
		textField.setTextAndTrigger("1,2");

		assertThat(textField.getText(), is("1.2"));
	}

	@Test
	public void itShouldRevertTextOnChangeListenerException() {
		BreezeTextField textField = new BreezeTextField();
		textField.addChangeListener(e -> {
			throw new RuntimeException();
		});
		textField.setText("originaltext");

		try {
			// The listener's exception may propagate; the check is only that the text falls back
			// to the value set before.
			textField.setTextAndTrigger("exceptiontext");
		} catch (RuntimeException ex) {
			// Ignore
		}

		assertThat(textField.getText(), is("originaltext"));
	}

	@Test
	public void itShouldRevertTextOnValidationError() {
		BreezeTextField textField = new BreezeTextField();
		// This validator is expected to reject the empty string, so the earlier text must be
		// restored.
		textField.addValidator(new TextValidator(1, false));
		textField.setText("originaltext");

		try {
			textField.setTextAndTrigger("");
		} catch (Exception e) {
			// Ignore
		}

		assertThat(textField.getText(), is("originaltext"));
	}

	@Test
	public void itShouldSetMinimumValueOnValidationError() {
		BreezeTextField textField = new BreezeTextField();
		textField.addValidator(new NumericMinMaxValidator(1, 2, "MinMax"));
		textField.setText("2");

		// Empty input is expected to become the minimum "1", not the previous "2".
		textField.setTextAndTrigger("");

		assertThat(textField.getText(), is("1"));
	}

	@Test
	public void itShouldErrorOnOverMaxValidationError() {
		BreezeTextField textField = new BreezeTextField();
		textField.addValidator(new NumericMinMaxValidator(1, 2, "MinMax"));

		textField.setTextAndTrigger("3");

		// Above the range the value is clamped to the maximum, so 3 becomes "2".
		assertThat(textField.getText(), is("2"));
	}

	@Test
	public void itShouldErrorOnUnderMinValidationError() {
		BreezeTextField textField = new BreezeTextField();
		textField.addValidator(new NumericMinMaxValidator(1, 2, "MinMax"));

		textField.setTextAndTrigger("0");

		// Below the range the value is clamped to the minimum, so 0 becomes "1".
		assertThat(textField.getText(), is("1"));
	}

	@Test
	public void itShouldSet0OnValidationError() {
		BreezeTextField textField = new BreezeTextField();
		textField.addValidator(new NumericMinMaxValidator(-1, 2, "MinMax"));

		// With 0 inside the range -1 to 2, empty input is expected to become "0" rather than the
		// minimum.
		textField.setTextAndTrigger("");

		assertThat(textField.getText(), is("0"));
	}
}

/*
 * Exercises a number field limited to -5..5: resetting invalid text, rounding and single reporting
 * of internal values, and auto-change reporting on the event dispatch thread.
 */
package se.telsatia.map.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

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

		// The number is already the reset value 0 here, so this covers a reset that leaves the
		// number unchanged but must still rewrite the text.
		field.setText("9");
		field.forceValidateInput();
		assertEquals("0", field.getText());
	}

	@Test
	public void listenerGetsTheRoundedNumberOnce() {
		JValidateNumberField field = new JValidateNumberField(-5, 5, true);
		List<Double> reported = new ArrayList<>();
		field.setNumberChangedInterface((id, num) -> reported.add(num));
		// 2.46 is stored as 2.5. The second identical call leaves the number unchanged, so the
		// listener must not hear of it again.
		field.setNumberIntern(2.46);
		field.setNumberIntern(2.46);
		assertEquals(2.5, field.getNumber(), 0);
		assertEquals(List.of(2.5), reported);
	}

	@Test
	public void autoChangeValidatesOnTheEventThread() throws Exception {
		JValidateNumberField field = new JValidateNumberField(-5, 5, true);
		CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
		field.setNumberChangedInterface((id, num) -> onEventThread.complete(SwingUtilities.isEventDispatchThread()));
		field.setupAutoChange();
		// The text is set on the event thread, and the listener records whether the change arrived
		// on that thread.
		SwingUtilities.invokeAndWait(() -> field.setText("3"));
		assertTrue("number change reported off the event thread", onEventThread.get(5, TimeUnit.SECONDS));
		assertEquals(3, field.getNumber(), 0);
	}
}

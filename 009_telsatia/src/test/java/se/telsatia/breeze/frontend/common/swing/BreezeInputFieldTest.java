/*
 * A non-numeric input and an empty input, each set on a new number field, must make triggerChange
 * throw a RuntimeException that carries a message.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class BreezeInputFieldTest {

    @Test
    public void numberFieldWithFormatRejectsTextAndEmptyInput() {
        for (String input : new String[] {"abc", ""}) {
            // A new field is made per input, so the first rejection cannot affect the second.
            BreezeInputField field = new BreezeInputField.Number("Width", 2.5, "mm", BreezeInputFieldHelper.Format.OneRow);
            field.setText(input);
            try {
                field.triggerChange(false, true);
                fail("accepted \"" + input + "\"");
            } catch (RuntimeException e) {
                assertNotNull(e.getMessage());
            }
        }
    }
}

/*
 * Builds a threshold panel from two stored thresholds and three references, and checks that the
 * third reference gets an empty entry.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.unmixing.Reference;

/**
 * The threshold panel opens when there are more references than stored thresholds.
 */
public class NumberArrayParameterTest {

    @Test
    public void aThirdReferenceGetsAnEmptyThreshold() {
        NumberArrayParameter thresholds = new NumberArrayParameter("numberArray", "", "10;20", "");

        NumberArrayParameter.NumberArrayInputPanel panel = new NumberArrayParameter.NumberArrayInputPanel(thresholds,
                List.of(new Reference("A"), new Reference("B"), new Reference("C")));

        // The stored 10 and 20 keep their order, and the third reference adds an empty field after
        // a trailing semicolon.
        assertEquals("10;20;", panel.getResult());
    }
}

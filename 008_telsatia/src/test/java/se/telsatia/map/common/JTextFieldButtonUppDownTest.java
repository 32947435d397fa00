package se.telsatia.map.common;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The number spinner reports changes of its value only: plot layers set its step size while
 * they are built, before the plot holds them.
 */
public class JTextFieldButtonUppDownTest {

    @Test
    public void newStepSizeReportsNoChange() throws Exception {
        JTextFieldButtonUppDown field = new JTextFieldButtonUppDown(true);
        AtomicInteger changes = new AtomicInteger();
        field.setNumberChangedInterface((source, value) -> changes.incrementAndGet());

        field.setStepSize(0.1);
        // This waits until events already queued on the Swing thread have run. That way a change
        // notice queued by setStepSize is counted before the assertion.
        SwingUtilities.invokeAndWait(() -> {
        });

        assertEquals(0, changes.get());
    }
}

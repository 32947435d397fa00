/*
 * Builds a transformation panel from a settings map that covers every transformation. Only Center
 * and SNV are on, plus a Savitzky Golay entry whose order and window come from the arguments. It
 * checks which pretreatment modules the panel builds.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

import se.telsatia.breeze.entry.analyse.model.Model.Transformation;
import se.telsatia.breeze.entry.analyse.model.ModelProperties.TransformationProperties;

public class TransformationPanelTest {

    /**
     * The same window is used on the left and right, so the filter spans 2 * window + 1 points.
     */
    private static TransformationPanel panel(boolean savitzky, int polynomialOrder, int window) {
        HashMap<Transformation, TransformationProperties> map = new HashMap<>();
        for (Transformation t : Transformation.values()) {
            // Every transformation gets an entry, and only Center and SNV are on.
            map.put(t, new TransformationProperties(t, t == Transformation.Center || t == Transformation.SNV));
        }
        Properties p = new Properties();
        p.put("polynomialorder", String.valueOf(polynomialOrder));
        p.put("leftpoints", String.valueOf(window));
        p.put("rightpoints", String.valueOf(window));
        // Replaces the plain Savitzky Golay entry with one carrying the polynomial order and
        // window properties.
        map.put(Transformation.SavitzkyGolay, new TransformationProperties(Transformation.SavitzkyGolay, savitzky, p));
        TransformationPanel panel = new TransformationPanel(true, true, false);
        panel.setValues(map, 100);
        return panel;
    }

    @Test
    public void failingPretreatmentIsNotLeftOutSilently() {
        // Center has no module and is left out; SNV is built.
        assertEquals(1, panel(false, 4, 2).getTransformationModules(1).size());
        // With Savitzky Golay switched on and a one-point window, building the modules must throw
        // IllegalArgumentException rather than drop that step from the list.
        try {
            // Window 0 + 0 + 1 is not larger than polynomial order 4.
            panel(true, 4, 0).getTransformationModules(1);
            fail("Savitzky Golay was left out of the pretreatments");
        } catch (IllegalArgumentException expected) {
        }
    }
}

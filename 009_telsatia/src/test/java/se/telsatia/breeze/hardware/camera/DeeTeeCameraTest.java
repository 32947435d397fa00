/*
 * Checks that a connected DeeTeeCamera's settings panel holds collapse sections titled
 * "Calibration" and "Geometric correction", in that order.
 */
package se.telsatia.breeze.hardware.camera;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.frontend.common.swing.CollapsePanel;

public class DeeTeeCameraTest {

    @Test
    public void showsCalibrationSettingsWhileConnected() {
        DeeTeeCamera camera = new DeeTeeCamera();
        // The connected state is set before the panel is built, since the test expects these
        // sections while connected.
        camera.setConnected(true);
        assertEquals(List.of("Calibration", "Geometric correction"), collapseTitles(camera.getCameraSettingsPanel(null, null)));
    }

    /**
     * Walks the tree depth-first, keeping document order; a CollapsePanel's own title is taken
     * without searching inside it.
     */
    private static List<String> collapseTitles(Container container) {
        List<String> titles = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof CollapsePanel collapsePanel) {
                titles.add(collapsePanel.getTitle());
            } else if (component instanceof Container child) {
                titles.addAll(collapseTitles(child));
            }
        }
        return titles;
    }
}

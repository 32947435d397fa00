/*
 * Checks that switching the simulator tray's mode in its settings panel still leaves exactly one
 * "Advanced" collapse section among the panel's direct children. The global development flag and
 * the mover's mode are saved, then changed. Both are restored in finally so the test leaves them
 * as it found them.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;

public class RemoteSampleMoverSettingsPanelTest {

    @Test
    @SuppressWarnings("unchecked")
    public void keepsOneAdvancedSectionWhenTheModeChanges() {
        // Saved so the finally block can put the static flag back even if the assertion fails.
        boolean development = BreezeFrame.development;
        SimulatorSampleMoverTray mover = new SimulatorSampleMoverTray();
        RemoteSampleMoverSettings.Mode mode = mover.getSettings().reflectanceTransmittanceMode();
        BreezeFrame.development = true;
        try {
            Container panel = mover.getSettingsPanel(null, new Hardware.SettingsPanelCallbackAdapter());
            // Relies on the mode combo box being the panel's second child.
            BreezeComboBoxInputField<RemoteSampleMoverSettings.Mode> modeField = (BreezeComboBoxInputField<RemoteSampleMoverSettings.Mode>) panel.getComponent(1);
            // Selects the opposite of the current mode, so a change is always triggered.
            modeField.setSelectedItem(mode.isTransmittance() ? RemoteSampleMoverSettings.Mode.Reflectance : RemoteSampleMoverSettings.Mode.Transmittance);
            assertEquals(List.of("Advanced"), collapseTitles(panel));
        } finally {
            BreezeFrame.development = development;
            mover.getSettings().setTransmittanceReflectanceMode(mode);
        }
    }

    /**
     * Only direct children are scanned, so a duplicated Advanced section nested deeper would not
     * be counted.
     */
    private static List<String> collapseTitles(Container container) {
        List<String> titles = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (component instanceof CollapsePanel collapsePanel) {
                titles.add(collapsePanel.getTitle());
            }
        }
        return titles;
    }
}

/*
 * Final wizard page that lists every captured reference file per sensor. Each time the step is
 * entered it clears the button panel and adds a titled box for MWIR and one for LWIR when the
 * handler has them. Each row shows the reflective type, the file path and a button that opens the
 * file in an external viewer. Leaving always returns Ok, so the wizard can finish from here.
 */
package se.telsatia.breeze.frontend.wizard.telops;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Map;

import javax.swing.JPanel;

import se.telsatia.breeze.backend.measure.HySpexTelopsReflectivityHandler;
import se.telsatia.breeze.frontend.RoundedTitledBorder;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.record.measurement.panel.DescriptionPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.Logg;

public class ReferenceLastStep implements WizardStep {
    private final ViewClass viewClass;
    private final HySpexTelopsReflectivityHandler reflectionHelper;
    private final ReferenceLastStepPanel viewPanel;

    public ReferenceLastStep(HySpexTelopsReflectivityHandler reflectionHelper) {
        this.reflectionHelper = reflectionHelper;
        viewPanel = new ReferenceLastStepPanel();

        viewClass = new ViewClass(
                "Done",
                "",
                viewPanel
        );
    }

    @Override
    public void enterStep() {
        // Rows are rebuilt on every entry, so clearing first keeps a re-entered step from showing
        // duplicate groups.
        viewPanel.clearRows();
        if (reflectionHelper.hasMwir()) {
            viewPanel.addGroup("MWIR", reflectionHelper.getScFilesMwir());
        }
        if (reflectionHelper.hasLwir()) {
            viewPanel.addGroup("LWIR", reflectionHelper.getScFilesLwir());
        }
        viewPanel.descriptionPanel.setDescription("The calibration is complete. You can finish the wizard.");
        // Components were removed and added on a panel that may already be on screen, so it is
        // laid out and painted again.
        viewPanel.buttonPanel.revalidate();
        viewPanel.buttonPanel.repaint();
    }

    @Override
    public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback control, boolean forward) {
        return WizardStep.LeaveResult.Ok;
    }

    @Override
    public ViewClass getViewClass() {
        return viewClass;
    }

    @Override
    public boolean cleanUp() {
        return true;
    }

    public boolean isCleaned() {
        return true;
    }

    private static class ReferenceLastStepPanel extends AbstractViewPanel {
        private final DescriptionPanel descriptionPanel;
        private final JPanel buttonPanel;

        public ReferenceLastStepPanel() {
            setLayout(new BorderLayout());

            descriptionPanel = new DescriptionPanel("Reference capture complete", (String) null);

            buttonPanel = new JPanel();
            // One row with any number of columns, so the sensor boxes sit side by side with a
            // 15-pixel gap.
            buttonPanel.setLayout(new GridLayout(1, 0, 15, 0));
            buttonPanel.setOpaque(false);

            var flowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
            flowPanel.setOpaque(false);
            flowPanel.add(buttonPanel);

            add(descriptionPanel, BorderLayout.CENTER);
            add(flowPanel, BorderLayout.SOUTH);

        }

        public void clearRows() {
            buttonPanel.removeAll();
        }

        /**
         * Builds one bordered box titled with the label and is used for both sensors despite the
         * parameter name. Rows follow the map's iteration order, one per reflective type. gridy is
         * advanced inside the lambda, which works because config is mutated, never reassigned.
         */
        public void addGroup(String label, Map<ReflectiveType, File> scFilesMwir) {
            var panel = new JPanel(new GridBagLayout());
            panel.setBorder(new RoundedTitledBorder(label, 10));
            panel.setOpaque(false);

            var config = new GridBagConstraints();
            config.anchor = GridBagConstraints.WEST;
            config.insets = new Insets(5, 5, 5, 5);
            config.gridy = 0;

            scFilesMwir.forEach((type, file) -> {
                config.gridx = 0;

                panel.add(new BreezeLabel(type.name() + ":"), config);
                config.gridx = 1;
                panel.add(new BreezeLabel(file.getAbsolutePath()), config);
                config.gridx = 2;
                panel.add(EntryMainHelper.createButton(
                        "Reveal",
                        "material/open_in_browser",
                        () -> openInReveal(file)
                ), config);
                config.gridy++;
            });
            buttonPanel.add(panel);
        }

        /**
         * Same launch as in the capture step's failure panel: not waited on, and launch failures
         * are logged.
         */
        private void openInReveal(File cameraPlate) {
            try {
                new ProcessBuilder(
                        "C:\\Program Files\\Telops\\RevealProcessor\\bin\\RevealProcessor.exe",
                        cameraPlate.getAbsolutePath()
                ).start();
            } catch (Exception ex) {
                Logg.error("Failed to open RevealProcessor", ex);
            }
        }

        @Override
        public String getType() {
            return "ReferenceLastStepPanel";
        }

        /**
         * There is no entry to show here; the content comes from enterStep.
         */
        @Override
        public void showEntry(Object entry, Object options) {

        }
    }
}

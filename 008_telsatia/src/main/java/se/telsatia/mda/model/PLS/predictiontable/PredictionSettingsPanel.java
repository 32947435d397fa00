/*
 * Shows two numeric fields for the low and high cut-off, seeded from a PredictionTable's current
 * values when the panel is built. The fields hold the edited numbers on their own, so nothing
 * reaches the table until applyChanges copies both values back through the table's setters.
 */
package se.telsatia.mda.model.PLS.predictiontable;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.swing.EvinceBorderFactory;

public class PredictionSettingsPanel extends JPanel {

    private final JTextFieldButtonUppDown cutOffLow = new JTextFieldButtonUppDown(true);
    private final JTextFieldButtonUppDown cutOffHigh = new JTextFieldButtonUppDown(true);

    public PredictionSettingsPanel(PredictionTable pt) {
        super(new BorderLayout());

        JPanel settingsPanel = new JPanel(new GridBagLayout());

        settingsPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Settings"));


        cutOffLow.setStepSize(0.1);
        // The value is read once, at construction; later changes to the table are not shown until
        // a new panel is built.
        cutOffLow.setNumber(pt.getCutOffLow());

        settingsPanel.add(new JLabel("Cut-off low"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        settingsPanel.add(cutOffLow, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));


        cutOffHigh.setStepSize(0.1);
        cutOffHigh.setNumber(pt.getCutOffHigh());

        settingsPanel.add(new JLabel("Cut-off high"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        // Only this row takes weight 1.0 in both directions, so it absorbs the spare space and
        // keeps both rows at the top of the bordered panel.
        settingsPanel.add(cutOffHigh, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        add(settingsPanel, BorderLayout.CENTER);
    }

    public void applyChanges(PredictionTable pt) {
        // Low is written before high, and each call forwards straight to the table's
        // PredictionTableModel.
        pt.setCutOffLow(cutOffLow.getNumber());
        pt.setCutOffHigh(cutOffHigh.getNumber());
    }
}

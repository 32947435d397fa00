/*
 * Shows one training run's results as a two-column grid of captions and values: accuracy, test
 * accuracy, an optional cross-validation score, runtime and display name, all read from a
 * RuntimeResult. Captions stack in column 0 and values in column 1. The rows line up only because
 * both columns add their components in the same order under the same condition. A main method
 * builds the panel from a sample JSON result and shows it in a frame.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.ml;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.json.JSONObject;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;

public class TrainingDataPanel extends JPanel {
    public TrainingDataPanel(AbstractRuntimeModel.RuntimeResult res) {
        setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 0, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        // Only the first entry of the accuracy list is shown.
        var accuracy = new BreezeLabel(RtDataFormat.toString(res.accuracy.getFirst().doubleValue()), false, 14);
        var accuracyTest = new BreezeLabel(RtDataFormat.toString(res.accuracyTest), false, 14);
        var crossValidationResult = new BreezeLabel(RtDataFormat.toString(res.crossValidationResult), false, 14);

        String seconds = " seconds";
        // Below one second the unit is singular, so a runtime of 0.5 gets " second" and 25.67 gets
        // " seconds".
        if (res.runtimeInSeconds < 1.0) {
            seconds = " second";
        }
        var runTime = new BreezeLabel(RtDataFormat.toString(res.runtimeInSeconds) + seconds, false, 14);
        var modelId = new BreezeLabel(res.displayName, false, 14);

        gbc.weightx = 0;
        gbc.gridx = 0;
        // With gridy RELATIVE, each add goes just below the last component in the current gridx
        // column, so the captions stack down column 0 and the values later stack down column 1.
        gbc.gridy = GridBagConstraints.RELATIVE;
        var accL = new BreezeLabel("Accuracy:", false, 14);
        // Fixes the caption column at 120 pixels wide and matches the value label's height.
        accL.setPreferredSize(new Dimension(120, accuracy.getPreferredSize().height));
        add(accL, gbc);
        add(new BreezeLabel("Accuracy Test:", false, 14), gbc);

        // A cross-validation result of zero or below hides this row. The same test guards the
        // value added below, and the two must stay in step or every later value shifts against its
        // caption.
        if (res.crossValidationResult > 0) {
            add(new BreezeLabel("Cross Validation Result:", false, 14), gbc);
        }
        add(new BreezeLabel("Runtime:", false, 14), gbc);
        add(new BreezeLabel("Name:", false, 14), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        add(accuracy, gbc);
        add(accuracyTest, gbc);

        if (res.crossValidationResult > 0)
            add(crossValidationResult, gbc);
        add(runTime, gbc);
        add(modelId, gbc);

        setOpaque(false);
    }

    public static void main(String[] args) {
        String jsonString = """
                {
                    "AlgorithmName": "RandomForest",
                    "DisplayName": "Random Forest Classifier",
                    "ModelType": "EXTERNAL",
                    "Accuracy": "0.95",
                    "RuntimeInSeconds": 25.67,
                    "AccuracyTest": 0.96,
                    "CrossValidationResults": 0.95
                }
                """;

        // Parse the JSON string into a JSONObject
        JSONObject jsonObject = new JSONObject(jsonString);

        var panel = new TrainingDataPanel(new AbstractRuntimeModel.RuntimeResult(jsonObject));
        
        var f = new JFrame("Training Data Viewer");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.add(panel);
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);
    }
}

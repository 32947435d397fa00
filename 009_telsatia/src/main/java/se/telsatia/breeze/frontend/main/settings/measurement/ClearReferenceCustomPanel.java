/*
 * Dialog content that asks which stored camera references to clear: dark ones, white ones, or
 * both. Three radio buttons share one ButtonGroup, and each one's handler records its choice in
 * clearType, which the dialog reads back through getResult. Rows are stacked top to bottom by
 * raising yIndex: a heading, the three options, a warning about the scope of the removal, and the
 * active camera's type name with an icon. The dialog's cancel button is relabelled "Clear".
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.hardware.Camera;

public class ClearReferenceCustomPanel extends AbstractBreezeCustomPanel {

    public enum ClearType {
        Dark, White, Both
    }

    /**
     * Starts as Both, which matches the radio button created as selected, so the result is correct
     * even if the user never clicks.
     */
    private ClearType clearType = ClearType.Both;

    public ClearReferenceCustomPanel(final Camera camera) {
        setOpaque(false);
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        int yIndex = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy = yIndex++;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(new BreezeLabel("Select references to clear"), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = yIndex++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        final ButtonGroup buttonGroup = new ButtonGroup();
        // Each handler sets clearType without checking the selected argument; the shared
        // ButtonGroup keeps only one of the three options selected.
        add(new BreezeRadioButton("Clear dark references", buttonGroup, false, (radioButton, selected) -> {
            clearType = ClearType.Dark;
        }), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = yIndex++;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(new BreezeRadioButton("Clear white references", buttonGroup, false, (radioButton, selected) -> {
            clearType = ClearType.White;
        }), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = yIndex++;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Only this row gets vertical weight, so extra height collects below the last option and
        // the options stay anchored top-left.
        gridBagConstraints.weighty = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(new BreezeRadioButton("Clear both dark and white references", buttonGroup, true, (radioButton, selected) -> {
            clearType = ClearType.Both;
        }), gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridy = yIndex++;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning,
                "This will remove stored references for all integration times for the active camera.", false), BorderLayout.CENTER);
        add(panel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // This is the last row, so yIndex is used without being raised again.
        gridBagConstraints.gridy = yIndex;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        // The leading space separates the camera type name from the videocam icon placed on the
        // label.
        final BreezeLabel label = new BreezeLabel(" " + Camera.getCameraTypeName(camera), true, 16);
        label.setResourceIcon("material/videocam");
        add(label, gridBagConstraints);
    }

    @Override
    public Object getResult() {
        // Returns a ClearType value, which the caller must cast back from Object.
        return clearType;
    }

    @Override
    public void customButton(final BreezeButton ok, final BreezeButton cancel, final BreezeButton custom) {
        // The clear action sits on the cancel button, renamed here; ok and custom keep whatever
        // labels the base dialog gives them.
        cancel.setText("Clear");
    }
}

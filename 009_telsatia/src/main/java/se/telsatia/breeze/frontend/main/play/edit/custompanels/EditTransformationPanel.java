/*
 * Shows which transformations of a TransformationParameter are enabled, as a read-only bulleted
 * list beside a row of buttons. The Edit button opens a confirm dialog holding a selection panel.
 * The dialog's result is written to the parameter, the list is redrawn through setParameter, and
 * the change callback is notified. Callers can add more buttons after Edit and read them back with
 * getButtons.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public class EditTransformationPanel extends JPanel {

    private final BreezeTextArea textArea = new BreezeTextArea();
    /**
     * setParameter reassigns this field. The Edit action reads it when clicked, so it edits the
     * most recently set parameter, not necessarily the one given to the constructor.
     */
    private TransformationParameter parameter;
    private final JPanel buttonsPanel = new JPanel(new GridBagLayout());

    public EditTransformationPanel(TransformationParameter param, BreezeFrame frame, Color color, FunctionParameter.ChangeCallback changeCallback, String title, boolean encloseWithBorder) {

        super(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        // The text area takes all spare width. The button panel, with default weights, keeps its
        // preferred width at the north-east corner.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 0, 0, 0);
        // setParameter fills the text area before it is styled and added; textArea already exists
        // from its field initializer, so this is valid.
        setParameter(param);
        textArea.setFontSize(12);
        textArea.setEditable(false);
        textArea.hideVerticalScrollBar();
        textArea.setColumns(1);
        textArea.setBorder(BorderFactory.createEmptyBorder());
        textArea.setTextBackground(BreezeTheme.getInstance().getPanelBackground());
        add(textArea, constraints);

        buttonsPanel.setOpaque(false);
        GridBagConstraints constraintsButtons = new GridBagConstraints();
        constraintsButtons.anchor = GridBagConstraints.NORTHEAST;
        constraintsButtons.insets = new Insets(0, 5, 0, 0);
        add(buttonsPanel, constraintsButtons);

        addButton(EntryMainHelper.createButton("Edit", "explore/edit", () ->
            BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION
                    .createConfig().setColor(color).setTitle(title)
                    .setCustomPanel(new TransformationParameter.SelectTransformationsPanel(parameter.getTransformationHashMap(), 100, parameter))
                    .setActionListener(b -> {
                        // The result is cast to a List without checking element types; a result
                        // that is not a List throws ClassCastException here. After storing it, the
                        // text is refreshed, and the callback gets null as the text with true.
                        parameter.setTransformations((java.util.List<ModelProperties.TransformationProperties>)b.result());
                        setParameter(parameter);
                        changeCallback.changed(parameter, null, true);
                    }))));

        if (encloseWithBorder) {
            setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()));
        }
    }

    /**
     * Each button goes into the next grid column, so buttons appear left to right in the order
     * they were added, after Edit.
     */
    public void addButton(BreezeButton button) {
        GridBagConstraints constraintsButtons = new GridBagConstraints();
        constraintsButtons.anchor = GridBagConstraints.NORTHWEST;
        constraintsButtons.insets = new Insets(0, 5, 0, 0);
        constraintsButtons.gridx = buttonsPanel.getComponentCount();
        buttonsPanel.add(button, constraintsButtons);
    }

    /**
     * Collects only the BreezeButton children, in panel order.
     */
    public List<BreezeButton> getButtons() {
        final List<BreezeButton> result = new ArrayList<>();
        for (int i = 0; i < buttonsPanel.getComponentCount(); i++) {
            final Component component = buttonsPanel.getComponent(i);
            if (component instanceof BreezeButton btn) {
                result.add(btn);
            }
        }
        return result;
    }

    public void setParameter(TransformationParameter parameter) {
        this.parameter = parameter;
        updateTextArea(parameter.getTransformationHashMap(), textArea);
    }

    /**
     * Walks every Model.Transformation constant in declaration order, so the list order comes from
     * the enum, not from the map. Constants that are missing from the map or not enabled are
     * skipped. Example: two enabled entries give two bullet lines joined by one newline and a row
     * count of 2.
     */
    private static void updateTextArea(HashMap<Model.Transformation, ModelProperties.TransformationProperties> props, BreezeTextArea textArea) {
        int lines = 0;
        StringBuilder sb = new StringBuilder();
        for (Model.Transformation transformation : Model.Transformation.values()) {
            ModelProperties.TransformationProperties properties = props.get(transformation);
            if (properties != null && properties.enabled()) {
                if (!sb.isEmpty()) sb.append("\n");
                sb.append("\u2022 ").append(StringHelper.formatLabel(transformation.toString()));
                lines++;
            }
        }
        // With nothing enabled the row count is 0, while the text shows "No pretreatments".
        textArea.setRows(lines);
        if (!sb.isEmpty()) {
            textArea.setText(sb.toString());
        } else {
            textArea.setText("No pretreatments");
        }
    }
}

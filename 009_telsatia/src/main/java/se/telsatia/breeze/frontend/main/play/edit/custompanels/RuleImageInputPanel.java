/*
 * Builds the editor row for a rule-image parameter: a separator, a checkbox bound to the
 * parameter's boolean value, a Select button, and a line counting how many rule images are
 * included. Toggling the checkbox writes the value to the parameter and then reports it through
 * the change callback. Select opens a confirm dialog listing the rule images. On confirm, the
 * chosen node list is stored as the parameter's settings and the change is reported with the
 * unchanged boolean value. The included count is computed once, while the panel is built.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.RuleImageParameter;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;

public class RuleImageInputPanel extends JPanel implements FunctionParameterCustomInput.CustomLabelInputInterface {

    public RuleImageInputPanel(BreezeFrame frame, RuleImageParameter param, Workflow workflow, FunctionTreeNode function, FunctionParameter.ChangeCallback changeCallback) {
        super(new GridBagLayout());
        setOpaque(false);
        GridBagConstraints g;
        g = new GridBagConstraints();
        g.weightx = 1.0;
        // REMAINDER makes the separator span every column, so the checkbox and the button sit
        // below it in row 1.
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.insets = new Insets(10, 0, 0, 0);
        add(new BreezeSeparator(SwingConstants.HORIZONTAL, 10, 10), g);
        g = new GridBagConstraints();
        g.gridy = 1;
        // The checkbox spans columns 0 and 1, which leaves column 2 free for the Select button on
        // the same row.
        g.gridwidth = 2;
        g.anchor = GridBagConstraints.NORTHWEST;
        g.insets = new Insets(0, 0, 0, 0);
        BreezeCheckBox check = new BreezeCheckBox(param.getAliasOrName(), param.getValueBool(), action -> {
            // The parameter is updated before the callback runs, so anything reading param from
            // the callback sees the new state.
            param.setValueBool(action);
            changeCallback.changed(param, action, true);
        });
        check.setName("functionRule");
        add(check, g);
        g = new GridBagConstraints();
        g.gridx = 2;
        g.gridy = 1;
        g.anchor = GridBagConstraints.EAST;
        g.insets = new Insets(0, 10, 0, 0);
        add(EntryMainHelper.createSmallTextButton("Select", () -> {
            BreezeOptionDialog.showDialog(
                frame,
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(BreezeType.Settings.getColor())
                    .setTitle("Select " + param.getAliasOrName())
                    .setCustomPanel(new AddParameter.AddParameterSelectionPanel(param.getRuleImages(), param.getAliasOrName()))
                    .setActionListener(action -> {
                        // The dialog hands back the panel given to setCustomPanel above, so this
                        // cast matches that panel's type.
                        AddParameter.AddParameterSelectionPanel h = (AddParameter.AddParameterSelectionPanel) action.getBreezeCustomPanel();
                        param.setSettings(h.getNodeList());
                        // Reports the current checkbox state as the value, since only the settings
                        // changed.
                        changeCallback.changed(param, param.getValueBool(), true);
                    })
            );
        }), g);
        List<? extends AddParameter.AddBasic> images = param.getRuleImages();
        g = new GridBagConstraints();
        g.gridy = 3;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.anchor = GridBagConstraints.EAST;
        g.insets = new Insets(2, 10, 0, 0);
        // Counts the images whose included flag is set. For example, five images with two included
        // give "Included: 2 of 5", and an empty list gives "Included: 0 of 0".
        int selected = 0;
        for (AddParameter.AddBasic i : images) {
            if (i.included) {
                selected++;
            }
        }
        add(new BreezeLabel("Included: " + selected + " of " + images.size(), false, 12), g);
    }
}

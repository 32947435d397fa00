/*
 * Shows a number-array parameter as a text field holding its current value string, followed by a
 * row of buttons. The constructor places the field and the buttons panel side by side. It then
 * adds an Edit button that opens a confirm dialog holding a
 * NumberArrayParameter.NumberArrayInputPanel; confirming reports the parameter through the change
 * callback. The references for that input panel come from getReferences, which looks them up only
 * when the function node holds a SpectralAngleMapperDescriptor.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.SpectralAngleMapperDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberArrayParameter;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public class NumberArrayPanel extends JPanel {

    /**
     * Holds the buttons to the right of the text field; addButton lays them out left to right in
     * one row, and it is made non-opaque so the panel background shows through.
     */
    private final JPanel buttonsPanel = new JPanel(new GridBagLayout());

    public NumberArrayPanel(BreezeFrame frame, Color color, NumberArrayParameter param, Workflow workflow, FunctionTreeNode function, FunctionParameter.ChangeCallback changeCallback) {
        super(new GridBagLayout());
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        GridBagConstraints g = new GridBagConstraints();
        g.weightx = 1.0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.NORTHWEST;
        g.insets = new Insets(0, 0, 0, 0);
        // The field takes all extra width (weightx 1.0 with horizontal fill), which pushes the
        // buttons panel to the right edge.
        add(new BreezeTextField(param.getValueStr(), null), g);
        buttonsPanel.setOpaque(false);
        g = new GridBagConstraints();
        g.anchor = GridBagConstraints.NORTHEAST;
        g.insets = new Insets(0, 5, 0, 0);
        add(buttonsPanel, g);
        addButton(EntryMainHelper.createButton("Edit", "explore/edit", () -> {
            BreezeOptionDialog.showDialog(
                frame,
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                    .setColor(color)
                    .setTitle(param.getAliasOrName())
                    .setCustomPanel(new NumberArrayParameter.NumberArrayInputPanel(param, getReferences(workflow, function)))
                    .setActionListener(action -> {
                        // Passes null as the value, so the callback receives only the parameter
                        // itself.
                        changeCallback.changed(param, null, true);
                    })
            );
        }));
    }

    /**
     * For a spectral angle mapper function, returns its end members for the given workflow, with
     * false passed as the second argument; for any other function it returns a new empty list.
     */
    private static List<Reference> getReferences(Workflow workflow, FunctionTreeNode function) {
        if (function.getFunction() instanceof SpectralAngleMapperDescriptor sam) {
            return sam.getMembersSetting().getEndMembers(workflow, false);
        }
        return new ArrayList<>();
    }

    public void addButton(BreezeButton button) {
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.NORTHWEST;
        g.insets = new Insets(0, 5, 0, 0);
        // gridx equals the current button count, so the first button lands in column 0, the next
        // in column 1, and so on. The Edit button added in the constructor is therefore the
        // leftmost one.
        g.gridx = buttonsPanel.getComponentCount();
        buttonsPanel.add(button, g);
    }
}

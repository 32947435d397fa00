/*
 * Lets the user pick a spectral library grouping from a combo box, and edit, delete or create
 * groupings stored as files. setOptions fills the combo box from the parameter's options for the
 * workflow and function, and a selection reports the chosen value through the change callback.
 * Edit opens the current grouping in a popup. On return, the grouping is either deleted, with the
 * parameter falling back to the none grouping and its file removed, or saved with the workflow's
 * end member files and set as the value. New asks for a name, then creates, saves and selects a
 * new grouping file. After either dialog, the combo box is refilled and the workflow is saved.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.IOException;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.unmixing.EditGroupingCustomPanel;
import se.telsatia.breeze.common.realtime.unmixing.GroupingUtils;
import se.telsatia.breeze.common.realtime.unmixing.SpectralLibraryGroupParameter;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class SpectralLibraryGroupInputPanel extends JPanel implements FunctionParameterCustomInput.CustomLabelInputInterface {

    public SpectralLibraryGroupInputPanel(SpectralLibraryGroupParameter parameter, BreezeFrame frame, Workflow workflow, FunctionTreeNode function, FunctionParameter.ChangeCallback changeCallback) {
        super(new GridBagLayout());
        setOpaque(false);
        BreezeComboBox items = new BreezeComboBox(true, 0);
        items.setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
        // Visibility depends on the function, so the combo box can be hidden while the label and
        // buttons still show.
        items.setVisible(parameter.isVisible(function));
        // The box is filled before the listener is attached, so the initial selection made by
        // setOptions does not reach the change callback.
        setOptions(parameter, workflow, function, items);
        items.addItemListener(e -> {
            // Only SELECTED events pass. The DESELECTED event for the previous item is ignored, so
            // one pick gives one callback.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                changeCallback.changed(parameter, items.getValue(), true);
            }
        });
        BreezeLabel l = new BreezeLabel(StringHelper.formatLabel(parameter.getAliasOrName()), false, 14);
        GridBagConstraints g = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
        g.anchor = GridBagConstraints.WEST;
        g.fill = GridBagConstraints.HORIZONTAL;
        add(l, g);
        g = GridBagHelper.create(1, new Insets(1, 0, 0, 0));
        g.weightx = 1.0;
        g.gridwidth = 3;
        add(items, g);
        // Edit sits at column 1 and New at column 2 of row 0; the Edit cell's weight pushes both
        // buttons toward the right edge.
        g = new GridBagConstraints();
        g.gridx = 1;
        g.gridy = 0;
        g.weightx = 1.0;
        g.anchor = GridBagConstraints.NORTHEAST;
        g.insets = new Insets(0, 0, 2, 0);
        add(EntryMainHelper.createSmallTextButton("Edit", () -> {
            // The grouping is read when Edit is clicked, not when the panel is built, so it
            // reflects the parameter's current value.
            GroupingUtils.Grouping grouping = parameter.getGrouping();
            BreezeOptionDialog.showDialog(
                frame,
                AbstractBreezeDialog.MessageType.POPUP_OPTION.createConfig()
                    .setColor(workflow.getType().getPageType().getColor())
                    .setTitle("Edit grouping " + (grouping.isReadOnly() ? "[Read only]" : ""))
                    .setCustomPanel(new EditGroupingCustomPanel(frame, grouping))
                    .setActionListener(action -> {
                        GroupingUtils.Grouping update = (GroupingUtils.Grouping) action.getBreezeCustomPanel().getResult();
                        // Deletion first switches the value to the none grouping and only then
                        // drops the grouping from the parameter, so the value is not left pointing
                        // at the removed grouping.
                        if (update.isMarkedForDeletion()) {
                            parameter.setValue(GroupingUtils.NONE_GROUPING);
                            parameter.remove(update);
                            // A failed file delete is only logged; the parameter changes above
                            // still stand.
                            if (!update.getSourceFile().delete()) {
                                Logg.warn("Failed to delete grouping file: " + update.getSourceFile().getAbsolutePath());
                            }
                        } else {
                            // The workflow's end member files are added before saving, so the
                            // saved file includes them.
                            update.addEndMemberFiles(parameter.getEndMemberFiles(workflow));
                            try {
                                update.saveToFile();
                            } catch (IOException e) {
                                // Turns the I/O failure into an ErrorMessageException carrying a
                                // message and a title. Because it is thrown here, the value is not
                                // updated and the list is not refilled.
                                throw new ErrorHandler.ErrorMessageException("Failed to save group: " + e.getMessage(), "Error when saving");
                            }
                            parameter.setValue(update);
                        }
                        // Refilling after either path makes the list match the parameter's options
                        // after the change and select the new value.
                        setOptions(parameter, workflow, function, items);
                        repaint();
                        workflow.getConnectedAnalysis();
                        workflow.save();
                    })
            );
        }), g);
        g = new GridBagConstraints();
        g.gridx = 2;
        g.gridy = 0;
        g.anchor = GridBagConstraints.NORTHEAST;
        g.insets = new Insets(0, 5, 2, 0);
        add(EntryMainHelper.createSmallTextButton("New", () -> {
            BreezeOptionDialog.showDialog(
                frame,
                AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                    .setColor(BreezeType.Project.getColor())
                    .setTitle("Create new grouping")
                    .setText("Enter new grouping name:")
                    .setInputObject("")
                    .setActionListener(action -> {
                        GroupingUtils.Grouping grouping = new GroupingUtils.Grouping();
                        // The pair's left part is the file the grouping is saved to, and its right
                        // part is the grouping's id.
                        final var pathId = GroupingUtils.getGroupingFile();
                        grouping.setSourceFile(pathId.getLeft());
                        grouping.setId(pathId.getRight());
                        grouping.setGroupingName(action.getInputText());
                        grouping.addEndMemberFiles(parameter.getEndMemberFiles(workflow));
                        try {
                            grouping.saveToFile();
                        } catch (IOException e) {
                            // Unlike Edit, a save failure here is rethrown as a RuntimeException
                            // wrapping the IOException, and the grouping is not set as the value.
                            throw new RuntimeException(e);
                        }
                        parameter.setValue(grouping);
                        setOptions(parameter, workflow, function, items);
                        repaint();
                        workflow.getConnectedAnalysis();
                        workflow.save();
                    })
            );
        }), g);
    }

    /**
     * Called once at construction and again after each dialog action. Its last step selects
     * parameter.getValueObj(), so the box ends up showing the stored value rather than whatever
     * was selected before the refill.
     */
    private static void setOptions(SpectralLibraryGroupParameter parameter, Workflow workflow, FunctionTreeNode function, BreezeComboBox items) {
        // setOptions clears the box before filling it, so each call leaves only the current options.
        // The refill runs without listeners and keeps the previous selection, so only the final
        // selection below is passed on as a change.
        Object selected = items.getSelectedItem();
        items.doWithoutListeners(() -> {
            items.removeAllItems();
            Object[] options = parameter.getOptions(workflow, function);
            for (Object option : options) {
                items.addItem(option);
            }
            items.getModel().setSelectedItem(selected);
        });
        Object def = parameter.getValueObj();
        items.setSelectedItem(def);
    }
}

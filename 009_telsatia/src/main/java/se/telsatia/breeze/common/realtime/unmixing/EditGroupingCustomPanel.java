/*
 * Dialog panel for editing one grouping, with a name field, buttons to start a new grouping or
 * delete the current one, and a two-column table (color, name) of its groups. The grouping field
 * is state shared by all of these. The name listener, the delete dialog and getResult all act on
 * whatever grouping the field holds when they run, and addNewGroup replaces it with a fresh
 * grouping. A read-only grouping disables the name field and the remove button and blocks name
 * edits in the table. Deleting only flags the grouping, and getResult returns the grouping in
 * whatever state it was left, flag included.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;

public class EditGroupingCustomPanel extends AbstractBreezeCustomPanel
{
    private final BreezeTablePanel table;
    private final BreezeInputField nameTextField = new BreezeInputField("Grouping name", "", "", BreezeInputFieldHelper.Format.OneRow);
    private final BreezeFrame frame;
    private final BreezeButton removeGroupingButton;
    /**
     * This field is not final because addNewGroup swaps in a newly created grouping, and every
     * later edit applies to that one.
     */
    private GroupingUtils.Grouping grouping;

    public EditGroupingCustomPanel(BreezeFrame frame, GroupingUtils.Grouping thingy)
    {
        this.frame = frame;
        this.grouping = thingy;
        // Read-only is checked once here, for the grouping the panel was opened with, and that
        // result sets the initial enabled state of the controls.
        boolean thingyEditable = !thingy.isReadOnly();

        table = new BreezeTablePanel();
        setBackground(BreezeTheme.getInstance().getDialogBackground());

        setLayout(new GridBagLayout());
        GridBagConstraints constraints;

        //Add name text field
        nameTextField.setValue(thingy.getGroupingName());
        // Edits write into the current grouping field, so after addNewGroup replaces the field,
        // typing renames the new grouping.
        nameTextField.addChangeListener(event -> grouping.setGroupingName(nameTextField.getValue()));
        nameTextField.setEnabled(thingyEditable);
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.insets = new Insets(10, 20, 0, 50);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        add(nameTextField, constraints);

        //Add new group button
        BreezeButton button = EntryMainHelper.createButton("Add new grouping", "add", this::addNewGroup);
        constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.insets = new Insets(10, 5, 0, 20);
        add(button, constraints);

        //Add remove grouping button
        removeGroupingButton = EntryMainHelper.createButton("Remove grouping", "delete", this::removeGrouping);
        removeGroupingButton.setEnabled(!thingy.isReadOnly());
        constraints = new GridBagConstraints();
        constraints.gridx = 2;
        constraints.gridy = 1;
        constraints.insets = new Insets(10, 5, 0, 20);
        constraints.anchor = GridBagConstraints.EAST;
        add(removeGroupingButton, constraints);

        //Add table for grouping
        table.getTable().setDefaultEditor(GroupCatClass.class,
                new SelectMembersPanel.CatClassCellEditor(table::updateTable));
        table.getTable().setDefaultRenderer(GroupCatClass.class,
                new SelectMembersPanel.MicaCatClassCellRenderer());
        // The check below reads the read-only flag of the grouping passed to the constructor
        // (thingy), not of the grouping field.
        table.getTable().setDefaultEditor(String.class,
                new BreezeTable.BreezeTextCellEditor((row, value) ->
                {
                    if(!thingy.isReadOnly())
                    {
                        // Column 0 holds the row's GroupCatClass, so a typed name is set on that
                        // object and the table is then refreshed.
                        GroupCatClass catClass = (GroupCatClass) table.getTable().getValueAt(row, 0);
                        catClass.setName(value);
                        table.updateTable();
                    }
                }));
        table.addRowHeader(50);
        table.initTable(new DefaultBreezeTableImpl()
        {
            @Override
            public Vector createVOVector(Object object)
            {
                Vector vector = new Vector();
                GroupingUtils.Group group = (GroupingUtils.Group) object;
                // Each group becomes a row: a GroupCatClass that wraps the group (first argument
                // null) for the color column, then the group's name.
                vector.add(new GroupCatClass(null, group));
                vector.add(group.getGroupName());
                return vector;
            }

            @Override
            public List<Object> getTableHeader(List tObjects)
            {
                return Arrays.asList("Color", "Name");
            }

            @Override
            public int[] getColumnWidth()
            {
                // The two widths match the Color and Name header order.
                return new int[]{30, 70};
            }
        }, null, false);
        table.setRowHeight(30);
        table.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        List<GroupingUtils.Group> groups = thingy.getGroups();
        // A null or empty group list gives no selection; otherwise the first group is preselected.
        table.setTableList(groups, Optional.ofNullable(groups).filter(list -> !list.isEmpty()).map(List::getFirst).orElse(null));
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridy = 5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(10, 20, 0, 20);
        add(table, constraints);

        table.getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        BreezeFrame.setRelativeSize(this, 0.6);
    }

    private void addNewGroup()
    {
        // On confirm, the typed text names a new grouping whose source file and id come from
        // GroupingUtils.getGroupingFile. The panel then switches over to that grouping.
        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
                .setColor(BreezeType.Project.getColor())
                .setTitle("New grouping")
                .setText("Enter new grouping name:")
                .setInputObject("")
                .setActionListener(event ->
                {
                    // This local variable shadows the field until it is assigned to it a few lines
                    // below.
                    GroupingUtils.Grouping grouping = new GroupingUtils.Grouping();
                    Pair<File, String> groupingFile = GroupingUtils.getGroupingFile();
                    grouping.setSourceFile(groupingFile.getLeft());
                    grouping.setId(groupingFile.getRight());
                    grouping.setGroupingName(event.getInputText());
                    this.grouping = grouping;
                    nameTextField.setText(grouping.getGroupingName());
                    // A new grouping is always editable, so the name field and remove button are
                    // enabled whatever the previous grouping allowed.
                    nameTextField.setEnabled(true);
                    removeGroupingButton.setEnabled(true);
                    // The table is cleared and made editable, because the new grouping starts with
                    // no groups shown.
                    table.setTableList(Collections.emptyList(), null);
                    table.setEditable(true);
                    table.updateTable();
                }));
    }

    private void removeGrouping()
    {
        // Confirming only sets the deletion flag and locks the name field and table. The grouping
        // object stays as the result, so whoever reads getResult decides what to do with the flag.
        BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                .setColor(BreezeType.Project.getColor())
                .setTitle("Delete")
                .setText("Permanently delete grouping \"" + grouping.getGroupingName() + "\"?")
                .setActionListener(event ->
                {
                    grouping.setMarkedForDeletion(true);
                    nameTextField.setText("[DELETED]");
                    nameTextField.setEnabled(false);
                    // A non-read-only grouping keeps its remove button enabled after the flag is
                    // set.
                    removeGroupingButton.setEnabled(!grouping.isReadOnly());
                    table.setEditable(false);
                }));
    }

    @Override
    public boolean usePreferredSize()
    {
        return true;
    }

    @Override
    public Object getResult()
    {
        // Returns the grouping currently in the field, which may be a new one from addNewGroup or
        // one marked for deletion.
        return grouping;
    }
}

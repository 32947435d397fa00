/*
 * Selects the table rows whose value for a chosen property falls within a range set by the user.
 * The property combo box lists property factors first and then the descriptor nodes whose factor
 * is a property. Two bounds, each made of a comparison type and a number, form a
 * SelectHelper.ValueWithinRange. apply tests every candidate row (all rows, or only included ones)
 * against that range and applies the matches as the table selection.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;

public class SelectValuePanel extends AbstractBreezeCustomPanel {

    private final BreezeComboBoxInputField<FactorOrDescriptor> propertyComboBox = new BreezeComboBoxInputField<>("Property");
    private final BreezeCheckBox onlyIncluded = new BreezeCheckBox("Select only among already included rows", true);
    /**
     * The default bounds -100 and 100, with the default types Greater and Less, select values
     * strictly between -100 and 100.
     */
    private final BreezeInputField.Number minValueInputField = new BreezeInputField.Number("", -100.0, "", BreezeInputFieldHelper.Format.OneRow);
    /**
     * Lists every RangeType, including None, so either bound can be switched off.
     */
    private final BreezeComboBoxInputField<SelectHelper.ValueWithinRange.RangeType> minTypeInputField = new BreezeComboBoxInputField<>(" ", "", BreezeInputFieldHelper.Format.OneRow);
    private final BreezeInputField.Number maxValueInputField = new BreezeInputField.Number("", 100.0, "", BreezeInputFieldHelper.Format.OneRow);
    private final BreezeComboBoxInputField<SelectHelper.ValueWithinRange.RangeType> maxTypeInputField = new BreezeComboBoxInputField<>(" ", "", BreezeInputFieldHelper.Format.OneRow);

    /**
     * Builds the property combo box, a heading, a small grid of the two bound rows, and the
     * included-only checkbox.
     */
    public SelectValuePanel(Workflow workflow) {
        setLayout(new GridBagLayout());
        setOpaque(false);

        propertyComboBox.addList(workflow.getPropertyFactors().getList());
        if (propertyComboBox.getItemCount() > 0) {
            propertyComboBox.addSeparator();
        }
        propertyComboBox.addList(getPropertyDescriptors(workflow));
        propertyComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        add(propertyComboBox, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));

        add(new BreezeLabel("Select rows where the property value is:"), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));
        minTypeInputField.setItems(List.of(SelectHelper.ValueWithinRange.RangeType.values()));
        minTypeInputField.setSelectedItem(SelectHelper.ValueWithinRange.RangeType.Greater);
        minTypeInputField.setValueWidth(100);
        // The value field is disabled when None is chosen, because that bound is then ignored. The
        // listener only runs on a change, and the default types are not None, so both fields start
        // enabled.
        minTypeInputField.setChangedListener(newValue -> {
            minValueInputField.setEnabled(newValue.included());
        });
        maxTypeInputField.setItems(List.of(SelectHelper.ValueWithinRange.RangeType.values()));
        maxTypeInputField.setSelectedItem(SelectHelper.ValueWithinRange.RangeType.Less);
        maxTypeInputField.setValueWidth(100);
        maxTypeInputField.setChangedListener(newValue -> {
            maxValueInputField.setEnabled(newValue.included());
        });

        // Inner grid with the type combo boxes in column 0 and the value fields in column 1, the
        // lower bound on the first row and the upper bound on the second. The upper value field
        // carries the weights, so leftover space goes to the bottom right.
        JPanel valueSelectPanel = new JPanel(new GridBagLayout());
        valueSelectPanel.setOpaque(false);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.NORTH;
        valueSelectPanel.add(minTypeInputField, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        valueSelectPanel.add(minValueInputField, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 3;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(10, 0, 0, 0);
        valueSelectPanel.add(maxTypeInputField, gbc);

        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        valueSelectPanel.add(maxValueInputField, gbc);

        // The bound grid is put at gridy 2 with a left inset of 10, so it sits indented under the
        // heading.
        gbc = new GridBagConstraints();
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(10, 10, 0, 0);
        add(valueSelectPanel, gbc);

        add(onlyIncluded, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));

        setPreferredSize(new Dimension(600, 400));
    }

    /**
     * Keeps only the segmentation-level descriptor nodes backed by a PropertyFactor, so they can
     * share the combo box with plain property factors.
     */
    private List<FactorOrDescriptor> getPropertyDescriptors(Workflow workflow) {
        List<FactorOrDescriptor> list = new ArrayList<>();
        for (DescriptorTreeNode n : workflow.getSegmentationLevelDescriptorNodes(true)) {
            if (n.getFactor() instanceof PropertyFactor) {
                list.add(n);
            }
        }
        return list;
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    @Override
    public Object getResult() {
        return null;
    }

    /**
     * Does nothing when no property is selected. If both types are None, no row matches and the
     * selection is cleared. A lower bound above the upper one with both active also matches
     * nothing.
     */
    public void apply(BreezeTable table) {
        FactorOrDescriptor factorOrDescriptor = propertyComboBox.getSelectedItem();
        if (factorOrDescriptor != null) {
            List<Integer> list = onlyIncluded.isSelected() ? SelectHelper.getIncluded(table) : SelectHelper.getAll(table);
            SelectHelper.select(table, new ArrayList<>(SelectHelper.getValueIndex(table, list, factorOrDescriptor, new SelectHelper.ValueWithinRange(minValueInputField.getNumberFloat(), minTypeInputField.getSelectedItem(), maxValueInputField.getNumberFloat(), maxTypeInputField.getSelectedItem()))));
        }
    }
}

/*
 * Shows a dialog panel for picking a category and one or more of its classes, then selects the
 * table rows whose value for that category equals a chosen class. The combo box lists category
 * factors first and then the descriptor nodes whose factor is a category. Changing the choice
 * rebuilds the class list through updateList. apply gathers the candidate rows (all rows, or only
 * included ones), matches each selected class through SelectHelper, can randomly keep a percentage
 * of each class's matches, and hands the combined row indices to SelectHelper.select.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ScrollPaneConstants;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;

public class SelectClassPanel extends AbstractBreezeCustomPanel {

    private final BreezeComboBoxInputField<FactorOrDescriptor> categoryComboBox = new BreezeComboBoxInputField<>("Category");
    /**
     * The default of 100 keeps every matching row, because apply only samples when the percent is
     * below 100.
     */
    private final BreezeInputField percentInputField = new BreezeInputField.Number("Percent of rows to randomly select per class (0\u2013100%)", 100.0, "");
    private final BreezeCheckBox onlyIncluded = new BreezeCheckBox("Select only among already included rows", true);
    private final BreezeList list = new BreezeList();

    /**
     * Fills the combo box and the class list before adding components, so the panel opens with the
     * first class of the initial category already selected.
     */
    public SelectClassPanel(Workflow workflow) {
        setLayout(new GridBagLayout());
        setOpaque(false);

        categoryComboBox.addList(workflow.getCategoryFactors().getList());
        // The separator only appears when there are plain factors above it, so a list of
        // descriptors alone has no leading divider.
        if (categoryComboBox.getItemCount() > 0) {
            categoryComboBox.addSeparator();
        }
        categoryComboBox.addList(getCategoryDescriptors(workflow));
        // The listener is registered before the explicit updateList call below, and that call
        // fills the list for the item that is already selected when the panel opens.
        categoryComboBox.setChangedListener(factorOrDescriptor -> updateList());
        categoryComboBox.setRenderer(new BreezeTablePanel.FunctionCellRenderer());
        updateList();

        add(categoryComboBox, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));
        add(new BreezeLabel("Class"), GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(10, 0, 0, 0)));

        BreezeScrollPane pane = new BreezeScrollPane(list);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        list.setCellRenderer(new LabelEntry(150, 14));

        // The class list's scroll pane gets weight in both directions, so it takes all the extra
        // space the panel has.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        add(pane, gridBagConstraints);

        add(percentInputField, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));
        add(onlyIncluded, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));

        setPreferredSize(new Dimension(600, 700));
    }

    /**
     * Keeps only the segmentation-level descriptor nodes backed by a CategoryFactor, in the order
     * the workflow returns them, so they can sit in the same combo box as plain factors.
     */
    private List<FactorOrDescriptor> getCategoryDescriptors(Workflow workflow) {
        List<FactorOrDescriptor> list = new ArrayList<>();
        for (DescriptorTreeNode n : workflow.getSegmentationLevelDescriptorNodes(true)) {
            if (n.getFactor() instanceof CategoryFactor) {
                list.add(n);
            }
        }
        return list;
    }

    @Override
    public boolean usePreferredSize() {
        return true;
    }

    /**
     * Shows the classes of the selected category as grouped by getGroupedClasses and preselects
     * the first one. A null selection leaves the previous model in place, and an empty class list
     * leaves nothing selected.
     */
    private void updateList() {
        FactorOrDescriptor factorOrDescriptor = categoryComboBox.getSelectedItem();
        if (factorOrDescriptor != null) {
            list.setModel(new ArrayListModel(getCategory(factorOrDescriptor).getGroupedClasses()));
            if (list.getItemCount() > 0) {
                list.setSelectedIndex(0);
            }
        }
    }

    /**
     * Returns the item itself when it is a CategoryFactor, or the factor of a descriptor node when
     * that factor is a category. Anything else gives null.
     */
    private static CategoryFactor getCategory(FactorOrDescriptor factorOrDescriptor) {
        if (factorOrDescriptor instanceof CategoryFactor) {
            return (CategoryFactor) factorOrDescriptor;
        } else if (factorOrDescriptor instanceof DescriptorTreeNode && ((DescriptorTreeNode) factorOrDescriptor).getFactor() instanceof CategoryFactor) {
            return (CategoryFactor) ((DescriptorTreeNode) factorOrDescriptor).getFactor();
        }
        return null;
    }

    /**
     * Returns only the first selected class, while apply uses every selected class.
     */
    @Override
    public Object getResult() {
        return list.getSelectedValue();
    }

    public void apply(BreezeTable table) {
        FactorOrDescriptor factorOrDescriptor = categoryComboBox.getSelectedItem();
        if (factorOrDescriptor != null) {
            List<CatClass> classes = getCategory(factorOrDescriptor).getClasses();
            List<Integer> list = onlyIncluded.isSelected() ? SelectHelper.getIncluded(table) : SelectHelper.getAll(table);
            double percent = percentInputField.getNumber();
            List<Integer> indices = new ArrayList<>();
            // Each selected class is matched against the row values by its position in getClasses,
            // compared as a float with Equals. Matches are added class by class, so the final list
            // is grouped by class and is not sorted overall.
            for (Object o : this.list.getSelectedValuesList()) {
                int c = classes.indexOf(o);
                List<Integer> list2 = SelectHelper.getValueIndex(table, list, factorOrDescriptor, new SelectHelper.ValueWithinRange(c, SelectHelper.ValueWithinRange.RangeType.Equals));
                // Sampling is done per class. With 40% and classes that match 10 and 5 rows, the
                // result holds 4 and 2 rows.
                if (percent < 100.0) {
                    indices.addAll(SelectHelper.getRandom(list2, percent));
                } else {
                    indices.addAll(list2);
                }
            }
            SelectHelper.select(table, indices);
        }
    }
}

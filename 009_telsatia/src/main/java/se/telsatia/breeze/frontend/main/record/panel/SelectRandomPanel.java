/*
 * Randomly selects a percentage of the table's rows, either from all rows or only from the
 * included ones. apply builds the candidate list, takes a random subset through
 * SelectHelper.getRandom, and applies it as the table selection.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;

public class SelectRandomPanel extends AbstractBreezeCustomPanel {

    /**
     * A value outside 0–100 is clamped by getRandom, so 150 selects every candidate row and a
     * negative value selects none.
     */
    private final BreezeInputField percentInputField = new BreezeInputField.Number("Percent of rows to be selected (0-100%)", 50.0, "");
    private final BreezeCheckBox onlyIncluded = new BreezeCheckBox("Select only among already included rows", true);

    public SelectRandomPanel() {
        setLayout(new GridBagLayout());
        setOpaque(false);

        add(percentInputField, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(40, 0, 0, 0)));
        add(onlyIncluded, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(40, 0, 0, 0)));

        percentInputField.requestFocusAndSelectAll();
    }

    @Override
    public Object getResult() {
        return null;
    }

    /**
     * Every call draws a new random subset, so applying twice gives different selections.
     */
    public void apply(BreezeTable table) {
        List<Integer> list = onlyIncluded.isSelected() ? SelectHelper.getIncluded(table) : SelectHelper.getAll(table);
        SelectHelper.select(table, SelectHelper.getRandom(list, percentInputField.getNumber()));
    }
}

/*
 * Selects every n-th row of the table, starting from a given row, among either all rows or only
 * the included rows. apply turns the 1-based start into a 0-based position in the candidate list
 * and lets SelectHelper pick the rows and set the selection.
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

public class SelectIntervalPanel extends AbstractBreezeCustomPanel {

    private final BreezeInputField startInputField = new BreezeInputField.Number("Start row", 1.0, "");
    private final BreezeInputField intervalInputField = new BreezeInputField.Number("Interval", 10.0, "");
    private final BreezeCheckBox onlyIncluded = new BreezeCheckBox("Select only among already included rows", true);

    public SelectIntervalPanel() {
        setLayout(new GridBagLayout());
        setOpaque(false);

        add(startInputField, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(40, 0, 0, 0)));
        add(intervalInputField, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(20, 0, 0, 0)));
        add(onlyIncluded, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(40, 0, 0, 0)));
        
        // Focus goes to the interval field with its text selected, so the user can type over the
        // default interval of 10 at once.
        intervalInputField.requestFocusAndSelectAll();
    }

    /**
     * No value is returned; the selection is made by apply.
     */
    @Override
    public Object getResult() {
        return null;
    }

    public void apply(BreezeTable table) {
        List<Integer> list = onlyIncluded.isSelected() ? SelectHelper.getIncluded(table) : SelectHelper.getAll(table);
        // Start row 1 becomes position 0, so with interval 10 the 1st, 11th, 21st and later
        // candidate rows are selected. An interval below 1 clears the selection.
        SelectHelper.select(table, SelectHelper.getInterval(list, startInputField.getNumberInt() - 1, intervalInputField.getNumberInt()));
    }
}

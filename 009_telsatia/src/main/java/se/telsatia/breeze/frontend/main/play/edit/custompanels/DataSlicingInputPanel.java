/*
 * Edits a data-slicing parameter as an ordered list of category classes. A category factor is
 * built from the parameter, and each of its classes except the no-class gets one editable row with
 * a delete action. A button bar below adds a class or moves the selected one up or down. Rows,
 * focus handling and buttons share the parameter's selected field: focusing a row makes its class
 * selected, and the buttons act on that class. Every change is reported through the change
 * callback, together with the text the parameter rebuilds from the factor.
 */
package se.telsatia.breeze.frontend.main.play.edit.custompanels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.map.common.NiceDataFormat;

public class DataSlicingInputPanel extends JPanel {

    private final JPanel mainPanel = new JPanel(new GridBagLayout());

    public DataSlicingInputPanel(BreezeFrame frame, DataSlicingDescriptor.DataSlicingParameter parameter, FunctionParameter.ChangeCallback changeCallback) {

        super(new BorderLayout());
        setOpaque(false);
        // Use a JPanel for the central content area.
        mainPanel.setOpaque(false);
        add(mainPanel, BorderLayout.CENTER);

        // The factor is created once here. classes is the list the Add, Up and Down actions edit
        // in place, and getUpdatedText(factor) then produces the text passed to the callback.
        final CategoryFactor factor = parameter.createCategoryFactor("uid");
        final List<CatClass> classes = factor.getClasses();
        // mainPanel is filled only by this call. The Add, Up and Down actions change the class
        // list and notify the callback, but they do not rebuild the rows in this panel.
        updateList(parameter, factor, changeCallback);

        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        final Border matteBorder = BorderFactory.createMatteBorder(
                2, 0, 0, 0, BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        panel.setBorder(matteBorder);
        panel.setOpaque(false);

        panel.add(EntryMainHelper.createButton("Add", "material/add", () -> {
            // The new class is named "New" and becomes the selected one, so a later Up or Down
            // moves it. Its colour is generated from the factor's total count.
            parameter.selected = new DataSlicingDescriptor.DataSlicingParameter.DataSliceCatClass("New", factor);
            parameter.selected.setColor(RtPerfectSpread.generateColor(factor.getTotalCount()));
            classes.add(parameter.selected);
            changeCallback.changed(parameter, parameter.getUpdatedText(factor), true);
        }));
        panel.add(new BreezeSeparator());
        panel.add(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
            // With nothing selected the index is 0, so nothing moves. A selected class that is not
            // in the list gives -1 from indexOf and is also ignored. Example: a selected class at
            // index 2 is swapped with index 1.
            final int index = (parameter.selected != null ? classes.indexOf(parameter.selected) : 0);
            if (index > 0) {
                swap(classes, index, index - 1);
                changeCallback.changed(parameter, parameter.getUpdatedText(factor), true);
            }
        }));
        panel.add(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
            // With nothing selected the index is the list size, which fails the bound, so nothing
            // moves. The last element, at size - 1, cannot move down. Example: in a list of 4,
            // index 2 is swapped with index 3.
            final int index = (parameter.selected != null ? classes.indexOf(parameter.selected) : classes.size());
            if (index >= 0 && index < classes.size() - 1) {
                swap(classes, index, index + 1);
                changeCallback.changed(parameter, parameter.getUpdatedText(factor), true);
            }
        }));

        add(panel, BorderLayout.SOUTH);
    }

    /**
     * Exchanges the two positions in place and returns the element that was at index1, which now
     * sits at index2.
     */
    private CatClass swap(List<CatClass> list, int index1, int index2) {
        final CatClass save = list.get(index2);
        final CatClass selectedClass = list.get(index1);
        list.set(index2, selectedClass);
        list.set(index1, save);
        return selectedClass;
    }

    private void updateList(DataSlicingDescriptor.DataSlicingParameter parameter, CategoryFactor factor, FunctionParameter.ChangeCallback changeCallback) {
        // Old rows are cleared first; otherwise every call would append a second copy of each row.
        mainPanel.removeAll();
        final List<CatClass> catClasses = factor.getClasses();
        for (CatClass c : catClasses) {
            if (c.isNoClass()) {
                continue; // Skip no-class
            }
            // Every class other than the no-class must be a DataSliceCatClass, or this cast throws
            // ClassCastException.
            DataSlicingDescriptor.DataSlicingParameter.DataSliceCatClass dsc = (DataSlicingDescriptor.DataSlicingParameter.DataSliceCatClass) c;
            GridBagConstraints constraints = new GridBagConstraints();
            // Using the current component count as gridy stacks rows in list order, one per grid
            // row; skipped no-classes add no component, so no gaps appear.
            constraints.gridy = mainPanel.getComponentCount();
            constraints.insets = new Insets(6, 0, 6, 0);
            constraints.weightx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            DeleteCatClassInputField.DataSliceDeleteCatClassInputField deleteCatClassInputFiled = new DeleteCatClassInputField.DataSliceDeleteCatClassInputField(dsc, new DeleteCatClassInputField.OnChangeCallback() {
                @Override
                public void onChange(DeleteCatClassInputField field) {
                    // Edits to a row's text report with false as the last argument, while
                    // deletion, Add, Up and Down pass true.
                    changeCallback.changed(parameter, parameter.getUpdatedText(factor), false);
                }

                @Override
                public void action() {
                    // Deletion removes the class from the factor's list and reports the rebuilt
                    // text; this method does not remove the row component itself.
                    catClasses.remove(c);
                    changeCallback.changed(parameter, parameter.getUpdatedText(factor), true);
                }
            });
            // The selected class is matched by name, so its row gets focus with its text selected.
            // If several classes share that name, each such row requests focus. invokeLater defers
            // the request until after the row has been added.
            if (parameter.selected != null && c.getName().equals(parameter.selected.getName())) {
                SwingUtilities.invokeLater(() -> deleteCatClassInputFiled.getValueField().requestFocusAndSelectAll());
            }
            final CatClass catClass = c;
            deleteCatClassInputFiled.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    // Gaining focus makes this row's class the selected one that Up and Down move.
                    parameter.selected = catClass;
                }
            });
            deleteCatClassInputFiled.setName("dataslice" + NiceDataFormat.initialLetter(parameter.getName()));
            mainPanel.add(deleteCatClassInputFiled, constraints);
        }
        // revalidate and repaint are needed after removeAll and add so the layout and the screen
        // show the new rows.
        mainPanel.revalidate();
        mainPanel.repaint();
    }
}

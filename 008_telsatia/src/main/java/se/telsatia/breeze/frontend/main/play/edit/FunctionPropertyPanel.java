/*
 * Builds a vertical form for the visible parameters of one function node, one row panel per
 * parameter holding an optional label, the input component and an optional usage text. Each input
 * comes from FunctionParameterCustomInput when it supplies one, otherwise from createComponent,
 * which makes a combo box for parameters with options and a text field for the rest. Every edit
 * runs through parameterChanged, which stores the value on the parameter, may push it recursively
 * through the node for descriptor functions, and then notifies the callback. Combo values missing
 * from their option list are replaced while the form is built and recorded in changedList, which
 * hasChanged and showToasterOnChanged later report.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.map.common.NiceDataFormat;

public class FunctionPropertyPanel extends JPanel {
    /**
     * Receives every parameter change after the value has been stored and, where needed,
     * propagated through the node.
     */
    private final ParameterChangedCallback callback;
    private final FunctionTreeNode functionNode;
    /**
     * Parameters whose stored value createComponent replaced with an option because it was not
     * among the options; only filled while the constructor runs.
     */
    private final List<FunctionParameter> changedList = new ArrayList<>();

    /**
     * selected names the parameter whose input gets focus; format decides whether an input sits
     * beside its label (OneRow) or below it.
     */
    public FunctionPropertyPanel(BreezeFrame owner, Workflow workflow, Object workflowObject, FunctionTreeNode functionNode, ParameterChangedCallback callback,  BreezeInputFieldHelper.Format format, FunctionParameter selected) {
        super(new GridBagLayout());
        this.functionNode = functionNode;
        this.callback = callback;

        this.setOpaque(false);

        JComponent focusComponent = null;

        AbstractBreezeFunction function = functionNode.getFunction();
        for (FunctionParameter parameter : function.getParameterList()) {
            if (!parameter.isVisible(functionNode)) {
                continue;
            }
            String initial = NiceDataFormat.initialLetter(parameter.getAliasOrName());

            // Custom inputs get parameterChanged as their change hook, so their edits follow the
            // same path as the built-in inputs; a null result falls back to the standard combo box
            // or text field.
            JComponent component = FunctionParameterCustomInput.customInput(parameter, owner, workflow, workflowObject, functionNode, this::parameterChanged);

            if (component == null) {
                component = createComponent(workflow, functionNode, parameter);
            }

            // A hidden component gets no row at all, so hasProperties and the label lookups only
            // ever see shown parameters.
            if (!component.isVisible()) {
                continue;
            }
            // Non-editable parameters are always shown disabled; editable ones are disabled only
            // in the combo box case below.
            if (parameter.isEditable()) {
                if (component instanceof JComboBox) {
                    //Disable when only one option, nothing to choose
                    if (((JComboBox) component).getItemCount() <= 1) {
                        component.setEnabled(false);
                    }
                }
            } else {
                component.setEnabled(false);
            }
            if (parameter == selected) {
                focusComponent = component;
            }

            JPanel panel = new JPanel(new GridBagLayout());
            panel.setOpaque(false);

            // Custom inputs implementing CustomLabelInputInterface get no label here, and neither
            // do parameters whose label text is blank; such rows then hold the input as their
            // first child.
            if (showLabel(component) && StringUtils.isNotBlank(initial)) {
                BreezeLabel label = new BreezeLabel(initial, false, 14);
                label.setPreferredSize(new Dimension(100, 20));
                panel.add(label, GridBagHelper.create(0,  new Insets(0, 0, 0, 0)));
            }

            GridBagConstraints gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;

            // In OneRow format the input takes column 1 beside the label; otherwise it goes to
            // grid row 1, under the label.
            if (format.equals(BreezeInputFieldHelper.Format.OneRow)) {
                gc.gridx = 1;
            } else {
                gc.gridy = 1;
            }
            gc.insets = new Insets(2, 0 ,0,0);

            panel.add(component, gc);

            String description = parameter.getUsage();
            if(StringUtils.isNoneBlank(description)) {
                gc = new GridBagConstraints();
                gc.fill = GridBagConstraints.HORIZONTAL;

                // The usage text always sits directly below the input: row 1 of column 1 in OneRow
                // format, row 2 otherwise.
                if (format.equals(BreezeInputFieldHelper.Format.OneRow)) {
                    gc.gridx = 1;
                    gc.gridy = 1;
                } else {
                    gc.gridy = 2;
                }
                gc.insets = new Insets(2, 0 ,0,0);
                BreezeLabel descriptionLabel = new BreezeLabel(description);
                descriptionLabel.setFont(new Font(descriptionLabel.getFont().getFontName(), Font.ITALIC, 12));
                descriptionLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
                // A zero preferred width keeps a long usage text from widening the form; the full
                // text stays available in the tooltip.
                descriptionLabel.setPreferredSize(new Dimension(0, 20));
                descriptionLabel.setToolTipText(description);

                panel.add(descriptionLabel, gc);
            }

            gc = new GridBagConstraints();
            gc.fill = GridBagConstraints.HORIZONTAL;
            gc.weightx = 1.0;
            // gridy equals the number of rows already added, so rows stack in parameter order;
            // only rows after the first get 6 pixels of top spacing.
            gc.gridy = getComponentCount();
            gc.insets = new Insets(this.getComponentCount() > 0 ? 6 : 0, 0 ,0,0);
            add(panel, gc);
        }

        // A value replaced during construction can affect other parameters, so once all rows exist
        // every parameter of the function is pushed through changeParameterRecursive.
        if (!changedList.isEmpty()) {
            for (FunctionParameter parameter : function.getParameterList()) {
                EditDescriptorHelper.changeParameterRecursive(functionNode, parameter);
            }
        }

        if (focusComponent != null) {
            JComponent finalFocusComponent = focusComponent;

            // Text fields are focused with their text selected; other components request focus
            // through invokeLater, so the request runs after the current event-dispatch work has
            // finished.
            if (focusComponent instanceof BreezeTextField) {
                ((BreezeTextField)focusComponent).requestFocusAndSelectAll();
            } else {
                SwingUtilities.invokeLater(() -> finalFocusComponent.requestFocusInWindow());
            }
        }
    }

    /**
     * Returns false for custom inputs implementing CustomLabelInputInterface, so the form adds no
     * label in front of them.
     */
    private static boolean showLabel(JComponent component) {
        return !(component instanceof FunctionParameterCustomInput.CustomLabelInputInterface);
    }

    /**
     * Chooses the input from parameter.getOptions: a non-null option array, even an empty one,
     * yields a combo box, while null yields a text field.
     */
    private JComponent createComponent(Workflow workflow, FunctionTreeNode functionNode, FunctionParameter parameter) {
        Object[] options = parameter.getOptions(workflow, functionNode);
        if (options != null) {
            BreezeComboBox comboBox = new BreezeComboBox(true, 0);
            comboBox.setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
            comboBox.setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
            comboBox.setVisible(parameter.isVisible(functionNode));

            for (Object option : options) {
                comboBox.addItem(option);
            }

            Object actualValue = parameter.getValueObj();
            boolean found = false;
            for (Object option : options) {
                if (option.equals(actualValue)) {
                    found = true;
                    break;
                }
            }

            // If the stored value is not one of the options, the option at getOptionIndex is
            // stored instead, and the parameter is remembered only when setValue reports a change;
            // with an empty option array nothing is replaced.
            if (options.length > 0 && !found) {
                actualValue = getOption(options, parameter.getOptionIndex());
                if (parameter.setValue(actualValue)) {
                    changedList.add(parameter);
                }
            }

            // The selection is set before the listener is attached, so setting up the initial
            // value never reports a change.
            comboBox.setSelectedItem(actualValue);
            comboBox.addItemListener(e -> {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; only the latter is forwarded, marked as user input.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    parameterChanged(parameter, comboBox.getValue(), true);
                }
            });
            return comboBox;
        }
        BreezeTextField textField = new BreezeTextField();
        textField.setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
        textField.setText(parameter.getValueStr());
        textField.setVisible(parameter.isVisible(null));

        // Number parameters get numeric entry plus a range validator when a min/max is set; the
        // parameter's own validators are added after that.
        if (parameter instanceof NumberParameter) {
            NumberParameter numberParameter = (NumberParameter) parameter;
            textField.setNumberField(true);
            if (numberParameter.getMinMax() != null) {
                textField.addValidator(new NumericMinMaxValidator(numberParameter.getMinMax()));
            }
        }
        textField.setDefaultValue(parameter.getDefaultValue());

        if (!parameter.getValidators().isEmpty()) {
            parameter.getValidators().forEach(textField::addValidator);
        }

        textField.addChangeListener(e -> {
            // The text is forwarded only when the change event carries no validator result, so
            // text a validator rejected never reaches the parameter.
            if (e.getValidatorResult() == null) {
                parameterChanged(parameter, textField.getText(), true);
            }
        });
        return textField;

    }

    /**
     * Returns the option at optionIndex, or the first option when the index is past the end: for
     * three options and index 5 this gives options[0]. The caller only calls it with a non-empty
     * array.
     */
    private static Object getOption(Object[] options, int optionIndex) {
        if (optionIndex < options.length) {
            return options[optionIndex];
        }
        return options[0];
    }

    /**
     * True when building the form replaced at least one stored combo box value.
     */
    public boolean hasChanged() {
        return !changedList.isEmpty();
    }
    /**
     * Shows one warning toast for five seconds per replaced parameter, naming it and its new
     * value.
     */
    public void showToasterOnChanged() {
        for (FunctionParameter parameter : changedList) {
            ToastHandler.getInstance().showToast("\"" + parameter.getAliasOrName() + "\" changed to " + parameter.getValueObj(), Toast.IconType.Warning, Time.FiveSeconds);
        }
    }

    /**
     * True when at least one row was added, that is when some visible parameter has a visible
     * input.
     */
    public boolean hasProperties() {
        return getComponentCount() > 0;
    }

    /**
     * A null value is not stored, but the callback is still called. The recursive update runs only
     * for descriptor functions whose parameter asks for it through updateParameterRecursive.
     */
    private void parameterChanged(FunctionParameter parameter, Object newValue, boolean userInput) {
        if (newValue != null) {
            parameter.setValue(newValue);
            if (functionNode.getFunction().isDescriptor() && parameter.updateParameterRecursive()) {
                EditDescriptorHelper.changeParameterRecursive(functionNode, parameter);
            }
        }

        callback.parameterChanged(parameter, userInput);
    }

    public interface ParameterChangedCallback {
        void parameterChanged(FunctionParameter parameter, boolean userInput);
    }

    /**
     * Finds the row whose first child is a label with exactly this text and returns the row's
     * second child cast to a combo box, or null when no row matches. Rows without a label start
     * with their input and never match; a matching row whose input is not a BreezeComboBox makes
     * the cast fail.
     */
    public BreezeComboBox getParameterComboBoxByLabelText(String labelText) {
        for (Component component: this.getComponents()) {
            Component first = ((JPanel)component).getComponent(0);
            if (first instanceof BreezeLabel && ((BreezeLabel) first).getText().equals(labelText)) {
                return (BreezeComboBox) ((JPanel)component).getComponent(1);
            }
        }
        return null;
    }

    /**
     * Same lookup as getParameterComboBoxByLabelText, but casts the row's input to
     * BreezeTextField.
     */
    public BreezeTextField getParameterTextFieldByLabelText(String labelText) {
        for (Component component: this.getComponents()) {
            Component first = ((JPanel)component).getComponent(0);
            if (first instanceof BreezeLabel && ((BreezeLabel) first).getText().equals(labelText)) {
                return (BreezeTextField) ((JPanel)component).getComponent(1);
            }
        }
        return null;
    }

}

/*
 * Builds a vertical form with one row per visible parameter of a function tree node and keeps
 * those parameters in step with the user's edits. The constructor first asks
 * FunctionParameterCustomInput for a specialised input. When there is none, it falls back to
 * createComponent, which makes a combo box when the parameter offers options and a text field
 * otherwise. Each generated input reports edits through parameterChanged, which stores the value,
 * propagates it through the tree for descriptor functions and then notifies the
 * ParameterChangedCallback. Values that createComponent had to replace while building are kept in
 * changedList, which hasChanged and showToasterOnChanged read after construction.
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
	 * Parameters whose stored value createComponent replaced with an option while the rows were
	 * built; createComponent is called only from the constructor, so the list does not grow after
	 * construction.
	 */
	private final List<FunctionParameter> changedList = new ArrayList<>();
	private final FunctionTreeNode functionNode;
	private final ParameterChangedCallback callback;

	/**
	 * selectedParameter is matched by identity, and its input receives focus once all rows are
	 * built. inputFormat OneRow places each input in the same row as its label; any other format
	 * places it below the label.
	 */
	public FunctionPropertyPanel(BreezeFrame mainWindow, Workflow workflow, Object context, FunctionTreeNode functionNode, ParameterChangedCallback callback,
								 BreezeInputFieldHelper.Format inputFormat, FunctionParameter selectedParameter) {
		super(new GridBagLayout());
		this.functionNode = functionNode;
		this.callback = callback;
		setOpaque(false);
		JComponent selected = null;
		AbstractBreezeFunction function = functionNode.getFunction();
		for (FunctionParameter parameter : function.getParameterList()) {
			// Hidden parameters get no row at all; an input that reports itself invisible is
			// skipped the same way further down.
			if (!parameter.isVisible(functionNode)) {
				continue;
			}
			String labelText = NiceDataFormat.initialLetter(parameter.getAliasOrName());
			JComponent component = FunctionParameterCustomInput.customInput(parameter, mainWindow, workflow, context,
					functionNode, this::parameterChanged);
			// A null from customInput means the parameter has no specialised editor, so a generic
			// combo box or text field is built.
			if (component == null) {
				component = createComponent(workflow, functionNode, parameter);
			}
			if (!component.isVisible()) {
				continue;
			}
			if (parameter.isEditable()) {
				// An editable combo box with zero or one entry is disabled because there is
				// nothing to choose, while a non-editable parameter disables whatever input it
				// got.
				if (component instanceof JComboBox) {
					JComboBox<?> comboBox = (JComboBox<?>) component;
					if (comboBox.getItemCount() <= 1) {
						comboBox.setEnabled(false);
					}
				}
			} else {
				component.setEnabled(false);
			}
			if (parameter == selectedParameter) {
				selected = component;
			}
			JPanel holder = new JPanel(new GridBagLayout());
			holder.setOpaque(false);
			// Inputs implementing CustomLabelInputInterface draw their own caption, so their row
			// gets no leading label and index 0 of the holder is the input itself.
			if (showLabel(component)) {
				BreezeLabel label = new BreezeLabel(labelText, false, 14);
				label.setPreferredSize(new Dimension(100, 20));
				holder.add(label, GridBagHelper.create(0, new Insets(0, 0, 0, 0)));
			}
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 1;
			// With OneRow the input sits at gridx 1 and the usage text at gridx 1, gridy 1;
			// otherwise the input is at gridy 1 and the usage text at gridy 2, stacked under the
			// label.
			if (inputFormat.equals(BreezeInputFieldHelper.Format.OneRow)) {
				gridBagConstraints.gridx = 1;
			} else {
				gridBagConstraints.gridy = 1;
			}
			gridBagConstraints.insets = new Insets(2, 0, 0, 0);
			holder.add(component, gridBagConstraints);
			String usage = parameter.getUsage();
			if (StringUtils.isNoneBlank(usage)) {
				GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
				gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
				if (inputFormat.equals(BreezeInputFieldHelper.Format.OneRow)) {
					gridBagConstraints2.gridx = 1;
					gridBagConstraints2.gridy = 1;
				} else {
					gridBagConstraints2.gridy = 2;
				}
				gridBagConstraints2.insets = new Insets(2, 0, 0, 0);
				BreezeLabel label = new BreezeLabel(usage);
				label.setFont(new Font(label.getFont().getFontName(), Font.ITALIC, 12));
				label.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
				// A preferred width of 0 lets the usage label take only the width the row gives
				// it, and the full text stays readable in the tooltip.
				label.setPreferredSize(new Dimension(0, 20));
				label.setToolTipText(usage);
				holder.add(label, gridBagConstraints2);
			}
			GridBagConstraints parentGridBagConstraints = new GridBagConstraints();
			parentGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			parentGridBagConstraints.weightx = 1;
			// gridy equals the number of rows already added, so rows stack in parameter order, and
			// only the first row has no top gap.
			parentGridBagConstraints.gridy = getComponentCount();
			parentGridBagConstraints.insets = new Insets(getComponentCount() > 0 ? 6 : 0, 0, 0, 0);
			add(holder, parentGridBagConstraints);
		}
		// When any value was substituted during construction, every parameter of the function is
		// passed to changeParameterRecursive so the rest of the tree sees the new values.
		if (!changedList.isEmpty()) {
			for (FunctionParameter parameter : function.getParameterList()) {
				EditDescriptorHelper.changeParameterRecursive(functionNode, parameter);
			}
		}
		if (selected != null) {
			JComponent finalSelected = selected;
			// Text fields get focus with their content selected for overwriting; other inputs
			// request focus on a later event-queue turn.
			if (selected instanceof BreezeTextField) {
				BreezeTextField inputField = (BreezeTextField) selected;
				inputField.requestFocusAndSelectAll();
			} else {
				SwingUtilities.invokeLater(finalSelected::requestFocusInWindow);
			}
		}
	}

	private static boolean showLabel(JComponent component) {
		return !(component instanceof FunctionParameterCustomInput.CustomLabelInputInterface);
	}

	private JComponent createComponent(Workflow workflow, FunctionTreeNode functionNode, FunctionParameter parameter) {
		Object[] options = parameter.getOptions(workflow, functionNode);
		JComponent component;
		if (options != null) {
			BreezeComboBox comboBox = new BreezeComboBox(true, 0);
			comboBox.setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
			comboBox.setRenderer(new EditDescriptorPanel.DescriptorListCellRenderer());
			comboBox.setVisible(parameter.isVisible(functionNode));
			for (Object option : options) {
				comboBox.addItem(option);
			}
			// If the stored value is not among the options, the option at getOptionIndex is used
			// instead. For example, with three options and an option index of 5, getOption returns
			// options[0]. The substitution is recorded only when setValue returns true, and with
			// an empty options array the stored value is kept.
			Object selected = parameter.getValueObj();
			boolean contains = false;
			for (Object option : options) {
				if (option.equals(selected)) {
					contains = true;
					break;
				}
			}
			if (options.length > 0 && !contains) {
				selected = getOption(options, parameter.getOptionIndex());
				if (parameter.setValue(selected)) {
					changedList.add(parameter);
				}
			}
			// The selection is set before the item listener is attached, so building the panel
			// does not call parameterChanged.
			comboBox.setSelectedItem(selected);
			comboBox.addItemListener(itemEvent -> {
				if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
					parameterChanged(parameter, comboBox.getValue(), true);
				}
			});
			component = comboBox;
		} else {
			BreezeTextField textField = new BreezeTextField();
			textField.setName("function" + NiceDataFormat.initialLetter(parameter.getName()));
			textField.setText(parameter.getValueStr());
			textField.setVisible(parameter.isVisible(null));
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
			// Edits are forwarded only when getValidatorResult() is null, so text rejected by a
			// validator never reaches the parameter.
			textField.addChangeListener(changeEvent -> {
				if (changeEvent.getValidatorResult() == null) {
					parameterChanged(parameter, textField.getText(), true);
				}
			});
			component = textField;
		}
		return component;
	}

	/**
	 * An index at or past the end falls back to the first option; the only caller passes a
	 * non-empty array.
	 */
	private static Object getOption(Object[] options, int index) {
		if (index < options.length) {
			return options[index];
		} else {
			return options[0];
		}
	}

	/**
	 * True when at least one value was replaced while the rows were built.
	 */
	public boolean hasChanged() {
		return !changedList.isEmpty();
	}

	/**
	 * Shows one five-second warning toast per replaced parameter, naming the parameter and its new
	 * value.
	 */
	public void showToasterOnChanged() {
		for (FunctionParameter parameter : changedList) {
			ToastHandler.getInstance().showToast("\"" + parameter.getAliasOrName() + "\" changed to " + parameter.getValueObj(), Toast.IconType.Warning, Time.FiveSeconds);
		}
	}

	/**
	 * True when at least one row was added, that is, when some parameter had a visible input.
	 */
	public boolean hasProperties() {
		return getComponentCount() > 0;
	}

	/**
	 * A null value leaves the parameter untouched but still notifies the callback. execute is
	 * passed on as the callback's fromUser flag. Descriptor functions push the change through the
	 * tree only when updateParameterRecursive returns true.
	 */
	private void parameterChanged(FunctionParameter param, Object value, boolean execute) {
		if (value != null) {
			param.setValue(value);
			if (functionNode.getFunction().isDescriptor()) {
				if (param.updateParameterRecursive()) {
					EditDescriptorHelper.changeParameterRecursive(functionNode, param);
				}
			}
		}
		callback.parameterChanged(param, execute);
	}

	/**
	 * labelText must match the formatted caption, which is the initialLetter form of the alias or
	 * name. Returns null when no row matches; a matching row whose input is not a BreezeComboBox
	 * fails the cast with ClassCastException.
	 */
	public BreezeComboBox getParameterComboBoxByLabelText(String labelText) {
		for (Component component : getComponents()) {
			// Assumes a row holder that shows a label has a BreezeLabel at index 0 and the input at
			// index 1. Rows without a leading label are skipped.
			Component first = ((JPanel)component).getComponent(0);
			if (first instanceof BreezeLabel && ((BreezeLabel) first).getText().equals(labelText)) {
				return (BreezeComboBox)((JPanel)component).getComponent(1);
			}
		}
		return null;
	}

	/**
	 * Same lookup as for combo boxes, for text-field rows, returning null when no caption matches.
	 */
	public BreezeTextField getParameterTextFieldByLabelText(String labelText) {
		for (Component component : getComponents()) {
			Component first = ((JPanel)component).getComponent(0);
			if (first instanceof BreezeLabel && ((BreezeLabel) first).getText().equals(labelText)) {
				return (BreezeTextField)((JPanel)component).getComponent(1);
			}
		}
		return null;
	}

	/**
	 * Receives every change routed through parameterChanged, including combo box and text field
	 * edits and edits from custom inputs.
	 */
	public interface ParameterChangedCallback {
		void parameterChanged(FunctionParameter param, boolean fromUser);
	}
}

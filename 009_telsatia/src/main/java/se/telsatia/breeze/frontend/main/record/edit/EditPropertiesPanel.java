/*
 * Edits a property factor: its name, unit, optional default, minimum and maximum. showEntry loads
 * a factor into five input fields. One shared listener writes all five fields back to the factor
 * on any change, refreshes its list entry and saves. A button pushes the factor's name, min and
 * max into every cached analyse whose property has the same original uid. It re-runs each such
 * model and reports the names of the models it updated.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.entry.EntryHolder;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;

public class EditPropertiesPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

	private final DuplicateValidator duplicateValidator = new DuplicateValidator();
	private final EntryHolder entry;
	private final BreezeButton updateModelsButton;
	/**
	 * Null until showEntry receives a PropertyFactor; the change listener checks for null, but the
	 * update button reads it directly.
	 */
	private PropertyFactor variable;
	private final BreezeInputField nameTextField = new BreezeInputField("Name", "", "");
	private final BreezeInputField unitTextField = new BreezeInputField("Unit", "", "");
	private final BreezeInputField defaultValueTextField = new BreezeInputField("Default value (Optional)", "", "");
	private final BreezeInputField maxInputField = new BreezeInputField("Max", "", "");
	private final BreezeInputField minInputField = new BreezeInputField("Min", "", "");

	public EditPropertiesPanel(AbstractEditEntryMainPanel inPanel, EntryHolder inEntry) {
		super(inPanel);
		entry = inEntry;

		setBackground(new Color(51, 51, 51));
		setLayout(new GridBagLayout());

		nameTextField.setName("propertyName");
		add(nameTextField, GridBagHelper.create(0, new Insets(10, 40, 10, 40)));

		unitTextField.setName("propertyUnit");
		add(unitTextField, GridBagHelper.create(1, new Insets(10, 40, 10, 40)));

		defaultValueTextField.setName("propertyDefault");
		add(defaultValueTextField, GridBagHelper.create(2, new Insets(10, 40, 10, 40)));

		// The min and max fields start at 0 and 100 until showEntry overwrites them with the
		// factor's own values.
		minInputField.setValue("0");
		add(minInputField, GridBagHelper.create(3, new Insets(10, 40, 10, 40)));

		maxInputField.setName("propertyMax");
		maxInputField.setValue("100");
		add(maxInputField, GridBagHelper.createLast(4, new Insets(10, 40, 10, 40)));

		// Any field change rewrites every attribute from the current field contents, not just the
		// field that changed, then saves the holder entry.
		TextActionEvent.TextActionListener listener = e -> {
			if (variable != null) {
				String nameText = nameTextField.getValue();
				variable.setName(nameText);
				variable.setUnit(unitTextField.getValue());
				// An empty default field clears the default to null rather than storing 0, so "no
				// default" stays distinct from a real zero.
				if (defaultValueTextField.getValue().equals("")) {
					variable.setDefaultValue(null);
				} else {
					variable.setDefaultValue((float) defaultValueTextField.getNumber());
				}
				// Min and max are read as numbers and cast to float, which can lose precision on
				// large or very precise values.
				variable.setMin((float) minInputField.getNumber());
				variable.setMax((float) maxInputField.getNumber());
				inPanel.refreshListAndUpdateTitleFromEntry(variable);
				entry.save();
			}
		};
		nameTextField.addChangeListener(listener);
		nameTextField.setMinlength(1);
		nameTextField.addValidator(duplicateValidator);

		unitTextField.addChangeListener(listener);

		defaultValueTextField.setNumberField(true);
		defaultValueTextField.addChangeListener(listener);

		minInputField.setNumberField(true);
		minInputField.addChangeListener(listener);

		maxInputField.setNumberField(true);
		maxInputField.addChangeListener(listener);

		// Only name, min and max are copied into the models; unit and default value are left
		// unchanged in each analyse.
		updateModelsButton = EntryMainHelper.createButton("Update property in models", "material/upgrade", () -> {
			BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					setInfoText("Updating property in models");
					StringBuilder modelNames = new StringBuilder();
					BreezeMasterCache masterCache = BreezeMasterCache.getInstance();
					for (BasicAnalyse basicAnalyse : masterCache.getAnalyseList()) {
						Analyse analyse = (Analyse) basicAnalyse;
						// Iterates over a copy of the property list, so the loop is unaffected if
						// the list changes while a model updates.
						for (PropertyFactor property : new ArrayList<>(analyse.getPropertyFactors().getList())) {
							// Matching uses the original uid, so copies of this property in
							// analyses are found even after a rename. Two matching properties in
							// one analyse would update and save it twice and list its name twice.
							if (property.getOrigUid().equals(variable.getOrigUid())) {
								property.setName(variable.getName());
								property.setMin(variable.getMin());
								property.setMax(variable.getMax());
								// Each matched analyse name goes on its own line, for the summary
								// message.
								modelNames.append(analyse.getName()).append("\n");
								analyse.updateModel(getProgressManager());
								analyse.save();
							}
						}
					}

					// Reports the collected model names through the categories panel's shared
					// dialog, using the workflow that owns the holder entry.
					EditCategoriesPanel.ModelsUpdatedPanel.showMessageAndApplyChanges(EditPropertiesPanel.this.getMainPanel(), Workflow.getWorkflow(entry),
							"Property", modelNames);
				}
			}, "Progress");
		});
		updateModelsButton.setName("updatePropertyModels");
	}

	@Override
	public void addComponent(BreezeMainPanel mainPanel) {
		mainPanel.addRightButton(updateModelsButton);
	}

	@Override
	public String getType() {
		return "Properties";
	}

	@Override
	public void showEntry(Object inObject, Object inTab) {
		if (inObject instanceof PropertyFactor) {
			variable = (PropertyFactor) inObject;
			// The name is set with setText while the other fields use setValue.
			nameTextField.setText(variable.getName());
			unitTextField.setValue(variable.getUnit());
			nameTextField.requestFocusAndSelectAll();
			// Binds the duplicate check to the holder entry and this factor before the user edits
			// the name.
			duplicateValidator.setElement(entry, variable);
			if (variable.getDefaultValue() != null) {
				defaultValueTextField.setValue(variable.getDefaultValue());
			} else {
				// A null default is shown as empty text, so the listener reads it back as null
				// instead of a number.
				defaultValueTextField.setValue("");
			}
			minInputField.setValue(variable.getMin());
			maxInputField.setValue(variable.getMax());

		}
	}
}

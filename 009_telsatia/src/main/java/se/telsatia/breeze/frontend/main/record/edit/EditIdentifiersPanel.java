/*
 * Edits one workflow identifier: its name, and a button that turns it into a new category factor.
 * The identifier is set by showEntry, and both the name listener and the button act on it. Each
 * name change is written to the identifier, shown in the record list and saved with the workflow.
 * The button adds a category, copies each sample's identifier value into it as a class, saves each
 * measurement that changed, then selects the new category.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

public class EditIdentifiersPanel extends AbstractViewPanel {

	/**
	 * Bound in showEntry to the workflow and the identifier being edited, so the name field is
	 * checked against that workflow.
	 */
	private final DuplicateValidator duplicateValidator = new DuplicateValidator();
	private final Workflow workflow;

	/**
	 * Null until showEntry receives an Identifier; the name listener and the button dereference it
	 * without a check, so showEntry must run first.
	 */
	private Identifier id;
	private final BreezeInputField nameTextField = new BreezeInputField("Name", "", "");
	private final BreezeButton createCategoryButton;

	public EditIdentifiersPanel(AbstractEditEntryMainPanel inRecordPanel, Workflow inWorkflow) {
		workflow = inWorkflow;

		setBackground(new Color(255, 255, 255));
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		Insets insets = new Insets(10, 40, 10, 40);
		constraints.insets = insets;

		add(nameTextField, constraints);
		// Each accepted change renames the identifier, refreshes its list entry and title, and
		// saves the whole workflow.
		nameTextField.addChangeListener(e -> {
			id.setName(e.getText());
			inRecordPanel.refreshListAndUpdateTitleFromEntry(id);
			inWorkflow.save();
		});
		nameTextField.setMinlength(1);
		nameTextField.addValidator(duplicateValidator);

		// The work runs inside a progress dialog with the record panel's frame as owner.
		createCategoryButton = EntryMainHelper.createButton("Create category from identifier", "material/add", () -> {
			BreezeProgressDialog.startProgress(inRecordPanel.getFrame(), new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					setInfoText("Creating category from identifier");
					CategoryList categoryFactors = inWorkflow.getCategoryFactors();
					// The new factor starts with no classes and takes a name derived from the
					// identifier's name that is unique among the existing category factors.
					CategoryFactor categoryFactor = categoryFactors.add(CategoryFactor.withNoClass(EntryMainHelper.getUniqueName(id.getName(), categoryFactors.getList())));
					for (Object entry : inWorkflow.getChildList()) {
						// Every top-level workflow child is cast to Group, so any other child type
						// would throw ClassCastException and stop the action.
						Group group = (Group) entry;
						for (Measurement measurement : group.getChildList()) {
							// A measurement is saved only if at least one sample beneath it, at
							// any depth, received a value.
							if (updateSamplesWithIdentifierValue(categoryFactor, id, measurement.getChildList())) {
								measurement.save();
							}
						}
					}
					inWorkflow.save();
					// Selects the new factor in the Category list so it is shown next.
					inRecordPanel.getList(EditBreezeList.BreezeListType.Category).setSelectedValue(categoryFactor);
				}

			}, "Progress");
		});
	}

	/**
	 * Walks a sample tree depth first and returns true if any sample at any depth was given a
	 * category value.
	 */
	private static boolean updateSamplesWithIdentifierValue(CategoryFactor categoryFactor, Identifier identifier, List<BasicSample> sampleList) {
		boolean samplesUpdated = false;
		for (BasicSample basicSample : sampleList) {
			Sample sample = (Sample) basicSample;
			String value = sample.getIdentifierProperties().getValue(identifier);
			if (value != null) {
				// The identifier value becomes a class of the factor, and the sample stores that
				// class's index, not the text.
				CatClass categoryClass = categoryFactor.addClass(value);
				basicSample.getSampleValues().setValue(categoryFactor, categoryFactor.getClassIndex(categoryClass));
				samplesUpdated = true;
			}
			// Children are visited even when the parent has no value for this identifier, so a
			// deeper sample can still set the result to true.
			if (updateSamplesWithIdentifierValue(categoryFactor, identifier, basicSample.getChildList())) {
				samplesUpdated = true;
			}
		}
		return samplesUpdated;
	}

	@Override
	public String getType() {
		return "Identifier";
	}

	@Override
	public void addComponent(BreezeMainPanel mainPanel) {
		// Places the create-category button among the main panel's right-hand buttons.
		mainPanel.addRightButton(createCategoryButton);
	}

	@Override
	public void showEntry(Object inObject, Object inTab) {
		// Any other object type is ignored, and the previous identifier stays in place.
		if (inObject instanceof Identifier) {
			id = (Identifier) inObject;
			nameTextField.setText(id.getName());
			nameTextField.requestFocusAndSelectAll();
			duplicateValidator.setElement(workflow, id);
		}
	}
}

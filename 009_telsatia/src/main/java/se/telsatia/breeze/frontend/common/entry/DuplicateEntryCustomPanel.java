/*
 * Shows a dialog body that asks for the name of a duplicated entry. It also offers optional
 * copying of data and models, and getResult returns the name with whitespace trimmed. Pressing
 * Enter in the field calls okPressed(false). The data box appears only for workflows and groups,
 * and is pre-selected for a group. The models box appears only for a workflow and stays disabled
 * until the data box is checked.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.WorkflowOrGroup;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;

public class DuplicateEntryCustomPanel extends AbstractBreezeCustomPanel {

	private final BreezeTextField inputTextField = new BreezeTextField();
	private final BreezeCheckBox copyDataCheckBox;
	private final BreezeCheckBox copyAnalysisCheckBox;

	public DuplicateEntryCustomPanel(String aTitle, String inputText, Entry aWorkflowOrGroup) {
		this.copyDataCheckBox = new BreezeCheckBox("Include measurements and data", false, null);
		this.copyAnalysisCheckBox = new BreezeCheckBox("Include models", false, null);
		setOpaque(false);
		setLayout(new GridBagLayout());
		BreezeLabel topText = new BreezeLabel("Enter name for the duplicated " + aTitle + ":");
		add(topText, GridBagHelper.create(getComponentCount(), new Insets(80, 0, 0, 0)));
		inputTextField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressed(false);
				}
			}

		});

		GridBagConstraints layoutConstraintsTextfield = new GridBagConstraints();
		// Setting gridy to the component count puts each added component on the next row.
		layoutConstraintsTextfield.gridy = getComponentCount();
		layoutConstraintsTextfield.anchor = GridBagConstraints.NORTH;
		layoutConstraintsTextfield.fill = GridBagConstraints.HORIZONTAL;
		layoutConstraintsTextfield.weightx = 1;
		layoutConstraintsTextfield.insets = new Insets(10, 0, 0, 0);
		add(inputTextField, layoutConstraintsTextfield);
		inputTextField.setMinlength(1);
		inputTextField.setName("input");
		// With a null inputText the field starts empty and is not focused.
		if (inputText != null) {
			inputTextField.setText(inputText);
			inputTextField.requestFocusAndSelectAll();
		}

		if (aWorkflowOrGroup instanceof WorkflowOrGroup) {
			// The data box starts selected only when the entry is a Group. For other entries the
			// box is never added and stays unselected, so copyData returns false.
			copyDataCheckBox.setSelected(aWorkflowOrGroup instanceof Group);
			GridBagConstraints layoutConstraintsCopyDataCheckBox = new GridBagConstraints();
			layoutConstraintsCopyDataCheckBox.gridy = getComponentCount();
			layoutConstraintsCopyDataCheckBox.fill = GridBagConstraints.HORIZONTAL;
			layoutConstraintsCopyDataCheckBox.insets = new Insets(40, 0, 0, 0);
			add(copyDataCheckBox, layoutConstraintsCopyDataCheckBox);
		}
		if (aWorkflowOrGroup instanceof Workflow) {
			GridBagConstraints layoutConstraintsCopyAnalysisCheckBox = new GridBagConstraints();
			layoutConstraintsCopyAnalysisCheckBox.gridy = getComponentCount();
			layoutConstraintsCopyAnalysisCheckBox.fill = GridBagConstraints.HORIZONTAL;
			layoutConstraintsCopyAnalysisCheckBox.insets = new Insets(6, 0, 0, 0);
			add(copyAnalysisCheckBox, layoutConstraintsCopyAnalysisCheckBox);
			copyAnalysisCheckBox.setEnabled(false);
			copyDataCheckBox.addCallback(new BreezeCheckBox.CheckBoxCallback() {

				@Override
				public void changed(boolean aNewState) {
					copyAnalysisCheckBox.setEnabled(aNewState);
				}
			});
		}

		// This empty label takes all spare vertical space, which pushes the components above it to
		// the top.
		GridBagConstraints layoutConstraints = new GridBagConstraints();
		layoutConstraints.gridy = getComponentCount();
		layoutConstraints.weighty = 1;
		add(new BreezeLabel(""), layoutConstraints);

	}

	@Override
	public Object getResult() {
		return inputTextField.getText().trim();
	}

	public boolean copyData() {
		return copyDataCheckBox.isSelected();
	}

	public boolean copyAnalysis() {
		// copyAnalysis also checks that the box is enabled. So if data is checked, then models,
		// then data is unchecked again, it returns false even though models is still selected.
		return copyAnalysisCheckBox.isEnabled() && copyAnalysisCheckBox.isSelected();
	}
}

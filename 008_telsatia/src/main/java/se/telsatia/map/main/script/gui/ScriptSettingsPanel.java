/*
 * A titled form for viewing and editing one script file's name, type, description and shortcut,
 * laid out as a single column with each label above its field. setScriptEditorPanel binds the form
 * to an editor panel and a ScriptFile, then fills the fields from that file. setCurrentFile writes
 * the field values back to the bound file when they differ from it. While a file is bound, changes
 * in the type combo box are passed on to the bound editor. The constructor ends by binding
 * nothing, so a new form starts empty with its main fields disabled.
 */
package se.telsatia.map.main.script.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

public class ScriptSettingsPanel extends JPanel {

	private final JTextArea descriptionTextArea = new JTextArea();
	private final JLabel nameLabel = new JLabel();
	private final JTextField nameTextField = new JTextField();
	private final JComboBox typeComboBox = new JComboBox();
	private final JComboBox contextComboBox = new JComboBox();
	private final JComboBox iconComboBox = new JComboBox();
	private final JLabel typeLabel = new JLabel();
	private final JLabel descriptionLabel = new JLabel();
	private final JScrollPane descriptionScrollPane = new JScrollPane();
	private final JTextField shortcutTextField = new JTextField();

	/**
	 * The file being edited, or null when nothing is bound; with null, setCurrentFile writes
	 * nothing and type changes are not passed on to the editor.
	 */
	private ScriptFile scriptFile;
	private ScriptEditorPanel scriptEditorPanel;

	public ScriptSettingsPanel() {
		// Items are added before the item listener is attached, so the selection made by the first
		// addItem does not reach typeComboBoxItemStateChanged; setSelectedType later matches
		// against these same strings.
		for (String type : ScriptManager.TYPES) {
			typeComboBox.addItem(type);
		}

		setBorder(BorderFactory.createTitledBorder("Template information"));
		setLayout(new GridBagLayout());

		nameLabel.setText("Name:");
		// Every component gets a fresh GridBagConstraints in column 0, on rows 0 to 11 from top to
		// bottom; fields use horizontal fill so they stretch to the column width, and labels do
		// not.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
		add(nameLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(nameTextField, gridBagConstraints);

		typeLabel.setText("Type:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(typeLabel, gridBagConstraints);

		// A Swing combo box reports both the deselect and the select of a change, so this handler
		// runs twice per change, each time reading the current selection.
		typeComboBox.addItemListener(event -> typeComboBoxItemStateChanged(event));

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(typeComboBox, gridBagConstraints);

		contextComboBox.addItem("None");
		contextComboBox.addItem("PlotArea");
		contextComboBox.addItem("TableArea");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(new JLabel("Context"), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(contextComboBox, gridBagConstraints);

		iconComboBox.addItem("None");
		iconComboBox.addItem("Include");
		iconComboBox.addItem("Exclude");

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(new JLabel("Icon"), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(iconComboBox, gridBagConstraints);

		descriptionLabel.setText("Description:");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
		add(descriptionLabel, gridBagConstraints);

		descriptionTextArea.setColumns(20);
		descriptionTextArea.setRows(5);
		descriptionScrollPane.setViewportView(descriptionTextArea);
		// Preferred and minimum sizes are both 150x150, so the grid layout keeps the description
		// area at that height even when the panel is short of space.
		descriptionScrollPane.setPreferredSize(new Dimension(150, 150));
		descriptionScrollPane.setMinimumSize(new Dimension(150, 150));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 9;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(descriptionScrollPane, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(new JLabel("Shortcut"), gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 11;
		// Only this last row has weights, so it takes all extra width and height; with horizontal
		// fill and a NORTHWEST anchor, the extra height falls below the shortcut field, which
		// keeps the form packed at the top.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(6, 6, 0, 6);
		add(shortcutTextField, gridBagConstraints);

		// Clears every field and disables name, description and type before the panel is first
		// shown.
		setScriptEditorPanel(null, null);
	}

	public String getScriptName() {
		return nameTextField.getText();
	}

	/**
	 * Writes nothing unless hasChanged finds a difference, which also covers the case where no
	 * file is bound; when it writes, an empty shortcut field is stored as null rather than as an
	 * empty string.
	 */
	public void setCurrentFile() {
		if (hasChanged()) {
			scriptFile.setName(nameTextField.getText());
			scriptFile.setScriptInfo(descriptionTextArea.getText());
			scriptFile.setType((String) typeComboBox.getSelectedItem());
			scriptFile.setStatus((byte) 1);

			if (shortcutTextField.getText().length() > 0) {
				scriptFile.setShortcut(shortcutTextField.getText());
			} else {
				scriptFile.setShortcut(null);
			}
		}
	}

	/**
	 * Name, description and type are enabled only when an editor is given; the shortcut, context
	 * and icon controls keep their enabled state.
	 */
	public void setScriptEditorPanel(ScriptEditorPanel scriptEditorPanel, ScriptFile scriptFile) {
		this.scriptEditorPanel = scriptEditorPanel;
		// The file is assigned before the fields are filled, so the item listener fired by
		// setSelectedType below already sees the new file and passes its type to the new editor.
		this.scriptFile = scriptFile;

		nameTextField.setEnabled(scriptEditorPanel != null);
		descriptionTextArea.setEnabled(scriptEditorPanel != null);
		typeComboBox.setEnabled(scriptEditorPanel != null);

		if (scriptFile != null) {
			nameTextField.setText(scriptFile.getName());
			descriptionTextArea.setText(scriptFile.getScriptInfo());
			// setText can leave the caret at the end of the text, so the caret is moved back to 0
			// to show the start of the description.
			descriptionTextArea.setCaretPosition(0);
			setSelectedType(scriptFile.getType());
			shortcutTextField.setText(scriptFile.getShortcut());
		} else {
			nameTextField.setText("");
			descriptionTextArea.setText("");
			// Because scriptFile is null on this branch, the type change made here is not passed
			// on to any editor.
			setSelectedType("Custom");
			shortcutTextField.setText("");
		}
	}

	/**
	 * Selects the first item that equals the type, ignoring case, so "custom" selects "Custom"; if
	 * nothing matches, the current selection stays as it is.
	 */
	public void setSelectedType(String type) {
		for (int i = 0; i < typeComboBox.getItemCount(); i++) {
			if (type.equalsIgnoreCase((String) typeComboBox.getItemAt(i))) {
				typeComboBox.setSelectedIndex(i);
				break;
			}
		}
	}

	private boolean hasChanged() {
		if (scriptFile != null) {
			// Type is compared ignoring case, the same way setSelectedType matches it, so a stored
			// "CUSTOM" shown as "Custom" does not count as a change.
			return (!scriptFile.getName().equals(nameTextField.getText())
					|| !scriptFile.getScriptInfo().equals(descriptionTextArea.getText())
					|| !scriptFile.getType().equalsIgnoreCase((String) typeComboBox.getSelectedItem())
					|| !scriptFile.getShortcut().equals(shortcutTextField.getText()));
		}
		return false;
	}

	private void typeComboBoxItemStateChanged(ItemEvent event) {
		if (scriptFile != null) {
			// Runs only while a file is bound, and passes the type currently selected in the combo
			// box.
			scriptEditorPanel.setType((String) typeComboBox.getSelectedItem());
		}
	}
}

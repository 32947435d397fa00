/*
 * Builds the toolbar for the graph view, and each control hands its choice straight to the
 * GraphManager that owns it. The "Show:" combo box passes its selected index to setType, the save
 * button opens the save dialog, and each layout or line-style toggle button reports a fixed name.
 * Only the label, the combo box, a separator and the save button are added to the bar itself. The
 * manager reference is cleared in cleanUpChild, after which the listeners must no longer fire.
 */
package se.telsatia.map.graphcollection;

import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButtonComboBox;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class GraphToolbar extends CleanUpToolBar implements GlobalMessageInterface {
	private final JComboBox typeComboBox = new JComboBox();
	private final JFlatButton saveButton = new JFlatButton();
	private final JFlatToggleButtonComboBox toggleButtonLayoutComboBox = new JFlatToggleButtonComboBox();
	/**
	 * Each entry is both the tooltip of a layout button and the source of its layout name. The
	 * name is the entry passed through EvinceScriptCommands.removeSpace and lower-cased.
	 */
	String[] layoutStyle = new String[] { "Vertical Hierarchical", "Horizontal Hierarchical", "Vertical Tree", "Horizontal Tree" };

	private final JFlatToggleButtonComboBox toggleButtonLineStyleComboBox = new JFlatToggleButtonComboBox();
	private final JFlatToggleButton straightLineStyleButton = new JFlatToggleButton();
	private final JFlatToggleButton horizontalLineStyleButton = new JFlatToggleButton();
	private final JFlatToggleButton verticalLineStyleButton = new JFlatToggleButton();
	private GraphManager graphManager;

	public GraphToolbar(GraphManager graphManager) {
		this.graphManager = graphManager;
		
		typeComboBox.setPreferredSize(new Dimension(180, 20));
		typeComboBox.setMinimumSize(new Dimension(180, 20));
		typeComboBox.setMaximumSize(new Dimension(180, 20));		
		// Items must stay in this order, because their indexes are the GraphManager SHOW_
		// constants that setType receives.
		typeComboBox.addItem("All");
		typeComboBox.addItem("DataSet");
		typeComboBox.addItem("Model connection");
		typeComboBox.addItem("Model connection with output");
		
		typeComboBox.addItemListener(event -> this.graphManager.setType(typeComboBox.getSelectedIndex()));

		saveButton.setToolTipText("Save graph");
		saveButton.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		saveButton.addActionListener(event -> this.graphManager.saveGraph());

		toggleButtonLayoutComboBox.setButtonGroup(new ButtonGroup());
		for (String style : layoutStyle) {
			JFlatToggleButton b = new JFlatToggleButton();
			b.setToolTipText(style);
			b.setIcon(new ImageIcon(GraphToolbar.class.getResource("images/tree.gif")));
			// The layout name is computed once, before the lambda, so each button reports its own
			// layout.
			String layName = EvinceScriptCommands.removeSpace(style).toLowerCase();
			// The item listener reacts to any state change of the button, not only to selection.
			b.addItemListener(event -> this.graphManager.setLayoutType(layName));
			toggleButtonLayoutComboBox.addButton(b);
		}

		straightLineStyleButton.setToolTipText("Straight line");
		straightLineStyleButton.setIcon(new ImageIcon(GraphToolbar.class.getResource("images/straight.gif")));
		straightLineStyleButton.addItemListener(event -> this.graphManager.setLineStyle("straight"));

		horizontalLineStyleButton.setToolTipText("Horizontal line");
		horizontalLineStyleButton.setIcon(new ImageIcon(GraphToolbar.class.getResource("images/connect.gif")));
		horizontalLineStyleButton.addItemListener(event -> this.graphManager.setLineStyle("horizontal"));

		verticalLineStyleButton.setToolTipText("Verical line");
		verticalLineStyleButton.setIcon(new ImageIcon(GraphToolbar.class.getResource("images/vertical.gif")));
		verticalLineStyleButton.addItemListener(event -> this.graphManager.setLineStyle("vertical"));

		// Each combo of toggle buttons gets its own ButtonGroup, so layout and line-style choices
		// do not deselect each other.
		toggleButtonLineStyleComboBox.setButtonGroup(new ButtonGroup());
		toggleButtonLineStyleComboBox.addButton(straightLineStyleButton);
		toggleButtonLineStyleComboBox.addButton(horizontalLineStyleButton);
		toggleButtonLineStyleComboBox.addButton(verticalLineStyleButton);		
		
		setBorder(null);
		setFloatable(false);
		add(new JLabel("Show:"), null);
		add(typeComboBox, null);
		addSeparator();

		add(saveButton, null);
		
	}


	public void setCreated() {
		// Selecting the output view fires the combo box listener. The listener calls setType,
		// which rebuilds the graph and marks the project changed.
		typeComboBox.setSelectedIndex(GraphManager.SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT);
	}

	@Override
	protected void cleanUpChild() {
		graphManager = null;
	}
}

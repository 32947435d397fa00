/*
 * Page for offline activation: it shows this machine's activation code in a read-only text area,
 * along with a copy button and help and mail links. The code is generated the first time the page
 * is shown and kept after that. canNext always returns false, so this page ends its path through
 * the wizard.
 */
package se.telsatia.map.register.wizard;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import se.telsatia.map.register.UniqueIdManager;
import se.telsatia.map.register.wizard.swing.RegisterPage;

public class UniqueIdPage extends RegisterPage {
	
	private final JTextArea activationCodeTextArea = new JTextArea();

	public UniqueIdPage(RegisterWizard wizard) {
		super(wizard, "Generate Offline Activation Information");
		
		JButton copyToClipBoard = new JButton("Copy to clipboard");
		copyToClipBoard.setPreferredSize(new Dimension(120, 20));
		copyToClipBoard.setActionCommand("Copy");
		copyToClipBoard.setMargin(new Insets(2, 2, 2, 2));
		// copy() copies only the current selection, so selectAll must come first.
		copyToClipBoard.addActionListener(e -> {
			activationCodeTextArea.selectAll();
			activationCodeTextArea.copy();
		});
		
		activationCodeTextArea.setFont(new Font("Dialog", Font.PLAIN, 11));
		activationCodeTextArea.setText("");
		activationCodeTextArea.setLineWrap(false);
		activationCodeTextArea.setWrapStyleWord(false);
		activationCodeTextArea.setEditable(false);
		// Document changes notify the page's change listener, so filling in the generated code in
		// pageShown counts as a change.
		activationCodeTextArea.getDocument().addDocumentListener(getChangeListener());
		activationCodeTextArea.setName("activationCodeTextArea");
		
		JScrollPane activationCodeScrollPane = new JScrollPane();
		// With line wrapping off and no horizontal scrollbar, the pane scrolls vertically only.
		activationCodeScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	
		int y = 0;
		add(createInformationText("Please see Examplesoft help site for information on how to activate you license for offline usage:"),
				new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(12, 12, 0, 12), 0, 0));
		
		add(createHelpLink(), 
				new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(2, 14, 12, 12), 0, 0));
		
		add(createInformationText("Or copy the activation code and send it to:"),
				new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(12, 12, 0, 12), 0, 0));
		
		add(createMailtoLink(), 
				new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(2, 14, 12, 12), 0, 0));
		
		add(copyToClipBoard, 
				new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 12, 0, 0), 0, 0));

		
		add(activationCodeScrollPane, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 12, 12, 12), 0, 0));

		// The text area is placed in the viewport after the scroll pane has been added to the
		// page.
		activationCodeScrollPane.getViewport().add(activationCodeTextArea, null);
	}
	
	public boolean backPressed() {
		return true;
	}
	
	public boolean canNext() {
		return false;
	}
	
	public void pageShown() {
		// The empty-text check means the code is generated once per page instance. The wizard
		// reuses this instance, so revisiting the page shows the same code.
		if (activationCodeTextArea.getText().equals("")) {
			activationCodeTextArea.setText(UniqueIdManager.generateUniqueId());
		}
	}
}

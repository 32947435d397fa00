/*
 * Shows a modal, always-on-top paste dialog over a parent JDialog, wrapping a PastePanel with OK
 * and Cancel buttons. Because the dialog is modal, a caller's setVisible(true) blocks until either
 * button hides it. The caller then reads ok() and takes the parsed row and column counts, the data
 * and the before/after choice, all of which come from the panel.
 */
package se.telsatia.map.dataimport.raw.paste;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PasteDialog extends JDialog {

	private boolean						okPressed	= false;
	private final PastePanel panel;

	public PasteDialog(JDialog parent, boolean newLine) {
		super(parent, "Paste", true);
		setLayout(new BorderLayout());
		setAlwaysOnTop(true);

		panel = new PastePanel(newLine);
		this.add(panel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.setPreferredSize(new Dimension(73, 23));
		// OK records the choice before hiding, so ok() is already true when the blocked setVisible
		// call returns; Cancel only hides, leaving the flag as it was.
		okButton.addActionListener(e -> {
            okPressed = true;
            setVisible(false);
        });
        JButton cancelButton = new JButton("Cancel");
		cancelButton.setPreferredSize(new Dimension(73, 23));
		cancelButton.addActionListener(e -> setVisible(false));
        buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		this.add(buttonPanel, BorderLayout.SOUTH);
		pack();
	}

	public void changeTransposed() {
		panel.changeTransposed();
	}

	public int getColumnCount() {
		if (panel == null) {
			return 0;
		}
		return panel.getColumnCount();
	}

	public String[][] getPastedData() {
		return panel.getPastedData();
	}

	public int getRowCount() {
		if (panel == null) {
			return 0;
		}
		return panel.getRowCount();
	}

	public boolean isBefore() {
		return panel.isBefore();
	}

	public boolean ok() {
		return okPressed;
	}
}

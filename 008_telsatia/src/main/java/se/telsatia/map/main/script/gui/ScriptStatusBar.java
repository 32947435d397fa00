/*
 * A fixed, non-floating status toolbar with the caret's row and column on the left and an error
 * count on the right, separated by a vertical line; callers update it through setRowCol and
 * setErrorList.
 */
package se.telsatia.map.main.script.gui;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class ScriptStatusBar extends JToolBar {

	private final JLabel labelRowCol = new JLabel();
	private final JLabel labelError = new JLabel();

	public ScriptStatusBar() {
		// Preferred, minimum and maximum sizes are all equal, so the label keeps its width as the
		// numbers change.
		labelRowCol.setPreferredSize(new Dimension(100, 15));
		labelRowCol.setMinimumSize(new Dimension(100, 15));
		labelRowCol.setMaximumSize(new Dimension(100, 15));
		labelRowCol.setOpaque(true);

		setFloatable(false);
		add(labelRowCol);
		setRowCol(0, 0);
		JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
		separator.setMaximumSize(new Dimension(5, Short.MAX_VALUE));
		add(separator);
		labelError.setPreferredSize(new Dimension(200, 15));
		labelError.setMinimumSize(new Dimension(200, 15));
		labelError.setMaximumSize(new Dimension(200, 15));
		add(labelError);
		setErrorList(null);
	}

	public void setErrorList(List errorList) {
		// A null list counts as zero errors, so it shows " Errors: 0".
		labelError.setText(" Errors: " + (errorList != null ? errorList.size() : 0));
	}

	public void setRowCol(int row, int col) {
		labelRowCol.setText(" " + row + " : " + col);
	}
}

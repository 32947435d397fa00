/*
 * Opens the project properties dialog on a property string whose Comment is old, edits that table
 * cell to new, presses OK or Cancel, then reads Comment back. The edit and the click are queued
 * with invokeLater from the event thread before showModal, so they run only once the dialog is up
 * and its loop handles events.
 */
package se.telsatia.map.main;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The project properties dialog keeps edits on OK and drops them on Cancel.
 */
public class ProjectPropertiesTest {

	private static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			// The text check casts to AbstractButton, so a non-null text is only passed when
			// searching for buttons.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Each call builds a fresh dialog, so OK and Cancel both start from old.
	 */
	private static String editAndPress(String button) throws Exception {
		ProjectProperties dialog = new ProjectProperties(null);
		dialog.setProjectProperties("Comment&#old&&");
		SwingUtilities.invokeAndWait(() -> {
			SwingUtilities.invokeLater(() -> {
				((JTable) find(dialog.getContentPane(), JTable.class, null)).setValueAt("new", 0, 1);
				((AbstractButton) find(dialog.getContentPane(), AbstractButton.class, button)).doClick();
			});
			dialog.showModal();
		});
		// The value is read after the dialog has closed, with null passed as the default.
		return dialog.getPropertyValue("Comment", null);
	}

	@Test
	public void okKeepsAndCancelDropsAnEdit() throws Exception {
		assertEquals("new", editAndPress("OK"));
		assertEquals("old", editAndPress("Cancel"));
	}
}

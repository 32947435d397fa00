/*
 * Builds the properties dialog of a table and, when the table has a simple table, adds a
 * PropertyPanel seeded from it. applyChanges later writes the panel's settings to the simple table
 * of whichever table window it is given.
 */
package se.telsatia.map.data.properties;

import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowProperties;

/**
 * Properties dialog of a table, with an "Appearance" tab when the table has a simple table.
 */
public class DataProperties extends AbstractWindowProperties {
	private PropertyPanel propertyPanel;

	public DataProperties(AbstractTable table) {
		super(table, "Table Properties");
		SimpleTable simpleTable = table.getSimpleTable();
		if (simpleTable != null) {
			propertyPanel = new PropertyPanel(simpleTable);
			PropertiesTabbedPane1.add(propertyPanel, "Appearance");
			// Packing and centring on the screen happen only when the tab is added; without a
			// simple table the dialog keeps the base layout.
			pack();
			setLocationRelativeTo(null);
		}
	}

	@Override
	public void applyChanges(AbstractWindow window) {
		// Without a panel nothing is applied, and a window that is not an AbstractTable is
		// ignored.
		if (propertyPanel != null && window instanceof AbstractTable) {
			propertyPanel.applyChanges(((AbstractTable) window).getSimpleTable());
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		propertyPanel = null;
	}
}

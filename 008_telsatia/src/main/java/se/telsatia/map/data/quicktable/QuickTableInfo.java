/*
 * Offers the data table in the table generator wizard for any AbstractDataMatrix that is not a
 * SparseMatrix. createWindow builds a QuickTable from the init and applies the wizard settings to
 * it before returning it.
 */
package se.telsatia.map.data.quicktable;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * Table generator entry that shows a data matrix in a table.
 */
public class QuickTableInfo extends AbstractTableInfo {
	private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		// The init must be a DataInit, as AbstractTableInfo.createInit makes it; unlike in
		// ModelTableInfo, the base createWindow is not called here.
		QuickTable table = new QuickTable((DataInit) init);
		applySettings(table);
		return table;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Displays the values of the matrix with its descriptions.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		// Sparse matrices have their own table.
		return dti instanceof AbstractDataMatrix && !(dti instanceof SparseMatrix);
	}

	@Override
	public String toString() {
		return "Data Table";
	}
}

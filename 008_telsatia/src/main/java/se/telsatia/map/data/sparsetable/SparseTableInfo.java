/*
 * Offers the sparse table in the table generator wizard, only for SparseMatrix nodes, which are
 * the nodes QuickTableInfo turns away. createWindow builds a SparseTable from the init and applies
 * the wizard settings to it.
 */
package se.telsatia.map.data.sparsetable;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.SparseMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * Table generator entry that opens a sparse matrix for editing.
 */
public class SparseTableInfo extends AbstractTableInfo {
	private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		// The init must be a DataInit, as AbstractTableInfo.createInit builds it; any other init
		// throws ClassCastException.
		SparseTable table = new SparseTable((DataInit) init);
		applySettings(table);
		return table;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Displays the sparse matrix for editing.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		return dti instanceof SparseMatrix;
	}

	@Override
	public String toString() {
		return "Sparse Table";
	}
}

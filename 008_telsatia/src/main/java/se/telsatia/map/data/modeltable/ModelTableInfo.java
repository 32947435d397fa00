/*
 * Offers the model table in the table generator wizard for nodes that are AbstractModel instances.
 * createWindow builds a ModelTable from the init and applies the wizard settings to it.
 */
package se.telsatia.map.data.modeltable;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;

/**
 * Table generator entry that shows the results of a model in a model table.
 */
public class ModelTableInfo extends AbstractTableInfo {
	/**
	 * Loaded relative to the TableGeneratorWizard class, so the image is looked up in that
	 * package's images folder.
	 */
	private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));

	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		super.createWindow(window_gui, init);
		// The cast needs a DataInit, which AbstractTableInfo.createInit makes; any other init
		// throws ClassCastException.
		ModelTable modelTable = new ModelTable((DataInit) init);
		applySettings(modelTable);
		return modelTable;
	}

	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}

	@Override
	public String getWizardInfo() {
		return "Creates a table of the model results.";
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {
		return dti instanceof AbstractModel;
	}

	@Override
	public String toString() {
		return "Model Table";
	}
}

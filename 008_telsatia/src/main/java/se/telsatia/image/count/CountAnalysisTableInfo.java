/*
 * Registers the object identification result as a table type in the table generator wizard. The
 * wizard shows it with the icon and text below and offers it only for
 * IdentifiedObjectListWithSummary data. Choosing it builds a ModelTable window that is configured
 * through the inherited applySettings.
 */
package se.telsatia.image.count;

import javax.swing.ImageIcon;

import se.telsatia.image.count.algorithm.IdentifiedObjectListWithSummary;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class CountAnalysisTableInfo extends AbstractTableInfo {

	/**
	 * The icon is loaded once per instance, from a resource path relative to TableGeneratorWizard
	 * rather than this class.
	 */
	private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));
	
	@Override
	public AbstractWindow createWindow(AbstractWindow_GUI window_GUI, AbstractInit init) {
		// The window returned by the superclass is discarded; only the ModelTable built below is
		// returned.
		super.createWindow(window_GUI, init);
		
		// The cast requires the wizard to pass a DataInit; any other AbstractInit throws
		// ClassCastException.
		ModelTable modelTable = new ModelTable(((DataInit) init));
		applySettings(modelTable);
		
		return modelTable;
	}
	
	@Override
	public ImageIcon getWizardImage() {
		return imageIcon;
	}
	
	@Override
	public String getWizardInfo() {
		return "Creates a table of the Object Identification including size, roundness and orientation";
	}
	
	@Override
	public boolean supportData(DataTreeInterface dataTreeInterface) {
		return dataTreeInterface instanceof IdentifiedObjectListWithSummary;
	}
	
	@Override
	public String toString() {
		return "Object Identification table";
	}
}

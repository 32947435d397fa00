package se.telsatia.map.data.tablegenerator;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindowWizard;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * This is a wizard used to generate tables.
 */
public class TableGeneratorWizard extends AbstractWindowWizard {

	/**
	 * Adds the registered table infos that support the given data; with no data every table info
	 * is added. Empty entries of the registry are skipped.
	 */
	public static void addExternTables(List<AbstractWizardInfo> tableList, DataTreeInterface dti) {
		// Every registered table entry, before filtering by data.
		List<AbstractInfo> infoFromType = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.TABLE_INFO.byteValue());

		for (AbstractInfo info : infoFromType) {
			if (info == null || (dti != null && !info.supportData(dti))) {
				continue;
			}
			// Every table entry must be an AbstractTableInfo, else the cast throws
			// ClassCastException.
			tableList.add((AbstractTableInfo) info);
		}
	}

	/**
	 * Constructor
	 *
	 * @param owner -- the owner of the wizard
	 * @param initdti -- the data the table is made for, or null to choose it in the wizard
	 */
	public TableGeneratorWizard(AbstractWindow_GUI owner, DataTreeInterface initdti) {
		super(owner, initdti);
	}

	@Override
	public void addExtern(List<AbstractWizardInfo> wizardInfos, DataTreeInterface initdti, String windowContext) {
		addExternTables(wizardInfos, initdti);
	}

	@Override
	public int executeWizard() {
		// Set before the dialog is built so it opens at 500 by 420.
		setPreferredSize(new Dimension(500, 420));
		wizardWindow = new WizardDialog("Table Wizard", this, true, true, false);

		return wizardWindow.executeWizard();
	}

	@Override
	public Image getBanner() {
		// Made once and reused on later calls.
		if (banner == null)
			banner = new ComponentBaner(150, 300, -1);
		return banner;
	}

	@Override
	public String getContext() {
		return "TableArea";
	}

	@Override
	public String getDescription() {
		return "Table";
	}

	@Override
	public ImageIcon getIcon() {
		return AbstractTable.tableIcon;
	}

	@Override
	public int getPaintType() {
		return AbstractPaint.TABLE;
	}

	@Override
	protected String getHelpID() {
		return "evinceCreatetable";
	}
}

/*
 * Wizard dialog that lets the user choose a statistic type from the statistic infos loaded by
 * ExtClassLoader. addExternStatistic fills the type list. The constructor adds a data filter when
 * nothing is selected and can preselect a type. executeWizard then shows the dialog, and callers
 * read the choice through getSelectedInfo and checkStatistic.
 */
package se.telsatia.map.statistic;

import java.awt.Dimension;
import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.window.AbstractWindowWizard;
import se.telsatia.map.model.AbstractModel;

/**
 * Wizard used to allow users to generate statistics.
 **/
public class StatisticGeneratorWizard extends AbstractWindowWizard {
	/**
	 * Filters by supportData only when extern is true and a selection exists; otherwise every
	 * statistic info is added. Each entry is cast to AbstractStatisticInfo, so an info of another
	 * class throws ClassCastException.
	 */
	public static void addExternStatistic(final List<AbstractWizardInfo> statList, final DataTreeInterface selected,
			final boolean extern) {
		//add extern statistics
		final List<AbstractInfo> infoObj = ExtClassLoader.getAbstractInfoFromType(AbstractInfo.STATISTIC_INFO.byteValue());

		//copy the wizinfo objects from infoObj to the statList
		for (final AbstractInfo wizInfo : infoObj) {
			//check if it support the datatype
			if (extern && selected != null && !wizInfo.supportData (selected))
				continue;

			statList.add((AbstractStatisticInfo) wizInfo);
		}
	}

	public StatisticGeneratorWizard(final Model_GUI modelCon, final DataContainer container,
			final DataTreeInterface selected, final AbstractStatisticInfo oldInfo) {
		super (modelCon, selected, selected == null, false);

		//filter the data selection when nothing is selected
		if (selected == null) {
			dataSelectPage.setFilter ((byte) 9);
			dataSelectPage.setTagFilter (16);
		}

		// A preselected type also makes executeWizard start at index 1 instead of 0.
		if (oldInfo != null)
			curWizard = typeSelectPage.setCurWizardFromName (oldInfo);
	}

	//override to add extern classes
	@Override
	public void addExtern(final List<AbstractWizardInfo> wizList,
			final DataTreeInterface selected, final String extern) {
		// The extern string is not used, and filtering by the selection is always on here.
		addExternStatistic (wizList, selected, true);
	}

	public boolean checkStatistic(final DataSet set) {
		final AbstractStatisticInfo wizInfo = getSelectedInfo();

		if (wizInfo != null)
			return wizInfo.checkStatistic (set);

		// Having no chosen type counts as a failed check.
		return false;
	}

	@Override
	public int executeWizard()
	{
		setPreferredSize (new Dimension(400, 335));
		wizardWindow = new WizardDialog("Statistic Wizard", this, true, true, false);

		return wizardWindow.executeWizard (curWizard == null ? 0 : 1);
	}

	@Override
	protected String getHelpID() {
		return "Statistic Settings";
	}

	/**
	 * The banner is built on the first request and reused after that.
	 */
	@Override
	public Image getBanner() {
		//main banner
		if (banner == null)
			banner = new ComponentBaner(150, 300, -1);
		return banner;
	}

	@Override
    public String getContext() {
		return "StatisticArea";
	}

	@Override
    public String getDescription() {
		return "Statistic";
	}

	@Override
    public ImageIcon getIcon() {
		return AbstractModel.modelIcon;
	}

	@Override
    public int getPaintType() {
		return 17;
	}

	/**
	 * Returns whatever info the type page holds, cast to the statistic info type.
	 */
	public AbstractStatisticInfo getSelectedInfo() {
		return (AbstractStatisticInfo) typeSelectPage.getWizardInfo();
	}
}

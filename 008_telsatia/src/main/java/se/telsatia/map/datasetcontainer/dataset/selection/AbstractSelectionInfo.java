package se.telsatia.map.datasetcontainer.dataset.selection;

import java.util.Properties;
import java.util.Vector;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;

/**
 * Abstract class for estimation of test set samples
 */

public abstract class AbstractSelectionInfo extends AbstractInfo {

	public static void addExternSelection(Vector<AbstractSelectionInfo> v,
			DataTreeInterface dti) {

		// With a null dti every registered selection info is added, even null entries; otherwise
		// only non-null entries that support dti are added.
		for (AbstractInfo ai : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.SELECTION_INFO.byteValue())) {
			if (dti==null || (ai!=null && ai.supportData(dti))) {
				// The cast throws if a SELECTION_INFO entry is not an AbstractSelectionInfo.
				v.addElement((AbstractSelectionInfo) ai);
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		// used by inherited classes
	}

	/**
	 * Method to get indices of test set samples from a specific dataset
	 */
	public int[][] getGroup(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump, Properties prop) {
		// The progress display is switched to indeterminate before the subclass runs, so
		// subclasses need not set it up.
		pm.setIndeterminate(true);
		pm.setInfoText("Selecting group by " + this);
		return getGroupLocal(pm, data, model, maxjump, prop);
	}
	
	/**
	 * Method to be implemented, chooses test samples
	 */
	public abstract int[][] getGroupLocal(ProgressManager pm, DataSet data,
			AbstractModel model, int maxjump, Properties prop);

	@Override
	public abstract String toString();

}

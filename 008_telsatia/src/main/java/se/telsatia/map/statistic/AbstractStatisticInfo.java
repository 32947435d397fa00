/*
 * Describes one statistic type for the wizard: subclasses supply its type name and build the
 * statistic. This base creates no window and no wizard pages of its own, and it accepts selections
 * that are a data set or an existing statistic.
 */
package se.telsatia.map.statistic;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;

/**
 * Info class for the extendable statistics
 **/
public abstract class AbstractStatisticInfo extends AbstractWindowInfo {
    /**
     * Empty hook that the tree-selection overload calls with the init built for that selection.
     */
    public void beginWizard(final AbstractInit init) {
	}

	//**********************
	//*****WIZARD EVENTS****
	//**********************
	@Override
    public void beginWizard (final DataTreeInterface selected) {
		beginWizard (getInit (selected));
	}

	/**
	 * Lets every data set pass by default; the statistic is only created when this returns true.
	 */
	public boolean checkStatistic(final DataSet set) {
		return true;
	}

	public abstract AbstractStatistic createStatistic(ProgressManager progress, DataSet set, Properties parameterSet)
			throws Exception;

	//**********************
	//***** CREATION	    ****
	//**********************

	@Override
    public AbstractWindow createWindow(final AbstractWindow_GUI windowGUI, final AbstractInit init) {
		return null;
	}

	@Override
    public Vector<JComponent> createWizard() {
		return null;
	}

	@Override
    protected AbstractInit createInit(final DataTreeInterface selected) {
		return new DataInit(selected);
	}

	abstract public String getType();

	@Override
    public boolean supportData (final DataTreeInterface selected) {
		return selected instanceof DataSet || selected instanceof AbstractStatistic;
	}
}

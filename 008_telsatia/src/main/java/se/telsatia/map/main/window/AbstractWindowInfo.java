/*
 * Describes one window type that a creation wizard can offer. It builds that type's extra wizard
 * pages, keeps one lazily made init object for the chosen data, and turns that init into a window
 * through the subclass's createWindow and createInit. beginWizard and applySettings act only on
 * the interaction page that createWizard makes, so they do nothing before createWizard runs.
 * cleanUpChild drops both that page and the init, so the next use starts fresh.
 * AbstractWindowWizard replaces the wizard field before building a window.
 */
package se.telsatia.map.main.window;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.common.interaction.InteractionProperties;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.plot.axisplot.AbstractPlotBaseWindow;

public abstract class AbstractWindowInfo extends AbstractWizardInfo {
	private InteractionProperties interactionProperties;
	protected Vector<JComponent> wizard = new Vector<>();
	private AbstractInit init = null;

	public void beginWizard() {
	}

	/**
	 * Hands the cached or newly made init for dti to the interaction page, and does nothing until
	 * createWizard has created that page.
	 */
	public void beginWizard(DataTreeInterface dti) {
		if (interactionProperties != null) {
			interactionProperties.beginWizard(getInit(dti));
		}
	}

	public abstract AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init);

	/**
	 * Builds the window from the shared init. When a plot window shows the original matrix, it
	 * prefixes both the window title and the init's title with "Original Data - ". An exception
	 * thrown while retitling is swallowed, so the window is still returned.
	 */
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, DataTreeInterface dti) {
		AbstractWindow abstractWindow = this.createWindow(window_gui, getInit(dti));

		if (abstractWindow instanceof AbstractPlotBaseWindow) {
			AbstractPlotBaseWindow plot = (AbstractPlotBaseWindow) abstractWindow;

			if ((dti instanceof AbstractDataMatrix) && (((AbstractDataMatrix) dti).isOrigMatrix())) {
				try {
					plot.setTitle("Original Data - " + plot);
					plot.getPlotInit().title = "Original Data - " + plot.getPlotInit().title;
				} catch (Exception e) {
				}
			}
		}
		return abstractWindow;
	}

	public Vector<JComponent> createWizard() {
		// Clears earlier pages so that repeated calls don't stack a second interaction page.
		wizard.removeAllElements();
		interactionProperties = new InteractionProperties();
		wizard.add(interactionProperties);

		return wizard;
	}

	/**
	 * Reuses one init across calls. A new one is made only when none exists or the old one was
	 * cleaned; otherwise only its data reference is pointed at dti. Example: two calls with
	 * different data sets return the same init object, now tied to the second set.
	 */
	public AbstractInit getInit(DataTreeInterface dti) {
		if ((init == null) || init.isCleaned()) {
			init = createInit(dti);
		} else if (init.getDataTreeInterface() == null || (init.getDataTreeInterface() != dti)) {
			init.setDataTreeInterface(dti);
		}

		dti = init.getDataTreeInterface();

		return init;
	}

	public int getLayer() {
		return 0;
	}

	public String getScript() {
		return null;
	}

	public Vector<JComponent> getWizard() {
		return wizard;
	}

	public boolean supportScript() {
		return getScript() == null;
	}

	protected void applySettings(AbstractWindow window) {
		if (interactionProperties != null) {
			interactionProperties.applyChanges(window);
		}
	}

	protected void cleanUpChild() {
		if (interactionProperties != null) {
			interactionProperties.cleanUp();
			interactionProperties = null;
		}
		init = null;
	}

	protected abstract AbstractInit createInit(DataTreeInterface dti);
}

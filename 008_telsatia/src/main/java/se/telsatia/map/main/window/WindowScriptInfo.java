/*
 * Wizard entry for a user-defined script template. It wraps an AbstractScriptInfo and files itself
 * under "User defined templates", plus the script's group when there is one. It supplies the
 * script text that AbstractWindowWizard runs after createWindow. It builds no window itself, since
 * createWindow returns null, and its init is a PlotInit on the chosen data.
 */
package se.telsatia.map.main.window;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.PlotInit;

public class WindowScriptInfo extends AbstractWindowInfo {
	private AbstractScriptInfo scriptInfo;
	
	public WindowScriptInfo(AbstractScriptInfo scriptInfo) {
		this.scriptInfo = scriptInfo;
	}

	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractInit init) {
		return null;
	}

	public String getPath() {
		// Example: group "Spectra" gives the path "User defined templates/Spectra"; a null group
		// gives just "User defined templates".
		return scriptInfo.getGroup() != null ? "User defined templates/" + scriptInfo.getGroup() : "User defined templates";
	}

	public String getScript() {
		return scriptInfo.getScript();
	}

	public ImageIcon getWizardImage() {
		return null;
	}

	public String getWizardInfo() {
		return scriptInfo.getScriptInfo();
	}

	/**
	 * Accepts data only when its class matches the script's type, compared case-insensitively:
	 * models need "model", data sets "dataset" and predictions "prediction". Any other data,
	 * including null, is refused. The first matching instanceof test decides.
	 */
	public boolean supportData(DataTreeInterface dti) {
		if(dti instanceof AbstractModel) {
			return scriptInfo.getType().equalsIgnoreCase("model");
		} else if (dti instanceof DataSet) {
			return scriptInfo.getType().equalsIgnoreCase("dataset");
		} else if (dti instanceof AbstractPrediction) {
			return scriptInfo.getType().equalsIgnoreCase("prediction");
		} else {
			return false;
		}
	}

	public String toString() {
		return scriptInfo.toString();
	}
	
	protected void cleanUpChild() {
		super.cleanUpChild();
		// Base clean-up runs first, because it still calls into this object before the script info
		// is dropped.
		scriptInfo = null;
	}

	protected AbstractInit createInit(DataTreeInterface dti) {
		return new PlotInit(dti);
	}

}

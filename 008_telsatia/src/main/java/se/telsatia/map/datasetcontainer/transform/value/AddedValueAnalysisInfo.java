/*
 * Turns a class column into a new numeric variable. Each class index maps to a number, by default
 * the index itself, overridden by script properties "class1", "class2" and so on for the first,
 * second and later classes. performAnalysis creates a modification through the data set, may
 * rename it, writes the mapped value for every row and fires a global event. supportParam offers
 * it only when the license check passes, and never for a lone FloatWindow parameter.
 */
package se.telsatia.map.datasetcontainer.transform.value;

import java.util.Properties;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.value.InnerColumnValue;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.register.RegisterKeyManager;

public class AddedValueAnalysisInfo extends AbstractAnalysisInfo {

	public void createDialog() {
	}

	@Override
	public Object performAnalysis(ProgressManager manager, Object[] param, Properties p) {
		InnerColumnClass icc = (InnerColumnClass) param[0];
		DataSet ds = icc.getDataInfo().getDataSet();

		// With three classes and p holding class2=5, the map is [0, 5, 2], so rows in class index
		// 1 get 5.
		double[] valToKey = new double[icc.getObject().size()];
		for (int i = 0; i < valToKey.length; i++) {
			valToKey[i] = i;
			if (p != null) {
				if (ScriptHelper.hasKey(p, "class" + (i + 1))) {
					valToKey[i] = ScriptHelper.getPropertyDouble(p, "class" + (i + 1));
				}
			}
		}

		// Assumes this call returns an AddedValue for these arguments; the cast fails otherwise.
		AddedValue dataAdjust = (AddedValue) ds.createModification(manager, "obs", "new variable", p);
		if (p != null) {
			if (ScriptHelper.hasKey(p, "name")) {
				dataAdjust.setName(ScriptHelper.getProperty(p, "name"));
			}
		}

		InnerColumnValue icv = (InnerColumnValue) dataAdjust.getInnerColumn();
		icv.beginUpdate();
		FastDecimal var = new FastDecimal();
		for (int i = 0; i < icc.getSize(); i++) {
			// The row's class index selects the mapped number, so it must lie between 0 and the
			// class count minus one.
			var.setValue(valToKey[icc.getValueShort(i)]);
			icv.setValueLocal(i, var);
		}
		icv.endUpdate();
		icv.getDataInfo().triggerGlobalEvent(new DataInfoEvent(icv.getDataInfo(), (byte) 7, dataAdjust));

		return dataAdjust;
	}

	@Override
	public void showAnalysisDialog(Project_GUI parent, DataTreeInterface selection) {
	}

	@Override
	public boolean supportParam(Object[] param) {
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			if (param.length == 1 && param[0] instanceof FloatWindow) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Added Value";
	}

}

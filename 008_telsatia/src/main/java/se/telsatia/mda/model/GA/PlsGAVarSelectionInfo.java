/*
 * Variable-selection variant of the PLS genetic search, started from a variable table. It finds
 * every PLS model attached to that table's data set and runs the search on each one in its own
 * progress task. Variable mode is forced by adding "varselection" to the properties before the
 * factory is built.
 */
package se.telsatia.mda.model.GA;

import java.util.Properties;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.data.datasettable.table.VariableTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.PLS.PLSModel;

public class PlsGAVarSelectionInfo extends PlsGAInfo {
	
	@Override
	public void showAnalysisDialog (final Project_GUI gui, final DataTreeInterface element) {
		// A single property set is shared by every model's run, and each run adds the same
		// "varselection" entry to it again.
		final Properties p = new Properties();
		DataSet ds = ((VariableTable) element).getDataSetTable().getDataSet();
		for (int i = 0; i < ds.getTreeNodeCount(); i++) {
			if (ds.getTreeNodeAt(i) instanceof PLSModel) {
				final PLSModel model = (PLSModel) ds.getTreeNodeAt(i);
				// invokeNow starts each model's run from inside the loop, one task per PLS model
				// found among the data set's tree nodes.
				new ProgressManagerImpl() {
					
					@Override
					public Object doWork () {
						try {
							PlsGAVarSelectionInfo.this.performAnalysis(this, new Object[] {
									model
							}, p);
						} catch (Exception e) {
							ErrorHandler.logAndReportException(e);
						}
						return null;
					}
					
				}.invokeNow();
			}
		}
	}
	
	@Override
	public boolean supportParam (Object[] param) {
		// Offered only under the required license and only when the single parameter is a variable
		// table.
		return RegisterKeyManager.isTelsatiaLicense() && param != null && param.length == 1 && param[0] instanceof VariableTable;
	}
	
	@Override
	public String toString() {
		return "Variable Selection (GA)";
	}
	
	@Override
	protected void addLocalProperties(Properties p) {
		p.put("varselection", "true");
	}
}

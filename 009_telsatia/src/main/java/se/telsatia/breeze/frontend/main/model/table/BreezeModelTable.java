/*
 * Shows model statistics as table rows for a model matrix node and rebuilds them whenever that
 * node is replaced. A runtime analysis, when one is set, is shown as the list of runtime results
 * parsed from its setup XML. A SIMCA model gives one named row per sub-model at that sub-model's
 * last component. Any other model gives one row per component. BreezeModelTableModel, created by
 * createTableModel, turns these row objects into cells and headers.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.entry.analyse.model.ClassificationModel;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;

public class BreezeModelTable extends BreezeInnerTable {
    /**
     * This stays null unless setAnalyse is called. While it is null or not a runtime method, rows
     * are always built from the model's components.
     */
    private Analyse analyse;

	public BreezeModelTable(DataInit dataInit) {
		super(dataInit, false, false);
		// Allows several separate ranges of rows to be selected at once.
		innerTable.getTable().getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	protected BreezeTablePanelInterface createTableModel() {
		return new BreezeModelTableModel();
	}

	public String getGUI_Name() {
		return "BreezeModelTable";
	}

	protected String getDefaultTitle() {
		return "Breeze Model Table";
	}
	
	@Override
	public void nodeReplaced(DataTreeEvent e) {
		// The replacement node must be a ModelMatrix. Its model is fetched before the branch, so
		// this also runs when runtime results are shown.
		ModelMatrix data = (ModelMatrix) e.getReplaceDataTreeInterface();
		AbstractModel model = data.getModel();
		
		List<BreezeModelTableModel.ModelComponentRow> list;
		if (analyse != null && analyse.getModelMethod().isRuntime()) {
			AbstractRuntimeModel.RuntimeResultList resultList = new AbstractRuntimeModel.RuntimeResultList(analyse.getSetupXmlNode());
			if (resultList != null) {
				innerTable.setTableList(resultList.results, null);
			}
		} else {
			list = new ArrayList<BreezeModelTableModel.ModelComponentRow>();
			if (model.getModelName().equals("SIMCA")) {
				List<AbstractModel> allModels = ClassificationModel.getModels(model);
				for (AbstractModel subModel : allModels) {
					// Uses each sub-model's last component: a sub-model with 3 components gets
					// index 2, which the table model shows as component 3. Setting showName adds
					// the Model column.
					BreezeModelTableModel.ModelComponentRow row = new BreezeModelTableModel.ModelComponentRow(subModel, subModel.getComponentsInt() - 1);
					row.showName = true;
					list.add(row);
				}
			} else {
				// Component indices run from 0 to n-1, so a model with no components produces an
				// empty table.
				for (int i = 0; i < model.getComponentsInt(); i++) {
				   list.add(new BreezeModelTableModel.ModelComponentRow(model, i));
				}
			}
	
			innerTable.setTableList(list, null);
		}
	}

	/**
	 * Registers this table with the table wizard. supportData offers it only for data that
	 * VisualizationDataHelper classifies as a Breeze model matrix.
	 */
	public static class Info extends AbstractTableInfo {

		@Override
		public String toString() {
			return "Breeze Model Table";
		}

		public String getWizardInfo() {
			return "Creates a table per model";
		}

		public ImageIcon getWizardImage() {
			return null;
		}

		public boolean supportData(DataTreeInterface dataTreeInterface) {
			return VisualizationDataHelper
					.isBreezeModelMatrix(dataTreeInterface);
		}

		public AbstractWindow createWindow(AbstractWindow_GUI main,
				AbstractInit dataInit) {

			// The cast goes through Object so it compiles whatever the declared types are. An
			// argument that is not a DataInit fails at runtime with ClassCastException.
			return new BreezeModelTable((DataInit) (Object) dataInit);
		}
	}

	public void setAnalyse(Analyse analyse) {
		this.analyse = analyse;
	}
}

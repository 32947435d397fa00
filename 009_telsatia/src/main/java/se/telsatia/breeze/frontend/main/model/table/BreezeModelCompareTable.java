/*
 * For the analysis given through setAnalyse, lists every cached analysis of the same model method
 * type that belongs to the same study, and passes that analysis along with the list to the panel.
 * Rows may be selected in several intervals.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;

import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyseList;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class BreezeModelCompareTable extends BreezeInnerTable {

	/**
	 * Must be set before nodeReplaced; while it is null, the table gets an empty list.
	 */
	private Analyse analyse;

	public BreezeModelCompareTable(DataInit dataInit) {

		super(dataInit, false, false);

		BreezeTable table = innerTable.getTable();

		table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	protected BreezeTablePanelInterface createTableModel() {
		return new BreezeModelCompareTableModel();
	}

	public String getGUI_Name() {
		return "BreezeModelCompareTable";
	}

	protected String getDefaultTitle() {
		return "Breeze Model Compare Table";
	}

	public void nodeReplaced(DataTreeEvent event) {
		List<Analyse> analyseList = new ArrayList<>();
		if (analyse != null) {
			// Looks up cached analysis lists restricted to the current analysis's model method
			// type.
			List<BasicAnalyse> basicAnalyseList = BasicAnalyseList.get(
					BasicMasterCache.getInstance().getAnalyseLists(),
					Collections.singletonList(analyse.getModelMethod()
							.getType()));

			String studyId = analyse.getStudyId();
			// Without a study id nothing is collected, so the table stays empty even though an
			// analysis is set.
			if (studyId != null && studyId.length() > 0) {
				for (BasicAnalyse basicAnalyse : basicAnalyseList) {
					// Only entries that are Analyse instances and part of the study are kept; the
					// current analysis appears only if it passes the same checks.
					if (basicAnalyse instanceof Analyse) {
						if (basicAnalyse.partOfStudy(studyId)) {
							analyseList.add((Analyse) basicAnalyse);
						}
					}
				}
			}
		}

		// Runs on every node replacement, whatever the event, passing the current analysis along
		// with the list.
		innerTable.setTableList(analyseList, analyse, true);
	}

	/**
	 * Window factory offered only for data that VisualizationDataHelper accepts as a Breeze model
	 * matrix.
	 */
	public static class Info extends AbstractTableInfo {

		public AbstractWindow createWindow(AbstractWindow_GUI project_GUI, AbstractInit ab) {
			return(new BreezeModelCompareTable((DataInit) ab));
		}

		public ImageIcon getWizardImage() {
			return (null);
		}

		public String getWizardInfo() {
			return "Creates a table per model";
		}

		public boolean supportData(DataTreeInterface in) {
			return VisualizationDataHelper.isBreezeModelMatrix(in);
		}

		public String toString() {
			return "Breeze Model Compare Table";
		}

	}

	public void setAnalyse(Analyse analyse) {
		this.analyse = analyse;
	}
}

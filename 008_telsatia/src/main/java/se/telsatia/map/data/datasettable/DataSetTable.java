/*
 * Shows a DataSet as a tabbed window with an observation tab and a variable tab, and keeps both
 * tabs in step with the data set. It listens for data info events once setCreated registers it,
 * and dataInfoEvent picks which transformations to rerun and which tables to refresh. It also
 * repaints the data GUI when a DataSet node reports a property change. SavePropertyLocal writes
 * the dataset node, the selected tab, row selections and observation-table sizing, and the stream
 * constructor reads them back after init has built both tables. cleanUpChild removes every
 * listener that init and setCreated added.
 */
package se.telsatia.map.data.datasettable;

import java.awt.Font;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JToolBar;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.propagation.PropagationProperties;
import se.telsatia.map.common.swing.flat.ColorIcon;
import se.telsatia.map.data.AbstractTabbedTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.SimpleTable;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.data.datasettable.table.ObservationTable;
import se.telsatia.map.data.datasettable.table.VariableTable;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.DataSetToolbar;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.ModelWrapper;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class DataSetTable extends AbstractTabbedTable implements DataInfoListener {
	private ObservationTable observationTable;
	private VariableTable variableTable;

	private DataSet dataSet;
	private Case dataSetContainer;

	/**
	 * Only propertyChanged acts; the other callbacks are empty. It is registered on both the data
	 * set and the case's original matrix.
	 */
	private class MatrixListener implements DataMatrixListener {

		public void eventFinished(DataTreeEvent event) {
		}

		public void matrixChanged(DataMatrixEvent event) {
		}

		public void nodeReplaced(DataTreeEvent event) {
		}

		public void propertyChanged(DataTreeEvent event) {
			if ( event.getDataTreeInterface() instanceof DataSet )	{
				Project_GUI gui = getProject_GUI();

				if ( gui!=null && gui.getData_GUI()!=null )
					gui.getData_GUI().repaint();
			}
		}

	}

	private MatrixListener matrixListener = new MatrixListener();

	private AbstractDataMatrix origmatrix;

	private DataSetToolbar dataSetToolbar = new DataSetToolbar();
	private PropagationProperties propProperties;

	/**
	 * True only while the stream constructor restores state, so other code can tell restoring from
	 * user edits.
	 */
	private boolean isloading = false;

	public DataSetTable(DataInit dataInit) {
		super(dataInit);

		init((DataSet)dataInit.getDataTreeInterface());
	}

	public DataSetTable(RandomInputStream stream, MapProperty property) throws IOException {
		super(stream, property);

		isloading = true;
		
		// init must run before the saved selections and sizes are applied, because it creates the
		// tables they target.
		init((DataSet)property.resolveNodeFromName(stream, "dataset"));
		
		if ( property.hasProperty("selI") )
			tabbedPane.setSelectedIndex(property.getLVInt());
		
		// Saved row lists may hold indices beyond the current row count; setSelectionInterval
		// skips those runs.
		if ( property.hasProperty("varSelR") )	{
			int[] rows = property.getLVIntArray();
			setSelectionInterval(variableTable, rows);
		}
		
		if ( property.hasProperty("obsSelR") )	{
			int[] rows = property.getLVIntArray();
			setSelectionInterval(observationTable, rows);
		}
		
		
		SimpleTable simpleTable = observationTable.getSimpleTable();
	
		if ( property.hasProperty("rheight") )
			simpleTable.setRowHeight(property.getPropertyInt("rheight"));

		if ( property.hasProperty("rwidth") )
			simpleTable.setCellWidth(property.getPropertyInt("rwidth"));
		
		if ( property.hasProperty("fsize") )	{
			simpleTable.setFont( new Font( simpleTable.getFont().getFontName(), simpleTable.getFont().getStyle(), property.getPropertyInt("fsize") ) );
		}
		
		isloading = false;
	}

	public void addRemoveTransformationsToPopup(CMenu menu) {
		variableTable.addRemoveTransformationToPopup(menu);
	}

	public void addSubModel(ModelWrapper modelWrapper) {
		dataSetContainer.addSubModel(modelWrapper);
	}

	public void addTransformationsToPopup(CMenu menu) {
		variableTable.addTransformationToPopup(menu);
	}

	public boolean dataInfoEvent(DataInfoEvent event) {
		
		DataSet eventDataSet = event.getDataSet(); 
		// Body is empty, so this check has no effect on the handling below.
		if (!isCleaned() && (eventDataSet != null) && !eventDataSet.equals(dataSet)) {
			
		}
		
		byte id = event.getType();
		// Type 15 only marks the data set changed and returns early, skipping the split-pane reset
		// below.
		if (id == 15){
			dataSet.setChanged();
			return true;
		}

		ProgressManager progressManager = event.getProgressManager();
		// Type 16 reruns just the event's transform and stores the results, with no table refresh.
		if (id == 16) {

			dataSet.doTransformation((AbstractTransform)event.getT1(), progressManager);

			dataSet.setTransformationResults();
		} else if (id == 5) {
			repaint();
		} else if (id == 7 || id == 8 || id == 9 || id == 10 || id == 3) {
			switch (id) {
			case 7:
				observationTable.repaint();
				variableTable.getSimpleTable().fireTableChanged();
				break;
			case 8:
				variableTable.repaint();
				break;
			case 9:
				observationTable.getSimpleTable().fireColumnChanged();
				variableTable.getSimpleTable().fireTableChanged();
				break;
			case 10:
				variableTable.getSimpleTable().fireColumnChanged();
				observationTable.getSimpleTable().fireTableChanged();
				break;
			}

			dataSet.doTransformation((AbstractTransform)event.getT1(), progressManager);

			dataSet.setTransformationResults();

		} else if (id == 2) {

			variableTable.getSimpleTable().fireTableChanged();
			observationTable.getSimpleTable().fireTableChanged();

			dataSet.doTransformation((AbstractTransform)event.getT1(), progressManager);

			dataSet.setTransformationResults();

		} else if ((id == 11) || (id == 12)) {
			observationTable.updateTable();
			variableTable.updateTable();
		} else {

			// Default path: reapply all transformations when the result matrix has children, then,
			// for types other than 1 carrying a transform, rebuild the result matrix and apply
			// that transform.
			if (dataSet.getResultMatrix().hasMatrixChildren())
				dataSet.doTransformations(progressManager);

			if ((id != 1) && (event.getT1() instanceof AbstractTransform)) {

				dataSet.createResultMatrix(false);

				dataSet.doTransformation((AbstractTransform)event.getT1(), progressManager);

				dataSet.transformationsChanged(progressManager, true);
			}

			boolean createdatasetresults = true;

			if (event instanceof DataInfoClassEvent)	{
				DataInfoClassEvent classevent = (DataInfoClassEvent)event;
				
				// A class event with change type 2 skips storing transformation results; every
				// other event stores them.
				if ( classevent.getChangeType()==2 )
					createdatasetresults = false;
			}
			
			if ( createdatasetresults )
				dataSet.setTransformationResults();

			// Source data type 0 refreshes the observation columns and the whole variable table,
			// and any other type does the reverse.
			if (event.getSource().getDataType() == 0) {
				observationTable.getSimpleTable().fireColumnChanged();
				variableTable.getSimpleTable().fireTableChanged();
				observationTable.updateTable();
			} else {
				variableTable.getSimpleTable().fireColumnChanged();
				observationTable.getSimpleTable().fireTableChanged();
				variableTable.updateTable();
			}

			// Only type 1 tells the window GUI that the selected window was updated.
			if (id == 1)
				getWindowGui().selectedWindowUpdated(this, true);
		}

		variableTable.resetSplitPane();
		observationTable.resetSplitPane();

		dataSet.setChanged();
		return true;
	}

	public DataTreeInterface get(String name) {
		// Case-insensitive, so "OBS" and "Var" also resolve to the two tables; other names go to
		// the parent lookup.
		if (name.equalsIgnoreCase("obs"))
			return observationTable;

		if (name.equalsIgnoreCase("var"))
			return variableTable;

		return super.get(name);
	}


	public DataTreeInterface getData() throws Exception {
		return dti;
	}

	public AbstractControlTable getControlTable(boolean isObs) {
		if ( isObs )
			return observationTable;

		return variableTable;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public String getGUI_Name() {
		return dataSet + " (" + super.getGUI_Name() + ")";
	}

	public InteractionArray getInteractionArray(int bFlag) {
		// The table as a whole has no interaction array of its own.
		return null;
	}

	public PropagationProperties getPropagationProperties() {
		return propProperties;
	}

	public AbstractControlTable getSelectedTable() {
		if (isObservationTableVisible())
			return observationTable;

		return variableTable;
	}

	public void getToolbars(Vector<JToolBar> toolbars) {
		super.getToolbars(toolbars);

		toolbars.add(propProperties.getToolbar());
		toolbars.add(dataSetToolbar);
	}

	public byte getTreeType() {
		return 2;
	}
	
	public boolean isLoading() {
		return isloading;
	}

	public boolean isObservationTableVisible() {
		// Decided by the type of the selected tab's editor, not by tab index.
		return tabbedPane.getSelectedTableEditor() instanceof ObservationTable;
	}

	public void SavePropertyLocal(RandomOutputStream stream) throws IOException {
		super.SavePropertyLocal(stream);
		
		stream.writePropertyNode("dataset", dataSet);

		// Index 0 is the observation tab and 1 the variable tab, in the order init adds them.
		stream.writePropertyInt("selI", tabbedPane.getSelectedIndex());
		
		if ( variableTable!=null )	{
			int[] rows;
			
			// With interaction flag 2, the saved rows are the model's row index list rather than
			// the rows selected in the view.
			if ( getInteractionFlag()==2 )
				rows = variableTable.getSimpleTableModel().getRowIndex();
			else
				rows = variableTable.getSelectedRows();
			
			
			stream.writePropertyIntArray("varSelR", rows);
		}
		
		if ( observationTable!=null )	{
			int[] rows;
			
			if ( getInteractionFlag()==2 )
				rows = observationTable.getSimpleTableModel().getRowIndex();
			else
				rows = observationTable.getSelectedRows();
			
			stream.writePropertyIntArray("obsSelR", rows);
		
			SimpleTable simpleTable = observationTable.getSimpleTable();
			
			stream.writePropertyInt("rheight", simpleTable.getRowHeight());
			// Falls back to a width of 45 when the table has no columns, so a width is always
			// written.
			stream.writePropertyInt("rwidth", simpleTable.getColumnCount()>0? simpleTable.getColumnModel().getColumn(0).getPreferredWidth():45 );
			stream.writePropertyInt("fsize", simpleTable.getFont().getSize());
		}
	}

	public void selectTransformation(final AbstractTransform transformation) {
		observationTable.selectTransformation(transformation);
		variableTable.selectTransformation(transformation);
	}

	public void setCreated(AbstractWindow_GUI parent_gui, boolean bFlag) {
		super.setCreated(parent_gui, bFlag);

		// Registration happens here rather than in init, so no events arrive until the window is
		// created; cleanUpChild removes the same registrations.
		dataSetToolbar.setCreated(parent_gui.getProject_GUI());

		AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
		if (dataInfo != null)
			dataInfo.addListener(this);

		dataInfo = dataSet.getVarDataInfo();
		if (dataInfo != null)
			dataInfo.addListener(this);
	}
	
	public void showControlTable(boolean obs) {
		if (obs)
			tabbedPane.selectTableEditor(observationTable);
		else
			tabbedPane.selectTableEditor(variableTable);
	}

	public void showSelectionDialog() {
		AbstractControlTable controlTable = getSelectedTable();

		if (controlTable != null)
			controlTable.showSelectionDialog();
	}
	
	public void updateInformation()	{
		dataSet.updateReferences();
	}

	protected void cleanUpChild() {
		super.cleanUpChild();

		if (origmatrix != null) {
			origmatrix.removeDataTreeChangeListener(matrixListener);
			origmatrix = null;
		}

		if (observationTable != null) {
			observationTable.cleanUp();
			observationTable = null;
		}

		if (variableTable != null) {
			variableTable.cleanUp();
			variableTable = null;
		}

		if (dataSet != null) {
			dataSet.removeDataTreeChangeListener(matrixListener);
			// Listeners are removed from the data infos only while the data set is not yet
			// cleaned.
			if (!dataSet.isCleaned()) {
				AbstractDataInfo dataInfo = dataSet.getObsDataInfo();
				if (dataInfo != null)
					dataInfo.removeListener(this);

				dataInfo = dataSet.getVarDataInfo();
				if (dataInfo != null)
					dataInfo.removeListener(this);
			}

			dataSet = null;
		}

		dataSetContainer = null;

		if (dataSetToolbar != null) {
			dataSetToolbar.cleanUp();
			dataSetToolbar = null;
		}

		if (propProperties != null) {
			propProperties.cleanUp();
			propProperties = null;
		}

		// Each field is nulled after release, so a second cleanup skips the released parts.
		matrixListener = null;
	}
	
	protected String getDefaultTitle() {
		return "View DataSet";
	}
	
	private void init(DataSet dataSet)	{
		this.dataSet = dataSet;
		// The data set field is set before the tables are built, because the tables receive this
		// window.
		propProperties = new PropagationProperties(dataSet);

		dataSetContainer = dataSet.getCase();
		if (dataSetContainer != null) {
			origmatrix = dataSetContainer.getOriginalMatrix();

			if (origmatrix != null)
				origmatrix.addDataTreeChangeListener(matrixListener);
		}

		dataSet.addDataTreeChangeListener(matrixListener);

		dataSetToolbar.setDataSet(dataSet);

		observationTable = new ObservationTable(this, getDataInit());
		variableTable = new VariableTable(this, getDataInit());

		
		// Color types 1 and 0 give the observation and variable tabs their icon colors.
		tabbedPane.addEditor(observationTable, "<html><b>Obs</b>ervations</html>",	ColorIcon.createIcon(CellIdentifierModel.getColorByType(1), 14, 10));		
		tabbedPane.addEditor(variableTable, "<html><b>Var</b>iables</html>",	ColorIcon.createIcon(CellIdentifierModel.getColorByType(0), 14, 10));		

	}
	
	// Restores the selection as one interval per run of consecutive row indices
	private void setSelectionInterval(AbstractControlTable controlTable, int[] rows)	{
		
		// Example: rows {2,3,4,7,9,10} give runs [2,4], [7,7] and [9,10]; the first valid run
		// replaces the selection and later runs are added. With null, empty or all-invalid input
		// the existing selection stays. Unsorted input breaks into shorter runs, e.g. {5,3} gives
		// [5,5] and [3,3].
		if ( rows!=null && rows.length > 0 )	{
			boolean replace = true;
			int i = 0;
			
			int rowCount = controlTable.getSimpleTable().getRowCount();
			
			for ( int j=1; j<=rows.length; ++j )	{
				if ( j==rows.length || rows[j] - rows[j-1] != 1 )	{
					int k = j-1;
					
					// A run is skipped when either end is not below the row count, and replace
					// stays true so the next valid run still replaces.
					if ( rows[i]<rowCount && rows[k]<rowCount )	{
						if ( replace )	{
							controlTable.setRowSelectionInterval(rows[i], rows[k]);
							replace = false;
						}
						else
							controlTable.addRowSelectionInterval(rows[i], rows[k]);
					}
					
					i = j;
				}
			}
		}
	}

}

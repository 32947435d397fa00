/*
 * Backs the observation and variable control tables that sit beside a data set table: it shows the
 * rows of a data set's info, lets the user include or exclude rows, creates and removes
 * modifications (transforms), and builds the context menus for all of this. The constructor
 * registers the table as a tree listener on the data set and on its original matrix, and
 * cleanUpChild removes both listeners and releases the settings, the toolbar and the table.
 * Whether an instance works on observations or on variables depends only on whether it is an
 * ObservationTable, and getInfo uses that to pick observationInfo or variableInfo. Edits to the
 * include column post a history node, refresh the data set table and fire a global DataInfoEvent,
 * while doUpdate, bound to F5 and to "Apply Changes", pushes the pending changes into the data
 * set. Several methods use controlSettings and controlToolbar with no null check, so both must be
 * set before those methods run.
 */
package se.telsatia.map.data.datasettable.table;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.selection.AbstractSelectionDialog;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.DescriptionInfo;
import se.telsatia.map.data.datasettable.AbstractSettings;
import se.telsatia.map.data.datasettable.AbstractSettingsToolbar;
import se.telsatia.map.data.datasettable.DataSetProperties;
import se.telsatia.map.data.datasettable.DataSetSelectionPage;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.data.datasettable.RepresentativeSelectionPage;
import se.telsatia.map.data.datasettable.WildcardSelectionPage;
import se.telsatia.map.data.fixed.FixedColumnTable;
import se.telsatia.map.data.intervall.AbstractIntervalTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnType;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.DataSetHistoryNode;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.BasicMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.AbstractTransformInfo;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.wizard.TransformationWizard;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.StatusBar;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.LayerContainer;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.statistic.AbstractStatistic;

public abstract class AbstractControlTable
	extends AbstractIntervalTable
	implements DataTreeListener
{

	/**
	 * Tabbed dialog for picking rows by data set, by model or by search; the model tab is built
	 * only when supportModel is true, so representativeSelectionPage stays null otherwise.
	 */
	public static class DataSetSelectionDialog
		extends AbstractSelectionDialog
	{

		private DataSetSelectionPage dataSetSelectionPage;
		private RepresentativeSelectionPage representativeSelectionPage;
		private WildcardSelectionPage wildcardSelectionPage;

		public DataSetSelectionDialog(AbstractTable abstractTable, boolean supportModel)
		{
			super(abstractTable);

			DataTreeInterface dataTreeInterface = abstractTable.getAbstractInit().getDataTreeInterface();
			// When the tree interface is a FoldMatrix, the pages work on the original data set of
			// its case rather than on the fold; any other interface is resolved through
			// getDataSet.
			DataSet dataSet = null;
			if(dataTreeInterface instanceof FoldMatrix)
			{
				FoldMatrix foldMatrix = (FoldMatrix) dataTreeInterface;
				dataSet = foldMatrix.getCase().getOriginalDataSet();
			}
			else
			{
				dataSet = getDataSet(dataTreeInterface);
			}

			// DataSet
			dataSetSelectionPage = new DataSetSelectionPage(abstractTable, dataSet, supportModel);
			addTab("DataSet", dataSetSelectionPage);

			// Model
			if(supportModel)
			{
				representativeSelectionPage = new RepresentativeSelectionPage(abstractTable, dataSet, null);
				addTab("By Model", representativeSelectionPage);
			}

			// Search
			wildcardSelectionPage = new WildcardSelectionPage(abstractTable, dataSet, supportModel);
			addTab("Search", wildcardSelectionPage);

			// Sets the help id, sizes the dialog to its tabs and centres it on screen; an
			// exception here is logged and reported, and the constructor still returns the dialog.
			try
			{
				CSH.setHelpIDString(this, "evinceSelections");

				pack();
				setLocationRelativeTo(null);
			}
			catch(Exception e)
			{
				ErrorHandler.logAndReportException(e);
			}
		}

		/**
		 * Each page that exists is cleaned up and nulled, so a later call skips it; the model page
		 * may already be null when its tab was never added.
		 */
		@Override
		protected void cleanUpChild()
		{
			super.cleanUpChild();
			if(dataSetSelectionPage != null)
			{
				dataSetSelectionPage.cleanUp();
				dataSetSelectionPage = null;
			}
			if(representativeSelectionPage != null)
			{
				representativeSelectionPage.cleanUp();
				representativeSelectionPage = null;
			}
			if(wildcardSelectionPage != null)
			{
				wildcardSelectionPage.cleanUp();
				wildcardSelectionPage = null;
			}
		}
	}

	/**
	 * Fallback layer settings panel for an inner column that has no layer of its own; it offers
	 * include and exclude for the selected rows of that column.
	 */
	private class DefaultSettingsPanel
		extends JPanel
	{
		private final AbstractInnerColumn ic;

		public DefaultSettingsPanel(final AbstractInnerColumn ic)
		{
			this.ic = ic;
			
			setLayout(new GridBagLayout());
			setBorder(EvinceBorderFactory.createEvinceBorder(ic.toString()));
			
			// Type columns get only a label and no buttons, so nothing here can change them.
			if(ic instanceof InnerColumnType)//selecting type
			{
				JLabel label = new JLabel("No settings available");
				add(label, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
				return;
			}
			
			final JButton include = new JButton("Include selected");
			// One listener serves both buttons and the event source picks the value: the include
			// button sets true and any other source, here the exclude button, sets false.
			CMenuItem selectionAction = new CMenuItem(true)
			{

				@Override
				public void actionPerformed(ActionEvent ae)
				{
					boolean value = (ae.getSource() == include);
					setBySelection(ic, value);
				}

			};
			include.addActionListener(selectionAction);
			include.setIcon(new ImageIcon(DataSetTable.class.getResource("images/check.gif")));
			
			final JButton exclude = new JButton("Exclude selected");
			exclude.addActionListener(selectionAction);
			
			add(include, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
			// Only the exclude button has a vertical weight of 1.0, so it takes the spare height
			// and keeps both buttons at the top of the panel.
			add(exclude, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
		}

		/**
		 * Adds this panel's include and exclude items to the header menu through
		 * addToHeaderPopupLocal.
		 */
		public void addToHeaderPopup(MouseEvent me, JPopupMenu menu, int column)
		{
			addToHeaderPopupLocal(me, menu, column, ic);
		}
	}

	/**
	 * Returns the first item whose text equals name, cast to JMenu, or null when none matches;
	 * null entries stand for separators and are skipped.
	 */
	private static JMenu getChildByName(JMenu menu, String name)
	{
		JMenu result = null;
		for(int i = 0, count = menu.getItemCount(); i < count; i++)
		{
			JMenuItem item = menu.getItem(i);
			if(item == null)//separator
			{
				continue;
			}
			if(item.getText().equals(name))
			{
				result = (JMenu) item;
				break;
			}
		}
		return result;
	}

	/**
	 * This is the DataSetTable for this ControlTable.
	 */
	protected DataSetTable dataSetTable;
	/**
	 * Data set taken from the DataInit and listened to for tree changes; it is set to null in
	 * cleanUpChild.
	 */
	protected DataSet dataSet; 

	protected ObservationInfo observationInfo;
	protected VariablesInfo variableInfo;

	/**
	 * Layer settings panel and toolbar whose status is refreshed after interactions and property
	 * changes.
	 */
	protected AbstractSettings controlSettings;
	protected AbstractSettingsToolbar controlToolbar;
	
	/**
	 * A second DataSetTable reference, separate from dataSetTable; here it is only cleaned up and
	 * cleared in cleanUpChild.
	 */
	protected DataSetTable table;
	
	public AbstractControlTable(DataSetTable dst, DataInit init)
	{
		super(init);

		this.dataSetTable = dst;

		// The init's tree interface must be a DataSet, or the cast throws ClassCastException.
		this.dataSet = (DataSet) init.getDataTreeInterface();
		this.dataSet.addDataTreeChangeListener(this);
		AbstractDataMatrix matrix = this.dataSet.getOriginalMatrix();
		//To detect if the original matrix has been changed
		if(matrix != null)
		{
			matrix.addDataTreeChangeListener(this);
		}
		
		simpleTable.getHeaderListener();

		//Create accelerator listeners
		AbstractAction updateAction = new AbstractAction()
		{
			
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				dataSet.doUpdate(null);
			}
		};
		// With WHEN_IN_FOCUSED_WINDOW binding, F5 anywhere in the focused window applies pending
		// changes through doUpdate.
		registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), updateAction);
	}

	/**
	 * Adds one item for each node of the localUpdate transformation node that is an
	 * AbstractTransform and skips other nodes; choosing an item deletes that modification and then
	 * asks whether to apply the change now.
	 */
	public void addRemoveTransformationToPopup(CMenu menu)
	{
		AbstractDataInfo abstractDataInfo = getInfo();

		LayerContainer layerTransformation = (LayerContainer) abstractDataInfo.getTransformationNode(AbstractTransform.Type.localUpdate);
		for(int i = 0, count = layerTransformation.getTreeNodeCount(); i < count; i++)
		{
			if(layerTransformation.getTreeNodeAt(i) instanceof AbstractTransform)
			{
				menu.add(new CMenuItem(layerTransformation.getTreeNodeAt(i))
				{
					@Override
					public void actionPerformed(ActionEvent ae)
					{
						((AbstractTransform) getObject()).deleteModification();
						if(JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Transformation deleted\nDo you want to apply changes?", "Apply changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
						{
							dataSet.doUpdate(null);
						}
					}
				});
			}
		}
	}

	/**
	 * Which items the header menu gets depends on the current layer settings panel: a default
	 * panel adds them itself, a transform panel uses its inner column, and any other panel adds
	 * nothing.
	 */
	public void addToHeaderPopup(MouseEvent me, JPopupMenu menu, int column)
	{
		JPanel panel = controlSettings.getLayerSettingsPanel();
		if(panel instanceof DefaultSettingsPanel)
		{
			((DefaultSettingsPanel) panel).addToHeaderPopup(me, menu, column);
			return;
		}
		else if(panel instanceof AbstractTransform)
		{
			AbstractTransform transformation = (AbstractTransform) panel;
			AbstractInnerColumn ic = transformation.getInnerColumn();

			addToHeaderPopupLocal(me, menu, column, ic);
		}
	}

	/**
	 * When addData is false, only the superclass entries are added. A source of
	 * FixedColumnTable.ColumnTable means the click was on the fixed identifier columns, so the
	 * column index is read from that table instead of simpleTable.
	 */
	public boolean addToPopup(MouseEvent mouseEvent, JPopupMenu popup, boolean addData, boolean showPlots)
	{
		if(addData)
		{
			//Check for column table
			boolean isColumn = mouseEvent.getSource() instanceof FixedColumnTable.ColumnTable;
			FixedColumnTable.ColumnTable colTable = isColumn ? (FixedColumnTable.ColumnTable) mouseEvent.getSource() : null;
			
			// Get selected rows
			boolean selection = (simpleTable.getSelectedRowCount() > 0);
			
			// columnAtPoint gives -1 when the point lies outside every column.
			int col = isColumn ? colTable.columnAtPoint(mouseEvent.getPoint()) : simpleTable.columnAtPoint(mouseEvent.getPoint());
			
			// With showPlots set, the include and exclude items and the subclass items are left
			// out.
			if(!showPlots)
			{
				CMenuItem includeItem = new CMenuItem("Include", true)
				{

					@Override
					public void actionPerformed(ActionEvent ae)
					{
						setIncludeExclude(true);
					}
				};

				includeItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
				includeItem.setEnabled(!dataSet.isProtected());
				popup.add(includeItem);
				
				CMenuItem includeSelectedItem = new CMenuItem("Include Only", true)
				{
					@Override
					public void actionPerformed(ActionEvent ae)
					{
						setIncludeExclude(true, true);
					}
				};

				// The enabled state set just before is combined here, so in the end these items
				// depend on whether rows are selected and on protection.
				includeItem.setEnabled(selection && !dataSet.isProtected());
				includeSelectedItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
				includeSelectedItem.setEnabled(!dataSet.isProtected());
				popup.add(includeSelectedItem);

				CMenuItem exclude = new CMenuItem("Exclude", true)
				{
					@Override
					public void actionPerformed(ActionEvent ae)
					{
						setIncludeExclude(false);
					}
				};

				includeSelectedItem.setEnabled(selection && !dataSet.isProtected());
				exclude.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/exc.png")));
				exclude.setEnabled(!dataSet.isProtected());
				popup.add(exclude);
				exclude.setEnabled(selection && !dataSet.isProtected());
			}
			CMenuItem itemChanges = new CMenuItem("Apply Changes", true)
			{
				
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					dataSet.doUpdate(null);
				}
			};
			
			itemChanges.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
			// Apply Changes is enabled only while the data set reports unapplied changes.
			itemChanges.setEnabled(dataSet.hasChanged());
			
			popup.add(itemChanges);

			popup.addSeparator();

			if(!showPlots)
			{
				addToPopupInternal(mouseEvent.getPoint(), popup, addData);
			}
			
			if(!dataSet.isProtected() && !isColumn)
			{
				// Layer settings items are added only past column index 2 or when no column is
				// under the point (-1); a right click on column 1, for example, skips them.
				if(col > 2 || col < 0)
				{
					controlSettings.addToPopup(this.project_GUI, dataSet, mouseEvent.getPoint(), popup, addData);
				}
			}
			else if(isColumn)
			{
				popup.add(createIdentifierModificationMenu(colTable, col));
			}

			CMenu menuTransformation = new CMenu("New Modification", false);
			menuTransformation.setIcon(AbstractPaint.createIcon(2));
			addModificationsToPopup(menuTransformation);
			popup.add(menuTransformation);

			popup.addSeparator();

			// Model
			Project_GUI pg = getDataSetTable().getWindowGui().getProject_GUI();
			popup.add(pg.getModel_GUI().getModelMenu(dataSet));

			// Statistics
			CMenu statistics = AbstractStatistic.getStatisticMenu(dataSet);
			if(statistics != null)
				popup.add(statistics);
			

			CMenu menuNewDataSet = new CMenu("New DataSet", false);
			menuNewDataSet.setIcon(AbstractPaint.createIcon(1));
			popup.add(menuNewDataSet);

			CMenuItem itemX = new CMenuItem(pg.getData_GUI(), true);
			itemX.setText("Clone");
			itemX.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));
			itemX.addActionListener(e -> {
				dataSet.cloneAndShowDataSet(pg);
			});
			menuNewDataSet.add(itemX);

			// Add analysis
			CMenu analysisMenu = null;
			// The Analysis submenu and the separator before it are created when the first analysis
			// that supports this table is found, so no empty submenu appears.
			for(AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.ANALYSIS_INFO))
			{
				AbstractAnalysisInfo analysisInfo = (AbstractAnalysisInfo) info;
				if(analysisInfo.supportShowDialog(this))
				{
					if(analysisMenu == null)
					{
						popup.addSeparator();
						analysisMenu = new CMenu("Analysis", true);
						popup.add(analysisMenu);
					}

					analysisMenu.add(new CMenuItem(analysisInfo, true)
					{
						
						@Override
						public void actionPerformed(ActionEvent ae)
						{
							// The item's object is the analysis info it was built with; errors are
							// logged and reported rather than passed up to Swing.
							try
							{
								((AbstractAnalysisInfo) ((CMenuItem) ae.getSource()).getObject()).showAnalysisDialog(AbstractControlTable.this.project_GUI, AbstractControlTable.this);
							}
							catch(Exception ex)
							{
								ErrorHandler.logAndReportException(ex);
							}
						}
					});
				}
			}
			
			// Add Selected to New DataSet (only for observations)
			if(this instanceof ObservationTable)
			{
				itemX = new CMenuItem(pg.getData_GUI(), true);
				itemX.setText("Add Selected to New DataSet");
				itemX.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/clone.png")));

				// Clones the data set, excludes every row in the clone and then includes only the
				// selected rows by index. The indices are the original indices of the selected rows.
				itemX.addActionListener(e -> {

					DataSet ds = dataSet.cloneAndShowDataSet(pg);

					// The type 1 group column of the clone is taken as IncExclude; every row is
					// excluded, then the original indices of the selected rows are included, so
					// with rows 4 and 9 selected only those stay included before updateReferences
					// runs.
					InnerColumnBoolean icb = ((IncExclude) ds.getObsDataInfo().getGroupColumnByType(1)).getPrimaryColumn();
					icb.fillColumn(false);
					
					int[] selectedRows = getSelectedOrigIndex(true);
					for(int i : selectedRows)
					{
						icb.setValueBool(i, true);
					}

					ds.updateReferences();
				});
				menuNewDataSet.add(itemX);
			}

			popup.addSeparator();
		}

		// Always ends with the superclass entries for this project, data set and point, whatever
		// addData is.
		return super.addToPopup(this.project_GUI, dataSet, mouseEvent.getPoint(), popup, addData);
	}

	/**
	 * Like addModificationsToPopup, but only for localUpdate infos in a flat list, and it asks
	 * about applying changes only after createModification returns true.
	 */
	public void addTransformationToPopup(CMenu menuTransformation)
	{
		TransformationWizard twz = new TransformationWizard((this instanceof VariableTable), dataSet);
		Vector info = new Vector();
		twz.addExtern(info, dti);
		for(Object object : info)
		{
			if(object instanceof AbstractTransformInfo)
			{
				AbstractTransformInfo ati = (AbstractTransformInfo) object;
				if(ati.getType() == AbstractTransform.Type.localUpdate)
				{
					menuTransformation.add(new CMenuItem(ati)
					{

						@Override
						public void actionPerformed(ActionEvent ae)
						{
							if(createModification((AbstractTransformInfo) getObject()))
							{
								if(JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Transformation created\nDo you want to apply changes?", "Apply changes",
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
								{
									dataSet.doUpdate(null);
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void cellSelectionFinished(int eventMode)
	{
		//nothing here
	}

	/**
	 * The toolbar status is refreshed after each interaction because the interaction may change
	 * what its buttons can do.
	 */
	@Override
	public boolean doInteraction(InteractionInterface ii)
	{
		boolean b = super.doInteraction(ii);
		controlToolbar.handleStatus();
		return b;
	}
	
	/**
	 * Protected data sets ignore the edit, and only boolean inner columns react. A column owned by
	 * Transformations maps to transform index column minus 3, so column 5 triggers transform 2;
	 * the data set table's information is then refreshed.
	 */
	@Override
	public void endUpdate(int column)
	{
		if(dataSet.isProtected())
		{
			return;
		}
		AbstractDataInfo info = getInfo();
		AbstractInnerColumn ic = info.getAllInnerColumn(column);
		if(ic instanceof InnerColumnBoolean)
		{
			if(ic.getParent() != null)
			{
				if(ic.getParent() instanceof Transformations)
				{
					Transformations layers = (Transformations) ic.getParent();
					AbstractTransform at = layers.getTransform(column - 3);
					if(at instanceof AbstractDataTransform)
					{
						((AbstractDataTransform) at).triggerEvent();
					}
				}
			}
			dataSetTable.updateInformation();
		}
	}
	
	@Override
	public void eventFinished(DataTreeEvent eventData)
	{
		//nothing to do here
	}

	public int getCurrentColumn()
	{
		return simpleTable.getCurrentColumnIndex();
	}

	public DataSet getDataSet()
	{
		return dataSet;
	}

	public DataSetTable getDataSetTable()
	{
		return dataSetTable;
	}

	/**
	 * Uses the data set table's manager while one is attached and the superclass manager
	 * otherwise; dataSetTable becomes null in cleanUpChild.
	 */
	@Override
	public DataTreeManager getDataTreeManager()
	{
		if(dataSetTable == null)
		{
			return super.getDataTreeManager();
		}
		return dataSetTable.getDataTreeManager();
	}
	
	@Override
	public Integer getID()
	{
		return null;
	}

	/**
	 * ObservationTable instances get observationInfo and every other subclass gets variableInfo.
	 */
	public AbstractDataInfo getInfo()
	{
		if(isObservation())
		{
			return observationInfo;
		}
		return variableInfo;
	}

	/**
	 * Returns the original matrix of the data set, not its result matrix.
	 */
	@Override
	public AbstractDataMatrix getMatrix()
	{
		return dataSet.getOriginalMatrix();
	}

	@Override
	public JPanel getSettingsPanel()
	{
		return controlSettings;
	}

	@Override
	public void getToolbars(Vector<JToolBar> vector)
	{
		super.getToolbars(vector);
		vector.addElement(controlToolbar);
	}

	@Override
	public byte getTreeType()
	{
		return 0;
	}

	/**
	 * True only when the requested kind matches this table's kind.
	 */
	public boolean hasInteraction(boolean isObservation)
	{
		if(isObservation == isObservation())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * When not loading and exactly one row is selected, the row (observations) or column
	 * (variables) of the result matrix at that index is looked up, and if it is a transform the
	 * data set table selects it; the superclass call always follows.
	 */
	@Override
	public boolean interactiveSelection()
	{
		//to select in dataSetTree
		if(!dataSetTable.isLoading())
		{
			int[] selectedRows = getSelectedRows();
			if(selectedRows != null && selectedRows.length == 1)
			{
				TransformMatrix datasetMatrix = dataSet.getResultMatrix();
				BasicMatrixInterface userMatrix;
				if(isObservation())//observationPanel
				{
					userMatrix = datasetMatrix.getRowMatrixAt(selectedRows[0]);
				}
				else//variablesPanel
				{
					userMatrix = datasetMatrix.getColumnMatrixAt(selectedRows[0]);
				}
				if(userMatrix instanceof AbstractTransform)
				{
					dataSetTable.selectTransformation((AbstractTransform) userMatrix);
				}
			}
		}
		return super.interactiveSelection();
	}
	
	/**
	 * The current column is set first so getCurrentColumn reflects this click; a double click on
	 * an observation table past column 2 with rows selected opens the project link for the first
	 * selected data row.
	 */
	@Override
	public void mouseClicked(MouseEvent me)
	{
		//set the selected layer/column
		setCurrentColumn(me);

		int[] selected = getSelectedRows();
		
		AbstractDataInfo adi = getInfo();
		
		if(me.getClickCount() >= 2 && selected != null && selected.length > 0 && adi instanceof ObservationInfo)
		{
			int colCnt = getCurrentColumn();
			if(colCnt > 2)
			{
				Main_GUI.get().openProjectLink(adi, 1, 
						getSimpleTable().getSimpleTableModel().getDataRow(selected[0]));
			}
		}
		
		super.mouseClicked(me);
	}

	@Override
	public void mousePressed(MouseEvent me)
	{
		//set the selected layer/column
		setCurrentColumn(me);
		
		super.mousePressed(me);
	}
	
	@Override
	public void mouseReleased(MouseEvent me)
	{
		//set the selected layer/column
		setCurrentColumn(me);
		
		super.mouseReleased(me);
	}

	/**
	 * Rebuilds the table structure when a node is replaced, only when simpleTable is a
	 * DataControlTable.
	 */
	@Override
	public void nodeReplaced(DataTreeEvent eventData)
	{
		if(simpleTable instanceof DataControlTable)
		{
			((DataControlTable) simpleTable).fireTableStructureChanged();
		}
	}

	@Override
	public void prepareInteraction()
	{
		super.prepareInteraction();
		controlToolbar.handleStatus();
	}

	/**
	 * Property changes only refresh the enabled state of the settings and the toolbar.
	 */
	@Override
	public void propertyChanged(DataTreeEvent eventData)
	{
		controlSettings.handleStatus();
		controlToolbar.handleStatus();
	}
	
	/**
	 * Each action gets the key "Input_" plus the input map's current size, so the first
	 * registration is "Input_0", the next "Input_1"; the binding works whenever the window has
	 * focus.
	 */
	@Override
	public void registerKeyAction(KeyStroke keyStroke, Action action)
	{
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		Object actionName = "Input_" + inputMap.size();
		inputMap.put(keyStroke, actionName);
		getActionMap().put(actionName, action);
	}

	/**
	 * Only transforms that are AbstractLayer are handled; all columns are scanned for the very
	 * same inner column instance, and the first match sets the current column and selects its
	 * layer, while no match does nothing.
	 */
	public void selectTransformation(final AbstractTransform aTransformation)
	{
		if(aTransformation instanceof AbstractLayer)
		{
			AbstractInnerColumn inner = aTransformation.getInnerColumn();

			AbstractDataInfo adi = getInfo();
			for (int i = 0; i < adi.getAllColumnCount(); i++)
			{
				AbstractInnerColumn temp = adi.getAllInnerColumn(i);
				if(temp == inner)
				{
					getSimpleTable().setCurrentColumn(i);
					controlSettings.selectLayerWithColumn(inner);
					return;
				}
			}
		}
	}

	/**
	 * Uses interaction array 1 for observations and 2 for variables and sets value only where the
	 * array is true, up to the shorter length: an array of 10 and a column of 8 cover indices 0 to
	 * 7. A null array does nothing, and the global event is fired only once the window is created.
	 */
	public void setBySelection(AbstractInnerColumn ic, boolean value)
	{
		BooleanArray ba = getInteractionArray(isObservation() ? 1 : 2);
		if(ba != null)
		{
			int minValue = Math.min(ba.size(), ic.getSize());

			for (int i = 0; i < minValue; i++)
			{
				if(ba.get(i))
				{
					ic.setValue(i, value);
				}
			}
			if(isCreated)
			{
				AbstractDataInfo adi = getInfo();
				adi.triggerGlobalEvent(new DataInfoEvent(adi, isObservation() ? (byte) 11 : (byte) 12));
			}
		}
	}

	/**
	 * The settings are told about creation after the superclass, with the data set table as their
	 * window.
	 */
	@Override
	public void setCreated(AbstractWindow_GUI awg, boolean created)
	{
		super.setCreated(awg, created);
		controlSettings.setCreated(dataSetTable, created);
	}

	/**
	 * Mouse events from the fixed identifier column table leave the current column unchanged.
	 */
	public void setCurrentColumn(MouseEvent me)
	{
		Point p = me.getPoint();
		if(me.getSource() instanceof FixedColumnTable.ColumnTable)
			return;
		
		simpleTable.setCurrentColumn(p);
	}
	
	/**
	 * Protected sets and a null column do nothing; when the settings have no layer for the column,
	 * a new DefaultSettingsPanel is installed for it.
	 */
	public void setCurrentLayer(int col)
	{
		if(dataSet.isProtected())
		{
			return;
		}
		AbstractInnerColumn ic = getInfo().getAllInnerColumn(col);
		if(ic != null && !controlSettings.selectLayerWithColumn(ic))
		{
			DefaultSettingsPanel panel = new DefaultSettingsPanel(ic);
			controlSettings.setLayerSettingsPanel(panel);
		}
	}

	public void setIncludeExclude(boolean andClearList)
	{
		setIncludeExclude(andClearList, false);
	}

	/**
	 * andClearList is the include value written to each selected row. With clearAll, every row is
	 * first set to the opposite value, so Include Only with rows 2 and 5 selected leaves just
	 * those two included. Nothing happens with no selection; otherwise a history node stores a
	 * copy of the indices and the value.
	 */
	public void setIncludeExclude(boolean andClearList, boolean clearAll)
	{
		boolean isObservation = isObservation();

		int[] sRows = getSelectedOrigIndex(true);
		if(sRows.length > 0)
		{
			InnerColumnBoolean ib = null;
			
			AbstractDataInfo dataInfo = isObservation ? (AbstractDataInfo)observationInfo : (AbstractDataInfo)variableInfo;
			ib = ((IncExclude)dataInfo.getGroupColumnByType(1)).getPrimaryColumn();
			
			if(clearAll)
			{
				ib.fillColumn(!andClearList);
			}
			for (int row : sRows)
			{
				ib.setValueBool(row, andClearList);
			}

			//post edit - set history
			DataSetHistoryNode node = new DataSetHistoryNode(1, sRows.clone(), andClearList);
			dataSet.postEdit(node);
			
			dataSetTable.updateInformation();
			simpleTable.repaint();

			dataInfo.triggerGlobalEvent(new DataInfoEvent(dataInfo, isObservation ? (byte) 11 : (byte) 12));
		}
	}
	
	/**
	 * A bar is shown only for boolean inner columns.
	 */
	@Override
	public boolean showBar(int col)
	{
		AbstractDataInfo adi = getInfo();
		AbstractInnerColumn inner = adi.getAllInnerColumn(col);
		if(inner instanceof InnerColumnBoolean)
		{
			return true;
		}
		return false;
	}

	public void updateTable()
	{
		if(simpleTable instanceof DataControlTable)
		{
			((DataControlTable)simpleTable).UpdateTable();
		}
	}

	/**
	 * Adds include and exclude items for the selected rows of ic; a null ic adds nothing, not even
	 * the separator.
	 */
	protected void addToHeaderPopupLocal(MouseEvent me, JPopupMenu menu, final int column, final AbstractInnerColumn ic)
	{
		if(ic != null)
		{
			menu.addSeparator();
			CMenuItem include = new CMenuItem("Include selected")
			{

				@Override
				public void actionPerformed(ActionEvent ae)
				{
					setBySelection(ic, true);
				}
			};
			include.setIcon(new ImageIcon(DataSetTable.class.getResource("images/check.gif")));
			menu.add(include);

			CMenuItem exclude = new CMenuItem("Exclude selected")
			{

				@Override
				public void actionPerformed(ActionEvent ae)
				{
					setBySelection(ic, false);
				}
			};
			menu.add(exclude);
		}
	}

	/**
	 * Adds the subclass specific items to the popup.
	 * @param point location of the mouse event
	 * @param popup the popup menu
	 * @param addData whether data items are added
	 */
	protected abstract boolean addToPopupInternal(Point point, JPopupMenu popup, boolean addData);

	/**
	 * The listeners are removed from the original matrix and the data set before dataSet is
	 * nulled, so dataSet must still be set when this runs.
	 */
	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();

		dataSetTable = null;
		if(dataSet.getOriginalMatrix() != null)
		{
			dataSet.getOriginalMatrix().removeDataTreeChangeListener(this);
		}
		dataSet.removeDataTreeChangeListener(this);
		dataSet = null;

		//controlSettings
		if(controlSettings != null)
		{
			controlSettings.cleanUp();
			controlSettings = null;
		}

		//controlToolbar
		if(controlToolbar != null)
		{
			controlToolbar.cleanUp();
			controlToolbar = null;
		}

		observationInfo = null;
		variableInfo = null;

		if(table != null)
		{
			table.cleanUp();
			table = null;
		}
	}

	@Override
	protected AbstractWindowProperties createProperties()
	{
		DataSetProperties dsp = new DataSetProperties(this);
		dsp.setPropagationInterface(dataSet);
		return dsp;
	}

	@Override
	protected String getDefaultTitle()
	{
		return null;
	}
	
	/**
	 * Included state comes straight from the current info.
	 */
	@Override
	protected boolean isCellIncludedSorted(int index, int row)
	{
		return getInfo().isIncluded(index, row);
	}

	/**
	 * The table kind comes only from the subclass type.
	 */
	protected boolean isObservation()
	{
		return this instanceof ObservationTable;
	}

	/**
	 * Protected sets ignore the call; the data set table is refreshed only when repaint is true,
	 * and the global event fires only for row 0, with code 11 for data type 0 and 12 otherwise.
	 */
	@Override
	protected void setCellIncludedSorted(int index, int row, boolean include, boolean repaint)
	{
		if(dataSet.isProtected())
		{
			return;
		}
		AbstractDataInfo adi = getInfo();
		adi.setIncluded(index, row, include, repaint);
		if(repaint)
		{
			dataSetTable.updateInformation();
		}
		if(row==0)
		{
			adi.triggerGlobalEvent(new DataInfoEvent(adi, adi.getDataType()==0 ? (byte) 11 : (byte) 12));
		}
	}

	/**
	 * Builds the New Modification menu: a Wizard item, a separator, every external transform info,
	 * then the description item. An info with path "A/B" goes under submenu A, then its submenu B,
	 * reusing submenus already present with the same text; a null path puts it at the top level.
	 */
	private void addModificationsToPopup(CMenu menuTransformation)
	{
		menuTransformation.add(new CMenuItem("Wizard")
		{

			@Override
			public void actionPerformed(ActionEvent ae)
			{
				controlSettings.addLayer(true);
			}
		});
		menuTransformation.addSeparator();
		
		//for externals
		TransformationWizard twz = new TransformationWizard((this instanceof VariableTable), dataSet);
		Vector info = new Vector();
		twz.addExtern(info, dti);
		for(Object object : info)
		{
			if(object instanceof AbstractTransformInfo)
			{
				AbstractTransformInfo ati = (AbstractTransformInfo) object;
				
				CMenuItem menuItem = new CMenuItem(ati)
				{

					@Override
					public void actionPerformed(ActionEvent ae)
					{
						// The result of createModification is ignored here, so no apply prompt
						// follows.
						createModification((AbstractTransformInfo) getObject());
					}
				};
				String path = ati.getPath();
				if(path == null)
				{
					menuTransformation.add(menuItem);
					continue;
				}
				JMenu parent = menuTransformation;
				StringTokenizer st = new StringTokenizer(path, "/");
				while(st.hasMoreTokens())
				{
					String menuStr = st.nextToken();
					JMenu found = getChildByName(parent, menuStr);
					if(found == null)
					{
						found = new JMenu(menuStr);
						parent.add(found);
					}
					parent = found;
				}
				parent.add(menuItem);
			}
		}
		menuTransformation.add(new CMenuItem(DescriptionInfo.toStringStatic())
		{
			
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				controlSettings.addLayerFromWizard(DescriptionInfo.toStringStatic());
			}
		});
	}

	/**
	 * Builds a rename/remove menu for an identifier column, using the type 0 group column of the
	 * observation (0) or variable (1) info and the inner column at the same index as the table
	 * column; its title is the header in italics.
	 */
	private JMenuItem createIdentifierModificationMenu(FixedColumnTable.ColumnTable simpleTable, int col)
	{
		final TableColumn tc = simpleTable.getColumnModel().getColumn(col);
		DataGroupValues dgv = dataSet.getDataInfo(isObservation() ? 0 : 1).getGroupColumnByType(0);
		final AbstractInnerColumn ic = dgv.getInnerColumn(col);
		
		CMenu menu = new CMenu((String) tc.getHeaderValue(), false);
		Font mFont = menu.getFont();
		menu.setFont(mFont.deriveFont(Font.ITALIC | mFont.getStyle()));

		menu.add(new CMenuItem("Rename identifier", false)
		{
			
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				String headerValue = (String) tc.getHeaderValue();
				String name = JOptionPane.showInputDialog("Insert new name", headerValue);
				if(name != null)
				{
					// Cancelling the dialog returns null and changes nothing; otherwise both the
					// header and the inner column are renamed and the result matrix is updated to
					// use the new name.
					tc.setHeaderValue(new String(name));
					ic.setName(name);
					
					//repaints all header
					AbstractControlTable.this.repaint();
					dataSet.updateResultMatrix();
				}
			}
		});

		// Only columns past index 0 get a remove item, so the first identifier can never be
		// removed here.
		if(col > 0)
		{
			menu.add(new CMenuItem("Remove identifier", false)
			{
				
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					simpleTable.getColumnModel().removeColumn(tc);
					dgv.removeColumn(ic);
				}
			});
		}
		return menu;
	}
	
	/**
	 * Infos with pages are handed to the settings wizard by name and the method then returns
	 * false; other infos build a transform on the original matrix and add it as a layer, returning
	 * true only when that succeeds and false for a null info or an exception.
	 */
	private boolean createModification(AbstractTransformInfo ati)
	{
		if(ati != null && ati.hasPages())
		{
			controlSettings.addLayerFromWizard(ati.toString());
		}
		else if(ati != null)
		{
			try
			{
				ati.createWizard();
				
				AbstractTransform ct = ati.createTransform(dataSet.getOriginalMatrix(), isObservation(), getInfo());
				
				controlSettings.addLayer(ct);
				
				
				Main_GUI.setStatusMessage(StatusBar.MessageType.INFORMATION, "Created modification", 15);
			}
			catch(Exception e)
			{
				ErrorHandler.logAndReportException(e);
				return false;
			}
			return true;
		}
		return false;
	}
}

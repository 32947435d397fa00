/*
 * Import panel for project files. It opens a ProjectDataSource on the chosen file or on its parent
 * folder, lists that source's data set names in a single-selection table, and later loads the
 * chosen set into the same source, which it returns as the table model. The constructor builds the
 * components with jbInit first, then runs a progress task that fills the table and preselects the
 * default name. The selected row overrides dataSetName. Selection changes and pageShown both clear
 * the base class's ciModel.
 */
package se.telsatia.map.dataimport.map;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.datasetcontainer.nodecase.ProjectDataSource;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/***************************************************************************************************
 * MAPImportPanel, Import panel implementation for Evince project.
 *
 **************************************************************************************************/
public class MapImportPanel extends AbstractImportPanel
{

	/**
	 * Provides the data set names and is also the table model getTableModel returns; null after
	 * cleanUpChild.
	 */
	private ProjectDataSource projectDataSource;

	/***********************************************************************************************
	 * 
	 * DataSetModel.
	 *
	 **********************************************************************************************/
	private static class DataSetModel extends DefaultTableModel
	{

		/**
		 * May be null when the project gives no names; the table is then empty.
		 */
		private final String[] names;

		/**********************************************************************************************
		 * Creates a new DataSetModel object.
		 * 
		 * @param names
		 *            The names.
		 *********************************************************************************************/
		public DataSetModel(String[] names)
		{
			this.names = names;
		}

		/**********************************************************************************************
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getColumnCount()
		 *********************************************************************************************/
		@Override
		public int getColumnCount()
		{
			// Both columns are computed from names, so DefaultTableModel's own row and column
			// storage stays unused.
			return 2;
		}

		/**********************************************************************************************
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getColumnName(int)
		 *********************************************************************************************/
		@Override
		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return "Name";
				case 1:
					return "Description";
				default:
					return "";
			}
		}

		/**********************************************************************************************
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getRowCount()
		 *********************************************************************************************/
		@Override
		public int getRowCount()
		{
			// An empty table also means setSelectedRow finds nothing to select.
			return (names != null) ? names.length : 0;
		}

		/**********************************************************************************************
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#getValueAt(int, int)
		 *********************************************************************************************/
		@Override
		public Object getValueAt(int row, int column)
		{
			switch (column)
			{
				case 0:
					// Column 0 is the exact name that getTableModel reads back and passes to
					// initiateDataSet.
					return (names != null) ? names[row] : "N/A";
				case 1:
					if (names != null)
					{
						String name = names[row];
						// Matching ignores case, and "Sample" and "Original" share one
						// description; any other name falls through to "N/A".
						if (name.equalsIgnoreCase("Sample") || name.equalsIgnoreCase("Original"))
							return "All samples as merged images";
						else if (name.equalsIgnoreCase("Representative"))
							return "Representative selection from each project";
						else if (name.equalsIgnoreCase("Average"))
							return "Average selection for each class";
						else if (name.equalsIgnoreCase("Median"))
							return "Median selection";
						else if (name.equalsIgnoreCase("Reference Values"))
							return "Reference values together with meta and enviromental data";
						else if (name.equalsIgnoreCase("White References"))
							return "White reference values";
						else if (name.equalsIgnoreCase("Dark References"))
							return "Dark reference values";
					}
					return "N/A";
				default:
					return "";
			}
		}

		/**********************************************************************************************
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
		 *********************************************************************************************/
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}

	}

	/**
	 * Final, but its model is replaced once the project structure is read.
	 */
	private final JTable dataSetTable = new JTable();

	/**
	 * Fallback name when no row is selected: "Average" when opening a parent folder, and the
	 * constructor replaces it with "Sample" for a single file.
	 */
	private String dataSetName = "Average";

	/***********************************************************************************************
	 * Creates a new MapImportPanel object.
	 * 
	 * @param ii
	 *            import settings holding the selected files
	 * @param isProject
	 *            true to open the project in the parent folder of the first file
	 * @throws IOException
	 *             If map not found
	 **********************************************************************************************/
	public MapImportPanel(ImportInterface ii, boolean isProject) throws IOException
	{
		super(ii.getFiles());
		// Only the first file is opened; an empty file array throws here.
		File file = ii.getFiles()[0];

		// In project mode the folder containing the file is opened instead of the file.
		if (isProject)
			projectDataSource = new ProjectDataSource(file.getParentFile());
		else
		{
			projectDataSource = new ProjectDataSource(file);
			dataSetName = "Sample";
		}
		// Must run before the task below, which sets the model and selection on the table this
		// builds.
		jbInit();
		// Passes itself to setupProjectStructure as the progress manager for reading the project.
		new ProgressManagerImpl()
		{

			/**********************************************************************************************
			 * (non-Javadoc)
			 * 
			 * @see se.telsatia.map.common.progress.ProgressManagerImpl#doWork()
			 *********************************************************************************************/
			@Override
			public Object doWork()
			{
				String[] names = projectDataSource.setupProjectStructure(this);
				dataSetTable.setModel(new DataSetModel(names));
				// With no names, nothing is selected and getTableModel falls back to dataSetName.
				if (names != null)
					setSelectedRow();
				return null;
			}
		}.invokeNow();
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#getTableModel
	 *      (se.telsatia.map.common.progress.ProgressManager, boolean)
	 **********************************************************************************************/
	@Override
	public CellIdentifierModel getTableModel(ProgressManager pm, boolean reload)
	{
		// The selected row wins over dataSetName; with no selection in project mode, "Average" is
		// loaded.
		int row = dataSetTable.getSelectedRow();
		String dsName = dataSetName;
		if (row >= 0)
			dsName = (String) dataSetTable.getValueAt(row, 0);
		// Loads the chosen set into the existing source, so every call returns the same object,
		// whatever the reload flag.
		projectDataSource.initiateDataSet(pm, dsName);
		return projectDataSource;
	}

	/**********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportPanel#getType()
	 *********************************************************************************************/
	@Override
	public String getType()
	{
		return "Design Of Experiment";
	}

	/**********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportPanel#hasSettings()
	 *********************************************************************************************/
	@Override
	public boolean hasSettings()
	{
		return true;
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.ImportPanel#pageShown()
	 **********************************************************************************************/
	@Override
	public void pageShown()
	{
		// Discards any model the base class kept from an earlier showing before it handles the
		// page.
		ciModel = null;
		super.pageShown();
	}

	/**********************************************************************************************
	 * Sets name of current dataset.
	 * 
	 * @param name
	 *            data set name
	 *********************************************************************************************/
	public void setDataSetName(String name)
	{
		// If no row matches the new name, the current selection stays, and the name is only used
		// when nothing is selected.
		dataSetName = name;
		setSelectedRow();
	}

	/***********************************************************************************************
	 * (non-Javadoc)
	 * 
	 * @see se.telsatia.map.dataimport.AbstractImportPanel#cleanUpChild()
	 **********************************************************************************************/
	@Override
	protected void cleanUpChild()
	{
		// Releases the project source; getTableModel must not run after this.
		projectDataSource = null;

	}

	protected boolean preLoadData()
	{
		return false;
	}

	/***********************************************************************************************
	 * GUI initialisation.
	 * 
	 **********************************************************************************************/
	private void jbInit()
	{
		// Single selection ensures getTableModel sees one data set row.
		dataSetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dataSetTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{

			@Override
			public void valueChanged(ListSelectionEvent event)
			{
				// Any change in the chosen data set drops the model built for the previous choice.
				ciModel = null;
			}
		});

		// The heading becomes plural when more than one file was chosen.
		JLabel lblheader = new JLabel((filenames.length > 1 ? "File Names:" : "File Name:"));
		lblheader.setFont(new Font("SansSerif", Font.BOLD, 12));
		JPanel pnlCenter2 = new JPanel(new GridBagLayout());
		JLabel lblTypeSelection = new JLabel("Select Data");
		lblTypeSelection.setFont(new Font("SansSerif", Font.BOLD, 12));
		pnlCenter2.setBorder(null);
		setLayout(new BorderLayout());

		add(pnlCenter2, BorderLayout.CENTER);

		pnlCenter2.add(lblheader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 12, 0, 0), 0, 0));
		// Builds a comma-separated list, such as "a.map, b.map"; at least one file must exist.
		StringBuilder filenamesString = new StringBuilder(filenames[0].getName());
		for (int i = 1; i < filenames.length; i++)
		{
			filenamesString.append(", ").append(filenames[i].getName());
		}
		pnlCenter2.add(new JLabel(filenamesString.toString()), new GridBagConstraints(0, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0),
				0, 0));
		pnlCenter2.add(lblTypeSelection, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
		// Only the table cell takes extra space, with weights of 1.0 and fill BOTH, so it grows
		// with the panel.
		pnlCenter2.add(new JScrollPane(dataSetTable), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(6, 18, 12, 12), 0, 0));
	}

	/**
	 * Selects the first row whose name equals dataSetName, ignoring case, and stops there; with no
	 * match the selection is left unchanged.
	 */
	private void setSelectedRow()
	{
		for (int i = 0; i < dataSetTable.getRowCount(); i++)
		{
			Object tmp = dataSetTable.getValueAt(i, 0);
			// Null cells are skipped so String.valueOf never turns them into the text "null" for
			// comparison.
			if (tmp != null)
			{
				String name = String.valueOf(tmp);
				if (dataSetName.equalsIgnoreCase(name))
				{
					dataSetTable.setRowSelectionInterval(i, i);
					return;
				}
			}
		}
	}
}

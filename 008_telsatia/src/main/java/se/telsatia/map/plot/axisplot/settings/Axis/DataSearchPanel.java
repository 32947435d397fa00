/*
 * Lets the user pick a data matrix from a project data tree and, when the item list exists, one
 * row or column of it from a searchable list. synchronize is the entry point that replaces the
 * current matrix, reloads the tree and refills the list. Tree selections call it back with index
 * 0, and the issyncing flag stops the tree events raised by that reload from re-entering it. The
 * owning dialog reads the result through getMatrix and getIndex.
 */
package se.telsatia.map.plot.axisplot.settings.Axis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.DataBrowser;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;

public class DataSearchPanel extends WizardPageClass {

	/**
	 * Maps the combo position to a data browser filter code: All gives -1, DataSet 9 and Models
	 * 10. Only SELECTED events act, so the DESELECTED event for the old item is ignored.
	 */
	class ComboBoxListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				switch (comboDataFilter.getSelectedIndex()) {
				case 0:
					dataBrowser.setFilter((byte) -1);
					break;
				case 1:
					dataBrowser.setFilter((byte) 9);
					break;
				case 2:
					dataBrowser.setFilter((byte) 10);
					break;
				default:
					break;
				}
			}
		}
	}

	// ***********************************************************
	// Fields
	// ***********************************************************

	private final JComboBox comboDataFilter = new JComboBox(); // filter for the data tree

	// ***********************************************************
	// Panel variables
	// right panel - data
	private final JList listData;
	/**
	 * Text of each list entry, rebuilt by setCurMatrixIntoList and searched by findSecondaryIndex.
	 */
	private final Vector<String> vectorData = new Vector<String>();
	// all panels
	private AbstractPlotSettingsBox settingsBox;
	private final int plotType;

	private AbstractDataMatrix curMatrix;
	/**
	 * Holds the chosen item; getIndex uses it only when there is no list.
	 */
	private int selectedIndex;

	private DataBrowser dataBrowser;

	/**
	 * True while synchronize runs, so tree selection events fired by its own reload are ignored.
	 */
	private boolean issyncing = false;

	public DataSearchPanel(AbstractPlotSettingsBox bRGB, PlotInit init) {
		super(new BorderLayout());
		settingsBox = bRGB;
		plotType = init.plotType;
		// The item list exists only when running the Evince product; otherwise getIndex falls back
		// to selectedIndex.
		if (UpdateHelper.Product.isRunningProductEvince())
			listData = new JList();
		else
			listData = null;

		Plot_GUI pGUI = bRGB.getPlot_GUI();
		// The tree is rooted at the project's root node when both the plot GUI and its project GUI
		// exist, otherwise at null.
		AbstractDataNode dataNode = pGUI != null && pGUI.getProject_GUI() != null ? pGUI.getProject_GUI().getRootNode()
		                                                                          : null;
		// Only matrix nodes are offered, matching the AbstractDataMatrix check in the tree
		// listener.
		dataBrowser = new DataBrowser(dataNode, false) {
			@Override
			public boolean supportData(DataTreeInterface dt) {
				return dt instanceof AbstractDataMatrix;
			}

		};

		add(createLeftPanel(), BorderLayout.CENTER);
		// ComboBoxRange boxes get no item list panel.
		if (!(bRGB instanceof ComboBoxRange))
			add(createRightPanel(), BorderLayout.EAST);

		synchronize(bRGB.getMatrix(), 0);
	}

	public int getIndex() {
		if (listData != null)
			return listData.getSelectedIndex();
		return selectedIndex;
	}

	public AbstractDataMatrix getMatrix() {
		return curMatrix;
	}

	@Override
	public void pageShown() {
		// A fold matrix is shown in the tree through the matrix it references, the same rule
		// synchronize uses when reloading.
		if (curMatrix instanceof FoldMatrix) {
			dataBrowser.UpdateDataTree(((FoldMatrix) curMatrix).getReferencedMatrix());
		} else {
			dataBrowser.UpdateDataTree(curMatrix);
		}
		dataBrowser.setCreated();
	}

	// ***********************************************************
	// Methods
	// ***********************************************************

	/**
	 * Sets the current matrix and selected index, updating the data tree and the list.
	 * 
	 * @param curMatrix
	 *            the matrix to show
	 * @param iIndex
	 *            the index to select in the list
	 */
	public final void synchronize(AbstractDataMatrix curMatrix, int iIndex) {
		issyncing = true;

		// Matrices judged the same, including a fold and the matrix it references, skip the tree
		// reload and list rebuild, so only the index below changes; a null matrix clears curMatrix
		// without touching the tree.
		if (!sameAsCurrentMatrix(curMatrix)) {
			this.curMatrix = curMatrix;
			if (this.curMatrix != null) {
				// logic here is used to set the correct filter, and this the
				// guess that it is a variable or a sample
				if (settingsBox.hasSecondaryItem())
					dataBrowser.setTagFilter(15);
				else
					dataBrowser.setTagFilter(plotType);

				if (listData != null)
					setCurMatrixIntoList();

				if (this.curMatrix instanceof FoldMatrix) {
					dataBrowser.ReloadDataTree(((FoldMatrix) this.curMatrix).getReferencedMatrix());
				} else {
					dataBrowser.ReloadDataTree(this.curMatrix);
				}
			}
		}

		selectedIndex = iIndex;
		// A negative index leaves the list selection as it is, and an index already selected is
		// not set again.
		if (listData != null && iIndex >= 0 && listData.getSelectedIndex() != iIndex) {
			listData.setSelectedIndex(iIndex);
		}

		issyncing = false;
	}

	// ************************************************************
	// Overridden Method(s)

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();

		if (dataBrowser != null) {
			dataBrowser.cleanUp();
			dataBrowser = null;
		}
		settingsBox = null;
		curMatrix = null;
		comboDataFilter.removeAllItems();

		if (listData != null) {
			listData.removeAll();
			vectorData.clear();
		}
	}

	// ***********************************************************
	// Panel Field variables / methods
	// ***********************************************************

	/** Creates the left panel. This is the panel with the data tree and combo box in it. */
	private final JPanel createLeftPanel() {
		// This listener exists before the constructor's first synchronize call, so it relies on
		// issyncing to ignore that reload.
		dataBrowser.addTreeSelectionListener(new MyTreeSelectionListener());
		dataBrowser.setFilterCase(true);

		JPanel leftPanel = new JPanel(new java.awt.BorderLayout());
		JPanel panelNorth = new JPanel(new GridBagLayout());

		leftPanel.setBorder(BorderFactory.createEtchedBorder());

		comboDataFilter.setPreferredSize(new Dimension(50, 21));
		// The listener is registered before the items are added below, so adding "All" to the
		// empty combo selects it and applies filter -1 as the starting state.
		comboDataFilter.addItemListener(new ComboBoxListener());
		leftPanel.add(panelNorth, BorderLayout.NORTH);

		panelNorth.add(new JLabel("Show:"),
		               new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
		                                      new Insets(0, 0, 0, 0), 0, 0));
		panelNorth.add(comboDataFilter, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
		                                                       GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 100,
		                                                       0));

		JScrollPane spLeft = new JScrollPane();
		leftPanel.add(spLeft, BorderLayout.CENTER);

		spLeft.getViewport().add(dataBrowser, null);

		comboDataFilter.addItem("All");
		comboDataFilter.addItem("DataSet");
		comboDataFilter.addItem("Models");

		return leftPanel;
	}

	/**
	 * Creates the right panel with a search field and the list of items.
	 */
	private final JPanel createRightPanel() {
		JTextField textSearch = new JTextField();
		textSearch.addKeyListener(new KeyDown());

		JPanel rightPanel = new JPanel(new BorderLayout());

		rightPanel.setBorder(BorderFactory.createEtchedBorder());
		rightPanel.setPreferredSize(new Dimension(150, 0));

		JPanel panelNorth = new JPanel(new BorderLayout());
		rightPanel.add(panelNorth, BorderLayout.NORTH);
		panelNorth.add(new JLabel("Search:"), java.awt.BorderLayout.NORTH);
		panelNorth.add(textSearch, java.awt.BorderLayout.CENTER);

		JScrollPane spRight = new JScrollPane();
		rightPanel.add(spRight, BorderLayout.CENTER);

		spRight.getViewport().add(listData, null);

		return rightPanel;
	}

	// **********************************************************************

	private int findSecondaryIndex(final String search) {
		// Case-insensitive whole-text match where the first match wins and -1 means none, e.g.
		// "age" finds "Age" but "Ag" finds nothing.
		for (int i = 0; i < vectorData.size(); i++) {
			if (search.equalsIgnoreCase(vectorData.elementAt(i)))
				return i;
		}
		return -1;
	}

	// sees if it is an similar matrix to the current
	private boolean sameAsCurrentMatrix(AbstractDataMatrix matrix) {
		// With no current matrix, only a null argument counts as the same.
		if (curMatrix == null)
			return matrix == null;

		// check if one is a fold pointing to the other
		if ((curMatrix instanceof FoldMatrix && ((FoldMatrix) curMatrix).getReferencedMatrix().equals(matrix)) ||
		    (matrix instanceof FoldMatrix && ((FoldMatrix) matrix).getReferencedMatrix().equals(curMatrix)))
			return true;

		return matrix.equals(curMatrix);
	}

	// sets current matrix into list
	private void setCurMatrixIntoList() {
		int size = 0;
		String tmp;
		int filterType = plotType;
		// Models and plot type 2 list rows (getN entries, row descriptions), plot type 1 lists
		// columns (getK entries, column descriptions); any other type leaves size 0 and an empty
		// list.
		if (curMatrix.isModel() || filterType == 2)
			size = curMatrix.getN();
		else if (filterType == 1)
			size = curMatrix.getK();

		vectorData.clear();
		for (int i = 0; i < size; i++) {
			tmp = "";
			if (curMatrix.isModel() || filterType == 2)
				tmp = curMatrix.getRowDescription(i, 0);
			else if (filterType == 1)
				tmp = curMatrix.getColumnDescription(i, 0);
			vectorData.addElement(tmp);
		}
		listData.setListData(vectorData);
		listData.setSelectedIndex(0);
	}

	// ***********************************************************
	// Event Listeners
	// ************************************************************

	/** Selects the list item matching the text typed in the search field. */
	class KeyDown extends KeyAdapter {
		@Override
		public void keyReleased(KeyEvent evt) {
			String tmp = ((JTextField) evt.getSource()).getText();
			int index = findSecondaryIndex(tmp);
			// Text with no match leaves both selectedIndex and the list selection unchanged, so
			// partial typing keeps the previous item.
			if (index >= 0) {
				selectedIndex = index;
				if (listData != null) {
					listData.setSelectedIndex(index);
				}
			}
		}
	}

	class MyTreeSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent e) {

			if (!issyncing) {
				// The cast requires the browser's tree nodes to be DefaultMutableTreeNode, with
				// the data item as user object.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
				Object o = node.getUserObject();
				if (o instanceof AbstractDataMatrix) {
					AbstractDataMatrix matrix = (AbstractDataMatrix) o;
					// Picking a different matrix resets the item index to 0; picking the same one,
					// or a fold of it, keeps the current item.
					if (!sameAsCurrentMatrix(matrix))
						synchronize(matrix, 0);
				}
			}
		}
	}

}

/*
 * Builds a wizard page that lets the user pick a data item from the project's data tree, with a
 * combo box that narrows the tree by tag. The constructor creates a DataBrowser over the GUI's
 * root node, opens it at the given or currently selected item, and lays out a label, the filter
 * combo and the scrolled browser. Combo selections go to the browser's setTagFilter. Tree
 * selections go to the owning wizard's selectDti when that wizard is an AbstractWindowWizard.
 * getSelected reads the browser's current node, and cleanUpChild detaches both listeners and drops
 * the browser and combo.
 */
package se.telsatia.map.common.wizard;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.DataBrowser;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindowWizard;

public class WizardBrowserPage extends WizardPageClass {

	private DataBrowser dataBrowser;

	/**
	 * Passes the tag type of a newly selected combo item to the browser; the deselect event fired
	 * for the previous item is ignored, so each change applies one filter.
	 */
	class ItemSelected implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				final ComboItem item = (ComboItem) event.getItem();
				final int type = item.getType();
				dataBrowser.setTagFilter(type);
			}
		}
	}

	private JComboBox comboBoxFilter = new JComboBox();

	private final TreeSelectionListener treeListener = new MyTreeSelectionListener();

	/**
	 * Forwards a tree selection to the wizard only when the node's user object is a
	 * DataTreeInterface and the wizard is an AbstractWindowWizard; any other selection is ignored.
	 */
	class MyTreeSelectionListener implements TreeSelectionListener {
		public void valueChanged(TreeSelectionEvent e) {
			final DefaultMutableTreeNode node =
					(DefaultMutableTreeNode) e.getPath().getLastPathComponent();
			final Object o = node.getUserObject();
			if (o instanceof DataTreeInterface && wizard instanceof AbstractWindowWizard) {
				((AbstractWindowWizard) wizard).selectDti((DataTreeInterface) o);
			}
		}
	}

	private final ItemListener itemListener = new ItemSelected();

	public WizardBrowserPage(final AbstractWizard wizard, final Project_GUI gui,
			final DataTreeInterface dti) {
		this(wizard, gui, dti, true);
	}

	public WizardBrowserPage(final AbstractWizard wizard, final Project_GUI gui,
			final DataTreeInterface dtiSel, final boolean enableFilter) {
		super(new GridBagLayout(), wizard);

		final AbstractDataNode root = gui.getRootNode();
		DataTreeInterface dti = dtiSel;
		// With no item passed in, the page opens at whatever the GUI currently has selected in its
		// tree.
		if (dti == null) {
			dti = gui.getSelectedTreeNode();
		}

		dataBrowser = new DataBrowser(root, false);
		dataBrowser.UpdateDataTree(dti);
		dataBrowser.setTagFilter(1); // make this adjustable?
		dataBrowser.setFilterCase(true); // filter on original type (OBS/VAR)

		dataBrowser.addTreeSelectionListener(treeListener);

		final JLabel label = new JLabel("Select data");
		label.setFont(new Font("Dialog", Font.BOLD, 12));

		comboBoxFilter.setEnabled(enableFilter);
		// The listener is added before the items, so the first addItem, which makes that item the
		// selected one, already sends its type to the browser's setTagFilter, after the fixed call
		// above.
		comboBoxFilter.addItemListener(itemListener);
		comboBoxFilter.addItem(new ComboItem("All", 15, 0));
		comboBoxFilter.addItem(
				new ComboItem("Observations", 1, 0));
		comboBoxFilter.addItem(new ComboItem("Variables", 2, 1));
		comboBoxFilter.addItem(new ComboItem("Statistics", 4, 1));

		// Preselect the filter matching the matrix type.
		if (dti instanceof AbstractDataMatrix) {
			final AbstractDataMatrix adm = (AbstractDataMatrix) dti;
			// The first matching bit wins: a matrix tag of 3 has bit 1 set and selects index 1,
			// while a tag with none of bits 1, 2 or 4 keeps the first item, "All", selected.
			if ((adm.getMatrixTag() & 1) != 0) {
				comboBoxFilter.setSelectedIndex(1);
			} else if ((adm.getMatrixTag() & 2) != 0) {
				comboBoxFilter.setSelectedIndex(2);
			} else if ((adm.getMatrixTag() & 4) != 0) {
				comboBoxFilter.setSelectedIndex(3);
			}
		}

		dataBrowser.setCreated();

		// One column of four rows: label, "Show:" caption, combo and scroll pane; only the scroll
		// pane has vertical weight, so it takes all extra height when the page grows.
		add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(10, 10, 5, 0), 0, 0));

		add(new JLabel("Show:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		add(comboBoxFilter, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 10, 0, 10), 0, 0));
		{
			final JScrollPane scrollPane = new JScrollPane();

			add(scrollPane, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(6, 10, 10, 10), 0, 0));

			scrollPane.getViewport().add(dataBrowser, null);
		}
	}

	public DataBrowser getBrowser() {
		return dataBrowser;
	}

	/**
	 * Returns null when the browser's selected node holds something other than a
	 * DataTreeInterface.
	 */
	public DataTreeInterface getSelected() {
		final Object o = dataBrowser.getSelectedNode().getUserObject();
		if (o instanceof DataTreeInterface) {
			return (DataTreeInterface) o;
		}
		return null;
	}

	public void setFilter(final byte filter) {
		dataBrowser.setFilter(filter);
	}

	public void setTagFilter(final int typeFilter) {
		dataBrowser.setTagFilter(typeFilter);
	}

	/**
	 * Reloads the tree each time the page is shown; after cleanUpChild has cleared the browser
	 * this does nothing.
	 */
	public void showPage() {
		if (dataBrowser != null) {
			dataBrowser.ReloadDataTree();
		}
	}

	/**
	 * Detaches this page's listeners before the browser is cleaned up and both fields are nulled,
	 * so neither component keeps calling back into the page.
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();

		if (dataBrowser != null) {
			dataBrowser.removeTreeSelectionListener(treeListener);
			dataBrowser.cleanUp();
			dataBrowser = null;
		}

		if (comboBoxFilter != null) {
			comboBoxFilter.removeItemListener(itemListener);
			comboBoxFilter = null;
		}
	}
}

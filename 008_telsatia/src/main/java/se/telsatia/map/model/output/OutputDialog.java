/*
 * Modal dialog for editing a model's output nodes, with one OutputPanel tab per OutputClass in the
 * model's output container. The model list holds the models collected under the model's case, or
 * under its tree parent when it has no case. Selecting another model first writes the current tabs
 * back into the current model's nodes, then rebuilds the tabs. OK writes back and closes, while
 * Close closes without writing back the tabs on screen. Tab i is paired with container node i, so
 * tabs and container must keep the same order.
 */
package se.telsatia.map.model.output;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;

public class OutputDialog extends CleanUpDialog {

	/**
	 * Blocks until the modal dialog closes, then returns true.
	 */
	public static boolean showDialog(Window wnd, AbstractModel model) {
		OutputDialog dlg = new OutputDialog(wnd, model);
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

		return true;
	}

	/**
	 * The model whose tabs are shown. It is null before the first addOutputPanels call, so that
	 * call skips the write-back.
	 */
	private AbstractModel model;

	private final Vector<AbstractModel> modelListVector = new Vector<AbstractModel>();

	/**
	 * Creates new form OutputDialog
	 */
	public OutputDialog(Window wnd, AbstractModel model) {
		super(wnd, "Model output settings");
		setModal(true);

		initComponents();

		// This runs before the list listener is attached, so the setSelectedValue call further
		// down does not trigger a second rebuild.
		addOutputPanels(model);

		setPreferredSize(new Dimension(550, 400));

		DataTreeInterface tree = model.getCase();
		if (tree == null) {
			tree = model.getTreeParent();
		}

		if (tree != null) {
			ModelManager.collectModels(tree, modelListVector);
			modelList.setListData(modelListVector);
			modelList.setSelectedValue(model, true);
		}

		// The listener is added only after the initial selection, for the reason given at the
		// addOutputPanels call.
		modelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		modelList.addListSelectionListener(e -> {
			// Acts once per finished selection change rather than on every intermediate event.
			if (!e.getValueIsAdjusting()) {
				AbstractModel mdl = modelList.getSelectedValue();
				if (mdl != null) {
					addOutputPanels(mdl);
				}

			}
		});
	}

	@Override
	protected void cleanUpChild() {

		// Releases the model reference when the dialog is cleaned up.
		model = null;
	}

	private void addOutputButtonActionPerformed(ActionEvent e) {
		// Works on the model currently shown, not necessarily the one the dialog was opened with.
		// updateOutput runs before the node is added, so the new panel starts from computed
		// values.
		OutputClass oc = new OutputClass(model, "N/A");

		oc.updateOutput();

		model.getOutputContainer().addTreeNode(oc);

		outputTabbedPane.addTab(oc.getName(), new OutputPanel(oc));

	}

	private void addOutputPanels(AbstractModel mdl) {
		// saves the old model data
		if (model != null) {
			saveOutputPanels();
		}

		model = mdl;

		// Tabs are rebuilt from scratch, in container order, so the index pairing used when saving
		// holds.
		outputTabbedPane.removeAll();

		DataContainer container = model.getOutputContainer();

		for (int i = 0; i < container.getTreeNodeCount(); i++) {
			// The cast assumes the output container holds only OutputClass nodes.
			OutputClass oc = (OutputClass) container.getTreeNodeAt(i);

			outputTabbedPane.addTab(oc.getName(), new OutputPanel(oc));
		}
	}

	private void closeButtonActionPerformed(ActionEvent e) {
		// Closes without calling saveOutputPanels. Edits already written back by a model switch
		// remain.
		cleanUp();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		bottomPanel = new JPanel();
		okButton = new JButton();
		closeButton = new JButton();
		modelListScrollPane = new JScrollPane();
		modelList = new JList<AbstractModel>();
		centerPanel = new JPanel();
		addOutputButton = new JButton();
		removeOutputButton = new JButton();
		outputTabbedPane = new JTabbedPane();
		modelListLabel = new JLabel();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());

		bottomPanel.setLayout(new GridBagLayout());

		okButton.setText("OK");
		okButton.setPreferredSize(new Dimension(81, 26));
		okButton.addActionListener(this::okButtonActionPerformed);

		GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
		gridBagConstraints_3.gridx = 0;
		gridBagConstraints_3.gridy = 2;
		gridBagConstraints_3.gridwidth = 2;
		gridBagConstraints_3.insets = new Insets(6, 12, 12, 12);
		bottomPanel.add(okButton, gridBagConstraints_3);

		closeButton.setText("Close");
		closeButton.setPreferredSize(new Dimension(81, 26));
		closeButton.addActionListener(this::closeButtonActionPerformed);

		GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
		gridBagConstraints_5.gridx = 2;
		gridBagConstraints_5.gridy = 2;
		gridBagConstraints_5.gridwidth = 2;
		gridBagConstraints_5.insets = new Insets(6, 12, 12, 12);
		bottomPanel.add(closeButton, gridBagConstraints_5);

		GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.gridx = 0;
		gridBagConstraints_1.gridy = 2;
		gridBagConstraints_1.gridwidth = 2;
		gridBagConstraints_1.fill = GridBagConstraints.HORIZONTAL;
		getContentPane().add(bottomPanel, gridBagConstraints_1);

		modelListScrollPane.setPreferredSize(new Dimension(150, 0));

		modelListScrollPane.setViewportView(modelList);

		GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
		gridBagConstraints_8.gridx = 0;
		gridBagConstraints_8.gridy = 1;
		gridBagConstraints_8.fill = GridBagConstraints.BOTH;
		gridBagConstraints_8.insets = new Insets(0, 6, 6, 6);
		getContentPane().add(modelListScrollPane, gridBagConstraints_8);

		centerPanel.setLayout(new GridBagLayout());

		// Icons are loaded as class-path resources next to Evince.
		addOutputButton.setIcon(new ImageIcon(Evince.class.getResource("gif/compplus.gif")));
		addOutputButton.setText("Add");
		addOutputButton.addActionListener(this::addOutputButtonActionPerformed);

		GridBagConstraints gridBagConstraints_4_1 = new GridBagConstraints();
		gridBagConstraints_4_1.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints_4_1.insets = new Insets(6, 6, 0, 0);
		centerPanel.add(addOutputButton, gridBagConstraints_4_1);

		removeOutputButton.setIcon(new ImageIcon(Evince.class.getResource("gif/compminus.gif")));
		removeOutputButton.setText("Remove");
		removeOutputButton.addActionListener(this::removeOutputButtonActionPerformed);

		GridBagConstraints gridBagConstraints_4_2 = new GridBagConstraints();
		gridBagConstraints_4_2.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints_4_2.insets = new Insets(6, 6, 0, 0);
		centerPanel.add(removeOutputButton, gridBagConstraints_4_2);

		GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
		gridBagConstraints_4.gridx = 0;
		gridBagConstraints_4.gridy = 1;
		gridBagConstraints_4.gridwidth = 2;
		gridBagConstraints_4.fill = GridBagConstraints.BOTH;
		gridBagConstraints_4.weightx = 1.0;
		gridBagConstraints_4.weighty = 1.0;
		gridBagConstraints_4.insets = new Insets(6, 6, 6, 6);
		centerPanel.add(outputTabbedPane, gridBagConstraints_4);

		GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.gridx = 1;
		gridBagConstraints_2.gridy = 0;
		gridBagConstraints_2.gridheight = 2;
		gridBagConstraints_2.fill = GridBagConstraints.BOTH;
		gridBagConstraints_2.weightx = 1.0;
		gridBagConstraints_2.weighty = 1.0;
		getContentPane().add(centerPanel, gridBagConstraints_2);

		modelListLabel.setFont(new Font("Tahoma", 1, 11));
		modelListLabel.setText("Choose model from list:");

		GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
		gridBagConstraints_7.gridx = 0;
		gridBagConstraints_7.gridy = 0;
		gridBagConstraints_7.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints_7.insets = new Insets(6, 6, 6, 6);
		getContentPane().add(modelListLabel, gridBagConstraints_7);

		pack();
	}

	private void okButtonActionPerformed(ActionEvent e) {
		// Writes the tabs back before cleanUp clears the dialog's model reference.
		saveOutputPanels();

		cleanUp();
	}

	private void removeOutputButtonActionPerformed(ActionEvent e) {
	}

	/**
	 * Copies each tab's settings into the container node at the same index. The project is then
	 * marked changed whenever it exists, whether or not a value actually changed.
	 */
	private void saveOutputPanels() {
		DataContainer container = model.getOutputContainer();
		// copy the panel settings into the output nodes
		for (int i = 0; i < outputTabbedPane.getTabCount(); i++) {
			OutputPanel pan = (OutputPanel) outputTabbedPane.getComponentAt(i);
			OutputClass oc = (OutputClass) container.getTreeNodeAt(i);

			pan.setModelValues(oc);
		}

		Project_GUI prj = model.getProject_GUI();
		if (prj != null) {
			prj.setProjectChanged();
		}

	}

	/**
	 * Created in initComponents before anything else in the constructor uses them.
	 */
	private JPanel bottomPanel;
	private JButton okButton;
	private JButton closeButton;
	private JScrollPane modelListScrollPane;
	private JList<AbstractModel> modelList;
	private JPanel centerPanel;
	private JButton addOutputButton;
	private JButton removeOutputButton;
	private JTabbedPane outputTabbedPane;
	private JLabel modelListLabel;
}

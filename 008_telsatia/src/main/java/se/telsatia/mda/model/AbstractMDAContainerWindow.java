/*
 * Shows a project's multivariate models in a tree table and gives a toolbar for acting on the
 * selected ones. The nested tree table model shows containers by their text. It shows models as an
 * expand marker followed by the model's own values, and shows Object[] rows as plain values.
 * Children are taken only from containers and models. The constructor builds the toolbar once, and
 * setCurrentInformation rebuilds the table and plot drop-downs and switches every button on or off
 * each time the current item changes. The lock, apply and component buttons act on every selected
 * model, not only the current one.
 */
package se.telsatia.mda.model;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTree;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.ModelTreeTableModel;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.plotgenerator.AbstractPlotInfo;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;
import se.telsatia.mda.model.info.ModelPlotInfo;

public abstract class AbstractMDAContainerWindow extends AbstractModelContainerWindow
	{
	public class AnalysTreeTableModel extends ModelTreeTableModel
		{
		public AnalysTreeTableModel(AbstractDataNode dataCont, String[] cNames)
			{
			super(dataCont, cNames);
			}

		/**
		 * For models, column 0 is a "+" or "-" marker taken from whether that row is expanded, and
		 * any exception from the tree falls back to "+". Later columns shift by one, so column 3
		 * reads the model's value 2.
		 */
		public Object getValueAt(JTree tree, Object node, int row, int column) {
			if (node instanceof DataContainer)
				return node.toString();
			if (node instanceof AbstractMDAModel) {
				if (column == 0) {
					try {
						if (tree.isExpanded(row))
							return "-";
						else
							return "+";
					} catch (Exception e) {
						return "+";
					}
				}
				return ((AbstractMDAModel) node).getValueAt(column - 1);
			}
			// For array rows, columns 0 and 1 are blank and column c shows element c-1. So column
			// 2 shows element 1, and element 0 is never shown.
			if (node instanceof Object[]) {
				if (column < 2)
					return "";
				return ((Object[]) node)[column - 1];
			}
			return "";
		}

		/**
		 * Only containers and models have children; any other node is a leaf and gets the shared
		 * empty array.
		 */
		protected Object[] getChildren(Object node) 
			{
			if (node instanceof DataContainer)
				return ((DataContainer) node).toArray();
			if (node instanceof AbstractMDAModel)
				return ((AbstractMDAModel) node).getChildren(false);
			return emptyObject;
			}
		}

	private final JFlatToggleButton lockButton;
	private final JFlatButton propagateButton;
	private final JFlatButton buttonAddOneComp;
	private final JFlatButton buttonRemoveOneComp;

	private final JFlatButtonComboBox buttonTables;
	private final JLabel labelName;
	private final JFlatButtonComboBox buttonPlots;

	/**
	 * The table and plot drop-downs start disabled and empty, because their entries depend on the
	 * current model and are filled in setCurrentInformation. The inherited save, remove and rename
	 * buttons come first on the toolbar.
	 */
	public AbstractMDAContainerWindow(String name, Case ca, String[] cNames, DataContainer dataCont)
		{
		super(name, ca, dataCont, cNames);

		lockButton = new JFlatToggleButton();
		lockButton.setToolTipText("Protect Model");
		lockButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/unlock.png")));
		lockButton.addActionListener(a -> protectModel(lockButton.isSelected()));

		propagateButton = new JFlatButton();
		propagateButton.setToolTipText("Apply DataSet Changes");
		propagateButton.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
		// The apply button turns itself off after applying, and stays off until a later selection
		// finds a model whose dataset has changed.
		propagateButton.addActionListener(a -> { applyChanges(); propagateButton.setEnabled(false); });
		propagateButton.setEnabled(false);

		buttonAddOneComp = new JFlatButton();
		buttonAddOneComp.setToolTipText("Add One Component");
		buttonAddOneComp.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif")));
		buttonAddOneComp.addActionListener(a -> changeComponent(1));

		buttonRemoveOneComp = new JFlatButton();
		buttonRemoveOneComp.setToolTipText("Remove One Component");
		buttonRemoveOneComp.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif")));
		buttonRemoveOneComp.addActionListener(a -> changeComponent(-1));

		JFlatButton buttonNew = new JFlatButton();
		buttonNew.setToolTipText("New " + getModeltype() + " Model");
		buttonNew.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/new.gif")));
		buttonNew.addActionListener(a -> createNewModel());

		buttonTables = new JFlatButtonComboBox();
		buttonTables.setToolTipText("New Table");
		buttonTables.setIcon(AbstractTable.tableIcon);
		buttonTables.setEnabled(false);

		buttonPlots = new JFlatButtonComboBox();
		buttonPlots.setToolTipText("New Plot");
		buttonPlots.setIcon(AbstractPlot.plotIcon);
		buttonPlots.setEnabled(false);
		
		labelName = new JLabel("None");
		labelName.setToolTipText(null);
		
		informationToolbar.setBackground(Color.white);
		informationToolbar.add(buttonSave, null);
		informationToolbar.add(buttonRemove, null);
		informationToolbar.add(buttonRename, null);
		informationToolbar.addSeparator();
		informationToolbar.add(lockButton);
		informationToolbar.add(propagateButton);
		informationToolbar.addSeparator();
		informationToolbar.add(buttonAddOneComp, null);
		informationToolbar.add(buttonRemoveOneComp, null);
		informationToolbar.addSeparator();
		informationToolbar.add(buttonTables, null);
		informationToolbar.addSeparator();
		informationToolbar.add(buttonPlots, null);
		
		correctTableColumnWidth();
		}

	/**
	 * Adds one entry labelled with the model type, and choosing it does the same as the New
	 * button.
	 */
	public void addToPopupMenu(JMenu menu, DataSet dataset)
		{
		AbstractAction action = new AbstractAction(getModeltype() + " Model")
			{
			public void actionPerformed(ActionEvent evt) 
				{
				createNewModel();
				}
			};
		menu.add(action);
		}
	
	public AbstractPlotInfo createModelCollectionPlots()
	{
	return new ModelPlotInfo();
	}
	
	public DataContainer getModels()
		{
		return informationContainer;
		}

	protected DataContainer createContainer(String name)
		{
		return new DataContainer(name, (byte) 1);
		}
	
	protected ModelTreeTableModel createTreeTableModel()
		{
		return new AnalysTreeTableModel(informationContainer, cNames);
		}

	/**
	 * The current item is cast to AbstractMDAModel, so any other non-null node type throws
	 * ClassCastException. A null item clears the name label and turns the buttons off.
	 */
	protected void setCurrentInformation(boolean select, DataTreeInterface aCurrentInformation)
		{
		currentInformation = aCurrentInformation;
		AbstractMDAModel model = (AbstractMDAModel)currentInformation;

		// Both drop-downs are emptied and rebuilt on every call so entries never pile up. The
		// wizard button always comes first, followed by a separator, even when no model is set.
		buttonTables.removeAll();
		JFlatButton button = new JFlatButton(AbstractTable.tableIcon);
		button.setToolTipText("Table Wizard");
		button.addActionListener(a -> {
			// The listener captures the model current at this call, so a later selection change
			// does not redirect it.
			getProject_GUI().getData_GUI().createWindowFromWizard(model, null);
		});
		buttonTables.addButton(button);
		buttonTables.addSeparator();
		
		buttonPlots.removeAll();
		button = new JFlatButton(AbstractPlot.plotIcon);
		button.setToolTipText("Plot Wizard");
		button.addActionListener(a -> {
			getProject_GUI().getPlot_GUI().createWindowFromWizard(model, null);
		});
		buttonPlots.addButton(button);
		buttonPlots.addSeparator();

		if (model == null)
			{
			labelName.setText("None");
			lockButton.setEnabled(false);
			lockButton.setSelected(false);
			propagateButton.setEnabled(false);
			buttonRemoveOneComp.setEnabled(false);
			buttonAddOneComp.setEnabled(false);
			}
		else
			{
			labelName.setText(model.toString());
			lockButton.setEnabled(true);
			lockButton.setSelected(model.isProtected());
			propagateButton.setEnabled(model.getDatasetchanged());
			buttonRemoveOneComp.setEnabled(model.canRemoveComponent());
			buttonAddOneComp.setEnabled(model.canAddComponent());

			// Each extra table info becomes a button that stores the info on itself. The listener
			// reads the info back through getSource instead of capturing it, so the same handler
			// works when the click comes from the button or from a menu item wrapping it.
			Vector<AbstractWizardInfo> v = new Vector<AbstractWizardInfo>();
			TableGeneratorWizard.addExternTables(v, model);
			for (AbstractWizardInfo info : v)
				{
				button = new JFlatButton(AbstractTable.tableIcon);
				button.setToolTipText(info.toString());
				button.setObject(info);
				button.addActionListener(a -> 
					{ 
					AbstractWizardInfo aInfo = (AbstractWizardInfo)getSource(a.getSource()).getObject();
					getProject_GUI().getData_GUI().createWindowFromWizard(model, aInfo); 
					});
				buttonTables.addButton(button);
				}

			Vector<AbstractWizardInfo> pInfos = new Vector<AbstractWizardInfo>();
			// Plot entries are built the same way as the table entries above, but open through the
			// plot GUI.
			PlotGeneratorWizard.addExternPlots(pInfos, model, null);
			for (AbstractWizardInfo info : pInfos)
				{
				button = new JFlatButton(AbstractPlot.plotIcon);
				button.setToolTipText(info.toString());
				button.setObject(info);
				button.addActionListener(a -> 
					{ 
					AbstractWizardInfo aInfo = (AbstractWizardInfo)getSource(a.getSource()).getObject();
					getProject_GUI().getPlot_GUI().createWindowFromWizard(model, aInfo); 
					});
				buttonPlots.addButton(button);
				}
			}
		// Save, remove, rename and both drop-downs are usable only while a model is current.
		buttonSave.setEnabled(model != null);
		buttonRemove.setEnabled(model != null);
		buttonRename.setEnabled(model != null);

		buttonTables.setEnabled(model != null);
		buttonPlots.setEnabled(model != null);

		// The tree table is repainted only if it already exists, so the marker column and values
		// reflect the new state.
		getWindowGui().selectedWindowUpdated(this, true);
		if (treeTable != null)
			treeTable.repaint();
		}

	
	/**
	 * Calls doUpdate(null) on every selected model, and does nothing when nothing is selected.
	 */
	private void applyChanges()
		{
		List<DataTreeInterface> models = getAllSelectedModelItems();
		if (models.isEmpty())
			return;
		for (DataTreeInterface data : models)
			{
			AbstractMDAModel model = (AbstractMDAModel)data;
			model.doUpdate(null);
			}
		}
	
	/**
	 * Posts a ComponentHistoryNode carrying +1 or -1 to each selected model through postEdit, so
	 * the change goes through that model's edit history.
	 */
	private void changeComponent(int i)
		{
		List<DataTreeInterface> models = getAllSelectedModelItems();
		if (models.isEmpty())
			return;
		for (DataTreeInterface data : models)
			{
			AbstractMDAModel model = (AbstractMDAModel)data;
			model.postEdit(new ComponentHistoryNode(model, i));
			}
		}
	
	/**
	 * Events come either from the button itself or from a CMenuItem that wraps one. Any other
	 * source throws ClassCastException.
	 */
	private JFlatButton getSource(Object obj)
		{
		if (obj instanceof JFlatButton)
			return (JFlatButton)obj;
		else
			{
			CMenuItem jmi = (CMenuItem)obj;
			return (JFlatButton)jmi.getButton();
			}
		}
	
	/**
	 * Applies the toggle's state to every selected model, although the toggle's own state is set
	 * from the current model only.
	 */
	private void protectModel(boolean set2Protect)
		{
		List<DataTreeInterface> models = getAllSelectedModelItems();
		if (models.isEmpty())
			return;
		for (DataTreeInterface data : models)
			((AbstractMDAModel)data).setProtected(set2Protect);
		}

	}

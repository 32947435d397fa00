/*
 * Builds a wizard page for shared model settings: model name, data set label, component count, an
 * include-by category, a cross-validation sub-panel and a template script. beginWizard must run
 * first, because it stores the data set the component list is computed from, picks the model
 * container, fills the categories and sets defaults from a source model. The getters then read the
 * user's choices; getNumberOfComponents and the beginWizard selection use matching index offsets.
 */
package se.telsatia.mda.model;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class CommonPanel extends WizardPageClass {
	/**
	 * Index 0 is "[AUTO]", index 1 is a separator, and index n ≥ 2 is the string n-1. Listeners
	 * are ignored, and the size is recomputed from lastDataSet on every query.
	 */
	private class ComponentBoxModel implements ComboBoxModel {
		private final ComboItem separator = new ComboItem("%SEPARATOR#", 0);
		private Object selectedItem = "[AUTO]";

		@Override
		public void addListDataListener(ListDataListener l) {
		}

		@Override
		public Object getElementAt(int index) {
			if (index == 0) {
				return "[AUTO]";
			}
			if (index == 1) {
				return separator;
			}
			return String.valueOf(index - 1);
		}

		@Override
		public Object getSelectedItem() {
			return selectedItem;
		}

		@Override
		public int getSize() {
			if (lastDataSet == null)
				return 0;
			AbstractDataMatrix mp = lastDataSet.getMatrix(0);
			// Example: a 10×4 matrix gives size 6, which is AUTO, the separator and "1" through
			// "4".
			return 2 + Math.min(mp.getN(), mp.getK());
		}

		@Override
		public void removeListDataListener(ListDataListener l) {

		}

		@Override
		public void setSelectedItem(Object anItem) {
			selectedItem = anItem;
		}
		
	}

	private final JTextField textModelName = new JTextField();
	private final JLabel dataSetLabel = new JLabel();
	private final JLabel comboBoxIncludeXByLabel = new JLabel();
	private final JComboBox comboBoxIncludeXBy = new JComboBox();
	private final JComboBoxCell comboBoxComponents = new JComboBoxCell(false);
	private DataSet lastDataSet = null;
	private String defaultModelName;
	private AbstractModelContainerWindow currentMcw;
	private final CrossvalidationPanel cvPanel;
	private final JComboBoxCell scriptComboBox = new JComboBoxCell();
	private int maxdefaultindex = 0;
	
	public CommonPanel(AbstractCVModelInfo cmi) {
		super();
		cvPanel = new CrossvalidationPanel(cmi);
		JLabel label1 = new JLabel("Model settings"); //$NON-NLS-1$
		label1.setFont(new java.awt.Font("Dialog", 1, 12)); //$NON-NLS-1$
		comboBoxComponents.setModel(new ComponentBoxModel());
		// "Default" is a plain string, so hasIncludeXBy stays false until a category column is
		// chosen.
		comboBoxIncludeXBy.addItem("Default");
		setLayout(new GridBagLayout());
		add(label1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 12, 0),
				0, 0));
		add(new JLabel("Model Name:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 18, 0, 0), 0, 0));
		add(textModelName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6,
				6, 0, 12), 0, 0));

		add(new JLabel("DataSet:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
				6, 18, 0, 0), 0, 0));
		add(dataSetLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 12), 0, 0));

		add(new JLabel("Components:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(6, 18, 0, 0), 0, 0));
		add(comboBoxComponents, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
				6, 6, 0, 12), 0, 0));

		comboBoxIncludeXByLabel.setText("Category:");
		add(comboBoxIncludeXByLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 18, 0, 0), 0, 0));
		add(comboBoxIncludeXBy, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 12), 0, 0));

		add(cvPanel, new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 0),
				0, 0));
		JLabel lblbb = new JLabel("Templates");
		lblbb.setFont(new java.awt.Font("Dialog", 1, 12));
		add(lblbb, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,new Insets(6, 6, 12, 0), 0, 0));
		add(new JLabel("Template:"), new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
				6, 18, 0, 0), 0, 0));
		add(scriptComboBox, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
				6, 6, 0, 12), 0, 0));

		add(new JLabel(""), new GridBagConstraints(0, 20, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0,
				0, 0), 0, 0)); // fyller ut
	}

	public void addEmptyClass() {
		comboBoxIncludeXBy.addItem("Empty SIMCA Model");
	}

	/**
	 * The data set and default name must be stored before setModelContainer, which uses both.
	 */
	public void beginWizard(ModelInit wp, Vector mcw, AbstractModel source) {
		lastDataSet = wp.getDataSet();
		defaultModelName = wp.getModelName();
		setModelContainer(mcw, lastDataSet);
		if (lastDataSet != null) {
			if (lastDataSet != null) {
				AbstractDataInfo di = lastDataSet.getObsDataInfo();
				if (di != null) {
					Transformations tns = di.getTransformationNode();
					int tc = tns.getColumnCount();
					for (int i = 0; i < tc; i++) {
						// Only type-4 columns of the observation transformation node are offered
						// as categories.
						if (tns.getColumnType(i) == 4) {
							comboBoxIncludeXBy.addItem(tns.getInnerColumn(i));
						}
					}
				}
			}
		}
		cvPanel.beginWizard(wp, source);

		// The returned index is used later by getScriptInfo as the settings key suffix.
		maxdefaultindex = ScriptManager.addScriptInfoComboBox(scriptComboBox, "model", wp.getModelType(), wp);

		if (source != null) {
			textModelName.setText(source.getName());
			// The +1 mirrors the -1 in getNumberOfComponents. For example, 3 components selects
			// index 4, which shows "3".
			comboBoxComponents.setSelectedIndex(source.getComponentsInt() + 1);
		}
	}

	public void excludeIncludeXBy() {
		comboBoxIncludeXByLabel.setVisible(false);
		comboBoxIncludeXBy.setVisible(false);
	}

	public AbstractModelContainerWindow getCurrentMcw() {
		return currentMcw;
	}

	public CrossvalidationPanel getCvPanel() {
		return cvPanel;
	}

	public Object getIncludeXByItem() {
		return comboBoxIncludeXBy.getSelectedItem();
	}

	/**
	 * Empty text falls back to the caller's default.
	 */
	public String getModelName(String defaultName) {
		String modelName = textModelName.getText();
		if (modelName.length() == 0)
			return defaultName;
		return modelName;
	}

	/**
	 * @return number of components
	 */
	public int getNumberOfComponents() {
		// "[AUTO]" yields -1 and the separator yields 0.
		return comboBoxComponents.getSelectedIndex() - 1;
	}

	public AbstractScriptInfo getScriptInfo(ModelInit wp) {

		if (scriptComboBox.getSelectedItem() instanceof AbstractScriptInfo) {
			AbstractScriptInfo si = (AbstractScriptInfo) scriptComboBox.getSelectedItem();
			// Stores the chosen template name under a key built from the model type and
			// maxdefaultindex. Everything in the key except the index is uppercased.
			IniManager.setScriptSettings(("SCRIPT_" + "MODEL" + "_" + wp.getModelType() + "_" + "DEFAULT" + "_").toUpperCase()+maxdefaultindex,
					si.toString());
			return si;
		}

		return null;
	}

	public boolean hasIncludeXBy() {
		// This is true only for an inner column, not for the "Default" or "Empty SIMCA Model"
		// strings.
		return (comboBoxIncludeXBy.getSelectedItem() instanceof AbstractInnerColumn);
	}

	public boolean isCrossvalidation() {
		if (cvPanel != null)
			return cvPanel.getCrossvalidationType() > 0;
		return false;
	}

	public boolean isFullCV() {
		if (cvPanel != null)
			return cvPanel.isFullCV();
		return false;
	}

	public void removeAllClass() {
		comboBoxIncludeXBy.removeAllItems();
	}

	@Override
	public void setWizard(AbstractWizard wizard) {
		super.setWizard(wizard);
		// Registers the name field with the wizard's next listener.
		wizard.addNextListener(textModelName);
	}

	@Override
	protected void cleanUpChild() {
		currentMcw = null;
		cvPanel.cleanUp();
		lastDataSet = null;
	}

	/**
	 * A null container shows "N/A". Otherwise the label shows lastDataSet if the container holds
	 * it, or else the last DataSet found. Once ds equals lastDataSet it is no longer replaced.
	 * Without any DataSet the label is left unchanged.
	 */
	private void setDataSet(DataContainer dc) {
		if (dc == null) {
			dataSetLabel.setText("N/A");
		} else {
			DataSet ds = null;
			for (int i = 0; i < dc.size(); i++) {
				if (dc.getTreeNodeAt(i) instanceof DataSet) {
					DataSet dsi = (DataSet) dc.getTreeNodeAt(i);
					if (lastDataSet == null || ds != lastDataSet) {
						ds = dsi;
					}
				}
			}
			if (ds != null) {
				dataSetLabel.setText(ds.toString());
			}
		}
	}

	/**
	 * Picks the first container whose data container is related to lastDs. The check on currentMcw
	 * means a container chosen earlier is never replaced.
	 */
	private void setModelContainer(Vector containers, DataSet lastDs) {
		for (int i = 0; i < containers.size(); i++) {
			AbstractModelContainerWindow dpw = (AbstractModelContainerWindow) containers.elementAt(i);
			DataContainer dc = dpw.getDataContainer();
			if (currentMcw == null && lastDs != null && lastDs.isRelatedTo(dc)) {
				currentMcw = dpw;
				textModelName.setText(dc.getUniqueName(defaultModelName));
				setDataSet(currentMcw.getDataSetContainer().getDsContainer());
				// Selection and focus are deferred until current event processing finishes, so
				// they act on the displayed field.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textModelName.selectAll();
						textModelName.requestFocus();
					}
				});
				break;
			}
		}
	}
}

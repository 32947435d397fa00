/*
 * Builds the wizard page where the user picks how observations are grouped before averaging: all
 * as one group, fixed-size groups, by a category column, or, when RegisterKeyManager's license
 * check passes, by row or column. The five radio buttons share one ButtonGroup with All selected
 * at start, and one item listener keeps the size field and category box enabled only while their
 * own button is selected. The transform reads getGroupType, getGroupSize and getSelectedClass to
 * copy these choices, and the category list is filled from the data set given to the constructor.
 */
package se.telsatia.map.datasetcontainer.transform.reduce;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.DataTransformSettingsPanel;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.register.RegisterKeyManager;

public class ReduceSettingsPanel extends WizardPageClass {
	class CItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            setEnabled();
        }
    }
	private final JTextFieldButtonUppDown groupSize = new JTextFieldButtonUppDown(2, Integer.MAX_VALUE, false);
	private final JRadioButton allCheckBox = new JRadioButton("All active observations as a single group");
	private final JRadioButton groupCheckBox = new JRadioButton("Groups of size");
	private final JRadioButton classCheckBox = new JRadioButton("Category");
	private final JRadioButton rowCheckBox = new JRadioButton("By row");
	private final JRadioButton columnCheckBox = new JRadioButton("By column");
	private final JComboBox comboBoxClass = new JComboBox();
	/**
	 * Read only by updateClasses to find the class columns.
	 */
	private DataSet dataSet;
	/**
	 * This constructor passes a null settings panel and data set, so the page is built without
	 * the settings panel and with an empty category list.
	 */
	public ReduceSettingsPanel() {
		this(null, null, null, null);
	}
	public ReduceSettingsPanel(DataTransformSettingsPanel dtsp, DataSet dataSet, AbstractDataInfo icb, AbstractDataInfo rICB) {
		this.dataSet = dataSet;
		if (dtsp != null) {
			dtsp.setIncludeBy(3);
		}
		jbinit(dtsp);
	}
	/**
	 * With the All option selected the whole set is one group, so 1 is returned; every other
	 * option, including category, row and column, returns the number in the size field.
	 */
	public int getGroupSize() {
		if (allCheckBox.isSelected() && !groupCheckBox.isSelected()) {
			return 1;
		}
		return (int)groupSize.getNumber();
	}
	/**
	 * Category is checked first; since the buttons are exclusive the order only matters when none
	 * is selected, and then the result is 0, the same as All.
	 */
	public byte getGroupType() {
		if (classCheckBox.isSelected()) {
			return 2;
		}
		if (groupCheckBox.isSelected()) {
			return 1;
		}
		if (rowCheckBox.isSelected()) {
			return 3;
		}
		if (columnCheckBox.isSelected()) {
			return 4;
		}
		return 0;
	}
	/**
	 * An empty selection triggers a rebuild of the list, which selects its first item if there is
	 * one; with no class columns the result is null.
	 */
	public InnerColumnClass getSelectedClass()  {
		if (comboBoxClass.getSelectedItem() == null) {
			updateClasses();
		}
		return (InnerColumnClass)comboBoxClass.getSelectedItem();
	}
	public void pageShown() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}
	/**
	 * Refills the category box from scratch, so repeated calls add no duplicates, and enables the
	 * Category button only when at least one class column was found.
	 */
	public void updateClasses() {
		comboBoxClass.removeAllItems();
		// Without a data set (none given, or after cleanUpChild) the list stays empty.
		AbstractDataInfo adi = dataSet != null ? dataSet.getObsDataInfo() : null;
		if (adi != null) {
			Transformations tree = adi.getTransformationNode();
			int n = tree.getColumnCount();
			for (int i = 0; i < n; i++) {
				// column type 4 marks a class column
				if (tree.getColumnType(i) == 4) {
					comboBoxClass.addItem(tree.getInnerColumn(i));
				}
			}
			// Prediction class columns, if the data info has any, are appended after the ordinary
			// class columns.
			PredictionClasses pi = (PredictionClasses)adi.getGroupColumnByType(11);
			if (pi != null && pi.getColumnCount() > 0) {
				for (int i = 0; i < pi.getColumnCount(); i++) {
					comboBoxClass.addItem(pi.getInnerColumn(i));
				}
			}
		}
		classCheckBox.setEnabled(comboBoxClass.getItemCount() > 0);
	}
	protected void cleanUpChild() {
		dataSet = null;
	}
    private void jbinit(DataTransformSettingsPanel dtsp) {
    	this.setLayout(new BorderLayout());
    	JPanel main = new JPanel();
    	main.setLayout(new GridBagLayout());

    	// The list is filled before any listener is attached, so adding its items fires no
    	// setEnabled calls.
    	updateClasses();

    	// Both inputs start disabled because All is the default choice below; setEnabled turns
    	// each on when its button is picked.
    	groupSize.setEnabled(false);
		comboBoxClass.setEnabled(false);

    	ButtonGroup group = new ButtonGroup();
    	group.add(groupCheckBox);
    	group.add(allCheckBox);
    	group.add(classCheckBox);
    	group.add(rowCheckBox);
    	group.add(columnCheckBox);
    	allCheckBox.setSelected(true);
    	// One shared listener serves every button and the category box; each event just recomputes
    	// which inputs are enabled.
    	CItemListener listener = new CItemListener();
        allCheckBox.addItemListener(listener);
        groupCheckBox.addItemListener(listener);
        classCheckBox.addItemListener(listener);
        comboBoxClass.addItemListener(listener);
        rowCheckBox.addItemListener(listener);
        columnCheckBox.addItemListener(listener);

    	main.setBorder(EvinceBorderFactory.createEvinceBorder("Reduce to Average Settings"));
    	JLabel jl = new JLabel("Calculate averages from");
    	main.add(jl, new GridBagConstraints(0, 0, 2, 1, 0, 0, 
    			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
    			new Insets(24, 12, 0, 6), 0, 0));

    	main.add(allCheckBox, new GridBagConstraints(0, 1, 2, 1, 0, 0, 
			    		   GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
			    		   new Insets(24, 36, 0, 24), 0, 0));
    	
    	main.add(groupCheckBox, new GridBagConstraints(0, 2, 1, 1, 0, 0, 
    			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,  
    			new Insets(24, 36, 0, 6), 0, 0));
    	main.add(groupSize, new GridBagConstraints(1, 2, 1, 1, 0, 0, 
    			GridBagConstraints.WEST, GridBagConstraints.NONE, 
    			new Insets(24, 12, 0, 24), 0, 0));
    	
    	main.add(classCheckBox, new GridBagConstraints(0, 3, 1, 1, 0, 0, 
    			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
    			new Insets(24, 36, 0, 6), 0, 0));
    	main.add(comboBoxClass, new GridBagConstraints(1, 3, 1, 1, 0, 0, 
    			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
    			new Insets(24, 12, 6, 36), 0, 0));

		// Row and column buttons are laid out only when the license check passes; otherwise they
		// stay in the button group but are never shown, so this page offers no way to pick them.
		boolean img = RegisterKeyManager.isTelsatiaLicense();
		if (img) {
            JPanel tmp = new JPanel();
            tmp.setBorder(EvinceBorderFactory.createEvinceBorder("Image Specific"));
            tmp.setLayout(new GridBagLayout());
            main.add(tmp, new GridBagConstraints(0, 5, 2, 1, 0, 0, 
	    			GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
	    			new Insets(6, 0, 0, 0), 0, 0));

            tmp.add(rowCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, 
		    			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
		    			new Insets(6, 6, 0, 6), 0, 0));
	            
	            tmp.add(columnCheckBox, new GridBagConstraints(0, 1, 1, 1, 1, 1, 
		    			GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 
		    			new Insets(6, 6, 6, 6), 0, 0));
		}
    	
        // An empty label with weight 1 in a far row takes the spare space so the controls stay
        // packed at the top left.
        main.add(new JLabel(""), new GridBagConstraints(1, 10, 1, 1, 1, 1, 
    			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
    			new Insets(0, 0, 0, 0), 0, 0));
    	if (dtsp != null) {
    		this.add(dtsp, BorderLayout.NORTH);
    	}
    	this.add(main, BorderLayout.CENTER);
    }
    private void setEnabled() {
		groupSize.setEnabled(groupCheckBox.isSelected());
		comboBoxClass.setEnabled(classCheckBox.isSelected());
    }
}

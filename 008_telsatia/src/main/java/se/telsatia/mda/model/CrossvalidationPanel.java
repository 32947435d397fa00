/*
 * Lets the user pick a cross-validation setup for a model and reports the choice back as numbers
 * and flags. The radio buttons choose Partial, Full or None, the exclusion combo picks a method,
 * and the Rounds field and Category combo are switched on or off by setEnabled to match that
 * method. Choices start from user settings in IniManager, and beginWizard then overrides them from
 * the data set and any existing CrossvalidationModel. getCrossvalidationType turns the controls
 * into a code: 0 for None, otherwise the combo position plus one. ComboListener stops the user
 * from selecting the category entry when setClasses found no category columns.
 */
package se.telsatia.mda.model;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.ComboBoxRenderer;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class CrossvalidationPanel extends CleanUpPanel {

    private final JComboBox boxCrossvalidation = new JComboBox();
    private final JComboBox boxCrossvalidationClass = new JComboBox();
    /**
     * Rounds accepts 2 up to Integer.MAX_VALUE here; beginWizard later narrows the maximum to the
     * data set's size.
     */
    private final JTextFieldButtonUppDown textGroups = new JTextFieldButtonUppDown(2, 2147483647, false);

    /**
     * This single item stands for the category-based method, so setClasses can enable or disable
     * it and ComboListener can refuse it while disabled.
     */
    private final ComboItem classButton = new ComboItem(AbstractMDAModel.CV_NAME[3], 0);
    /**
     * Set once beginWizard has applied its defaults, so that
     * getCrossvalidationType(AbstractDataMatrix) does not reset the selection afterwards.
     */
    private boolean changedCrossvalidationValue = false;
    private final JCheckBox ciCheckBox = new JCheckBox("Calculate Confidence Intervals", true);

    private final JRadioButton segmentedCVRadioButton = new JRadioButton("Partial");
    private final JRadioButton fullCVRadioButton = new JRadioButton("Full");
    private final JRadioButton noneCVRadioButton = new JRadioButton("None");

    public CrossvalidationPanel(AbstractCVModelInfo modelinfo) {
        super(new GridBagLayout());
        ButtonGroup group = new ButtonGroup();
        // A missing cvType setting is written back as "full", so later panels find a stored value.
        String value = IniManager.getUserSettings("cvType");
        if (value == null) {
            value = "full";
            IniManager.setUserSettings("cvType", "full");
        }
        // Full is preselected only for model types starting with "pls"; every other case,
        // including a stored "full" for a non-PLS model, falls back to Partial.
        if (value != null && value.equals("full") && modelinfo.getType().startsWith("pls")) {
            fullCVRadioButton.setSelected(true);
        } else {
            segmentedCVRadioButton.setSelected(true);
        }
        group.add(segmentedCVRadioButton);
        group.add(fullCVRadioButton);
        group.add(noneCVRadioButton);
        // An item listener fires on both selection and deselection, so leaving None enables the
        // controls again as well as disabling them.
        noneCVRadioButton.addItemListener(e -> {
            setEnabled();
        });
        // The loop starts at 1, so CV_NAME[0] is never offered. CV_NAME[6] is added only for
        // "pls-da" models; for the others, later names sit one combo position earlier.
        for (int i = 1; i < AbstractMDAModel.CV_NAME.length; i++) {
            if (i != 6 || (modelinfo.getType().equals("pls-da"))) {

            if (i == 3) {
                boxCrossvalidation.addItem(classButton);
            } else {
                boxCrossvalidation.addItem(AbstractMDAModel.CV_NAME[i]);
            }
            }
        }
        // JComboBox.setSelectedItem leaves the selection unchanged when the stored string matches
        // no entry, so an unknown saved value keeps the first entry.
        String tempString = IniManager.getUserSettings("cvExclusion");
        if (tempString != null) {
            boxCrossvalidation.setSelectedItem(tempString);
        } else {
            boxCrossvalidation.setSelectedIndex(0);
        }
        // The listener is created after the initial selection, so that selection becomes the item
        // it falls back to.
        boxCrossvalidation.addActionListener(new ComboListener());

        boxCrossvalidation.setRenderer(new ComboBoxRenderer());

        boxCrossvalidation.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setEnabled();
            }
        });
        // The Category combo starts disabled because the default selection is not the category
        // method.
        boxCrossvalidationClass.setEnabled(false);
        textGroups.setNumber(7);

        // Row counter for the GridBagLayout; each label and control pair shares a row and then
        // advances it.
        int y = 0;

        JLabel jLabelSettings = new JLabel("Cross-validation");
        jLabelSettings.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        add(jLabelSettings,
                new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(6, 6, 12, 0), 0, 0));

        add(new JLabel("Type:"),
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 18, 0, 0), 0, 0));

        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(segmentedCVRadioButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));
        // The Full button is only placed in the panel for "pls" types, matching the preselection
        // rule above.
        if (modelinfo != null && modelinfo.getType().startsWith("pls")) {
            panel.add(fullCVRadioButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
        }
        panel.add(noneCVRadioButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));

        add(panel, new GridBagConstraints(1, y++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

        add(new JLabel("Exclusion by:"),
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 18, 0, 0), 0, 0));

        add(boxCrossvalidation,
                new GridBagConstraints(1, y++, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 0, 12), 0, 0));

        add(new JLabel("Rounds:"),
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 18, 0, 0), 0, 0));
        add(textGroups,
                new GridBagConstraints(1, y++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(6, 6, 0, 12), 0, 0));

        add(new JLabel("Category:"),
                new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(6, 18, 0, 0), 0, 0));
        add(boxCrossvalidationClass,
                new GridBagConstraints(1, y++, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(6, 6, 0, 12), 0, 0));

        add(ciCheckBox, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

        // An empty label at row 11 with vertical weight 1.0 soaks up leftover height, so the
        // visible rows stay packed at the top.
        add(new JLabel(""),
                new GridBagConstraints(0, 11, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(0, 6, 0, 0), 0, 0));
    }

    public void beginWizard(ModelInit modelinit, AbstractModel model) {
        // Passing null as the current column lists every category column of the data set.
        setClasses(modelinit.getDataSetContainer(), null);
        ObservationInfo obsDataInfo = modelinit.getDataSet().getObsDataInfo();
        // Rounds may not exceed obsDataInfo.getActiveTrueSize(1); the default of 7 is then set
        // again within the new bounds.
        textGroups.setMinMax(2, obsDataInfo.getActiveTrueSize(1));
        textGroups.setNumber(7);

        String value = IniManager.getUserSettings("cvExclusion");

        // The order of precedence is a stored exclusion setting, then None for a LayerMatrix
        // without groups, then the first method.
        if (value != null) {
            boxCrossvalidation.setSelectedItem(value);
        } else if (modelinit.getDataSet().getOriginalMatrix() instanceof LayerMatrix && !obsDataInfo.isGroup()) {
            noneCVRadioButton.setSelected(true);
        } else {
            boxCrossvalidation.setSelectedIndex(0);
        }
        setEnabled();
        // Marks the defaults as applied, so getCrossvalidationType(AbstractDataMatrix) will keep
        // them.
        changedCrossvalidationValue = true;
        if (model instanceof CrossvalidationModel) {
            CrossvalidationModel cvModel = (CrossvalidationModel) model;
            byte cvtype = cvModel.getCrossvalidationType();
            // A stored type of 0 means no cross-validation. Any other value is turned back into a
            // combo position by subtracting one, so a stored 3 selects position 2, the category
            // entry.
            if (cvtype != 0) {
                if (cvModel.isTypeFull()) {
                    fullCVRadioButton.setSelected(true);
                } else {
                    segmentedCVRadioButton.setSelected(true);
                }
                boxCrossvalidation.setSelectedIndex(cvtype - 1);
                int nr_groups = cvModel.getNr_groups();
                textGroups.setNumber(nr_groups);
                String className = cvModel.getCvCategoryName();
                if (className != null) {
                    setCrossvalidationClass(className);
                }
            } else {
                noneCVRadioButton.setSelected(true);
            }
            ciCheckBox.setSelected(cvModel.getCI());
        }
    }

    /**
     * Matches on toString and selects the first equal item; if nothing matches, the current
     * selection stays.
     */
    private void setCrossvalidationClass(String value) {
        for (int i = 0; i < boxCrossvalidationClass.getItemCount(); i++) {
            if (boxCrossvalidationClass.getItemAt(i).toString().equals(value)) {
                boxCrossvalidationClass.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * @return true if confidence intervals should be calculated
     */
    public boolean calculateConfidenceInterval() {
        return ciCheckBox.isSelected();
    }

    public Object getCrossvalidationClass() {
        return boxCrossvalidationClass.getSelectedItem();
    }

    /**
     * For example, the category entry added for CV_NAME[3] sits at position 2 and so yields 3, the
     * value setEnabled checks to enable the Category combo.
     */
    public int getCrossvalidationType() {
        if (noneCVRadioButton.isSelected()) {
            return 0;
        } else {
            return boxCrossvalidation.getSelectedIndex() + 1;
        }
    }

    /**
     * Only when beginWizard has not run, this applies fallback defaults once: None for a
     * LayerMatrix, and the first method in any case. It then narrows the code to a byte.
     */
    public byte getCrossvalidationType(AbstractDataMatrix originalMatrix) {
        if (!changedCrossvalidationValue) {
            if (originalMatrix instanceof LayerMatrix) {
                noneCVRadioButton.setSelected(true);
            }
            boxCrossvalidation.setSelectedIndex(0);
            changedCrossvalidationValue = true;
        }
        return (byte) getCrossvalidationType();
    }

    public int getNumberGroups() {
        return (int) textGroups.getNumber();
    }

    /**
     * 
     * Does the current cross-validation choice use groups
     * 
     */
    public boolean hasGroup() {
        // Relies on setEnabled, which enables Rounds only while cross-validation is on and the
        // type is neither 3 nor 5.
        return textGroups.isEnabled();
    }

    public boolean isCI() {
        return false;
    }

    public boolean isCrossvalidation() {
        return !noneCVRadioButton.isSelected();
    }
    
    /**
     * @return true if full crossvalidation is chosen
     */
    public boolean isFullCV() {
        return fullCVRadioButton.isSelected();
    }

    public void setClasses(DataContainer dataSetContainer, InnerColumnClass currentColumn) {
        // The list is rebuilt from scratch each time, so calling it again does not duplicate
        // entries.
        boxCrossvalidationClass.removeAllItems();
        if (dataSetContainer != null) {
            // Only the first data info of the case is searched, and only columns whose type code
            // is 4 are offered; the column passed in is left out.
            AbstractDataInfo datainfo = dataSetContainer.getCase().getDataInfo(0);
            if (datainfo != null) {
                Transformations transInfo = datainfo.getTransformationNode();
                int tot = transInfo.getColumnCount();
                for (int i = 0; i < tot; i++) {
                    if (transInfo.getColumnType(i) == 4
                            && !transInfo.getInnerColumn(i).equals(currentColumn)) {
                        boxCrossvalidationClass.addItem(transInfo.getInnerColumn(i));
                    }
                }
            }
        }
        // With no qualifying columns the category entry is disabled, and ComboListener then
        // rejects it if chosen.
        classButton.setEnabled(boxCrossvalidationClass.getItemCount() > 0);
    }

    @Override
    protected void cleanUpChild() {
    }

    /**
     * Keeps the controls consistent with the current code from getCrossvalidationType. With None
     * on, all three are off. Type 3 uses only the Category combo, type 5 uses neither, and any
     * other type uses only Rounds.
     */
    private void setEnabled() {
        if (noneCVRadioButton.isSelected()) {
            boxCrossvalidation.setEnabled(false);
            textGroups.setEnabled(false);
            boxCrossvalidationClass.setEnabled(false);
        } else {
            boxCrossvalidation.setEnabled(true);
            int id = getCrossvalidationType();
            if (id == 3) {
                textGroups.setEnabled(false);
                boxCrossvalidationClass.setEnabled(true);
            } else if (id == 5) {
                textGroups.setEnabled(false);
                boxCrossvalidationClass.setEnabled(false);
            } else {
                textGroups.setEnabled(true);
                boxCrossvalidationClass.setEnabled(false);
            }
        }
    }

    /**
     * Remembers the last accepted selection so that a disabled ComboItem can be undone.
     */
    private class ComboListener implements ActionListener {
        private Object currentItem;

        public ComboListener() {
            currentItem = boxCrossvalidation.getSelectedItem();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object selectedItem = boxCrossvalidation.getSelectedItem();
            if (selectedItem instanceof ComboItem && !((ComboItem) selectedItem).isEnabled()) {
                // reset selected item
                boxCrossvalidation.setSelectedItem(currentItem);
            } else {
                currentItem = selectedItem;
            }
        }
    }

}

/*
 * Shows a modal dialog in which the user chooses how to store a model's prediction: as a new
 * prediction category built from a script template, or added to an existing category by replacing
 * one of its classes. The constructor fills the template list through the script manager and the
 * category list from the data set's prediction class column, then removes, preselects or disables
 * the second tab depending on the license and the model. Picking a category lists its class names
 * and preselects the model's replace class when present. showModel blocks until the dialog closes
 * and returns true only after Predict; the caller then reads isNewPrediction, getScriptTemplate,
 * getPredCategory and getPredClass.
 */
package se.telsatia.map.datasetcontainer.dataset;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.JDialog;

import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.register.RegisterKeyManager;

public class DataSetPredictionDialog extends JDialog
{

    //<editor-fold defaultstate="collapsed" desc="Private variables">
    private boolean modelresult = false;

    /**
     * Holds the class names of the selected category; it is cleared and refilled on every category
     * selection and shown in the class list.
     */
    private final Vector typesVector = new Vector();
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Private variables">
    private String replaceClassName = null;
    //</editor-fold>

    /**
     * Creates new form DataSetPredictionDialog
     */
    public DataSetPredictionDialog(Window owner, DataSet dataset, AbstractModel model)
    {
        // Application modality makes setVisible in showModel block until the dialog is disposed.
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);

        // Read before the category list is filled, because selecting the first added category runs
        // the handler that looks up this name.
        replaceClassName = model.getReplaceClassName();
        setTitle("Prediction dialog");
        initComponents();

        // The template list is filled under the "prediction" key, with the data set and model
        // passed along.
        ScriptManager.addScriptInfoComboBox(templateComboBoxCell, "prediction", new Object[]{dataset, model});

        // The cast assumes the group column of this type is a PredictionClasses; each inner column
        // becomes a category, and adding the first one to the empty list selects it and fills the
        // class list.
        PredictionClasses classColumn = (PredictionClasses) dataset.getObsDataInfo().getGroupColumnByType(11);
        if (classColumn != null && classColumn.getColumnCount() > 0) {
            for (int i = 0; i < classColumn.getColumnCount(); i++) {
                predCategoryComboBox.addItem((InnerColumnPredClass) classColumn.getInnerColumn(i));
            }
        }

        // Without a development license the second tab is removed, so only the new category tab is
        // left and isNewPrediction always returns true.
        if (!RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
            typeTabbedPane.removeTabAt(1);
        } else {
            // With the license and at least one category, the add tab is preselected when the
            // model has a replace model or a nonzero replace model id; with no categories the add
            // tab is disabled.
            if (predCategoryComboBox.getItemCount() > 0) {
                if (model.getReplaceModel() != null
                        || model.getReplaceModelID() != 0) {
                    typeTabbedPane.setSelectedIndex(1);
                }
            } else {
                typeTabbedPane.setEnabledAt(1, false);
            }
        }

        // The read-only description takes the panel's background colour.
        descriptionTextPane.setBackground(addPredictionPanel.getBackground());

    }
    
    /**
     * Returns null when no category is selected.
     */
    public InnerColumnPredClass getPredCategory()
    {
        return (InnerColumnPredClass) predCategoryComboBox.getSelectedItem();
    }
    
    public String getPredClass()
    {
        // Returns null when no class is selected, for example when the chosen category has no
        // classes.
        return classList.getSelectedValue();
    }
    
    public AbstractScriptInfo getScriptTemplate()
    {
        // Returns null when the selected entry is not a script info.
        if (templateComboBoxCell.getSelectedItem() instanceof AbstractScriptInfo) {
            return (AbstractScriptInfo) templateComboBoxCell.getSelectedItem();
        }
        return null;
    }
    
    /**
     * Tab 0 is the new category tab, as added in initComponents.
     */
    public boolean isNewPrediction()
    {
        return typeTabbedPane.getSelectedIndex() == 0;
    }
    
    public boolean showModel()
    {
        // The dialog is packed and centred on the screen, and setVisible blocks until it is
        // disposed; the result is true only if Predict was pressed.
        okButton.requestFocus();
        pack();

        setLocationRelativeTo(null);
        setVisible(true);

        return modelresult;
    }
    
    private void cancelButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_cancelButtonActionPerformed
    {//GEN-HEADEREND:event_cancelButtonActionPerformed
        // The result stays false, so showModel reports a cancel.
        dispose();
    }

    /**
     * Builds a tabbed pane with two tabs, new category at index 0 and add to existing at index 1,
     * above a row holding the Predict and Cancel buttons.
     */
    private void initComponents()
    {
        //GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        bottomPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        typeTabbedPane = new javax.swing.JTabbedPane();
        newPredictionPanel = new javax.swing.JPanel();
        templateLabel = new javax.swing.JLabel();
        templateComboBoxCell = new se.telsatia.map.common.swing.JComboBoxCell();
        jScrollPane2 = new javax.swing.JScrollPane();
        descriptionTextPane = new javax.swing.JTextPane();
        addPredictionPanel = new javax.swing.JPanel();
        predCategoryLabel = new javax.swing.JLabel();
        predCategoryComboBox = new javax.swing.JComboBox<>();
        classLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        classList = new javax.swing.JList<>();

        // Closing the window disposes it without setting the result, which then counts as a
        // cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        bottomPanel.setLayout(new java.awt.GridBagLayout());

        okButton.setText("Predict");
        okButton.setMinimumSize(new java.awt.Dimension(81, 26));
        okButton.setPreferredSize(new java.awt.Dimension(81, 26));
        okButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                okButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 12, 0);
        bottomPanel.add(okButton, gridBagConstraints);

        cancelButton.setText("Cancel");
        cancelButton.setMinimumSize(new java.awt.Dimension(81, 26));
        cancelButton.setPreferredSize(new java.awt.Dimension(81, 26));
        cancelButton.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 12, 12);
        bottomPanel.add(cancelButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(bottomPanel, gridBagConstraints);

        typeTabbedPane.setPreferredSize(new java.awt.Dimension(400, 300));

        newPredictionPanel.setLayout(new java.awt.GridBagLayout());

        templateLabel.setText("Select prediction template:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        newPredictionPanel.add(templateLabel, gridBagConstraints);

        // The handler is registered here, before the constructor fills the template list, so
        // selections made while filling also update the description.
        templateComboBoxCell.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                templateComboBoxCellItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 12, 12);
        newPredictionPanel.add(templateComboBoxCell, gridBagConstraints);

        jScrollPane2.setBorder(javax.swing.BorderFactory.createTitledBorder("Description"));

        descriptionTextPane.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        descriptionTextPane.setEditable(false);
        // Shown until a template selection replaces it.
        descriptionTextPane.setText("N/A");
        jScrollPane2.setViewportView(descriptionTextPane);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 12, 12);
        newPredictionPanel.add(jScrollPane2, gridBagConstraints);

        // Index 0; isNewPrediction depends on this tab being first.
        typeTabbedPane.addTab("New prediction category", newPredictionPanel);

        addPredictionPanel.setLayout(new java.awt.GridBagLayout());

        predCategoryLabel.setText("Prediction category:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        addPredictionPanel.add(predCategoryLabel, gridBagConstraints);

        // Registered before the constructor adds categories, so the first added category fills the
        // class list.
        predCategoryComboBox.addItemListener(new java.awt.event.ItemListener()
        {
            public void itemStateChanged(java.awt.event.ItemEvent evt)
            {
                predCategoryComboBoxItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 0, 12);
        addPredictionPanel.add(predCategoryComboBox, gridBagConstraints);

        classLabel.setText("Class to replace:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 12);
        addPredictionPanel.add(classLabel, gridBagConstraints);

        jScrollPane1.setViewportView(classList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 12, 12, 12);
        addPredictionPanel.add(jScrollPane1, gridBagConstraints);

        // Index 1, the tab the constructor removes, preselects or disables.
        typeTabbedPane.addTab("Add to existing prediction category", addPredictionPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(typeTabbedPane, gridBagConstraints);
        typeTabbedPane.getAccessibleContext().setAccessibleName("New prediction");

        pack();
    }//GEN-END:initComponents

    private void okButtonActionPerformed(ActionEvent evt)//GEN-FIRST:event_okButtonActionPerformed
    {//GEN-HEADEREND:event_okButtonActionPerformed
        // The result is set before dispose so showModel reads true once setVisible returns.
        modelresult = true;
        dispose();
    }
    
    private void predCategoryComboBoxItemStateChanged(ItemEvent evt)//GEN-FIRST:event_predCategoryComboBoxItemStateChanged
    {//GEN-HEADEREND:event_predCategoryComboBoxItemStateChanged
        // Deselection events are ignored, so each change of category is handled once.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            Object selectedItem = predCategoryComboBox.getSelectedItem();
            // Cleared first; an entry that is not a prediction class column leaves the list empty.
            typesVector.clear();
            if (selectedItem instanceof InnerColumnPredClass) {
                InnerColumnPredClass c1 = (InnerColumnPredClass) selectedItem;
                for (ClassSettings cur : c1.getObject()) {
                    typesVector.add(cur.getName());
                }
            }
            // With classes A, B and C and a replace class name of B, index 1 is selected; with no
            // match index 0 is selected; with no classes nothing is selected.
            classList.setListData(typesVector);
            if (!typesVector.isEmpty()) {
                if (replaceClassName != null && typesVector.contains(replaceClassName)) {
                    classList.setSelectedIndex(typesVector.indexOf(replaceClassName));
                } else {
                    classList.setSelectedIndex(0);
                }
            }
        }
    }//GEN-LAST:event_predCategoryComboBoxItemStateChanged

    private void templateComboBoxCellItemStateChanged(java.awt.event.ItemEvent evt)//GEN-FIRST:event_templateComboBoxCellItemStateChanged
    {//GEN-HEADEREND:event_templateComboBoxCellItemStateChanged
        // A selection that is not a script info clears the description.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            AbstractScriptInfo scriptTemplate = getScriptTemplate();
            if (scriptTemplate != null) {
                descriptionTextPane.setText(scriptTemplate.getScriptInfo());
            } else {
                descriptionTextPane.setText("");
            }
        }
    }//GEN-LAST:event_templateComboBoxCellItemStateChanged

    //<editor-fold defaultstate="collapsed" desc="Variables declaration">
    private javax.swing.JPanel addPredictionPanel;
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel classLabel;
    private javax.swing.JList<String> classList;
    private javax.swing.JTextPane descriptionTextPane;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JPanel newPredictionPanel;
    private javax.swing.JButton okButton;
    /**
     * Items are the inner columns of the data set's prediction class column.
     */
    private javax.swing.JComboBox<InnerColumnPredClass> predCategoryComboBox;
    private javax.swing.JLabel predCategoryLabel;
    private se.telsatia.map.common.swing.JComboBoxCell templateComboBoxCell;
    private javax.swing.JLabel templateLabel;
    private javax.swing.JTabbedPane typeTabbedPane;
    // End of variables declaration//GEN-END:variables
    //</editor-fold>

}

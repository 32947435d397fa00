/*
 * Plugs the prediction table into the table generator wizard. supportData accepts a node only when
 * it is, or belongs to, a PLSDAModel or SIMCAModel that has at least one prediction. The wizard
 * gets a prediction chooser placed before the base components, and beginWizard fills it with the
 * node's predictions. createWindow makes the chosen prediction the init's node before building a
 * PredictionTable and applying the settings, so the combo box selection decides which prediction
 * the new table shows.
 */
package se.telsatia.mda.model.PLS.predictiontable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.PredictionHelper;
import se.telsatia.mda.model.PLSDA.PLSDAModel;
import se.telsatia.mda.model.SIMCA.SIMCAModel;

public class PredictionTableInfo extends AbstractTableInfo {

    private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));
    private JPanel                  predictionPanel     = new JPanel(new GridBagLayout());
    private final JComboBox         predictionComboBox  = new JComboBox();

    @Override
    public void beginWizard(DataTreeInterface dti) {
        predictionComboBox.removeAllItems();
        PredictionHelper.addPredictionToComboBox(dti,predictionComboBox);
        // Enabled only with more than one entry, since a single prediction leaves nothing to
        // choose.
        predictionComboBox.setEnabled(predictionComboBox.getItemCount()>1);

    }
    
    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        // If the box is still empty it is filled from the init's node; should it stay empty,
        // getSelectedItem returns null and that null becomes the init's node.
        if(predictionComboBox.getItemCount() == 0) {
            PredictionHelper.addPredictionToComboBox(init.getDataTreeInterface(),predictionComboBox);
        }
        
        // The chosen prediction replaces the node in init, so the table built below is bound to it
        // rather than to the node the wizard started from.
        init.setDataTreeInterface((DataTreeInterface)predictionComboBox.getSelectedItem());
        
        super.createWindow(gui, init);

        // createTable is protected, so a subclass can override it to return its own
        // PredictionTable type.
        PredictionTable pTable = createTable((DataInit) init);

        applySettings(pTable);

        return pTable;
    }

    @Override
    public Vector<JComponent> createWizard() {
        Vector<JComponent> components = super.createWizard();
        
        predictionPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Choose prediction"));
        predictionPanel.add(new JLabel("Prediction:"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
        predictionPanel.add(predictionComboBox,        new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 12), 0, 0));
        
        // Index 0 places the prediction chooser ahead of the components from the base wizard.
        components.add(0,predictionPanel);
        
        return components;
    }

    @Override
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    @Override
    public String getWizardInfo() {
        return "This is a prediction table of the chosen prediction.";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        
        AbstractModel model = null;
        
        if(dti instanceof AbstractModel) {
            model = (AbstractModel) dti;
        } else if(dti instanceof AbstractPrediction) {
            model = ((AbstractPrediction)dti).getModel();
        }
        
        
        // A node that is neither a model nor a prediction leaves model null, which fails both
        // instanceof tests and returns false.
        if ( !((model instanceof PLSDAModel) || (model instanceof SIMCAModel))) {
            return false;
        }
        
        return PredictionHelper.getPredictions(dti).size()>0;
    }

    @Override
    public String toString() {
        return "Prediction Table";
    }

    @Override
    protected void cleanUpChild() {
        if (predictionPanel != null) {
            predictionPanel = null;
        }
        
        // The items are cleared here, so a later beginWizard or createWindow starts from an empty
        // box and refills it.
        predictionComboBox.removeAllItems();

    }

    protected PredictionTable createTable(DataInit init) {
        return   new PredictionTable(init);
    }

}

/*
 * Adds a prediction chooser to the inherited Contour 2D wizard, so the contour is drawn from the
 * data a chosen prediction was computed on and colored by prediction category. beginWizard fills
 * the combo box from the data tree, and createWizard puts the chooser panel first. createWindow
 * reads the selection and stores its model, and getScript uses that stored model to build the
 * coloring script. cleanUpChild clears both the box and the model, so getScript returns an empty
 * string unless createWindow ran with a prediction selected.
 */
package se.telsatia.image.plot.info;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.model.PredictionHelper;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.Contour2DInfo;

public class Contour2DPredictionInfo extends Contour2DInfo {

    /**
     * Set only by createWindow from the chosen prediction and reset to null in cleanUpChild;
     * getScript checks it for null before building a script.
     */
    private AbstractModel model = null;
    private final JPanel predictionPanel = new JPanel(new GridBagLayout());
    private final JComboBox predictionComboBox = new JComboBox();

    @Override
    public void beginWizard(DataTreeInterface dti) {
        super.beginWizard(dti);
        predictionComboBox.removeAllItems();
        PredictionHelper.addPredictionToComboBox(dti, predictionComboBox, Boolean.TRUE);
        // With zero or one entry there is nothing to choose between, so the box is disabled; a
        // single entry still supplies the selection.
        predictionComboBox.setEnabled(predictionComboBox.getItemCount() > 1);
    }

    @Override
    public void cleanUpChild() {
        super.cleanUpChild();
        predictionComboBox.removeAllItems();
        model = null;
    }

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI gui, AbstractInit init) {
        PlotInit plotinit = (PlotInit) init;
        // Refills an empty box, for example when a window is created after cleanUpChild cleared it
        // or without beginWizard having run.
        if (predictionComboBox.getItemCount() == 0) {
            PredictionHelper.addPredictionToComboBox(init.getDataTreeInterface(), predictionComboBox, Boolean.TRUE);
        }
        DataTreeInterface o = (DataTreeInterface) predictionComboBox.getSelectedItem();
        // A null selection or an item that is not a prediction leaves the plot on the original
        // data and leaves model unchanged.
        if (o instanceof AbstractPrediction) {
            AbstractPrediction prediction = (AbstractPrediction) o;
            model = prediction.getModel();
            // The plotted data is swapped to the prediction's X matrix before super.createWindow
            // builds the window, so this step must come first.
            plotinit.setDataTreeInterface(prediction.getDataSetMatrixToPredictInX());
        }
        return super.createWindow(gui, init);
    }

    @Override
    public Vector<JComponent> createWizard() {
        Vector<JComponent> ret = super.createWizard();
        predictionPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Choose prediction"));
        predictionPanel.add(new JLabel("Prediction:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
        predictionPanel.add(predictionComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 12), 0, 0));

        // Index 0 places the prediction panel ahead of the inherited wizard pages.
        ret.add(0, predictionPanel);
        return ret;
    }

    @Override
    public String getScript() {
        if (model != null) {
            // The model's string form is embedded in the script text; a model that prints as M1
            // gives the color label "Pred. M1".
            return "plot.setColor(\"prediction category\", \"Pred. " + model + "\");plot.addLegend(\"color\");";
        }
        return "";
    }

    @Override
    public String getWizardInfo() {
        return "Creates a Contour 2D prediction plot from the selected data."
                + " This plot shows an overview of the entire matrix in two dimensions."
                + " The color is according to prediction category and"
                + " the legend shows the class names";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        // Uses the same TRUE flag as the combo box filling, so the data is supported exactly when
        // at least one such prediction exists.
        return PredictionHelper.getPredictions(dti, Boolean.TRUE).size() > 0;
    }

    @Override
    public String toString() {
        return "Contour 2D Prediction";
    }
}

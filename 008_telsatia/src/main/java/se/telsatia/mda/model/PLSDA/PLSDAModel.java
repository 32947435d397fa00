/*
 * Extends the PLS model into a classifier for one named category, with a pair of Ypred cut-offs
 * and optional mean and standard-deviation arrays that are supplied from outside. The category
 * name and both cut-offs round-trip through SavePropertyLocal and the stream constructor under the
 * keys className, cutOffLow and cutOffHigh. The popup dialogs and modelCutoffChanged rebuild every
 * prediction node's classes through updatePLSDAclassification. The set method and the plain
 * setters only store the value.
 */
package se.telsatia.mda.model.PLSDA;

import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSpredictionNode;

public class PLSDAModel extends PLSModel {

    /**
     * Name of the class column this model discriminates; it is persisted as className and resolved
     * through getClassByName.
     */
    private String categoryName = null;

    /**
     * The defaults 0.5 and 1.5 are also the fallbacks used when a stored model lacks these
     * properties.
     */
    private double cutOffLow = 0.5;

    private double cutOffHigh = 1.5;

    /**
     * These per-class arrays are only stored and returned by the setters and getters below, so
     * they stay null until set from outside.
     */
    private double[][] meanZeroArray;

    private double[][] stdZeroArray;

    private double[][] meanOneArray;

    private double[][] stdOneArray;

    /**
     * The category name is stored after super returns, and both cut-offs keep their defaults.
     */
    public PLSDAModel(ProgressManager pm, DataSet set, int[] train, int[] test, boolean scale, String categoryName) {
        super(pm, set, train, test, scale);
        this.categoryName = categoryName;
    }

    /**
     * The keys read here must match those written by SavePropertyLocal; a missing cut-off reads as
     * 0.5 or 1.5.
     */
    public PLSDAModel(RandomInputStream rand, MapProperty properties) throws IOException {
        super(rand, properties);
        this.categoryName = properties.getPropertyStringUTF("className");
        this.cutOffLow = properties.getPropertyDouble("cutOffLow", 0.5);
        this.cutOffHigh = properties.getPropertyDouble("cutOffHigh", 1.5);
    }

    @Override
    public String getClassName() {
        return categoryName;
    }

    @Override
    public double getCutOffHigh() {
        return cutOffHigh;
    }

    @Override
    public double getCutOffLow() {
        return cutOffLow;
    }

    /**
     * The stored name is looked up on every call rather than the column being cached.
     */
    public InnerColumnClass getInnerColumnClass() {
        return getClassByName(categoryName);
    }

    public double[][] getMeanOneArray() {
        return meanOneArray;
    }

    public double[][] getMeanZeroArray() {
        return meanZeroArray;
    }

    @Override
    public String getModelName() {
        return "PLS-DA";
    }

    public double[][] getStdOneArray() {
        return stdOneArray;
    }

    public double[][] getStdZeroArray() {
        return stdZeroArray;
    }

    @Override
    public byte getTreeType() {
        return 9;
    }

    @Override
    public void SavePropertyLocal(RandomOutputStream ro) throws IOException {
        // The PLS properties are written first, then the three PLS-DA keys that the stream
        // constructor reads back.
        super.SavePropertyLocal(ro);
        ro.writePropertyStringUTF("className", this.categoryName);
        ro.writePropertyDouble("cutOffLow", this.cutOffLow);
        ro.writePropertyDouble("cutOffHigh", this.cutOffHigh);
    }

    @Override
    public void set(String name, Double value) {
        // Names are matched ignoring case, and any other name goes to PLSModel. Unlike the popup
        // actions, this only stores the value and does not rebuild classifications.
        if (name.equalsIgnoreCase("cutOffLow")) {
            this.cutOffLow = value;
        } else if (name.equalsIgnoreCase("cutOffHigh")) {
            this.cutOffHigh = value;
        } else {
            super.set(name, value);
        }
    }

    @Override
    public void setCutOffHigh(double cutOffHigh) {
        this.cutOffHigh = cutOffHigh;
    }

    @Override
    public void setCutOffLow(double cutOffLow) {
        this.cutOffLow = cutOffLow;
    }

    @Override
    public void setDcritX(double dcritX) {
        super.setDcritX(dcritX);
    }

    @Override
    protected void modelCutoffChanged() {
        // The PLS cut-off handling runs first, then the PLS-DA classes are rebuilt on top of it.
        super.modelCutoffChanged();
        updatePLSDAclassification();
    }

    public void setMeanOneArray(double[][] meanOneArray) {
        this.meanOneArray = meanOneArray;
    }

    public void setMeanZeroArray(double[][] meanZeroArray) {
        this.meanZeroArray = meanZeroArray;
    }

    public void setStdOneArray(double[][] stdOneArray) {
        this.stdOneArray = stdOneArray;
    }

    public void setStdZeroArray(double[][] stdZeroArray) {
        this.stdZeroArray = stdZeroArray;
    }

    public void updatePLSDAclassification() {
        // The raw double cast reinterprets the node list, so every prediction node is expected to
        // be a PLSpredictionNode.
        for (PLSpredictionNode pls : (List<PLSpredictionNode>) (List) getAllPredictionNodes()) {
            pls.createPredictionClasses();
        }
        // A single update event is fired after all nodes are rebuilt, not one per node.
        fireUpdatedEvent();
    }

    @Override
    protected void addModelSpecificPopupMenu(Project_GUI gui, JPopupMenu popupMenu) {
        popupMenu.addSeparator();
        CMenu modelMenu = addCommonToMenu(gui, popupMenu);
        CMenuItem minYpred = new CMenuItem(false);
        minYpred.setText("Min Ypred");
        minYpred.addActionListener(e -> {
            // The dialog is prefilled with the current cut-off. Cancel yields null and non-numeric
            // text is ignored, so the value and classes stay unchanged; entering 0.4 sets
            // cutOffLow to 0.4 and reclassifies.
            String value = (String) JOptionPane.showInputDialog(gui, "Set Minimum Ypred Cut-off:", "Minimum Ypred", JOptionPane.QUESTION_MESSAGE, null, null, NiceDataFormat.toString(cutOffLow));
            if (value != null && NiceDataFormat.isNumber(value)) {
                cutOffLow = NiceDataFormat.toNumber(value);
                updatePLSDAclassification();
            }
        });
        modelMenu.add(minYpred);
        CMenuItem maxYpred = new CMenuItem(false);
        maxYpred.setText("Max Ypred");
        maxYpred.addActionListener(e -> {
            // Same handling as the minimum item, applied to cutOffHigh.
            String value = (String) JOptionPane.showInputDialog(gui, "Set Maximum Ypred Cut-off:", "Maximum Ypred", JOptionPane.QUESTION_MESSAGE, null, null, NiceDataFormat.toString(cutOffHigh));
            if (value != null && NiceDataFormat.isNumber(value)) {
                cutOffHigh = NiceDataFormat.toNumber(value);
                updatePLSDAclassification();
            }
        });
        modelMenu.add(maxYpred);
        // The common model entries and both cut-off items sit together in one submenu, appended
        // after a separator.
        popupMenu.add(modelMenu);
    }

}

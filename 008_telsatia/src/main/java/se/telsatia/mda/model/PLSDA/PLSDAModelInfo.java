/*
 * Runs the PLS-DA creation wizard on top of the cross-validated model wizard. beginWizard fills a
 * combo with an "Included Y" entry, when matrix 2 has columns, followed by every class column of
 * the observation data. createWizard places that combo and an equal-class-size option in the
 * common panel. setModelInitFromPanel copies the choices into the ModelInit. createNewModel then
 * rewrites the variable include and X flags so that the chosen class's variables are the only
 * included non-X variables, and then builds or reuses a PLSDAModel. Data sets that already have Y
 * data are refused, and data sets without a model class are not supported.
 */
package se.telsatia.mda.model.PLSDA;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.varinfo.XYclass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.model.ModelHelper;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.mda.model.AbstractCVModelInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.ModelException;

/**
 * A wizard for building a model given a DataSet.
 * 
 */

public class PLSDAModelInfo extends AbstractCVModelInfo {

    /**
     * Items are either the string "Included Y" or InnerColumnClass objects; later code tells them
     * apart with instanceof.
     */
    private final JComboBox boxModelClass = new JComboBox<>();

    /**
     * Reset to unchecked on each beginWizard and copied into ModelInit as the equal-size flag.
     */
    private final JCheckBox equalSizeCheckBox = new JCheckBox("", false);

    @Override
    public void beginWizard(AbstractInit dti) {
        super.beginWizard(dti);
        ModelInit modelInit = (ModelInit) dti;
        DataSet set = modelInit.getDataSet();
        // Cleared first so that re-running the wizard does not duplicate entries.
        boxModelClass.removeAllItems();
        // Zero when there is no data set, which leaves out the "Included Y" entry.
        int yk = set != null ? set.getMatrix(2).getK() : 0;
        if (yk > 0) {
            boxModelClass.addItem("Included Y");
        }
        if (set != null && set.getCase() != null && set.getCase().getDataInfo(0) != null) {
            // Only a class selection retargets the cross-validation panel's classes. Selecting the
            // "Included Y" string leaves them unchanged, and nothing happens while commonPanel is
            // still null.
            boxModelClass.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    Object selectedItem = boxModelClass.getSelectedItem();
                    if (selectedItem instanceof InnerColumnClass) {
                        if (commonPanel!=null)commonPanel.getCvPanel().setClasses(modelInit.getDataSetContainer(),(InnerColumnClass) selectedItem);
                    }
                }
            });
            final AbstractDataInfo dataInfo = set.getObsDataInfo();
            final Transformations doItOnce = dataInfo.getTransformationNode();
            int cCount = doItOnce.getColumnCount();
            for (int i = 0; i < cCount; i++) {
                int columnType = doItOnce.getColumnType(i);
                // column type 4 marks a class column
                if (columnType == 4) {
                    boxModelClass.addItem(doItOnce.getInnerColumn(i));
                }
            }
        }
        // The last item is selected, so a class column is chosen over "Included Y": with the items
        // Included Y, A and B, index 2 picks B.
        if (boxModelClass.getItemCount() > 0) {
            boxModelClass.setSelectedIndex(boxModelClass.getItemCount() - 1);
        }
        equalSizeCheckBox.setSelected(false);
    }

    @Override
    public boolean checkCurrentDataSet(final DataSet selectedDataSet) {
        if (super.checkCurrentDataSet(selectedDataSet)) {
            // Refused with a warning even when the parent check passes.
            if (hasYData(selectedDataSet)) {
                JOptionPane.showMessageDialog(null, "Warning! Please exclude Y-variables not belonging to any class before calculating PLS-DA model.", "Warning",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public Vector<JComponent> createWizard() {
        // super builds commonPanel and the wizard component list returned below; the PLS-DA
        // controls go into grid rows 5 and 6 of that panel.
        super.createWizard();
        commonPanel.excludeIncludeXBy();
        commonPanel.add(new JLabel("Set Y from:"),
                new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
        commonPanel.add(boxModelClass,
                new GridBagConstraints(1, 5, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));
        JPanel otherPanel = new JPanel();
        otherPanel.setLayout(new GridBagLayout());
        otherPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Options"));
        equalSizeCheckBox.setText("Set Equal Class Size");
        otherPanel.add(equalSizeCheckBox, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 12), 0, 0));

        commonPanel.add(otherPanel, new GridBagConstraints(1, 6, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 0, 0, 12), 0, 0));
        return wizard;
    }

    @Override
    public String getType() {
        return "pls-da";
    }

    @Override
    public ImageIcon getWizardImage() {
        return null;
    }

    @Override
    public String getWizardInfo() {
        return "Create new PLS-DA Model";
    }

    @Override
    public boolean supportData(final DataTreeInterface dti) {
        if (!super.supportData(dti)) {
            return false;
        }
        DataSet set = getDataSet(dti);
        // On top of the parent checks, only data sets with a model class are accepted.
        return ModelHelper.hasModelClass(set);
    }

    @Override
    public String toString() {
        return "PLS-DA Model";
    }

    @Override
    protected AbstractMDAModel createNewModel(ProgressManager pm, ModelInit modelInit, int[] trainingSetRowIndices, int[] testSetRowIndices, int cvNumPCs, String copyOf) {
        DataSet set = modelInit.getDataSet();
        // Falls back to the first class column when the panel gave no class, for example when
        // "Included Y" was chosen; the name stays null only if the data set has no class column.
        if (modelInit.yCategoryName == null) {
            modelInit.yCategoryName = getFirstClassName(set);
        }
        if (modelInit.yCategoryName != null) {
            InnerColumnClass icc = modelInit.getClassColumn(modelInit.yCategoryName);
            // The result is used as a half-open row range of the class's variables: with {3, 6},
            // rows 3, 4 and 5 are included and cleared as X.
            int indecies[] = set.getResultMatrix().getIndecies(4, icc.toString());
            XYclass xy = (XYclass) set.getVarDataInfo().getGroupColumnByType(3);
            IncExclude ie = (IncExclude) set.getVarDataInfo().getGroupColumnByType(1);
            InnerColumnBoolean xvar = xy.getPrimaryColumn();
            InnerColumnBoolean incexc = ie.getPrimaryColumn();
            // variables of the selected class become included Y, other non-X variables are excluded
            for (int row = 0; row < xvar.getSize(); row++) {
                if (row >= indecies[0] && row < indecies[1]) {
                    incexc.setValueBool(row, true);
                    xvar.setValueBool(row, false);
                } else {
                    // Outside the range only non-X rows are excluded, and X rows keep their
                    // include state.
                    if (!xvar.getValueBool(row)) {
                        incexc.setValueBool(row, false);
                    }
                }
            }
            // Called once after all flags are written and before the model is constructed below.
            set.updateReferences();
        }
        try {
            PLSDAModel dt;
            try {
                // Starting from an existing PLSDAModel reuses it, so only the settings below
                // change. A new model gets no test rows, with scaling set to true.
                if (modelInit.getDataTreeInterface() instanceof PLSDAModel) {
                    dt = (PLSDAModel) modelInit.getDataTreeInterface();
                } else {
                    dt = new PLSDAModel(pm, set, trainingSetRowIndices, null, true, modelInit.yCategoryName);
                }
            } catch (ModelException e) {
                // A no-data failure becomes a warning dialog and a null result unless
                // rethrowExceptions is set; any other model exception is rethrown.
                if (!modelInit.rethrowExceptions && e instanceof ModelException.ModelNoDataException) {
                    // The progress is finished before the modal dialog opens.
                    pm.Finish();
                    JOptionPane.showMessageDialog(null, "All Y-variables excluded due to no variance. Not possible to calculate model.", "Error calculating model", JOptionPane.WARNING_MESSAGE);
                    return null;
                }
                throw e;
            }
            // Name, type and cross-validation are applied to reused and new models alike.
            dt.setName(modelInit.getModelName());
            dt.setType(modelInit.typeisfull);
            dt.setCrossvalidation(modelInit.crossvalidationType, modelInit.nr_groups, modelInit.cvCategoryName, modelInit.hasConfidenceInterval());
            return dt;
        } catch (Exception e) {
            // Any failure is logged and shown and null is returned, so callers must handle a null
            // model.
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
            return null;
        }
    }

    @Override
    protected int getNumberOfComponents(DataSet set) {
        // -1 means unset; a non-negative count from the panel takes priority.
        int comps = -1;
        if (commonPanel != null) {
            comps = commonPanel.getNumberOfComponents();
        }
        // fall back to the number of classes, or the number of Y variables
        if (comps < 0 && set.getOriginalMatrix() instanceof LayerMatrix) {
            Object obj = boxModelClass.getSelectedItem();
            if (obj instanceof InnerColumnClass) {
                InnerColumnClass clazz = (InnerColumnClass) obj;
                // With a class selected, the count is the size of its object list, so three
                // entries give 3 components.
                comps = clazz.getObject().size();
            } else {
                comps = set.getMatrix(2).getK();
            }
        }
        return comps;
    }

    @Override
    protected void setModelInitFromPanel(ModelInit modelInit, DataSet selectedDataSet) {
        super.setModelInitFromPanel(modelInit, selectedDataSet);
        // Only a class column sets the class and the category name. For "Included Y",
        // yCategoryName keeps its earlier value, and createNewModel may fall back to the first
        // class.
        Object obj = boxModelClass.getSelectedItem();
        if (obj instanceof InnerColumnClass) {
            InnerColumnClass clazz = (InnerColumnClass) obj;
            modelInit.setIcClass(clazz);
            modelInit.yCategoryName = clazz.toString();

        }
        modelInit.setEqualsize(equalSizeCheckBox.isSelected());
    }

    /**
     * Returns the name of the first type-4 column in transformation order, or null when there is
     * no observation data info or no such column.
     */
    private String getFirstClassName(DataSet set) {
        final AbstractDataInfo dataInfo = set.getObsDataInfo();
        if (dataInfo != null) {
            final Transformations doItOnce = dataInfo.getTransformationNode();
            int cCount = doItOnce.getColumnCount();
            for (int i = 0; i < cCount; i++) {
                int columnType = doItOnce.getColumnType(i);
                if (columnType == 4) {
                    return ((InnerColumnClass) doItOnce.getInnerColumn(i)).toString();
                }
            }
        }
        return null;
    }

}

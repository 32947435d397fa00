/*
 * Wizard entry for PLS models. checkCurrentDataSet rejects a data set that has no columns in
 * matrix 2, or that has Y variables in a class. supportData requires Y data. createWizard adds a
 * Multi/Single Y choice, which setModelInitFromPanel copies into ModelInit.singleY. createNewModel
 * reuses or builds a PLSModel and applies the name, type, random seed and cross-validation
 * settings from that ModelInit.
 */
package se.telsatia.mda.model.PLS;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.mda.model.AbstractCVModelInfo;
import se.telsatia.mda.model.AbstractMDAModel;
import se.telsatia.mda.model.ModelException;

public class PLSModelInfo extends AbstractCVModelInfo {

    /**
     * Held as a field so setModelInitFromPanel can read the choice after createWizard has built
     * it: index 0 is multi-Y and index 1 is single-Y.
     */
    private final JComboBox boxMultiSingleY = new JComboBox();

	public PLSModelInfo() {
	}

    @Override
    public boolean checkCurrentDataSet(DataSet currentDataSet) {
		if (super.checkCurrentDataSet(currentDataSet)) {
		    if (currentDataSet.getMatrix(2).getK() == 0) {
				// The error dialog is parented to the running progress window when one exists,
				// otherwise to the main frame.
				Window mainFrame = IniManager.getMainFrame();
				if (ProgressManagerImpl.getProgressManager() != null)
				    mainFrame = ProgressManagerImpl.getProgressManager().getWindow();
				JOptionPane.showConfirmDialog(mainFrame,
					"Y matrix dimension cannot be Zero", "Cannot calculate " + this, JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE, null);
				return false;
		    } else if (hasYClass(currentDataSet)) {
				JOptionPane
					.showMessageDialog(
						null,
						"Warning! Please exclude Y-variables belonging to a class before calculating PLS model.",
						"Warning", JOptionPane.WARNING_MESSAGE);
				return false;
		    } else {
				return true;
		    }
		}
		return false;
    }

    @Override
	public Vector<JComponent> createWizard() {
		super.createWizard();

		// Clearing first stops the two entries from doubling when the wizard is built again on the
		// same instance.
		boxMultiSingleY.removeAllItems();
		boxMultiSingleY.addItem("Multi Y PLS");
		boxMultiSingleY.addItem("Single Y PLS");

		// Label in column 0 and the combo spanning columns 1–2, both on grid row 5 of commonPanel.
		commonPanel.add(new JLabel("Model type:"), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		commonPanel.add(boxMultiSingleY, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));
		
		return wizard;
	}

	@Override
	public String getType() {
		return "pls";
	}

	@Override
	public ImageIcon getWizardImage() {
		return null;
	}

	@Override
	public String getWizardInfo() {
		return "Create new PLS Model";
	}

    @Override
    public boolean supportData(DataTreeInterface dti) {
	if(!super.supportData(dti))
	    return false;
	DataSet ds = getDataSet(dti);
	return ds != null && hasYData(ds);
    }
    
    @Override
    public String toString() {
	return "PLS Model";
    }

    @Override
    protected void setModelInitFromPanel(ModelInit mi, DataSet ds) {
	super.setModelInitFromPanel(mi, ds);
	// Only "Single Y PLS" (index 1) sets singleY; the other entry or no selection (-1) leaves it
	// false.
	mi.singleY = boxMultiSingleY.getSelectedIndex() == 1; 
    }

    @Override
    protected AbstractMDAModel createNewModel(ProgressManager progressManager, ModelInit mi,
	    int[] xindx, int[] yindx, int yindex, String tempModelName) {
	DataSet dataset = mi.getDataSet();
	try {
	    PLSModel model;
            // An existing PLSModel given as the tree node is reused and reconfigured instead of
            // building a new one from the index arrays.
            if (mi.getDataTreeInterface() instanceof PLSModel) {
                model = (PLSModel) mi.getDataTreeInterface();
            } else {
                model = new PLSModel(progressManager, dataset, xindx, yindx, true);
            }
            model.setConcentration(true);

            // Name precedence, last one wins: the ModelInit name, then the description of Y column
            // yindex when yindx is set, then tempModelName when xindx is set. With both arrays
            // set, the name is always tempModelName.
            String tempName = mi.getModelName();
            
            if (yindx != null)
		tempName = dataset.getMatrix(2).getColumnDescription(yindex,0);
            if (xindx != null)
                tempName = tempModelName;
            model.setName(tempName);
            model.setType(mi.typeisfull);
			model.setRandomSeed(mi.randomSeed);

            model.setCrossvalidation(mi.crossvalidationType, mi.nr_groups, mi.cvCategoryName, mi.hasConfidenceInterval());
            
            return model;
        } catch (ModelException exc) {
            if (UpdateHelper.Product.isRunningProductEvince())
                JOptionPane.showConfirmDialog(ProgressManagerImpl.getParentComponent(), exc.getMessage(), "Cannot calculate " + this, JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE, null);

            throw exc;
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
            return null;
        }
    }
}

package se.telsatia.map.datasetcontainer.transform;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;

/**
 * Class used to set up a wizard for transformations.
 */
public abstract class AbstractTransformInfo extends AbstractWizardInfo {

    /**
     * The same vector is reused and cleared by createWizard; it is set to null after cleanup.
     */
    private Vector<JComponent> wizard = new Vector<JComponent>();

    private boolean isCreated = false;

    /**
     * Whether this transformation applies to the observation space.
     * 
     * @return true if this transformation applies to the observations else
     *         false.
     */
    public abstract boolean appliesToObservations();

    public boolean appliesToObservations(DataTreeInterface tree) {
        return appliesToObservations();
    }

    /**
     * Whether this transformation applies to the variable space.
     * 
     * @return true if this transformation applies to the vairiables else
     *         false.
     */
    public abstract boolean appliesToVariables();

    public boolean appliesToVariables(DataTreeInterface tree) {
        return appliesToVariables();
    }

    public void beginWizard() {
    }

    /**
     * Called to create a transformation object for this transformationInfo.
     * 
     * @param data the main input data matrix
     * @param isObs true if this is a transformation for observations
     * @param dataInfo the dataset part for which the transformation will be
     *        applied
     * @return the new transformation
     */
    public abstract AbstractTransform createTransform(AbstractDataMatrix data, boolean isObs,
        AbstractDataInfo dataInfo);

    @Override
    public Vector<JComponent> createWizard() {
        // createWizard marks the info as created and gives back an empty page list; subclasses
        // fill it after this call.
        isCreated = true;
        wizard.removeAllElements();
        return wizard;
    }

    @Override
    public String getPath() {
        return "Transformation";
    }

    /**
     * Get the transformation type
     * 
     * @return type
     * @see AbstractTransform transformation types
     */
    public abstract AbstractTransform.Type getType();

    @Override
    public Vector<JComponent> getWizard() {
        return wizard;
    }

    @Override
    public ImageIcon getWizardImage() {
        return null;
    }

    public boolean hasPages() {
        return false;
    }

    public boolean isCreated() {
        return isCreated;
    }

    @Override
    protected void cleanUpChild() {
        // After cleanup, getWizard returns null and createWizard would throw.
        if (wizard != null) {
            wizard.removeAllElements();
            wizard = null;
        }
    }

    /**
     * Check if given string equals this name, ignoring spaces and case.
     */
    public boolean isType(String compare) {
        // Only this object's name has its spaces removed; the compared string is used as given, so
        // it must already contain no spaces to match.
        String thisName = toString();
        thisName = EvinceScriptCommands.removeSpace(thisName);
        return thisName.equalsIgnoreCase(compare);
    }
}

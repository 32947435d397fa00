package se.telsatia.map.common.wizard;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.main.extclass.AbstractInfo;

/**
 * This class plays an important part in the workflow software. Most important
 * functions are also included in the Wizard(see AbstractWizard) that connects
 * to this class.
 *
 *
 */
public abstract class AbstractWizardInfo extends AbstractInfo implements WizardInfoInterface {
    /**
     * Passes the class name to the superclass as debug info.
     */
    public AbstractWizardInfo() {
        super("AbstractWizardInfo");
    }

    /**
     * Overridden in subclasses
     */
    public abstract void beginWizard();

    public String getPath() {
        return null;
    }

    @Override
    public Vector<JComponent> getWizard() {
        return null;
    }

    /**
     * Overridden in subclasses
     *
     * @return the image used
     */
    public abstract ImageIcon getWizardImage();

    /**
     * Overridden in subclasses
     *
     * @return the info text
     */
    public abstract String getWizardInfo();
}

package se.telsatia.map.common.wizard;

import javax.swing.JPanel;

/**
 * This class is part of the wizard system.
 * <p/>
 * See AbstractWizard and AbstractWizardInfo
 *
 */
public abstract class AbstractBannerPanel extends JPanel {
    /**
     * Receives the wizard's info text to display in the banner.
     */
    public abstract void setInfoText(String wizardInfo);
}

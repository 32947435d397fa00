/*
 * Supplies the wizard step and the creation logic for adding an identifier column. createWizard
 * shows a DescriptionPanel, and createDescription later reads the name typed there, adds a column
 * to the data's description group and wraps it in a DescriptionLayer. The layer keeps the panel so
 * the new column can be filled once the layer is created.
 */
package se.telsatia.map.data;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.layer.AbstractLayer;

/**
 * Wizard info for adding a new identifier column to the data.
 */
public class DescriptionInfo extends AbstractWizardInfo
{
    public static String toStringStatic()
    {
        return "Identifier";
    }
    private Vector<JComponent> wizard = new Vector<JComponent>();
    private DescriptionPanel settingsPanel = null;
    
    @Override
	public void beginWizard()
    {
        
    }
    
    /**
     * If no wizard was built, a default panel is made, so the column takes that panel's initial
     * name "New Identifier"; the group column of type 0 must be a Description or the cast throws
     * ClassCastException.
     */
    public  AbstractLayer createDescription(AbstractDataMatrix data, boolean isScoreModel, AbstractDataInfo info) throws Exception
    {
		Description description = (Description)info.getGroupColumnByType(0);
        if(settingsPanel == null) {
            settingsPanel = new DescriptionPanel();
        }
		int index = description.addColumn(settingsPanel.getName()).getParentIndexOf();
		DescriptionLayer descLayer = new DescriptionLayer(description, index, data);
		
		descLayer.setPanel(settingsPanel);
		return descLayer;

    }

    @Override
	public Vector<JComponent> createWizard()
    {
        // Each call replaces the previous panel with a new one, so createDescription reads the
        // latest input.
        wizard.removeAllElements();
                
        settingsPanel = new DescriptionPanel();
        wizard.add(settingsPanel);
        
        return wizard;
    }

    @Override
	public ImageIcon getWizardImage()
    {
       return null;
    }

    @Override
	public String getWizardInfo()
    {
        return "Add a new identifer to the data.";
    }

   

    @Override
	public String toString()
    {
        return DescriptionInfo.toStringStatic();
    }

    @Override
	protected void cleanUpChild()
    {
        wizard = null;
        settingsPanel = null;
    }

}

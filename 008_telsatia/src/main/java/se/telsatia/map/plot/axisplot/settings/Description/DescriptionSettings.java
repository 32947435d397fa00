/*
 * Provides the description setting for one zone leaf, built around a "Show" checkbox. initSettings
 * adds a label and the checkbox on row y of the caller's grid, ticks the box when the leaf already
 * has a non-empty description, and returns 1 as the number of rows used. applySettings clears the
 * description when the box is unticked. Otherwise it lets the combo box initialise the leaf, or,
 * when there is no box, copies the leaf's value from the primary column of the axis-0 group of
 * type 0.
 */
package se.telsatia.map.plot.axisplot.settings.Description;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.AbstractSettings;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;

public class DescriptionSettings extends AbstractSettings
{
    /**
     * May be null, which switches applySettings to reading the group column directly.
     */
    private final ComboBoxDescription settingsBox;
    
    private final JCheckBox showDescription;
    
    public DescriptionSettings(ComboBoxDescription settingsBox) {
        this.showDescription = new JCheckBox("Show");
        this.settingsBox = settingsBox;
    }
    
    @Override
    public void applySettings(ZoneLeaf leaf)
    {
        if (showDescription.isSelected()) {
            
            // Without a box, the description is taken from the raw data of the layer's axis 0.
            if (settingsBox == null) {

                // Get user label descr format
                DataGroupValues groupValues =  leaf.getLayer().getDataInfoFromAxis(0).
                        getGroupColumnByType(0);

                // If the group of type 0 is missing, or the primary index is negative, the leaf's
                // description is left as it was.
                if (groupValues != null) {
                    AbstractInnerColumn column = groupValues.getPrimaryColumn();

                    int primaryIndex = leaf.getPrimaryIndex();
                    if (primaryIndex >= 0) {
                        leaf.setDescription((String) column.getValue(primaryIndex));
                    }
                }
                
            }
            else {
                settingsBox.initLeaf(leaf);
            }            
        }
        else {
            // An empty description is what initSettings later reads as not shown.
            leaf.setDescription("");
        }
    }

    @Override
    public int initSettings(JPanel centerPanel, int y, ZoneLeaf leaf)
    {
        centerPanel.add(new JLabel("Description"), 
                new GridBagConstraints(0,y,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,
                        new Insets(6,12,0,12),0,0));
       
        if (leaf.getDescription() != null && leaf.getDescription().length() > 0) {
            showDescription.setSelected(true);
        }
        else {
            showDescription.setSelected(false);
        }
        centerPanel.add(showDescription, new GridBagConstraints(1,y,1,1,1,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,new Insets(6,12,0,12),0,0));
        
        // One grid row is used, so the caller can advance y by the returned value.
        return 1;
    }

}

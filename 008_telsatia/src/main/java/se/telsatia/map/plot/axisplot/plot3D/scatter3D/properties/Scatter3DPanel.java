/*
 * Adds a titled pair of radio buttons to the 3D settings panel that choose whether the scatter
 * plot draws its points as 3D objects or as 2D objects. The constructor preselects the button that
 * matches the plot's current mode. applyChanges runs the base settings first and then writes the
 * choice back to the plot.
 */
package se.telsatia.map.plot.axisplot.plot3D.scatter3D.properties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot3D.properties.Settings3DPanel;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.FloatWindowScatter3D;

public class Scatter3DPanel extends Settings3DPanel {

  /**
   * Kept as a field because applyChanges reads its state. The 2D button needs no field, since the
   * group makes it the complement of this one.
   */
  private final JRadioButton radio3Dobjects = new JRadioButton("Use 3D objects in render");
  
    /**
     * Creates a new instance of Scatter3DPanel
     */
    public Scatter3DPanel(FloatWindowScatter3D plot) {
        super(plot);
        JPanel scatterPanel = new JPanel(new GridBagLayout());
        JRadioButton radio2Dobjects = new JRadioButton("Use 2D objects in render (for performance)");
        ButtonGroup group = new ButtonGroup();
        if(plot.renderObjectsIn3d()){
          radio3Dobjects.setSelected(true);
        }else{
          radio2Dobjects.setSelected(true);
        }
        // The group makes the buttons exclusive, so exactly one of them stays selected after the
        // if above.
        group.add(radio3Dobjects);
        group.add(radio2Dobjects);
        
        scatterPanel.setBorder(new TitledBorder("Scatter 3D"));
        scatterPanel.add(radio3Dobjects,     new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        scatterPanel.add(radio2Dobjects,     new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
        
        add(scatterPanel);
    }

    @Override
    public void applyChanges(AbstractAxisPlot plot){
      // Base settings are applied before the render mode. The cast below requires the plot passed
      // here to be a FloatWindowScatter3D.
      super.applyChanges(plot);
      
      ((FloatWindowScatter3D)plot).renderObjectsIn3d(radio3Dobjects.isSelected());
    }
}

/*
 * Shows a 3D plot's render quality as three radio buttons plus a lighting checkbox, each seeded
 * from the plot's current wireframe, flat-shade and lights state. applyChanges writes the chosen
 * values back to a plot. The shared ItemChanged listener recomputes whether the lighting checkbox
 * is usable.
 */
package se.telsatia.map.plot.axisplot.plot3D.properties;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.Contour3DLayer;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.FloatWindowContour3D;

public class Settings3DPanel extends JPanel
{
  private final JRadioButton radioLowRender = new JRadioButton();
  private final JRadioButton radioHighRender = new JRadioButton();
  private final ItemChanged itemChanged = new ItemChanged();
  private final JCheckBox checkLightning = new JCheckBox();
  private final JRadioButton radioMediumRender = new JRadioButton();


	/** Constructor, creates panel with 3D settings. */
	public Settings3DPanel(FloatWindowPlot3D wnd3D)
	{
	  // Two rows: the first holds the render settings panel, and nothing is added to the second
	  // here.
	  super(new GridLayout(2,1,5,5));
	  JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		radioLowRender.setText("Low quality render (wireframe)");
		radioLowRender.setSelected(wnd3D.isWireframe());
		radioHighRender.setText("High quality render (shading)");
		radioHighRender.setSelected(!wnd3D.isFlatShade());
		// The listener is attached only to the high-quality button; within the group, picking
		// another button deselects it and so fires this listener.
		radioHighRender.addItemListener(itemChanged);
		panel.setBorder(EvinceBorderFactory.createEvinceBorder("Render settings"));
		checkLightning.setSelected(wnd3D.lightsEnabled());
		checkLightning.setText("Enable lighting effects");
		radioMediumRender.setSelected(wnd3D.isFlatShade());
		radioMediumRender.setText("Medium quality render (flat)");
		// Buttons are selected before they join the group, and ButtonGroup.add clears a newly
		// added button that is selected when the group already has a selection. So for a plot that
		// is wireframe and not flat-shaded, low stays selected and high is cleared.
		ButtonGroup group = new ButtonGroup();
		group.add(radioLowRender);
		group.add(radioHighRender);
		group.add(radioMediumRender);

		add(panel,  null);
		panel.add(radioLowRender, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		panel.add(radioMediumRender, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		panel.add(radioHighRender, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		panel.add(checkLightning, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
              ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 30, 6, 6), 0, 0));

		// Run once by hand so the checkbox's enabled state matches the initial selection; the
		// listener never reads its event, so null is accepted.
		itemChanged.itemStateChanged(null);
	}

  /**
   * Method to apply changes to EvincePlot.
   *
   * @param dp Plot to apply changes to.
   */
	public void applyChanges(AbstractAxisPlot dp)
	{
		// Flat shading is the inverse of the high-quality choice, so picking wireframe also turns
		// flat shading on.
		if (dp instanceof FloatWindowPlot3D)
		{
			((FloatWindowPlot3D)dp).setFlatShading(!isShading());
			((FloatWindowPlot3D)dp).setWireFrame(isWireFrame());
			((FloatWindowPlot3D)dp).setLights(isLightsEnable());
		}
		// After the shading changes, contour plots ask each Contour3DLayer to refresh its colors;
		// other layer types are skipped.
		if (dp instanceof FloatWindowContour3D)
		{
			for (int i = 0; i < dp.getLayerCount(); i++)
			{
				AbstractAxisLayer layer = dp.getLayer(i);
				if (layer instanceof Contour3DLayer)
				{
        	((Contour3DLayer)layer).colorsChanged();
				}
			}
		}
	}

	private boolean isLightsEnable()
	{
		return checkLightning.isSelected();
	}

	private boolean isShading()
	{
		return radioHighRender.isSelected();
	}

	private boolean isWireFrame()
	{
		return radioLowRender.isSelected();
	}

	class ItemChanged
		implements ItemListener
	{
		/** Called when item is changed, enables or disables lights button. */
		@Override
		public void itemStateChanged(
				ItemEvent e)
		{
			// Lighting is editable for the flat and shaded modes and disabled for wireframe; its
			// selected value is kept.
			checkLightning.setEnabled(!radioLowRender.isSelected());
		}
	}
}

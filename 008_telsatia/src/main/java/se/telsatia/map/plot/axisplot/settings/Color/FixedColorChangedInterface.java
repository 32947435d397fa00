/*
 * Callback that receives a newly chosen fixed color.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import java.awt.Color;

public interface FixedColorChangedInterface {

	public void FixedColorChanged(Color color);

}

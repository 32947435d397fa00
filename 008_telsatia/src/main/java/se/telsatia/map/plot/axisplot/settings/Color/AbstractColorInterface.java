/*
 * Lets a settings object expose its continuous colour object and a matching double array.
 */
package se.telsatia.map.plot.axisplot.settings.Color;

import se.telsatia.map.common.color.ContinuousColorInterface;

public interface AbstractColorInterface {

	public ContinuousColorInterface getContinuesColor();

	public double[] getContinuesMinMax();

}

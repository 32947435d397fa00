/*
 * Unchecked exception that carries only a message.
 */
package se.telsatia.map.plot.axisplot.settings;

public class PlotOptionException extends RuntimeException {
    public PlotOptionException(String text) {
	super(text);
    }
}

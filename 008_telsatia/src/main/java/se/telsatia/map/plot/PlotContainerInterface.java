package se.telsatia.map.plot;

/**
 * Implemented by plots that a PlotContainer can show; switchTo is called with true when the plot
 * is shown and false when it is switched away.
 */
public interface PlotContainerInterface {
	/**
	 * Switch to this plot (defined in title), the active flag define if it is
	 * from the active meaning if ir has been switched to or is beeing switched
	 * away
	 *
	 * @param active
	 */
	public void switchTo(boolean active);
}

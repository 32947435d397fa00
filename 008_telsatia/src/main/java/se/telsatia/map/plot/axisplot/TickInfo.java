/*
 * A mutable pair of an axis tick position and its label; toString prints them as "pos, text".
 */
package se.telsatia.map.plot.axisplot;

public class TickInfo {
	public double pos;
	public String text;

	public TickInfo(double pos, String text) {
		super();
		this.pos = pos;
		this.text = text;
	}

	@Override
	public String toString() {
		return pos + ", " + text;
	}
}

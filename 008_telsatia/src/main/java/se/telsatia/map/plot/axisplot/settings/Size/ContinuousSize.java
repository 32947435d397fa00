/*
 * Holds a class index and a table of per-class byte sizes. The sizes start as 0, 1, 2 and so on,
 * wrapping every 128 so each value fits a signed byte; for example, entry 130 starts as 2.
 */
package se.telsatia.map.plot.axisplot.settings.Size;

public class ContinuousSize {

	private int classIndex;
	private final byte sizeArray[];

	public ContinuousSize(int nrSizes) {
		sizeArray = new byte[nrSizes];

		for (int i = 0; i < nrSizes; i++)
			sizeArray[i] = (byte) (i % 128);
	}

	public int getClassIndex() {
		return classIndex;
	}

	public int getNrSizes() {
		return sizeArray.length;
	}

	/**
	 * An index outside the table reads as size 0.
	 */
	public byte getSize(int i) {
		if (i >= 0 && i < getNrSizes())
			return sizeArray[i];

		return 0;
	}

	public void setClassIndex(int index) {
		classIndex = index;
	}

	public void setSize(int i, byte s) {
		sizeArray[i] = s;
	}
}

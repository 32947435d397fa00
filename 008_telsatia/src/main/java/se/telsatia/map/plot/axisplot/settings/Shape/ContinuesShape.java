/*
 * Holds one shape byte per position plus a class index. Positions start out as i % 128, and a read
 * outside the range returns 0 instead of throwing.
 */
package se.telsatia.map.plot.axisplot.settings.Shape;

public class ContinuesShape {
	private final byte shapeArray[];
	private int classIndex;

	public ContinuesShape(int length) {
		shapeArray = new byte[length];

		for (int i = 0; i < shapeArray.length; i++) {
			shapeArray[i] = (byte) (i % 128);
		}

	}

	public int getClassIndex() {
		return classIndex;
	}

	public int getNrShapes() {
		return shapeArray.length;
	}

	public byte getShape(int pos) {
		if (pos < 0 || pos >= getNrShapes())
			return 0;
		return shapeArray[pos];
	}

	public void setClassIndex(int index) {
		classIndex = index;
	}

	public void setShape(int pos, byte value) {
		// Unlike getShape, there is no range check here, so an out-of-range pos throws
		// ArrayIndexOutOfBoundsException.
		shapeArray[pos] = value;
	}

}

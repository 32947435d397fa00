/*
 * Converts absorbance to reflectance, 10 to the power of minus absorbance, by lookup in a table
 * with one million steps per unit, covering absorbance -1 to 10.
 */
package se.telsatia.breeze.common.util;

public class AbsorbanceToReflectance {
	
	public static final int MAXIMUM_ABSORBANCE = 10;
	private final int resolution = 1_000_000;
	private final int length = MAXIMUM_ABSORBANCE + 1;
	private final int tablesize = length * resolution;
	private final float[] expLog10table;
	private final double log10 = Math.log(10);

	public AbsorbanceToReflectance() {
		expLog10table = new float[tablesize+1];
		
		for(int i = 0; i < expLog10table.length; i++) {
			expLog10table[i] = (float) Math.exp(-((((double) i/tablesize*length)-1) * log10));
		}
		// Absorbance 10 maps to 0 here, not to 10^-10.
		expLog10table[tablesize] = 0f;
	}
	
	public float convert(float absorbance) {
		// Truncates, so absorbance 1 gives index 2,000,000 and 0.1; values below -1 or above 10
		// give an index outside the table.
		int idx = (int) ((absorbance+1) * resolution);
		float val = expLog10table[idx];
		return val;
	}
}

package se.telsatia.map.dataimport.breeze;

/**
 * This class determines the format that the binary data may come in. Data of
 * most types may be interleaved in one of three ways: BSQ (band sequential),
 * BIL (band interleaved by line), or BIP (band interleaved by pixel).
 * <p>
 * The name field of the enum is the string transcription of the particular
 * interleave format.
 *
 */
public enum Interleave {
	/**
	 * Band interleaved by line.
	 */
	BIL("BIL"),

	/**
	 * Band interleaved by pixel.
	 */
	BIP("BIP"),
	/**
	 * Band sequential.
	 */
	BSQ("BSQ"),
	
	/**
	 * Band sequential, column variant.
	 */
	BSQ_COL("BSQ_COL");

	/**
	 * String representation of the interleave format.
	 */
	String name;

	/**
	 * @param name string representation of the interleave format.
	 */
	Interleave(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Returns the stored transcription, which equals the constant's own name for every value
		// here, so BSQ_COL prints as "BSQ_COL" and the text form round-trips with valueOf.
		return name;
	}
}

package se.telsatia.map.dataimport.image.hdr;

/**
 * The Class HySpexImageImportInfo.
 */
public class HySpexImageImportInfo extends HdrImageImportInfo {

	/** The Constant hdrExtArray. */
	public static final String[] hdrExtArray = { "hyspex" };

	/** The Constant DESCRIPTION. */
	public static final String DESCRIPTION = "HySpex Files (*.hyspex)";

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	@Override
	public String getDescription() {
		// Only the description and extension differ from the parent class.
		return DESCRIPTION;
	}

	/**
	 * Gets the ext.
	 *
	 * @return the ext
	 */
	@Override
	public String[] getExt() {
		return hdrExtArray;
	}

	/**
	 * Convert name to a user presentable name.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		return "HySpex";
	}
}

/*
 * Shared byte codes and colours for the table editor: orientations of description matrices,
 * levels, kinds of cells and description vectors, merge flags, labels for the vector kinds, and a
 * colour for each kind of cell. Several codes share a value, such as ROW with HORIZONTAL and
 * COLUMN with VERTICAL, so one switch cannot list both names of a pair. Compare codes by value.
 */
package se.telsatia.map.simpletableeditor;

import java.awt.Color;

public interface CellIdentifier {

	// descrption matrices
	static final byte NONE = -1;
	static final byte HORIZONTAL = 0;
	static final byte ROW = 0;
	static final byte VERTICAL = 1;
	static final byte COLUMN = 1;
	static final byte LAYER = 2;
	static final byte INVERT_BOTH = 3;

	/**
	 * Tag values are bits: BOTH_TAG 3 equals HORIZONTAL_TAG 1 OR VERTICAL_TAG 2, so a tag can be
	 * tested with a bit mask.
	 */
	static final byte HORIZONTAL_TAG = 1;
	static final byte VERTICAL_TAG = 2;
	static final byte BOTH_TAG = 3;

	// level
	static final byte FIRST = 0;
	static final byte SECOND = 1;
	static final byte THIRD = 2;

	/**
	 * MISSING_VALUE is -2, kept apart from the -1 used by NONE and NOID.
	 */
	static final byte MISSING_VALUE = -2;
	// descriptions vectors
	static final byte NOID = -1; // hidden type
	/**
	 * Values NOID through DATADESCRIPTOR index the cdescr labels below, offset by one: CATEGORY 3
	 * reads cdescr[4], "Category", and NOID -1 reads cdescr[0], "None".
	 */
	static final byte VARID = 0; // selectable and pastable type
	static final byte OBSID = 1; // selectable and pastable type
	static final byte EXCLUDE = 2;
	static final byte CATEGORY = 3; // selectable and pastable type

	static final byte DATA = 4; // selectable
	static final byte DATASMILE = 5;
	static final byte DATADNA = 6;
	static final byte DATARNA = 7;
	static final byte DATAAA = 8;
	static final byte DATATEXT = 9;
	static final byte DATAY = 10;
	static final byte INCLUDE = 11;
	static final byte NEWDATAX = 12;
	static final byte NEWDATAY = 13;
	static final byte DATAIMAGE = 14;
	static final byte PROJECTLINK = 15;
	static final byte DATADESCRIPTOR = 16;
	static final byte SAMPLEID = 17;

	// merge options
	static final byte MERGE_NONE = 0x00;
	/**
	 * Merge options are single bits that combine with OR; MERGE_ALL is 0x07, and MERGE_ALL &
	 * MERGE_COLUMNS is non-zero, so a mask is tested with AND.
	 */
	static final byte MERGE_ROWS = 0x01;
	static final byte MERGE_COLUMNS = 0x02;
	static final byte MERGE_LAYERS = 0x04;
	static final byte MERGE_ALL = MERGE_ROWS | MERGE_COLUMNS | MERGE_LAYERS;

	// text descriptors of above matrices
	static final String[] cdescr = { 
			"None",
			"Variable Description",
			"Observation Description",
			"Excluded",
			"Category",
			"Data Cell",
			"Data Smiles",
			"Data DNA",
			"Data RNA",
			"Data Amino-Acid",
			"Data Text",
			"Data Y",
			"Include",
			"New Data X",
			"New Data Y",
			"Image",
			"Project Link",
			"Descriptor" };

	static final int MVOTHER = 1;

	static final Color colorMissing = new Color(255, 63, 63);
	static final Color colorSmile = new Color(180, 180, 250);
	static final Color colorDNA = new Color(200, 100, 100);
	static final Color colorRNA = new Color(100, 200, 100);
	static final Color colorAA = new Color(100, 100, 200);
	static final Color colorText = new Color(200, 200, 100);
	static final Color colorCategory = new Color(255, 234, 117);
	static final Color colorAddedData = new Color(234, 255, 117);
	static final Color colorData = new Color(255, 255, 255);
	static final Color colorVarId = new Color(150, 235, 170);
	static final Color colorVarIdPrimary = new Color(35, 255, 55);
	static final Color colorObsId = new Color(163, 238, 255);
	static final Color colorObsIdPrimary = new Color(53, 200, 255);
	static final Color colorDataY = new Color(255, 180, 180);
	static final Color colorDataImage = new Color(200, 100, 100);
	static final Color colorProjectLink = new Color(200, 100, 200);
	static final Color colorDescriptor = new Color(200, 100, 200);

}

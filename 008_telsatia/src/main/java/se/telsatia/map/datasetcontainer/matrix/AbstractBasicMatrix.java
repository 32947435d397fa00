/*
 * Base for matrices in the data tree, holding row and column Description nodes and the owning
 * Case, and saving and loading them as named properties. Subclasses report which axis holds
 * observations or variables through getRowType and getColumnType. setMatrixDataSetContainer uses
 * those types to fill in descriptions from the case. createMatrix picks a concrete storage class
 * from a primitive type code.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;

public abstract class AbstractBasicMatrix extends DataTreeMemoryClass implements BasicMatrixInterface, DataTypeInterface {

	/**
	 * Bit flags; ALL_TAG 15 is 1|2|4|8, ALL_INTERACTIVE_TAG 11 is 1|2|8, which leaves out
	 * STATISTIC_TAG, while NONE_TAG and REFERENCE_TAG lie outside those four bits.
	 */
	public static final int OBSERVATIONS_TAG = 1;
	public static final int VARIABLES_TAG = 2;
	public static final int STATISTIC_TAG = 4;
	public static final int COMPONENTS_TAG = 8;
	public static final int ALL_TAG = 15;
	public static final int ALL_INTERACTIVE_TAG = 11;
	public static final int NONE_TAG = 16;
	public static final int REFERENCE_TAG = 64;

	public static AbstractMVmatrix createMatrix(int n, int k, String tag, int type) {
		return createMatrix(n, k, tag, type, true);
	}

	/**
	 * The type code selects the storage: byte and short matrices receive the fill flag, float
	 * matrices do not, and TYPE_INT, TYPE_LONG, TYPE_DOUBLE or any other code fall through to the
	 * double-based MVmatrix.
	 */
	public static AbstractMVmatrix createMatrix(int n, int k, String tag, int type, boolean fill) {
		AbstractMVmatrix ret = null;

		switch (type) {
		case TYPE_BYTE:
			ret = new MVmatrixByte(n, k, fill);
			break;
		case TYPE_SHORT:
			ret = new MVmatrixShort(n, k, fill);
			break;
		case TYPE_FLOAT:
			ret = new MVmatrixFloat(n, k);
			break;
		default:
			ret = new MVmatrix(n, k);
			break;
		}
		return ret;
	}

	/**
	 * Resolves the descriptions and the case by the same property names that SavePropertyLocal
	 * writes, so the two must be kept in step.
	 */
	protected AbstractBasicMatrix(RandomInputStream istream, MapProperty p) throws IOException {
		super(istream, p);
		rowDescription = (Description) p.resolveNodeFromName(istream, "obsDesc");
		colDescription = (Description) p.resolveNodeFromName(istream, "varDesc");
		dataSetContainer = (Case) p.resolveNodeFromName(istream, "dsc");
		image = p.getPropertyBoolean("img", false);
	}

	protected AbstractBasicMatrix(String tag) {
		super(tag);
	}

	@Override
	public Description getColumnDescription() {
		return colDescription;
	}

	public int getColumnDescriptionCount() {
		if (colDescription == null) {
			return 0;
		}
		return colDescription.getColumnCount();
	}

	/**
	 * Falls back to "ID " plus the index, such as "ID 3", when no column description is set.
	 */
	public String getColumnDescriptionTitle(int index) {
		if (colDescription != null) {
			return colDescription.getColumnName(index);
		}
		return "ID " + index;
	}

	public abstract int getColumnType();

	public abstract AbstractDataInfo getDataInfo(int index);

	public abstract int getMatrixTag();

	/**
	 * Defaults to TYPE_DOUBLE.
	 */
	public int getPrimitiveDataType() {
		return TYPE_DOUBLE;
	}

	@Override
	public Description getRowDescription() {
		return rowDescription;
	}

	public int getRowDescriptionCount() {
		if (rowDescription == null) {
			return 0;
		}
		return rowDescription.getColumnCount();
	}

	/**
	 * Falls back to "ID " plus the index when no row description is set.
	 */
	public String getRowDescriptionTitle(int index) {
		if (rowDescription != null) {
			return rowDescription.getColumnName(index);
		}
		return "ID " + index;
	}

	public abstract int getRowType();

	public boolean hasConfidenceInterval() {
		return false;
	}


	public boolean isImage() {
		return image;
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream ostream) throws IOException {
		super.SavePropertyLocal(ostream);

		ostream.writePropertyNode("obsDesc", rowDescription);
		ostream.writePropertyNode("varDesc", colDescription);
		ostream.writePropertyNode("dsc", dataSetContainer);
		ostream.writePropertyBoolean("img", image);
	}

	public void setColumnDescription(Description colDescription) {
		this.colDescription = colDescription;
		// Adds the description as a child tree node only when it has neither an ID nor a tree
		// parent, so a description already placed in the tree is not added a second time.
		if ((colDescription != null) && (colDescription.getID() == null) && (colDescription.getTreeParent() == null)) {
			addTreeNode(colDescription);
		}
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	/**
	 * Derives descriptions from the case only when both are still null; an axis of
	 * OBSERVATIONS_TAG takes data group (0, 0), an axis of VARIABLES_TAG takes group (1, 0), and
	 * any other type leaves that side null.
	 */
	public void setMatrixDataSetContainer(Case dsc) {
		this.dataSetContainer = dsc;
		if ((dsc != null) && (rowDescription == null) && (colDescription == null)) {
			if (getRowType() == OBSERVATIONS_TAG) {
				rowDescription = (Description) dsc.getDataGroup(0, 0);
			} else if (getRowType() == VARIABLES_TAG) {
				rowDescription = (Description) dsc.getDataGroup(1, 0);
			}
			if (getColumnType() == OBSERVATIONS_TAG) {
				colDescription = (Description) dsc.getDataGroup(0, 0);
			} else if (getColumnType() == VARIABLES_TAG) {
				colDescription = (Description) dsc.getDataGroup(1, 0);
			}
		}
	}

	public void setRowDescription(Description rowDescription) {
		this.rowDescription = rowDescription;
		// Same attachment rule as setColumnDescription: only a description with no ID and no tree
		// parent becomes a child node.
		if ((rowDescription != null) && (rowDescription.getID() == null) && (rowDescription.getTreeParent() == null)) {
			addTreeNode(rowDescription);
		}
	}

	public void setRowDescriptionTitle(int index, String name) {
		// No-op when no row description is set.
		if (rowDescription != null) {
			rowDescription.setColumnName(index, name);
		}
	}

	@Override
	protected void cleanUpChild() {
		// Drops the description and case references after the superclass cleanup.
		super.cleanUpChild();
		rowDescription = null;
		colDescription = null;
		dataSetContainer = null;
	}


	protected Description rowDescription;
	protected Description colDescription;

	protected Case dataSetContainer;
	private boolean image = false;

}

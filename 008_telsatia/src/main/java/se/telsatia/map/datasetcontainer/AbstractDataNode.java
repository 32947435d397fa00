/*
 * Defines the shared base for data-tree nodes on top of DataTreeClass, with the byte codes that
 * identify each kind of container and class node. Nodes are built either from a stream with its
 * properties or from a bare name, and the defaults here (type -1, node type 0, non-leaf, nothing
 * saved locally) hold until a subclass overrides them.
 */
package se.telsatia.map.datasetcontainer;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;

public abstract class AbstractDataNode extends DataTreeClass {

	public static final byte PROJECT_ROOT = -3;
	public static final byte CASE_CONTAINER = -2;
	public static final byte REDIRECT_CONTAINER = -1;
	public static final byte DATASET_CONTAINER = 0;
	public static final byte MODEL_CONTAINER = 1;
	public static final byte TRANSFORMATION_CONTAINER = 2;
	public static final byte PREDICTION_CONTAINER = 3;
	public static final byte DATA_CONTAINER = 4;
	public static final byte PLOT_CONTAINER = 5;
	public static final byte MATRIX_CONTAINER = 6;
	public static final byte DATABASE_CONTAINER = 7;
	public static final byte RESOURCE_CONTAINER = 8;
	public static final byte DATASET_CLASS = 9;
	public static final byte MODEL_CLASS = 10;
	public static final byte DATA_CLASS = 11;
	public static final byte PLOT_CLASS = 12;
	public static final byte EXTERNAL_PREDICTION_CONTAINER = 13;
	public static final byte INTERNAL_PREDICTION_CONTAINER = 14;
	public static final byte STATISTIC_CONTAINER = 15;
	public static final byte CALCULATED_DATA_CONTAINER = 16;

	public AbstractDataNode(RandomInputStream ris, MapProperty provProp) throws IOException {
		super(ris, provProp);
	}

	public AbstractDataNode(String name) {
		super(name);
	}

	protected void cleanUpChild() {
		super.cleanUpChild();
	}

	@Override
	public boolean equals(Object dp) {
		if ((dp instanceof AbstractDataNode) && super.equals(dp)) {
			if ((((AbstractDataNode) dp).getID() != null) && (getID() != null)) {
				return ((AbstractDataNode) dp).getID().intValue() == getID()
						.intValue();
			}
			// Reached when either ID is null, so the earlier super.equals result stands.
			return super.equals(dp);
		}
		return false;
	}

	public byte getNodeType() {
		return 0;
	}

	public byte getType() {
		return -1;
	}

	public boolean isLeaf() {
		return false;
	}

	/**
	 * Adds no properties of its own, so subclasses calling super here write nothing extra.
	 */
	protected void SavePropertyLocal(RandomOutputStream ros) throws IOException {
		// Do nothing
	}

}

/*
 * A named tree container whose byte type, taken from the AbstractDataNode codes, drives its paint
 * style, visibility and saved properties. Adding, inserting or removing children goes through
 * DataTreeClass and then raises a DataTreeEvent: 1 for add, 3 for insert, 2 for remove. The type
 * is written as "ctype" on save and read back by the stream constructor.
 */
package se.telsatia.map.datasetcontainer;

import java.io.IOException;

import javax.swing.ImageIcon;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;

public class DataContainer extends AbstractDataNode {

	/**
	 * Indexed by container type; its 15 entries cover types 0 to 14.
	 */
	private static final byte[] painttype = new byte[] { 1, 3, 2, -1, 9, 6,
			-1, -1, -1, -1, -1, -1, -1, 15, 15 };

	private final byte type;

	public DataContainer(RandomInputStream ris, MapProperty provProp)
			throws IOException {
		super(ris, provProp);
		// Stored name "Matrixs" is loaded as "Matrices".
		if ("Matrixs".equals(name)) {
			name = "Matrices";
		}
		// DATASET_CONTAINER is passed as the fallback for the "ctype" property.
		type = provProp.getPropertyByte("ctype", AbstractDataNode.DATASET_CONTAINER);
	}

	public DataContainer(String name, byte ctype) {
		super(name);
		type = ctype;
	}

	public DataContainer(String name, byte ctype, boolean filterCalculation) {
		this(name, ctype);
		// With false, the children are kept out of calculation.
		if (!filterCalculation) {
			excludeChildrenFromCalculation();
		}
	}

	@Override
	public void addShortcut(DataTreeInterface s) {
		if (s != null) {
			super.addShortcut(s);
			triggerPropertyEvent(s, (byte) 1);
		}
	}

	public void addTreeNode(DataTreeInterface newnode) {
		super.addTreeNode(newnode);
		triggerPropertyEvent(newnode, (byte) 1);
	}

	public void addTreeNode(DataTreeInterface newnode, DataTreeInterface after) {
		super.addTreeNode(newnode, after);
		triggerPropertyEvent(newnode, (byte) 1);
	}

	public ImageIcon getIcon(byte shiftDown) {
		return new ImageIcon(Main_GUI.class.getResource("gif/datacontainer.png"));
	}

	public String getInformation() {
		return "";
	}

	public int getPainttype() {
		// Types outside 0 to 14 give -1, e.g. CASE_CONTAINER (-2) or STATISTIC_CONTAINER (15).
		if ((type >= 0) && (type < painttype.length)) {
			return (painttype[type]);
		}
		return -1;
	}

	public byte getTreeType() {
		return 2;
	}

	@Override
	public byte getType() {
		return type;
	}

	public void insertTreeNode(DataTreeInterface newnode) {
		super.insertTreeNode(newnode);
		triggerPropertyEvent(newnode, (byte) 3);
	}

	@Override
	public boolean isVisibleInTree() {
		switch(type) {
			case AbstractDataNode.MODEL_CONTAINER:
				return false;
			case AbstractDataNode.INTERNAL_PREDICTION_CONTAINER:
			case AbstractDataNode.EXTERNAL_PREDICTION_CONTAINER:
			case AbstractDataNode.STATISTIC_CONTAINER:
			case AbstractDataNode.CALCULATED_DATA_CONTAINER:
				// Because of &&, cleaned children are pruned only when the base check passes.
				return super.isVisibleInTree() && hasNotCleanedChildren();
			default:
				return super.isVisibleInTree();
		}
	}

	public boolean removeTreeNode(DataTreeInterface dti) {
		if (super.removeTreeNode(dti)) {
			triggerPropertyEvent(dti, (byte) 2);
			return true;
		}
		return false;
	}

	public void removeTreeNodeAt(int index) {
		super.removeTreeNodeAt(index);
		// The source passed is this container, not the removed child.
		triggerPropertyEvent(this, (byte) 2);
	}

	
	
	public void SavePropertyLocal(RandomOutputStream ros) throws IOException {
		super.SavePropertyLocal(ros);
		// Written so the stream constructor restores the same type.
		ros.writePropertyByte("ctype", type);
	}
	
	private boolean hasNotCleanedChildren() {
		DataTreeInterface dti;
		// Walks backwards so removing index i leaves the unvisited lower indices unchanged;
		// cleaned children are removed (each firing a remove event) until the first uncleaned one
		// returns true.
		for (int i = getTreeNodeCount() - 1; i>=0; i--) {
			dti = getTreeNodeAt(i);
			if (!dti.isCleaned()) {
				return true;
			}
			removeTreeNodeAt(i);
		}
		return false;
	}
	
	private void triggerPropertyEvent(DataTreeInterface dti, byte type) {
		// Events are suppressed for redirect containers and whenever Project_GUI.getMode() is not
		// 0.
		if ((this.type != AbstractDataNode.REDIRECT_CONTAINER)
				&& (Project_GUI.getMode() == 0)) {
			triggerPropertyEvent(new DataTreeEvent(this, dti, type));
		}
	}
}

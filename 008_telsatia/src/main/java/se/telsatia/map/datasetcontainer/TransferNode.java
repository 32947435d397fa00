package se.telsatia.map.datasetcontainer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.Serializable;

/**
 * A data tree node dragged within the program; it carries the ID of the node, which the drop
 * target looks up in its data tree manager.
 */
public class TransferNode implements Transferable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A JVM-local flavor: the drop gets this same object, so it only works within one program. If
	 * the class cannot be loaded, class initialisation fails.
	 */
	public static final DataFlavor INFO_FLAVOR = createFlavor();

	private final Integer nodeID;

	public TransferNode(Integer nodeID) {
		this.nodeID = nodeID;
	}

	public Integer getNodeID() {
		return nodeID;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		// Only the ID travels; the node itself is looked up on drop.
		return this;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { INFO_FLAVOR };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return INFO_FLAVOR.equals(flavor);
	}

	private static DataFlavor createFlavor() {
		try {
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TransferNode.class.getName(), "Data Node",
					TransferNode.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

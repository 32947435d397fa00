/*
 * Image column whose row values are the children of one ResourceNode, so a row index is a child
 * position and the column size is the child count. Saving writes only the node ID, or -1 when
 * there is no node or ID, and loading resolves that ID through the parent's data tree manager.
 * setValueFromPath loads an image file into a row and stores the empty resource when loading
 * fails. Insert and resize do nothing, so rows exist only as images are appended.
 */
package se.telsatia.map.datasetcontainer.datainfo;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.resource.ResourceManager;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class InnerColumnImageResource extends AbstractInnerColumn<ImageResource>
		implements Cloneable, Serializable {

	/**
	 * Holds the row images as tree children; it is replaced on load and set to null by
	 * cleanUpChild.
	 */
	private ResourceNode resourceNode = new ResourceNode();

	public InnerColumnImageResource(String name, DataGroupValues parent,
			CellIdentifierModel id, int javaType) {
		super(name, parent, id, javaType);
	}

	@Override
	public AbstractInnerColumn<ImageResource> clone(DataGroupValues parent) {
		InnerColumnImageResource ic = (InnerColumnImageResource) super.clone(
				parent);
		if (resourceNode != null) {
			ic.resourceNode = (ResourceNode) resourceNode.clone();
		}
		return ic;
	}

	@Override
	public Class getGenericSuperClass() {
		return ImageResource.class;
	}

	public ResourceNode getResourceNode() {
		return resourceNode;
	}

	@Override
	public ImageResource getValueLocal(int index) {
		// Returns null for any index outside the child list.
		if (index >= 0 && index < resourceNode.getTreeNodeCount()) {
			return (ImageResource) resourceNode.getTreeNodeAt(index);
		}
		return null;
	}

	@Override
	public void LoadLocal(RandomInputStream is, int distribution)
			throws IOException {
		int nodeID = is.ReadBlockInt();
		// A negative ID leaves the current node in place, and so does an ID that does not resolve
		// to a ResourceNode.
		if (nodeID >= 0) {
			// The tree manager must be set before resolving, since the ID is looked up through it.
			is.setDataTreeManager(parent.getDataTreeManager());
			if (is.resolveNodeFromID(null, nodeID) instanceof ResourceNode) {
				resourceNode = (ResourceNode) is.resolveNodeFromID(null,
						nodeID);
			}
		}
	}

	public void makeTransparent(Color matchColor, Color transparentColor) {
		int size = resourceNode.getTreeNodeCount();
		for (int i = 0; i < size; i++) {
			((ImageResource) resourceNode.get(i)).makeTransparent(matchColor,
					transparentColor);
		}
	}

	@Override
	public void removeIndex(int[] index) {
		// Walks backwards so that removing a child does not shift the positions still to be
		// checked; entries of -1 mark the rows to drop.
		for (int i = resourceNode.getTreeNodeCount() - 1; i >= 0; i--) {
			if (index[i] == -1) {
				resourceNode.removeTreeNodeAt(i);
			}
		}
	}

	@Override
	public void SaveLocal(RandomOutputStream os, int saveVersion)
			throws IOException {
		if (resourceNode == null || resourceNode.getID() == null) {
			os.WriteBlockInt(-1);
		} else {
			os.WriteBlockInt(resourceNode.getID());
		}
	}

	public void setResourceNode(ResourceNode node) {
		resourceNode = node;
	}

	public void setValueFromPath(File filePath, int index, String path) {
		try {
			File imageFilePath;
			// Relative paths are resolved against filePath, for example "img/a.png" under the
			// given directory.
			if (FileDataClass.isAbsolut(path)) {
				imageFilePath = new File(path);
			} else {
				imageFilePath = new File(filePath, path);
			}
			ImageResource img = ResourceManager.loadImage(imageFilePath);
			setValueLocal(index, img);
		} catch (IOException e) {
			// A row whose image fails to load still gets a value, so the child positions stay
			// aligned with the rows.
			setValueLocal(index, ResourceManager.getEmptyResource());
		}
	}

	@Override
	public void setValueLocal(int index, ImageResource img) {
		// An index equal to the child count appends, an index within range replaces, and any other
		// index is ignored, so rows must be filled in order.
		if (resourceNode.getTreeNodeCount() == index) {
			resourceNode.addTreeNode(img);
		} else {
			if (index >= 0 && index < resourceNode.getTreeNodeCount()) {
				resourceNode.setTreeNode(index, img);
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (resourceNode != null) {
			resourceNode = null;
		}
	}

	@Override
	protected AbstractInnerColumn<ImageResource> createNew(String name,
			DataGroupValues parent, AbstractDataSource newParent, int javaType) {
		return new InnerColumnImageResource(name, parent, newParent, javaType);
	}

	@Override
	protected int getSizeLocal() {
		// After cleanUpChild the node is null and the column reports zero rows.
		if (resourceNode != null) {
			return resourceNode.getTreeNodeCount();
		}
		return 0;
	}

	@Override
	protected void insertLocal(int index, int number) {
	}

	@Override
	protected void setSizeLocal(int newSize) {
	}

}

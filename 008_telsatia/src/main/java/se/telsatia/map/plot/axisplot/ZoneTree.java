/*
 * Extends a leaf with left and right links to form a binary tree whose nodes carry the usual leaf
 * attributes; a node with neither link reports no children.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;

public class ZoneTree extends ZoneLeaf {
	private ZoneTree left = null;
	private ZoneTree right = null;
	
	/**
	 * Passes a null layer, so only a saved layer ID can set it. The children come from the caller,
	 * because Save writes only the inherited leaf fields.
	 */
	public ZoneTree(final RandomInputStream in, final ZoneTree l, final ZoneTree r) throws IOException{
		super(null,in);
		left = l;
		right = r;	
	}

	public  ZoneTree(final ZoneTree left, final ZoneTree right, final int channel, final AbstractAxisLayer	axis){
		super(Color.black, (byte) 0, channel, -1, axis);
		this.left = left;
		this.right = right;
	}

	public ZoneTree getLeft() {
		return left;
	}

	public ZoneTree getRight() {
		return right;
	}

	public boolean hasChildren(){
		return left != null || right != null;
	}
	
	

	@Override
	public void Save(final RandomOutputStream os) throws IOException {
		super.Save(os);
		
	}

	
}

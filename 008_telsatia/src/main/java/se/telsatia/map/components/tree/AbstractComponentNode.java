/*
 * Tree node that carries an optional icon and paint method, and passes icon and tooltip lookups on
 * to its user object when that object can answer them; CustomNodeRenderer falls back to getPaint
 * only when no icon comes back.
 */
package se.telsatia.map.components.tree;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.TransferableInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class AbstractComponentNode extends DefaultMutableTreeNode implements TransferableInterface, CustomNodeInterface {

	private AbstractPaint paint = null;
	private ImageIcon icon = null;

	public AbstractComponentNode(Object userObject) {
		super(userObject);
	}

	public AbstractComponentNode(Object userObject, int painttype) {
		this(userObject);
		setPainttype(painttype);
	}

	@Override
	public ImageIcon getIcon(byte expanded) {
		// The user object takes precedence over the stored icon: a TransferableInterface is asked
		// first, then a DataTreeInterface, so setIcon only matters when neither applies.
		if (userObject instanceof TransferableInterface)
			return ((TransferableInterface) userObject).getIcon(expanded);
		else if (userObject instanceof DataTreeInterface)
			return ((DataTreeInterface) userObject).getIcon(expanded);
		return icon;
	}

	public AbstractPaint getPaint() {
		return paint;
	}

	@Override
	public String getToolTipText() {
		if (userObject instanceof DataTreeInterface)
			return ((DataTreeInterface) userObject).getToolTipText();
		return toString();
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	public void setPainttype(int painttype) {
		this.paint = AbstractPaint.getPaintMethod(painttype);
	}
}

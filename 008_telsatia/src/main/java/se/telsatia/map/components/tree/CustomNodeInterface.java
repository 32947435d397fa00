package se.telsatia.map.components.tree;

import javax.swing.ImageIcon;

/**
 * Gives tree nodes their own icon and tooltip for CustomNodeRenderer.
 */
public interface CustomNodeInterface {

	/**
	 * @param expanded
	 *            1 for an expanded node, 0 otherwise
	 */
	ImageIcon getIcon(byte expanded);

	String getToolTipText();
}

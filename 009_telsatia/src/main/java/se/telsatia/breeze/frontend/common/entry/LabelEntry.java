package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;

/**
 * A component that shows a name or label in a standardized and configurable way.
 */
public class LabelEntry extends JPanel implements ListCellRenderer, TreeCellRenderer {

	/**
	 * The colour box is hidden or shown per rendered value; a null colour hides it.
	 */
	private final JPanel colorPanel = new JPanel();
	private final JPanel innerPanel = new JPanel(new GridBagLayout());
	private final BreezeLabel label = new BreezeLabel();
	/**
	 * Fixed at construction; setWidth keeps this height whatever width is given.
	 */
	private final int height;

	/**
	 * Constructor with default width and font size.
	 */
	public LabelEntry() {
		this(150, 16);
	}

	/**
	 * Constructor for a fixed fontSize.
	 * @param width Entry width.
	 */
	public LabelEntry(int width) {
		this(width, 16);
	}

	/**
	 * Constructor with fixed settings.
	 * @param width Entry width.
	 * @param fontSize Font size for the displayed label.
	 */
	public LabelEntry(int width, int fontSize) {
		// Font size 16 or more gives height 40, smaller gives 28.
		this(width, getHeightFromFontSize(fontSize), fontSize, true);
	}

	/**
	 * Constructor with fixed settings.
	 * @param width Entry width.
	 * @param height Entry height.
	 * @param fontSize Font size for the displayed label.
	 */
	public LabelEntry(int width, int height, int fontSize, boolean addMargin) {
		super(new GridBagLayout());
		this.height = height;
		BreezeTheme theme = BreezeTheme.getInstance();
		
		setBackground(theme.getPanelBackground());
		
		// Inner width is fixed at 160 regardless of the width argument; only a negative width
		// clears its preferred size.
		innerPanel.setMinimumSize(new Dimension(160, height));
		innerPanel.setPreferredSize(new Dimension(160, height));

		// The colour box and the label take half the entry height, so a 40 high entry has a 20
		// high box.
		colorPanel.setMinimumSize(new Dimension(16, height/2));
		colorPanel.setPreferredSize(new Dimension(16, height/2));
		colorPanel.setBorder(BorderFactory.createLineBorder(theme.getLabelForegroundDifuse()));

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 5, 0, 5);
		innerPanel.add(colorPanel, c);

		label.setFontSize(fontSize);
		label.setMinimumSize(new Dimension(150, height/2));
		label.setPreferredSize(new Dimension(150, height/2));
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.BOTH;
		c2.weightx = 1;
		c2.weighty = 1;
		c2.insets = new Insets(0, 5, 0, 5);
		innerPanel.add(label, c2);
		
		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.BOTH;
		c1.weightx = 1;
		c1.weighty = 1;
		if (addMargin) {
			// With height 40 this leaves 8 pixels above and 8 to the right of the inner panel.
			c1.insets = new Insets(height / 5, 0, 0, height / 5);
		}

		add(innerPanel, c1);
		setWidth(width);
	}

	public void setWidth(int width) {
		// A negative width drops the fixed sizes so the layout sizes the entry freely; zero is
		// kept as a real width.
		if (width < 0) {
			setMinimumSize(null);
			setPreferredSize(null);
			innerPanel.setPreferredSize(null);
			label.setPreferredSize(null);
		} else {
			setMinimumSize(new Dimension(width, height));
			setPreferredSize(new Dimension(width, height));
		}
	}

	private static int getHeightFromFontSize(int fontSize) {
		return fontSize >= 16 ? 40 : 28;
	}

	/**
	 * Assumes every tree value is a DefaultMutableTreeNode; other node types fail the cast.
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
		return getCellRendererComponent(tree, node.getUserObject(), row, selected, hasFocus);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		return getCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}

	/**
	 * Return a string based on the object to show in the view.
	 * @param object Object from viewed list or tree.
	 * @return String to show in the view.
	 */
	protected String getText(Object object) {
		if (object instanceof Node) {
			return ((Node)object).getNodeName();
		} else if (object instanceof BreezeFilter) {
            return object.toString();
        } else if (object instanceof File) {
			return FileHelper.getFileName((File)object);
		} else if (object instanceof FunctionTreeNode) {
			return ((FunctionTreeNode)object).getAliasOrNodeString();
		} else if (object instanceof CatClass) {
			CatClass cl = (CatClass)object;
			if (cl.isIncluded()) {
				setColor(cl.getColor());
			} else {
				setColor(Color.gray);
			}
			// Classes with subclasses show their count, for example "Name (3)".
			if (cl.getSubClasses().isEmpty()) {
				return cl.getName();
			} else {
				return cl.getName() + " (" + cl.getSubClasses().size() + ")";
			}
		} else if (object != null) {
			if (object instanceof String) {
				return StringHelper.formatLabel(object.toString());
			} else {
				return object.toString();
			}
		}
		// Reached only for a null value.
		return "NULL";
	}

	/**
	 * Overwrite and return a icon based on an object to view.
	 * @param o Object from viewed list or tree.
	 * @return An icon to show in the view.
	 */
    protected ImageIcon getIcon(Object o) {
        return null;
    }

	/**
	 * Return true if the object is included for viewing. Excluded objects
	 * will be shown in gray.
	 * @param o Object from viewed list or tree.
	 * @return True if the object is included or false if the object is excluded
	 */
	private boolean isIncluded(Object o) {
		if (o instanceof CatClass)
			return ((CatClass) o).isIncluded();
		return true;
	}

	/**
	 * One instance renders every cell, so every visual property is set on each call to avoid
	 * carrying state from the previous cell.
	 */
	private Component getCellRendererComponent(JComponent component, Object object, int row, boolean selected, boolean hasFocus) {
		// Must precede getText, which may set a colour again for CatClass values.
		setColor(null);
		boolean included = isIncluded(object);

		label.setText(getText(object));
		label.setIcon(getIcon(object));
		if (selected) {
			Color selectionBackground = null;
			Color foreground = Color.black;
			// Selection colours come only from JList or BreezeTree; another tree gets a null
			// background and black text.
			if (component instanceof JList) {
				selectionBackground = ((JList)component).getSelectionBackground();
				foreground = ((JList)component).getSelectionForeground();
			} else if (component instanceof BreezeTree) {
				selectionBackground = ((BreezeTree)component).getSelectionBackground();
				foreground = ((BreezeTree)component).getSelectionForeground();
			}
			if (!included) {
				foreground = Color.GRAY;
			}

			innerPanel.setBackground(selectionBackground);
			label.setForeground(foreground);
		} else {
			innerPanel.setBackground(component.getBackground());
			if (included) {
				label.setForeground(component.getForeground());
			} else {
				label.setForeground(Color.GRAY);
			}
		}

		setBackground(component.getBackground());
		return this;
	}

	/**
	 * Set the color to use in the component color box. If null, the color box will be hidden.
	 * @param color The color to set.
	 */
	public void setColor(Color color) {
		if (color != null) {
			colorPanel.setBackground(color);
			colorPanel.setVisible(true);
		} else {
			colorPanel.setVisible(false);
		}
	}

}

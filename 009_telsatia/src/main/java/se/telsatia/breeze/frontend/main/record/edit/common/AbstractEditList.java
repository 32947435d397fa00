/*
 * Base panel that gathers the EditBreezeList children of a panel and coordinates selection across
 * them. At most one list keeps a selection: selecting in one clears the others. The move, remove
 * and get-selection actions all go to the first list with a selected value. Results are reported
 * to the owning edit panel. Helpers also flatten a DOM tree into indented NodeClass entries for
 * display.
 */
package se.telsatia.breeze.frontend.main.record.edit.common;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.entry.Entry;

public abstract class AbstractEditList extends JPanel {

	protected AbstractEditEntryMainPanel editPanel;
	/**
	 * Filled only by addListsFromPanel, in component order; that order decides which list
	 * selectFirstItem and getSelectedList pick first.
	 */
	private final List<EditBreezeList> editLists = new ArrayList<>();


	/**
	 * The base class returns null.
	 */
	public Entry getEntry() {
		return null;
	}

	public AbstractEditList(AbstractEditEntryMainPanel inPanel) {
		editPanel = inPanel;
	}

	/**
	 * Only the direct children of the given panel are scanned; lists nested deeper are not
	 * collected.
	 */
	protected void addListsFromPanel(JPanel inPanel) {
		for (int i = 0; i < inPanel.getComponentCount(); i++) {
			Component component = inPanel.getComponent(i);
			if (component instanceof EditBreezeList) {
				editLists.add((EditBreezeList) component);
			}
		}
	}

	/**
	 * Selects row 0 of the first list that is expanded and non-empty. If none qualifies, the empty
	 * view is shown and false is returned.
	 */
	public final boolean selectFirstItem() {
		for (EditBreezeList list : editLists) {
			if (list.isExpanded() && list.getItemCount() > 0) {
				list.setSelectedIndex(0);
				return true;
			}
		}
		editPanel.selectEmptyView();
		return false;
	}

	public final void update(Object inObject) {
		for (EditBreezeList list : editLists) {
			list.repaint();
		}
		editPanel.refreshListAndUpdateTitleFromEntry(inObject);
	}

	/**
	 * A null value is ignored entirely. A NodeClass is unwrapped to its DOM node before being
	 * passed on. Every list of another type loses its selection.
	 */
	public final void valueSelected(EditBreezeList.BreezeListType inType, Object inObject) {
		if (inObject != null) {
			if (inObject instanceof NodeClass) {
				inObject = ((NodeClass) inObject).getNode();
			}
			for (EditBreezeList list : editLists) {
				if (list.getType() != inType) {
					list.clearSelection();
				}
			}
			editPanel.valueSelected(inObject, inType);
		}
	}

	/**
	 * Returns the first list with a selected value, or null when nothing is selected anywhere.
	 */
	protected final EditBreezeList getSelectedList() {
		for (EditBreezeList list : editLists) {
			if (list.getSelectedValue() != null) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Depth-first walk that adds only non-text nodes having at least one non-text child. For a
	 * parent a whose child is <b><c/></b>, called at level 0, b is added at level 0 and c is
	 * skipped because it has no non-text children.
	 */
	protected void addChildNodesRecursive(List<NodeClass> paragraphHeaders, Node inParentNode, int inLevel) {
		NodeList list = inParentNode.getChildNodes();
		for (int index = 0; index < list.getLength(); index++) {
			Node node = list.item(index);
			if (node.getNodeType() != Node.TEXT_NODE && hasChildNodes(node)) {
				paragraphHeaders.add(new NodeClass(node, inLevel));
				addChildNodesRecursive(paragraphHeaders, node, inLevel + 1);
			}
		}
	}

	/**
	 * Any non-text child counts, including comments or processing instructions, not only elements.
	 */
	protected boolean hasChildNodes(Node inNode) {
		NodeList list = inNode.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() != Node.TEXT_NODE) {
				return true;
			}
		}
		return false;
	}


	public Object getSelectedValue() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			return selectedList.getSelectedValue();
		}
		return null;
	}

	public Object[] getSelectedValues() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			return selectedList.getSelectedValues();
		}
		// Returns null, not an empty array, when no list has a selection.
		return null;
	}

	public void moveDownSelected() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			 selectedList.moveDownSelected();
		}
	}

	public void moveUpSelected() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			selectedList.moveUpSelected();
		}
	}

	public void removeSelected() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			selectedList.removeSelected();
			// If the removal emptied the list, selection moves to the first expanded, non-empty
			// list, or to the empty view.
			if (selectedList.getItemCount() == 0) {
				selectFirstItem();
			}
		}
	}

	public AbstractEditEntryMainPanel getEditPanel() {
		return editPanel;
	}

	protected static class NodeClass {
		private final Node node;
		private final int level;

		public NodeClass(Node inNode, int inLevel) {
			node = inNode;
			level = inLevel;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Prefixes one " - " per level, so level 2 gives " -  - " before the node name; a
			// negative level is treated as 0.
			builder.append(" - ".repeat(Math.max(0, level)));
			builder.append(node.getNodeName());
			return builder.toString();
		}

		public Node getNode() {
			return node;
		}
	}

}

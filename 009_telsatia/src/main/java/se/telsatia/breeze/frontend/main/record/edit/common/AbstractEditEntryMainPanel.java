/*
 * Abstract Swing panel for editing one entry: setLists turns each EditViewClass into an
 * EditBreezeList, stacked in a grid below any rows a subclass adds, inside a scroll pane.
 * Selection goes through setSelectedTypeAndValue, which clears the other lists and then calls
 * valueSelected; valueSelected toggles the remove and move buttons and shows the view class for
 * the list's type. The up, down and delete actions all act on getSelectedList, the first list that
 * holds a selection. editLists starts empty, so the selection methods find nothing until setLists
 * has run.
 */
package se.telsatia.breeze.frontend.main.record.edit.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationPort;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainItemPanel;
import se.telsatia.breeze.frontend.common.entry.EntryTitlePanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList.BreezeListType;
import se.telsatia.map.common.error.ErrorHandler;

public abstract class AbstractEditEntryMainPanel extends EntryMainItemPanel implements EditEntryInterface {

	protected List<ViewClass> viewClassList = new ArrayList<ViewClass>();

	protected final Entry entry;
	protected Entry rootEntry;
	private final BreezeButton moveUpButton = new BreezeButton();
	private final BreezeButton moveDownButton = new BreezeButton();

	private final JPanel centerPanel = new JPanel(new GridBagLayout());
	private final JPanel editListPanel = new JPanel(new GridBagLayout());

	private final List<EditBreezeList> editLists = new ArrayList<EditBreezeList>();

	/**
	 * Rows from addCustomInput come first, because gridy is taken from the component count, so
	 * editListPanel lands in the next free row. weighty 1 with fill BOTH gives it all the extra
	 * height.
	 */
	public AbstractEditEntryMainPanel(BreezeFrame frame, BreezeType breezeType, String entryType, Entry entry, Entry rootEntry, boolean includeRemove) {
		super(frame, breezeType, entryType + " options: " + entry.getName(), false, true);

		this.entry = entry;
		this.rootEntry = rootEntry;

		verticalLabelPanel.setVisible(false);

		addCustomInput(centerPanel, entry);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = centerPanel.getComponentCount();
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0, 0, 0, 0);
		centerPanel.add(editListPanel, gbc);
		editListPanel.setOpaque(false);

		final BreezeTheme theme = BreezeTheme.getInstance();
		centerPanel.setBackground(theme.getPanelBackground());

		entryPanel.add(new BreezeScrollPane(centerPanel), BorderLayout.CENTER);

		moveUpButton.setDesc("Up");
		moveUpButton.setIcon(new ImageIcon(getClass().getResource("/images/material/arrow_upward.png")));

		// Acts on whichever list holds a selection at click time and does nothing when no list
		// does; the down button below works the same way.
		moveUpButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				final EditBreezeList list = getSelectedList();
				if (list != null) {
					list.moveUpSelected();
				}
			}
		});
		addLeftButton(moveUpButton);

		moveDownButton.setDesc("Down");
		moveDownButton.setDescForeground(theme.getButtonForeground());
		moveDownButton.setIcon(new ImageIcon(getClass().getResource("/images/material/arrow_downward.png")));
		moveDownButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				final EditBreezeList list = getSelectedList();
				if (list != null) {
					list.moveDownSelected();
				}
			}
		});
		addLeftButton(moveDownButton);
	}

	@Override
	protected Component CreateTitlePanel(String name) {
		return EntryTitlePanel.createTitleLabel(name);
	}

	/**
	 * Hook for extra rows at the top of the center panel. It runs inside the base constructor, so
	 * fields declared in a subclass are not yet initialized when it is called.
	 */
	protected void addCustomInput(final JPanel panel, final Entry entry) {

	}

	/**
	 * Factory that lets SwitchAbstractViewPanel build a new view panel on every showEntry.
	 */
	protected interface CreateViewPanelCallback {
		AbstractViewPanel createPanel();
	}

	/**
	 * Holds the backing list and the editable and collapsed flags that setLists copies onto its
	 * EditBreezeList. The BreezeListType is kept as the ViewClass value, which setLists and
	 * valueSelected read back; the short constructor makes the list editable and expanded.
	 */
	protected class EditViewClass extends ViewClass {
		public final List list;
		public boolean editable;
		public boolean collapsed;

		public EditViewClass(final BreezeListType type, final CreateViewPanelCallback callback, final List list) {
			this(type, callback, list, true, false);
		}

		public EditViewClass(final BreezeListType type, final CreateViewPanelCallback callback, final List list, boolean editable, boolean collapsed) {
			super(type.getName(), new SwitchAbstractViewPanel(callback), type);

			this.list = list;
			this.editable = editable;
			this.collapsed = collapsed;
		}
	}

	/**
	 * Rebuilds its content for each entry: old panels are removed, then a new one comes from the
	 * callback, gets the theme background and is added, and only then receives the entry and tag.
	 */
	private class SwitchAbstractViewPanel extends ViewContainer {

		final private CreateViewPanelCallback createCallback;

		public SwitchAbstractViewPanel(final CreateViewPanelCallback createCallback) {
			this.createCallback = createCallback;
		}

		@Override
		public String getType() {
			return null;
		}

		@Override
		public void showEntry(final Object entry, final Object tag) {
			removeViewPanels();

			final AbstractViewPanel createPanel = createCallback.createPanel();
			createPanel.setBgColor(BreezeTheme.getInstance().getPanelBackground());
			addViewPanel(createPanel);

			createPanel.showEntry(entry, tag);
		}
	}

	/**
	 * Every element must be an EditViewClass, or the cast throws. Each one gets a list in the next
	 * grid row, with toggling enabled only for lists that start collapsed. The transparent filler
	 * added last has weighty 1 and absorbs leftover height, so the lists stay packed at the top;
	 * calling this again appends further rows to editListPanel and editLists.
	 */
	@Override
	public void setLists(final List<ViewClass> viewClasses, List otherLists, final String title) {

		for (final ViewClass viewclass : viewClasses) {
			final EditViewClass editViewClass = (EditViewClass) viewclass;
			final BreezeListType type = (BreezeListType) editViewClass.getValue();

			EditBreezeList edlist = new EditBreezeList(type);
			edlist.setText(editViewClass.getName());
			edlist.setList(this, editViewClass.list);
			edlist.setEditable(editViewClass.editable);
			edlist.setCollapsed(editViewClass.collapsed);
			edlist.setToggleEnabled(editViewClass.collapsed);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridy = editListPanel.getComponentCount();
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.insets = new Insets(12, 12, 0, 5);
			editListPanel.add(edlist, gbc);
			editLists.add(edlist);
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = editListPanel.getComponentCount();
		gbc.weighty = 1;

		final JPanel panel = new JPanel();
		panel.setOpaque(false);
		editListPanel.add(panel, gbc);

		super.setLists(viewClasses, otherLists, title);
	}

	@Override
	public void selectFirstItem(boolean required) {
		selectFirstItem();
	}

	/**
	 * Deferred with invokeLater so the empty page is shown after the current event has been
	 * handled.
	 */
	public void selectEmptyView() {
		SwingUtilities.invokeLater(() -> showEmptyPage());
	}

	/**
	 * rootEntry is saved only after the lists and title are refreshed and the value is selected.
	 */
	public void selectEntryAndSave(Object obj) {
		selectEntry(obj);
		rootEntry.save();
	}

	@Override
	public void selectEntry(Object obj) {
		refreshListAndUpdateTitleFromEntry(obj);
		// Nothing is selected when no list has a selection, because getSelectedList then
		// returns null.
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			selectedList.setSelectedValue(obj);
		}
	}

	/**
	 * Requires a list of this type, since getList returns null when none matches.
	 */
	public void selectEntry(BreezeListType type, Object obj) {
		refreshListAndUpdateTitleFromEntry(obj);
		getList(type).setSelectedValue(obj);
	}

	/**
	 * The title follows the first object; an empty array only passes on to setSelectedValues.
	 */
	public void selectEntries(BreezeListType type, Object[] objs) {
		if (objs.length > 0) {
			refreshListAndUpdateTitleFromEntry(objs[0]);
		}
		getList(type).setSelectedValues(objs);
	}

	public void updateSelected() {
		EditBreezeList selectedList = getSelectedList();
		if (selectedList != null) {
			selectedList.updateSelected();
		}
	}

	/**
	 * A SegmentationPort disables remove, up and down, and any other value enables them. Then the
	 * first view class whose value equals listType is shown; if none matches, the view stays as it
	 * was.
	 */
	public void valueSelected(Object obj, BreezeListType listType) {
		boolean updateChiplet = obj instanceof SegmentationPort == false;

		setRemovedEnabled(updateChiplet);
		moveUpButton.setEnabled(updateChiplet);
		moveDownButton.setEnabled(updateChiplet);

		for (final ViewClass viewClass : viewClassList) {
			if (viewClass.getValue().equals(listType)) {
				setViewClass(viewClass, obj);
				break;
			}
		}
	}

	@Override
	protected boolean canAddEntry() {
		return false;
	}

	/**
	 * The confirmation text names the selected list's values, not obj: FunctionTreeNode values by
	 * alias or node string, others by toString, joined as in "A, B". With no selection, an
	 * information message is thrown before any dialog opens.
	 */
	@Override
	public void entryDeleteClicked(Object obj) {
		StringBuilder sb = new StringBuilder();

		EditBreezeList selectedList = getSelectedList();
		if (selectedList == null) {
			throw new ErrorHandler.InformationMessageException("No selection, nothing to delete");
		}

		Object[] values = selectedList.getSelectedValues();
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				if (values[i] instanceof FunctionTreeNode) {
					sb.append(((FunctionTreeNode) values[i]).getAliasOrNodeString());
				} else {
					sb.append(values[i].toString());
				}
			}
		}

		final String message = getDeleteText(sb.toString());

		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Confirm delete", message, event -> {
			// The selected list is looked up again when the delete is confirmed. If removal
			// empties it, selection moves to the first item of any list, or to the empty page.
			EditBreezeList currentList = getSelectedList();
			if (currentList != null) {
				currentList.removeSelected();
				if (currentList.getItemCount() == 0) {
					selectFirstItem();
				}
			}

			updateSelected();
		});
	}

	public static String getDeleteText(String text) {
		StringBuilder sb = new StringBuilder();
		sb.append("You are about to delete ").append(text).append(" and all entered values will be deleted");
		sb.append("\n\n\n\nAre you sure you want to continue?");
		return sb.toString();
	}

	/**
	 * A single element is named as in the String overload; any other size, zero included, uses the
	 * count, e.g. "delete 3 objects".
	 */
	public static String getDeleteText(List list) {
		if (list.size() == 1) {
			Object object = list.get(0);
			if (object instanceof FunctionTreeNode) {
				return getDeleteText(((FunctionTreeNode) object).getAliasOrNodeString());
			} else {
				return getDeleteText(object.toString());
			}
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("You are about to delete ").append(list.size()).append(" objects and all entered values will be deleted");
			sb.append("\n\n\n\nAre you sure you want to continue?");
			return sb.toString();
		}
	}

	/**
	 * Lists are tried in grid order, and the first one that selects an item ends the search. If
	 * none can, the empty page is shown and false is returned.
	 */
	public final boolean selectFirstItem() {

		for (EditBreezeList editBreezeList : editLists) {
			if (editBreezeList.selectFirstItem()) {
				return true;
			}
		}

		selectEmptyView();
		return false;
	}

	public final void refreshListAndUpdateTitleFromEntry(Object obj) {
		for (EditBreezeList list : editLists) {
			list.repaint();
		}

		updateTitle(getViewClass(), obj);

		repaint();
	}

	public final void setSelectedValue(Object value) {
		setSelectedTypeAndValue(getListType(value), value);
	}

	/**
	 * Types not matched here fall back to Property, the same list used for PropertyFactor.
	 */
	private BreezeListType getListType(Object value) {
		if (value instanceof Identifier) {
			return BreezeListType.Identifier;
		} else if (value instanceof PropertyFactor) {
			return BreezeListType.Property;
		} else if (value instanceof CategoryFactor) {
			return BreezeListType.Category;
		} else if (value instanceof LimitConfiguration) {
			return BreezeListType.Limit;
		} else {
			return BreezeListType.Property;
		}
	}

	/**
	 * A null obj is ignored, and a NodeClass is unwrapped to its DOM node before matching. Lists
	 * of other types are cleared so getSelectedList lands on the target list, and the identity
	 * check skips re-setting a value already selected. valueSelected runs even when no list has
	 * this type.
	 */
	@Override
	public final void setSelectedTypeAndValue(BreezeListType listType, Object obj) {
		if (obj != null) {
			if (obj instanceof NodeClass) {
				obj = ((NodeClass) obj).getNode();
			}
			for (EditBreezeList list : editLists) {
				if (list.getType() != listType) {
					list.clearSelection();
				} else {
					if (list.getSelectedValue() != obj) {
						list.setSelectedValue(obj);
					}
				}
			}
			valueSelected(obj, listType);
		}
	}

	/**
	 * Returns the earliest list in grid order whose selected value is non-null, or null when none
	 * has one.
	 */
	private final EditBreezeList getSelectedList() {
		for (EditBreezeList list : editLists) {
			if (list.getSelectedValue() != null) {
				return list;
			}
		}
		return null;
	}

	public final EditBreezeList getList(BreezeListType listFunctionTree) {
		for (EditBreezeList list : editLists) {
			if (list.getType().equals(listFunctionTree)) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Walks the DOM depth first, adding at level i each non-text child that has a non-text child
	 * of its own, followed by its descendants at i + 1. For <a><b><c/></b></a> under the start
	 * node with i 0, this gives a at 0 and b at 1; leaf c is left out.
	 */
	protected static void addChildNodesRecursive(List<NodeClass> list, Node currentNode, int i) {
		NodeList childNodes = currentNode.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node n = childNodes.item(j);
			if (n.getNodeType() != Node.TEXT_NODE && hasChildNodes(n)) {
				list.add(new NodeClass(n, i));
				addChildNodesRecursive(list, n, i + 1);
			}
		}
	}

	/**
	 * True when any child is not a text node, so comment children count as well as elements.
	 */
	private static boolean hasChildNodes(Node currentNode) {
		NodeList childNodes = currentNode.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node n = childNodes.item(j);
			if (n.getNodeType() != Node.TEXT_NODE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Entry getRootEntry() {
		return rootEntry;
	}

	/**
	 * Wraps a DOM node with its depth for display; toString puts " - " once per level before the
	 * name, so b at level 1 shows as " - b". Math.max keeps a negative level from making repeat
	 * throw.
	 */
	protected static class NodeClass {
		@Getter
		final private Node node;
		final private int level;

		public NodeClass(Node node, int level) {
			this.node = node;
			this.level = level;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();

			sb.append(" - ".repeat(Math.max(0, level)));

			sb.append(node.getNodeName());
			return sb.toString();
		}
	}
}

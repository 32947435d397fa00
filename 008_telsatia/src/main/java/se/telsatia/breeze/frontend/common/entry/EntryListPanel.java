/*
 * Shows entries in a themed BreezeTree inside this scroll pane and passes right-clicks, selection
 * changes, double clicks and the mouse back button on to the owning EntryMainPanel. The
 * updatingEntryList flag is raised while a new model is loaded and sorted, so the right-click and
 * selection listeners ignore events caused by that reload. Helper methods read and set the
 * selection, add one element, and expand the selected row.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.util.ListHelper;

/**
 * List Panel for EntryMainPanel.
 */
public class EntryListPanel extends BreezeScrollPane {
	public final BreezeTree list;
	/**
	 * Set only for the duration of setEntryListModel, so that reloading the model does not call
	 * showSelectedEntry or open a context menu.
	 */
	public boolean updatingEntryList = false;

	public EntryListPanel(final EntryMainPanel mainPanel) {
		this.list = new BreezeTree();
		this.setViewportView(list);

		list.setName("entryList");
		BreezeTheme theme = BreezeTheme.getInstance();
		list.setForeground(theme.getLabelForeground());
		list.setBackground(theme.getPanelBackground());
		list.setSelectionForeground(theme.getLabelForeground());
		list.setSelectionBackground(theme.getEntrySelectionBackground());

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (!updatingEntryList && (SwingUtilities.isRightMouseButton(e))) {
					// The work is posted to run later on the event thread, after the current press
					// event has finished.
					SwingUtilities.invokeLater(() -> {
						int row = list.getRowForLocation(e.getX(), e.getY());
						// getRowForLocation returns -1 when the click hits no row, and the bound
						// check keeps get(row) inside the filtered list.
						if (row != -1 && row < list.getFilteredList().size()) {
							// A multi-selection is kept on right-click, so three selected rows
							// stay selected when a fourth is right-clicked; with zero or one
							// selected, the clicked row becomes the selection.
							if (getSelectedEntries().size() <= 1) {
								selectItem(list.getFilteredList().get(row), true);
							}
							mainPanel.rightClickOnSelected(e);
						}
					});
				}
			}
		});

		list.addTreeSelectionListener(e -> {
			final TreePath leadSelectionPath = e.getNewLeadSelectionPath();
			// A null lead means the selection was cleared; events that keep the same lead path do
			// not refresh the shown entry.
			if (!updatingEntryList && (leadSelectionPath == null
					|| !leadSelectionPath.equals(e.getOldLeadSelectionPath()))) {
				SwingUtilities.invokeLater(() -> {
					mainPanel.showSelectedEntry(false);
				});
			}
		});

		list.setScrollPane(this);
		list.addScroll();
		this.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		new ListHelper.DoubleClickedClass(mainPanel, list, e -> {
			mainPanel.entryDoubleClicked(e.getSource());
		});

		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				// Mouse "back" side button
				if (e.getButton() == 4) {
					mainPanel.backButtonClicked();
				}
			}
		});
	}

	/**
	 * The cast is unchecked, so the caller's T must match the stored values; the result is empty
	 * when nothing is selected.
	 */
	public <T> List<T> getSelectedEntries() {
		List<T> selected = new ArrayList<>();
		final Object[] vals = list.getSelectedValues();
		if (vals != null) {
			Collections.addAll(selected, (T[]) vals);
		}
		return selected;
	}

	/**
	 * With a null argument the first row is selected; returns false and changes nothing when the
	 * list has no items.
	 */
	public boolean selectItem(final Object e, final boolean setFocus) {
		if (list.getItemCount() > 0) {
			if (e != null) {
				list.setSelectedValue(e);
			} else {
				list.setSelectedIndex(0);
			}

			if (setFocus) {
				SwingUtilities.invokeLater(list::requestFocus);
			}
			return true;
		}

		return false;
	}

	public void setEntryListModel(final List<?> model, final ListHelper.SortType sortType,
			final boolean showAsTree) {
		updatingEntryList = true;
		list.setModel(model);
		// Only the first element is checked, so a model starting with another type, or an empty
		// one, keeps its given order.
		if (model != null && !model.isEmpty() && (model.getFirst() instanceof Entry || model.getFirst() instanceof RtWorkflow)) {
			list.sort(sortType, showAsTree);
		}
		updatingEntryList = false;
	}

	public void addEntry(final Object o) {
		list.insertElement(o);
		// Clearing first makes the new element the only selected one.
		list.clearSelection();
		list.setSelectedValue(o, true);
	}

	public void expandTo(final Node node) {
		// Only the first selected row is expanded, and only when the node has more than one child
		// node.
		if (node.getChildNodes().getLength() > 1) {
			int[] rows = list.getSelectionRows();
			if (rows != null && rows.length > 0) {
				if (!list.isExpanded(rows[0])) {
					list.expandRow(rows[0]);
				}
			}
		}
	}
}

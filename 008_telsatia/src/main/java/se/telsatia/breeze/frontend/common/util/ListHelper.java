/*
 * Helpers for Swing entry lists and trees. They turn double clicks and the Enter key into actions,
 * add, remove and reorder items while keeping a sensible selection, and sort entries by name,
 * creation date or modification date. The item methods cast the list's model to ArrayListModel or
 * ArrayTreeModel, so the list must use that model or a ClassCastException follows.
 */
package se.telsatia.breeze.frontend.common.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.backend.entry.RtWorkflow;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeListInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;

public class ListHelper {
	
	public enum SortType { 
		Name, 
		Created, 
		Modified;
		
		/**
		 * Matches names without regard to case; a null or unknown string gives Created.
		 */
		static public SortType parse(String str) {
			for(SortType value : SortType.values())
				if(value.name().equalsIgnoreCase(str))
					return value;
			return Created;
		}
		
	}
	
	/**
	 * A double click is two left-button releases on the same object within 500 ms. For example,
	 * releases at 1000 and 1400 ms on one item fire the listener with that item as the event
	 * source.
	 */
	public static class DoubleClickedClass extends MouseAdapter {
		private long whenLastPressed = 0;
		private Object entryLastPressed = null;
		private final static long DOUBLEPRESSTIME = 500;
		private final BreezeListInterface list;
		private final ActionListener listener;

		/**
		 * Registers itself as the mouse listener and adds a key listener. While the list is
		 * enabled, Enter fires the listener for the selected value, if there is one, and Backspace
		 * calls backButtonClicked when mainPanel is not null.
		 */
		public DoubleClickedClass(EntryMainPanel mainPanel, BreezeListInterface list, ActionListener listener) {
			this.list = list;
			this.listener = listener;
			
			list.addMouseListener(this);
			
			list.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (DoubleClickedClass.this.list.isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
						Object selectedObject = DoubleClickedClass.this.list.getSelectedValue();
						if(selectedObject != null)
							listener.actionPerformed(new ActionEvent(selectedObject, 0, ""));
					}else if (DoubleClickedClass.this.list.isEnabled() && e.getKeyCode() == KeyEvent.VK_BACK_SPACE && mainPanel!=null) {
						mainPanel.backButtonClicked();
					}
				}
			});
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			if (list.isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
				long whenLastPressedNext = e.getWhen();
				long timebetweenpressed = whenLastPressedNext - whenLastPressed;
				Object object = list.getObjectAt(e.getPoint());
				// Objects are compared by identity. A release over empty space stores null, so a
				// quick release on an item after it does not fire.
				if (timebetweenpressed <= DOUBLEPRESSTIME && object == entryLastPressed) {
					if (object != null) {
						listener.actionPerformed(new ActionEvent(object, 0,""));
					}
				}
				// State is updated on every left release, including one that fired, so a quick
				// third click on the same item fires again.
				whenLastPressed = whenLastPressedNext;
				entryLastPressed = object;
			}
		}
		
	}
	
	public static void addItem(BreezeTree list, Object item) {
		ArrayTreeModel arrayTreeModel = (ArrayTreeModel)list.getModel();
		arrayTreeModel.getList().add(item);
		list.setSelectedValue(item);
	}
	
	/**
	 * A NullPointerException while selecting the new item is ignored; the item stays added.
	 */
	public static void addItem(JList list, Object item) {
		((ArrayListModel) list.getModel()).addElement(item);
		try {
			list.setSelectedValue(item, true);
		}catch(NullPointerException ignore) {}
	}

	/**
	 * Result of a successful move: the old and the new index of the item.
	 */
	public static class SwapIndex {
		public final int from;
		public final int to;

		public SwapIndex(int from, int to) {
			this.from = from;
			this.to = to;
		}
	}

	public interface SwapIndexCallback {
		boolean canSwap(int from);
	}

	/**
	 * Returns null without changes when nothing is selected or the last item is selected.
	 */
	public static SwapIndex movedown(JList list, SwapIndexCallback swapIndexCallback) {
		int sel = list.getSelectedIndex();
		ArrayListModel model = ((ArrayListModel) list.getModel());
		if(sel>=0 && sel<model.getSize()-1)
			return swapIndex(list, sel, sel + 1, swapIndexCallback);
		return null;
	}

	public static SwapIndex moveup(JList list, SwapIndexCallback swapIndexCallback) {
		int sel = list.getSelectedIndex();
		if(sel>0)
			return swapIndex(list, sel, sel-1, swapIndexCallback);
		return null;
	}

	/**
	 * Both positions must pass canSwap; otherwise nothing changes and null is returned. On success
	 * the selection follows the moved item.
	 */
	public static SwapIndex swapIndex(JList list, int from, int to, SwapIndexCallback swapIndexCallback) {
		ArrayListModel model = ((ArrayListModel) list.getModel());
		if(swapIndexCallback.canSwap(from) && swapIndexCallback.canSwap(to)) {
			model.swapElement(from, to);
			list.setSelectedIndex(to);
			return new SwapIndex(from, to);
		}
		return null;
	}
	
	/**
	 * After removal, the item that moved into the removed position is selected, or the last item
	 * if the removed one was last. Removing index 4 of 5 leaves size 4 and selects index 3.
	 */
	public static Object removeItem(JList list, Object item) {
			if(item!=null) {
				ArrayListModel arrayListModel = ((ArrayListModel) list.getModel());
			int pos = arrayListModel.removeElement(item);
			int newSize = arrayListModel.getSize();
			if(pos < newSize)
				list.setSelectedIndex(pos);
			else if(newSize>0)
				list.setSelectedIndex(newSize-1);
			return item;
		}
		return null;
	}

	public static void sort(List entriesToSort, SortType sort, boolean ascending) {
		Collections.sort(entriesToSort, comparator(sort, ascending));
	}

	/**
	 * Two Entry objects compare by their entry data, and two RtWorkflow objects by their own
	 * compareTo, both with the sort type. Any other pair, mixed ones included, compares by
	 * toString without regard to case. Descending order negates the result.
	 */
	public static Comparator<? super Object> comparator(SortType sort, boolean ascending) {
		return (o1, o2) -> {
			int result;
			if(o1 instanceof Entry && o2 instanceof Entry)
			 	result = ((Entry) o1).getEntryData().compareTo(sort, ((Entry) o2).getEntryData());
			else if(o1 instanceof RtWorkflow && o2 instanceof RtWorkflow) {
				result = ((RtWorkflow)o1).compareTo(sort, (RtWorkflow)o2);
			} else
				result = o1.toString().compareToIgnoreCase(o2.toString());
			return (ascending?1:-1)*result;
		};
	}
	
	public static void sortEntriesByDate(List<? extends BasicEntry> entriesToSortByDate) {
		Collections.sort(entriesToSortByDate, (o1, o2) -> {
			Date d1 = o1.getEntryData().getModifiedOrCreatedDate();
			Date d2 = o2.getEntryData().getModifiedOrCreatedDate();
			// Newest first; entries without a date come last and count as equal to each other.
			if(d1 != null && d2 != null)
				return d2.compareTo(d1);
			else if(d1 == null && d2 == null)
				return 0;
			else
				return d1 == null ? 1 : -1;
		});
	}
}

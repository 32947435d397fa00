package se.telsatia.breeze.frontend.common;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JList;

import se.telsatia.breeze.frontend.common.util.ListHelper;

/**
 * Swing list model that wraps the given list directly rather than a copy, so changes made to that
 * list without going through this model fire no events.
 */
public class ArrayListModel<E> extends AbstractListModel<E> {

	private final List<E> list;

	public ArrayListModel(List<E> aList) {
		list = aList;
	}

	public void addElement(E object) {
		// The old size is the index the appended element will get, e.g. 3 elements gives index 3.
		int index = list.size();
		list.add(object);
		fireIntervalAdded(this, index, index);
	}

	@Override
	public E getElementAt(int index) {
		// Out-of-range indexes return null instead of throwing.
		if (index >= 0 && index < list.size())
			return list.get(index);
		return null;

	}

	public List<E> getList() {
		return list;
	}

	@Override
	public int getSize() {
		if (list != null)
			return list.size();
		else
			return 0;
	}

	/**
	 * Inserts an element first in the list.
	 */
	public void insertElement(E object) {
		int index = 0;
		list.add(index, object);
		fireIntervalAdded(this, index, index);
	}

	/**
	 * Remove an element from the list.
	 * 
	 * @param object The object to remove
	 * @return Returns the index of the removed element, or -1 if not found
	 */
	public int removeElement(Object object) {
		// The index is taken before removal because it can no longer be found afterwards; with
		// duplicates, only the first equal element is removed and reported.
		int index = list.indexOf(object);
		if (list.remove(object) == true && index >= 0)
			fireIntervalRemoved(this, index, index);
		return index;
	}

	/**
	 * Retrieve selected value from a swingTree.
	 * Do the sort and select the same object again.
	 * @param swingTree The visual list
	 */
	public void sort(JList swingTree, ListHelper.SortType sortMode, boolean ascending) {
		// Sorting reorders the list, so the selection is captured by value and restored
		// afterwards.
		Object selected = swingTree.getSelectedValue();
		ListHelper.sort(list, sortMode, ascending);
		fireContentsChanged(this, 0, list.size() - 1);
		swingTree.setSelectedValue(selected, true);
	}

	public void swapElement(int index1, int index2) {

		E p = list.get(index1);
		list.set(index1, list.get(index2));
		list.set(index2, p);

		// The event spans the range between the two indexes, which covers both swapped rows.
		fireContentsChanged(this, index1, index2);
	}

}

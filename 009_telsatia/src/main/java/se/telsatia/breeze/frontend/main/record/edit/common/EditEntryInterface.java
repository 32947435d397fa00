package se.telsatia.breeze.frontend.main.record.edit.common;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.frontend.BreezeFrame;

/**
 * The owner of the edit lists: it holds the entry the lists edit and is told which list item was
 * selected.
 */
public interface EditEntryInterface {
	BreezeFrame getFrame();

	Entry getRootEntry();

	/**
	 * Told the list's type and the value of the item selected in it.
	 */
	void setSelectedTypeAndValue(EditBreezeList.BreezeListType type, Object value);
}

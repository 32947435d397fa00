package se.telsatia.map.history;

import java.util.List;

import se.telsatia.map.components.tree.CustomNodeInterface;

/**
 * A node in the history tree; getHistory may return null when the entry has no child history.
 */
public interface HistoryInterface extends CustomNodeInterface{

	/**
	 * Gets the description of this operation.
	 */
	public String getDescription();

	/**
	 * Gets the duration of the operation.
	 */
	public long getDuration();

	/**
	 * Gets the child history for this node.
	 */
	public List getHistory();

	/**
	 * Gets the script for this operation.
	 */
	public String getScript();

	/**
	 * Gets the timestamp for this history item.
	 */
	public long getTimestamp();

	/**
	 * Gets the username for the person that did this operation.
	 */
	public String getUsername();

}

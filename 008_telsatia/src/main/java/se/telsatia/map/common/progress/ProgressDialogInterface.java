/*
 * Declares a single operation for setting a progress dialog's title.
 */
package se.telsatia.map.common.progress;

public interface ProgressDialogInterface {
	public void setTitle(String title);
}

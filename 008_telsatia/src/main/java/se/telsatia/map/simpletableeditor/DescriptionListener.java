/*
 * Gets the selected row or column indices whenever that selection changes.
 */
package se.telsatia.map.simpletableeditor;

public interface DescriptionListener {

	public void ColHeaderSelected(int[] selected);

	public void RowHeaderSelected(int[] selected);

}

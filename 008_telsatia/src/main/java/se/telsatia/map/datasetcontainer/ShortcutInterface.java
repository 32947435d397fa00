/*
 * Contract for tree nodes that can be shortcuts and can attach a new child node under a given
 * parent.
 */
package se.telsatia.map.datasetcontainer;

public interface ShortcutInterface {
  public boolean isShortcut();

  public void addTreeNode(DataTreeInterface parent, DataTreeInterface new_object);
}

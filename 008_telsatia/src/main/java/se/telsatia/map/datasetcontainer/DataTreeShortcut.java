/*
 * Tree node that stands in for another node and forwards popup, icon, information, type, child and
 * leaf queries to it, falling back to the inherited behaviour, or to type 0, when there is no
 * target. It takes its manager from the target and registers its own unique id there. setName
 * renames the target, and cleanUpChild drops the link, after which the forwarding methods take
 * their fallback branches.
 */
package se.telsatia.map.datasetcontainer;

import java.awt.Point;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.main.Project_GUI;

public class DataTreeShortcut
    extends DataTreeClass {

  private DataTreeInterface shortcut;

  public DataTreeShortcut(DataTreeInterface shortcut) {
    // The initial name is the target's text at construction time.
    super(shortcut.toString());
    this.shortcut = shortcut;
    dataTreeManager = shortcut.getDataTreeManager();
    if (dataTreeManager != null) {
      // The shortcut gets an id of its own rather than sharing the target's.
      nodeID = dataTreeManager.addUniqueID(null, this);
    }
  }

  public boolean addToPopup(Project_GUI main, DataTreeInterface node, Point p,
                            JPopupMenu menu, boolean ismulti) {
    if (shortcut == null) {
      return super.addToPopup(main, node, p, menu, ismulti);
    }
    else {
      return shortcut.addToPopup(main, node, p, menu, ismulti);
    }
  }

  public ImageIcon getIcon(byte type) {
    if (shortcut == null) {
      return super.getIcon(type);
    }
    else {
      return shortcut.getIcon(type);
    }

  }

  public String getInformation() {
    if (shortcut == null) {
      return super.getInformation();
    }
    else {
      return shortcut.getInformation();
    }
  }

  public byte getNodeType() {
    if (shortcut == null) {
      // Without a target the node reports type 0.
      return 0;
    }
    else {
      return shortcut.getNodeType();
    }

  }

  public DataTreeInterface getShortcut() {
    return shortcut;
  }

  public DataTreeInterface getTreeNodeAt(int index) {
    if (shortcut == null) {
      return super.getTreeNodeAt(index);
    }
    else {
      return shortcut.getTreeNodeAt(index);
    }

  }

  public int getTreeNodeCount() {
    if (shortcut == null) {
      return super.getTreeNodeCount();
    }
    else {
      return shortcut.getTreeNodeCount();
    }

  }

  public byte getTreeType() {
    if (shortcut == null) {
      return 0;
    }
    else {
      return shortcut.getTreeType();
    }

  }

  public boolean isCleaned() {
    if (shortcut == null) {
      return super.isCleaned();
    }
    else {
      return shortcut.isCleaned();
    }

  }

  public boolean isLeaf() {
    if (shortcut == null) {
      return super.isLeaf();
    }
    else {
      return shortcut.isLeaf();
    }
  }

  /**
   * Renames only a DataTreeClass target; this node's own name is left unchanged.
   */
  public void setName(String name) {
    if (shortcut instanceof DataTreeClass) {
      ( (DataTreeClass) shortcut).setName(name);
    }
  }

  public String toString() {
    if (shortcut == null) {
      return super.toString();
    }
    // DataTreeClass targets supply a dedicated shortcut label.
    if (shortcut instanceof DataTreeClass) {
      return ( (DataTreeClass) shortcut).toStringShortcut();
    }
    else {
      return shortcut.toString();
    }
  }

  protected void cleanUpChild() {
    super.cleanUpChild();
    // Releases the target after the inherited cleanup, so later calls take the null branches.
    shortcut=null;
  }

  /**
   * A shortcut writes no properties of its own.
   */
  protected void SavePropertyLocal(RandomOutputStream file) throws IOException {
  }

}

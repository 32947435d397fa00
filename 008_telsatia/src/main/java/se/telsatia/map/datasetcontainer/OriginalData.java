/*
 * Wraps another data matrix as the original-data node and forwards the popup menu entries, icon
 * and information text to the matrix held in referenceMatrix. With no wrapped matrix, nothing is
 * added to the popup, the icon comes from the superclass and the information text is empty.
 */
package se.telsatia.map.datasetcontainer;

import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.main.Project_GUI;

public class OriginalData
extends ReferenceMatrix {

  public OriginalData(AbstractDataMatrix unquieRandomID) {
    super(unquieRandomID);
  }

  public OriginalData(RandomInputStream input, MapProperty mp)
  throws IOException {
    super(input, mp);
  }

  @Override
  public void addToPopupMenu(Project_GUI parent_gui, JPopupMenu popup) {
    if(referenceMatrix != null) {
      referenceMatrix.addToPopupMenu(parent_gui, popup);
    }
  }

  @Override
  public ImageIcon getIcon(byte icon_size) {
    if(referenceMatrix == null) return super.getIcon(icon_size);
    return referenceMatrix.getIcon(icon_size);
  }

  @Override
  public String getInformation() {
    if(referenceMatrix == null) return "";
    return referenceMatrix.getInformation();
  }

  @Override
  public byte getTreeType() {
    return 11;
  }

  @Override
  public String toString() {
    // referenceMatrix is concatenated directly, so with no wrapped matrix the text reads "Original
    // Data (null)".
    return "Original Data ("+referenceMatrix+")";
  }
}

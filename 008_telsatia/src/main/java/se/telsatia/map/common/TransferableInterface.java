/*
 * Supplies an icon for a given type byte.
 */
package se.telsatia.map.common;

import javax.swing.ImageIcon;

public interface TransferableInterface {
  public ImageIcon getIcon(byte type);
}

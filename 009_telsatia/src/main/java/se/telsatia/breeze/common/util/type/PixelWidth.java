/*
 * Immutable integer pixel width whose equality compares only the number and whose text form
 * appends "pixels".
 */
package se.telsatia.breeze.common.util.type;

/**
 * Holds a width in pixels.
 *
 */
public class PixelWidth {

  public final int value;

  public PixelWidth(int value) {
    this.value = value;
  }


  public boolean equals(Object obj) {
    return (obj instanceof PixelWidth) && ((PixelWidth)obj).value == value;
  }


  public String toString() {
    return value + " pixels";
  }
}

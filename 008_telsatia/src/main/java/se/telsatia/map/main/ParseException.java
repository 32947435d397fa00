/*
 * Checked exception whose toString returns only the stored value, with no class name.
 */
package se.telsatia.map.main;

/**
 * Parse exception class
 *
 */
public class ParseException extends Exception {
  String value;

  public ParseException(String value) {
    this.value = value;
  }
  @Override
  public String toString() {
    return value;
  }
}

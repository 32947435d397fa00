/*
 * Null checks that throw NullPointerException and otherwise return the argument unchanged, so a
 * check can wrap an expression inline in an assignment or a call.
 */
package se.telsatia.breeze.util;

public class AssertArgument {

  public static <T> T notNull(T t) {
    if (t == null) {
      throw new NullPointerException("invalid argument: should not be null");
    }
    return t;
  }

  public static <T> T notNull(T t, String message) {
    if (t == null) {
      throw new NullPointerException(String.format(message));
    }
    return t;
  }
}

/*
 * Lists the supported band interleave layouts, each printing as its own name.
 */
package se.telsatia.breeze.common.util.type;

public enum RtInterleave {
  BIL("BIL"),
  BIP("BIP"),
  BSQ("BSQ"),
  BSQ_COL("BSQ_COL"),
  BIS("BIS");

  String name;

  RtInterleave(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }

  /**
   * Strict lookup that matches the name while ignoring case; unknown or null text throws.
   */
  public static RtInterleave fromBreezeRuntime(String interleaveString) {
    for (RtInterleave interleave : RtInterleave.values()) {
      if (interleave.name.equalsIgnoreCase(interleaveString)) {
        return interleave;
      }
    }
    throw new RuntimeException("Interleave not supported: " + interleaveString);
  }

  /**
   * Lenient lookup that matches the same names, but falls back to BIL for unknown or null text.
   */
  public static RtInterleave parse(String interleaveString) {
    for (RtInterleave interleave : RtInterleave.values()) {
      if (interleave.name().equalsIgnoreCase(interleaveString)) {
        return interleave;
      }
    }
    return RtInterleave.BIL;
  }
}

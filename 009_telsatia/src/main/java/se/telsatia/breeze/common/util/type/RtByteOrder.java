/*
 * Maps runtime and header byte-order values onto java.nio ByteOrder constants.
 */
package se.telsatia.breeze.common.util.type;

import java.nio.ByteOrder;

public enum RtByteOrder {
  LittleEndian(ByteOrder.LITTLE_ENDIAN),
  BigEndian(ByteOrder.BIG_ENDIAN);

  private ByteOrder byteOrder;

  RtByteOrder(ByteOrder byteOrder) {
    this.byteOrder = byteOrder;
  }

  public ByteOrder getNioOrder() {
    return byteOrder;
  }

  /**
   * Matches the constant name while ignoring case, as in "littleendian"; any other text, null
   * included, throws.
   */
  public static RtByteOrder fromBreezeRuntime(String byteOrder) {
    for (RtByteOrder order : RtByteOrder.values()) {
      if (order.toString().equalsIgnoreCase(byteOrder)) {
        return order;
      }
    }
    throw new RuntimeException("ByteOrder not supported: " + byteOrder);
  }

  /**
   * Needs a non-null order; only the value 0 selects little endian.
   */
  public static RtByteOrder fromHeader(HdrByteOrder order) {
    if (order.getOrder() == 0) {
      return RtByteOrder.LittleEndian;
    }
    // Any other order is big endian
    return RtByteOrder.BigEndian;
  }
}

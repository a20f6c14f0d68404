package com.norvavel.om.client.storageservice.tlv;

/**
 * Value type of a TLV item. The inner type is the code in the low 4 bits of T; 0 is left free, because a T
 * with type 0 is a 2-byte filler. The agent uses the same table.
 */
public enum ValueType {
  ENUM(1),
  STRING(2),
  ARRAY(3),
  OBJECT(4),
  BOOL(5),
  SHORT(6),
  INTEGER(7),
  LONG(8),
  UINT16(9),
  UINT32(10),
  UINT64(11);

  private final int innerType;

  ValueType(int innerType) {
    this.innerType = innerType;
  }

  public int getInnerType() {
    return innerType;
  }

  /**
   * The type with this wire code, or null for an unknown code.
   */
  public static ValueType getTypeByInnerType(int innerType) {
    for (ValueType type : values()) {
      if (type.innerType == innerType) {
        return type;
      }
    }
    return null;
  }
}

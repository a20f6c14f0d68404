package com.norvavel.om.client.storageservice.tlv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Turns TLV values into bytes.
 */
public final class Utils {
  private Utils() {
  }

  public static byte[] shortToByteArray(short value, ByteOrder byteOrder) {
    return ByteBuffer.allocate(Short.BYTES).order(byteOrder).putShort(value).array();
  }

  public static byte[] intToByteArray(int value, ByteOrder byteOrder) {
    return ByteBuffer.allocate(Integer.BYTES).order(byteOrder).putInt(value).array();
  }

  public static byte[] longToByteArray(long value, ByteOrder byteOrder) {
    return ByteBuffer.allocate(Long.BYTES).order(byteOrder).putLong(value).array();
  }

  /**
   * The UTF-8 bytes of the text, with nothing added; the byte order does not apply to text.
   */
  public static byte[] stringToByteArray(String value, ByteOrder byteOrder) {
    return value.getBytes(StandardCharsets.UTF_8);
  }
}

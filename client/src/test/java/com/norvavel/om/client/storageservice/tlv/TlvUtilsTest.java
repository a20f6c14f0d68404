/*
 * Encodes typed items with TlvUtils.parseData2ByteArray and checks getTLVLength against each
 * result. It wraps the TLVs in records and frames them as an agent reply, then checks that
 * getResponseData turns each record into one row keyed by item name. The items map (id to Item) is
 * shared by encoding and decoding, while input holds each item's text.
 */
package com.norvavel.om.client.storageservice.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.storageservice.bean.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TlvUtilsTest {
  /**
   * TLVs and record headers are little-endian, while the reply frame uses ByteBuffer's default
   * big-endian order.
   */
  private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

  @Test
  void encodedItemsDecodeToTheirValues() throws Exception {
    Map<Integer, Item> items = new LinkedHashMap<>();
    Map<String, String> input = new HashMap<>();
    // The enum map translates between ids and names: the input "RO" comes back as "ro".
    item(items, input, 1, "mode", ValueType.ENUM, "RO").setEnumMap(Map.of(1, "rw", 2, "ro"));
    // With id 2 and STRING, T is 0x22, so STRING's inner type is 2. "vol01" plus its NUL gives an
    // L of 6.
    Item name = item(items, input, 2, "name", ValueType.STRING, "vol01");
    item(items, input, 3, "tags", ValueType.ARRAY, "a,b");
    item(items, input, 4, "thin", ValueType.BOOL, "TRUE");
    item(items, input, 5, "count", ValueType.INTEGER, "-7");
    item(items, input, 6, "size", ValueType.UINT32, "42");
    item(items, input, 9, "offset", ValueType.SHORT, "-3");
    item(items, input, 10, "delta", ValueType.LONG, "-5000000000");
    item(items, input, 11, "port", ValueType.UINT16, "3260");
    // Id 7 is put after 11, so LinkedHashMap writes the record in the order 1,2,3,4,5,6,9,10,11,7.
    // The test shows decoding still finds every value.
    item(items, input, 7, "bytes", ValueType.UINT64, "1099511627776");

    // T = (id << 4 | type) as u16le, L = i16le, V = UTF-8 text and NUL.
    assertArrayEquals(new byte[] {0x22, 0, 6, 0, 'v', 'o', 'l', '0', '1', 0},
        TlvUtils.parseData2ByteArray("vol01", name, LE));

    ByteArrayOutputStream firstRecord = new ByteArrayOutputStream();
    for (Item item : items.values()) {
      String value = input.get(item.getName());
      byte[] tlv = TlvUtils.parseData2ByteArray(value, item, LE);
      // For "vol01" both the computed length and the encoded array are 10 bytes: 4 header bytes
      // and 6 value bytes.
      assertEquals(TlvUtils.getTLVLength(value, item), tlv.length);
      firstRecord.write(tlv);
    }
    // The second record holds an OBJECT item whose value is one nested record with a name.
    items.put(8, new Item("snaps", ValueType.OBJECT, 8));
    // The nested record reuses item 2, so its row is {name=snap01}.
    byte[] nested = record(TlvUtils.parseData2ByteArray("snap01", name, LE));
    // The OBJECT TLV is a 4-byte header (T with id 8, L as the nested length) followed by the
    // nested record bytes.
    byte[] object = ByteBuffer.allocate(4 + nested.length).order(LE)
        .putShort((short) (8 << 4 | ValueType.OBJECT.getInnerType())).putShort((short) nested.length)
        .put(nested).array();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(record(firstRecord.toByteArray()));
    body.write(record(object));

    List<Map<String, Object>> rows = TlvUtils.getResponseData(items,
        Map.of("127.0.0.1", reply(0, body.toByteArray())), LE);

    Map<String, Object> expected = new HashMap<>();
    expected.put("mode", "ro");
    expected.put("name", "vol01");
    expected.put("tags", "a,b");
    expected.put("thin", "true");
    expected.put("count", -7);
    expected.put("size", 42);
    expected.put("offset", (short) -3);
    expected.put("delta", -5000000000L);
    expected.put("port", (short) 3260);
    expected.put("bytes", 1099511627776L);
    // SHORT and UINT16 both decode to a short (3260 fits), UINT32 to an Integer and LONG and
    // UINT64 to a Long.
    assertEquals(List.of(expected, Map.of("snaps", List.of(Map.of("name", "snap01")))), rows);
  }

  private static Item item(Map<Integer, Item> items, Map<String, String> input, int id, String name,
      ValueType type, String value) {
    Item item = new Item(name, type, id);
    items.put(id, item);
    input.put(name, value);
    return item;
  }

  /**
   * A record: i64le opcode, i16le item byte count, the items.
   */
  private static byte[] record(byte[] items) {
    // Each record has a 10-byte header: an 8-byte opcode, fixed at 0x1001 here, then a 2-byte item
    // length.
    return ByteBuffer.allocate(10 + items.length).order(LE).putLong(0x1001).putShort((short) items.length)
        .put(items).array();
  }

  /**
   * Reads the frame an agent sends (i32be header, i32be result, i32be body length, body) as the client does.
   */
  private static ResponseMessage reply(int status, byte[] body) throws Exception {
    // Header and result both carry the status. The body length tells readFrom how many bytes
    // follow the 12-byte header.
    byte[] frame = ByteBuffer.allocate(12 + body.length).putInt(status).putInt(status).putInt(body.length)
        .put(body).array();
    // readFrom is not public, so it is reached by reflection. invoke(null) works because it is
    // static.
    Method readFrom = ResponseMessage.class.getDeclaredMethod("readFrom", InputStream.class);
    readFrom.setAccessible(true);
    return (ResponseMessage) readFrom.invoke(null, new ByteArrayInputStream(frame));
  }
}

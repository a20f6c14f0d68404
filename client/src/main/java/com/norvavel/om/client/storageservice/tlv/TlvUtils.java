/*
 * Encodes user input for one item into a type-length-value byte array and decodes agent replies
 * back into lists of name-to-value maps. getResponseData walks one reply per IP address, collects
 * failures and hands successful bodies to parseResponseMessage, which splits each body into
 * records and each record into fields via responseMessage2ResultMap. That method reads a two-byte
 * type holding the item id and value type, then dispatches through caseMap to a CaseEnum decoder;
 * OBJECT fields recurse through getObjectFromMsgBody. All decoders advance the shared read
 * position of the ResponseMessage, so each step must consume exactly the bytes its field occupies.
 */
package com.norvavel.om.client.storageservice.tlv;

import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.storageservice.bean.Item;
import com.norvavel.om.client.storageservice.common.CommonUtils;
import com.norvavel.om.client.storageservice.exception.NorvaVelAgentError;
import com.norvavel.om.client.storageservice.exception.NorvaVelAgentException;
import com.norvavel.om.client.storageservice.exception.NorvaVelExcep;
import com.norvavel.om.client.storageservice.exception.ManagerErrors;
import com.norvavel.om.client.util.AES256Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * TLV处理类.
 *
 */
public class TlvUtils {
  private static final Logger LOGGER = Logger.getLogger(TlvUtils.class);

  /**
   * The decoder of each value type. SHORT, LONG and UINT16 share the UINT32 reader, which reads 2, 4
   * or 8 bytes by length. An unknown type code is stored as null in the result map.
   */
  private static Map<ValueType, CaseEnum> caseMap = new HashMap<>();
  static {
    caseMap.put(ValueType.ENUM, CaseEnum.ENUM);
    caseMap.put(ValueType.STRING, CaseEnum.STRING);
    caseMap.put(ValueType.ARRAY, CaseEnum.ARRAY);
    caseMap.put(ValueType.OBJECT, CaseEnum.OBJECT);
    caseMap.put(ValueType.BOOL, CaseEnum.BOOL);
    caseMap.put(ValueType.INTEGER, CaseEnum.INTEGER);
    caseMap.put(ValueType.UINT32, CaseEnum.UINT32);
    caseMap.put(ValueType.UINT64, CaseEnum.UINT64);
    caseMap.put(ValueType.SHORT, CaseEnum.UINT32);
    caseMap.put(ValueType.LONG, CaseEnum.UINT32);
    caseMap.put(ValueType.UINT16, CaseEnum.UINT32);
  }

  /**
   * 执行动作枚举.
   */
  public enum CaseEnum {
    /**
     * enum.
     */
    ENUM {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        // Reads one integer regardless of tlvL, then maps it through the item's enum map; with no
        // configured item the value becomes "enum-" plus the number, for example "enum-3".
        int tmp = responseMessage.getIntegerFromMsgBody(peerOrder);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("value_tmp=" + tmp);
        }

        if (null == responseItem) {
          return "enum-" + tmp;
        } else {
          return responseItem.getEnumMap().get(tmp);
        }
      }
    },

    /**
     * string.
     */
    STRING {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        return responseMessage.getStringFromMsgBody(tlvL, peerOrder);
      }
    },

    /**
     * array.
     */
    ARRAY {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        // Arrays travel as strings and are decoded exactly like STRING over tlvL bytes.
        return responseMessage.getStringFromMsgBody(tlvL, peerOrder);
      }
    },

    /**
     * object.
     */
    OBJECT {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        // The value is a list with one map per inner record, and those maps can hold further
        // nested lists.
        Object value = getObjectFromMsgBody(responseItemMap, peerOrder, responseMessage, tlvL);
        LOGGER.info(value.toString());
        return value;
      }
    },

    /**
     * bool.
     */
    BOOL {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        // Any integer other than 1 decodes as "false", and the result is a string, not a Boolean.
        return responseMessage.getIntegerFromMsgBody(peerOrder) == 1 ? "true" : "false";
      }
    },

    /**
     * integer.
     */
    INTEGER {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        return responseMessage.getIntegerFromMsgBody(peerOrder);
      }
    },

    /**
     * uint32.
     */
    UINT32 {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        return TlvUtils.response2ResultUint32(peerOrder, responseMessage, tlvL);
      }
    },

    /**
     * uint64.
     */
    UINT64 {
      @Override
      public Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                             ResponseMessage responseMessage, int tlvL, Item responseItem) {
        // Shares the length-driven reader, so an 8-byte field becomes a long and other lengths
        // follow the same switch.
        return TlvUtils.response2ResultUint32(peerOrder, responseMessage, tlvL);
      }
    };

    /**
     * 执行动作.
     *
     * @param responseItemMap
     *            responseItemMap.
     * @param peerOrder
     *            字节序.
     * @param responseMessage
     *            响应消息.
     * @param tlvL
     *            tlv 长度位.
     * @param responseItem
     *            item响应对象.
     * @return object 执行结果对象.
     */
    public abstract Object doAction(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                                    ResponseMessage responseMessage, int tlvL, Item responseItem);
  }

  /**
   * 转换消息List<Map>.
   *
   * @param responseItemMap
   *            item响应Map.
   * @param responseMap
   *            响应Map.
   * @param peerOrder
   *            字节序.
   * @return List<Map<String, Object>> list
   */
  public static List<Map<String, Object>> getResponseData(Map<Integer, Item> responseItemMap,
      Map<String, ResponseMessage> responseMap, ByteOrder peerOrder) {
    List<NorvaVelAgentError> errorList = new ArrayList<>();
    List<Map<String, Object>> resMapList = new ArrayList<>();

    ResponseMessage responseMessage;
    String ip;
    int errorCode;
    int status;
    // Every reply is examined before any error is raised, so successful parses are discarded when
    // any peer failed; an empty responseMap returns an empty list.
    for (Map.Entry<String, ResponseMessage> entry : responseMap.entrySet()) {
      ip = entry.getKey();
      responseMessage = entry.getValue();

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("responseMessage:" + responseMessage);
      }

      // A non-zero result marks that peer as failed; ManagerErrors translates its status and its
      // body is not parsed.
      status = responseMessage.getResult();
      if (0 != status) {
        errorCode = ManagerErrors.getNorvaVelManagerErrorCode(status);
        errorList.add(new NorvaVelAgentError(ip, errorCode));
      } else {
        parseResponseMessage(responseItemMap, peerOrder, resMapList, responseMessage);
      }
    }

    // 汇总异常处理
    if (!errorList.isEmpty()) {
      LOGGER.error(ManagerErrors.getErrorDesc(errorList, "custom cmd"));
      // The exception carries the code of the first failed peer in responseMap iteration order,
      // plus the full error list.
      throw new NorvaVelAgentException(errorList.get(0).getErrorCode(), "agent error", errorList);
    }

    return resMapList;
  }

  private static void parseResponseMessage(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
                                           List<Map<String, Object>> resMapList, ResponseMessage responseMessage) {
    Map<String, Object> resMap;
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("response=" + AES256Util.parseByte2HexStr(responseMessage.getMsgBody()));
    }
    // currentPos marks where the current record starts; it begins at 0, which assumes the read
    // position is 0 on entry.
    int index = 1;
    int currentPos = 0;
    while (responseMessage.getPos() < responseMessage.getLength()) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("parse a tlv record , the index is " + index++);
      }
      // Each record starts with an opcode, which is only logged, followed by the byte length of
      // its fields.
      long opcode = responseMessage.getLongFromMsgBody(peerOrder);
      int length = responseMessage.getShortFromMsgBody(peerOrder);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("opcode=" + opcode + ", length=" + length);
      }
      resMap = new HashMap<>();
      // The bound treats the opcode and length fields as 10 bytes, so fields are read until the
      // position reaches currentPos + 10 + length; a record at 0 with length 20 ends at 30.
      while (responseMessage.getPos() < currentPos + 10 + length) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("pos=" + responseMessage.getPos());
        }
        try {
          responseMessage2ResultMap(responseItemMap, peerOrder, resMap, responseMessage);
        } catch (Exception e) {
          // A field that fails to parse fails the reply: the fields after it cannot be found.
          LOGGER.error("parse tlv failed.", e);
          throw new NorvaVelExcep(38000000, "parse tlv failed.");
        }
      }
      // Each record yields one map, appended in wire order.
      resMapList.add(resMap);
      currentPos = responseMessage.getPos();
    }
  }

  private static void responseMessage2ResultMap(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
      Map<String, Object> resultMap, ResponseMessage responseMessage) {
    boolean visible = true;
    Byte tmpTlvT1 = responseMessage.getByteFromMsgBody(peerOrder);
    Byte tmpTlvT2 = responseMessage.getByteFromMsgBody(peerOrder);

    if (null == tmpTlvT1 || null == tmpTlvT2) {
      String errorMessage = "parse tlv failed.";
      LOGGER.error(errorMessage);
      throw new NorvaVelExcep(38000000, errorMessage);
    }

    byte tlvT1 = tmpTlvT1;
    // The first byte holds the id's low four bits in its high nibble and the value type in its low
    // nibble, and the second holds the id's upper eight bits; bytes 0x35, 0x01 give id (1 << 4) +
    // 3 = 19 and type 5.
    byte tlvT2 = tmpTlvT2;
    // 获取itemId
    int tlvTItemId = ((tlvT2 & 0xFF) << 4) + ((tlvT1 & 0xFF) >> 4);

    // 获取valueType
    int tlvTValueType = tlvT1 & 0x0F;

    // valueType为0时直接跳过
    if (0 == tlvTValueType) {
      // A zero type is a two-byte field with no length or value, so only the type bytes are
      // consumed.
      return;
    }

    int tlvL = responseMessage.getShortFromMsgBody(peerOrder);
    String itemName;
    // The lookup supplies only the name and, for ENUM, the enum map; the decoder itself is chosen
    // from the wire type bits, not from the item's configured type.
    Item responseItem = responseItemMap.get(tlvTItemId);
    Object value;

    if (null == responseItem) {
      // 如果未找到，则拼名称
      itemName = "itemId-" + tlvTItemId;
      LOGGER.info("responseItem not found");
    } else {
      itemName = responseItem.getName();
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("itemName=" + itemName + ", valueType=" + tlvTValueType + ", itemId=" + tlvTItemId + ", Length="
          + tlvL);
    }

    CaseEnum caseEnum = caseMap.get(ValueType.getTypeByInnerType(tlvTValueType));

    value = caseEnum == null ? null : caseEnum.doAction(responseItemMap, peerOrder, responseMessage, tlvL, responseItem);

    CommonUtils.logWithoutPassword(itemName, value, visible);

    // A later field with the same name in one record overwrites the earlier value.
    resultMap.put(itemName, value);
  }

  private static Object response2ResultUint32(ByteOrder peerOrder, ResponseMessage responseMessage, int tlvL) {
    Object value;
    // The width is chosen by length: 2, 4 or 8 bytes are read as short, int or long. Any other
    // length is read as a string. Four bytes of 2^31 or more are given as a long.
    switch (tlvL) {
      case 2:
        value = responseMessage.getShortFromMsgBody(peerOrder);
        break;
      case 4:
        int intValue = responseMessage.getIntegerFromMsgBody(peerOrder);
        // Bytes that read as -1 become 4294967295L, while 7 stays Integer 7.
        value = intValue >= 0 ? Integer.valueOf(intValue) : (Object) Integer.toUnsignedLong(intValue);
        break;
      case 8:
        value = responseMessage.getLongFromMsgBody(peerOrder);
        break;
      default:
        value = responseMessage.getStringFromMsgBody(tlvL, peerOrder);
        break;
    }
    return value;
  }

  private static List<Map<String, Object>> getObjectFromMsgBody(Map<Integer, Item> responseItemMap, ByteOrder peerOrder,
      ResponseMessage responseMessage, int tlvL) {
    List<Map<String, Object>> resultMapList = new ArrayList<>();
    int pos = responseMessage.getPos();
    // Inner records are read until tlvL bytes past the start of this OBJECT value have been
    // consumed.
    while (responseMessage.getPos() < pos + tlvL) {
      LOGGER.info("parse obj inner record");
      // Each inner record repeats the record header: its opcode is read and discarded, and its
      // length bounds the fields of one map.
      responseMessage.getLongFromMsgBody(peerOrder);
      int tlvL2 = responseMessage.getShortFromMsgBody(peerOrder);
      Map<String, Object> record = new HashMap<>();
      int pos2 = responseMessage.getPos();
      while (responseMessage.getPos() < pos2 + tlvL2) {
        // Nested OBJECT fields recurse back here through responseMessage2ResultMap.
        responseMessage2ResultMap(responseItemMap, peerOrder, record, responseMessage);
      }
      resultMapList.add(record);
    }
    return resultMapList;
  }

  /**
   * 获取tlv的字节长度.
   *
   * @param data
   *            字符串.
   * @param item
   *            item对象.
   * @return int tlv长度
   */
  public static int getTLVLength(String data, Item item) {
    // Totals two type bytes, two length bytes and the value width; STRING "abc" gives 2 + 2 + 3 +
    // 1 = 8, counting UTF-8 bytes plus the terminator that parseData2ByteArray appends.
    int result = 0;
    // 首先是T的长度
    result += 2;
    // 然后是L的长度
    result += 2;

    switch (item.getValueType()) {
    case ENUM:
      LOGGER.info("ENUM");
      result += 4;
      break;
    case STRING:
      LOGGER.info("STRING");
      try {
        result += data.getBytes("utf-8").length;
        result++;
      } catch (UnsupportedEncodingException e) {
        result += 0;
      }
      break;
    case ARRAY:
      LOGGER.info("ARRAY");
      try {
        result += data.getBytes("utf-8").length;
        result++;
      } catch (UnsupportedEncodingException e) {
        result += 0;
      }
      break;
    case BOOL:
      LOGGER.info("BOOL");
      result += 4;
      break;
    case SHORT:
      LOGGER.info("SHORT");
      result += 2;
      break;
    case INTEGER:
      LOGGER.info("INTEGER");
      result += 4;
      break;
    case LONG:
      LOGGER.info("LONG");
      result += 8;
      break;
    case UINT16:
      LOGGER.info("UINT16");
      result += 2;
      break;
    case UINT32:
      LOGGER.info("UINT32");
      result += 4;
      break;
    case UINT64:
      LOGGER.info("UINT64");
      result += 8;
      break;
    // Types without a case here, such as OBJECT, add nothing and give 4.
    default:
      break;
    }
    return result;
  }

  /**
   * 用户输入内容组网成Byte[].
   *
   * @param data
   *            数据.
   * @param item
   *            item对象.
   * @param byteOrder
   *            字节序.
   * @return data字节数组.
   */
  public static byte[] parseData2ByteArray(String data, Item item, ByteOrder byteOrder) {
    LOGGER.info("parseData2ByteArray data: ");
    CommonUtils.logHidePassword(item, data);
    // T
    int typeValue = item.getValueType().getInnerType();
    // The type field packs the item id above the 4-bit value type; id 19 with inner type 5 gives
    // 19 * 16 + 5 = 309. The short cast keeps only 16 bits, so ids above 4095 lose their high
    // bits.
    byte[] tlvT = Utils.shortToByteArray((short) ((item.getId() << 4) + typeValue), byteOrder);

    byte[] tlvV;
    switch (item.getValueType()) {
    case ENUM:
      // Throws NorvaVelExcep if the name is not in the item's enum map.
      tlvV = Utils.intToByteArray(item.getEnumKeyByName(data), byteOrder);
      break;
    case STRING:
    case ARRAY:
      tlvV = Utils.stringToByteArray(data + "\0", byteOrder); // 加上\0，结束字符串
      break;
    case BOOL:
      // Anything other than "true", ignoring case, encodes as 0.
      int intValue = data.equalsIgnoreCase("true") ? 1 : 0;
      tlvV = Utils.intToByteArray(intValue, byteOrder);
      break;
    case SHORT:
    case UINT16:
      // Input is parsed as signed, so UINT16, UINT32 and UINT64 text must fit short, int and long;
      // out-of-range or non-numeric text throws NumberFormatException.
      tlvV = Utils.shortToByteArray(Short.parseShort(data), byteOrder);
      break;
    case INTEGER:
    case UINT32:
      tlvV = Utils.intToByteArray(Integer.parseInt(data), byteOrder);
      break;
    case LONG:
    case UINT64:
      tlvV = Utils.longToByteArray(Long.parseLong(data), byteOrder);
      break;
    default:
      // Types with no case, such as OBJECT, send an empty value with length 0.
      tlvV = new byte[0];
      break;
    }

    // L
    short vLength = (short) tlvV.length;
    byte[] tlvL = Utils.shortToByteArray(vLength, byteOrder);

    // TLV
    byte[] result = new byte[4 + vLength];
    int tLength = tlvT.length;
    int lLength = tlvL.length;
    System.arraycopy(tlvT, 0, result, 0, tLength);
    System.arraycopy(tlvL, 0, result, tLength, lLength);
    System.arraycopy(tlvV, 0, result, tLength + lLength, vLength);

    return result;
  }
}

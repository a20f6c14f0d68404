/*
 * Describes one field of a command: its name, numeric id and value type, which TlvUtils uses to
 * pack and unpack the field, plus optional display and validation data such as ranges, lengths,
 * regex and visibility. Its enum map translates between wire keys and names in both directions:
 * getEnumKeyByName serves encoding of user input, and getEnumValueByKey serves lookups by key.
 */
package com.norvavel.om.client.storageservice.bean;

import com.norvavel.om.client.storageservice.exception.NorvaVelExcep;
import com.norvavel.om.client.storageservice.tlv.ValueType;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 客户端对象.
 */
public class Item {
  private static final Logger LOGGER = Logger.getLogger(Item.class);

  /**
   * 名字.
   */
  private String name;

  /**
   * 值类型.
   */
  private ValueType valueType;

  /**
   * 枚举map.
   */
  private Map<Integer, String> enumMap;

  /**
   * id.
   */
  private int id;

  /**
   * 默认值.
   */
  private String defaultValue;

  /**
   * 值范围开始.
   */
  private Integer rangeStart;

  /**
   * 值范围结束.
   */
  private Integer rangeEnd;

  /**
   * 长度起始值
   */
  private Integer lengthStart;
  /**
   * 长度结束值.
   */
  private Integer lengthEnd;

  /**
   * 是否可改.
   */
  private Boolean modifiable;

  /**
   * 是否可显示.
   */
  private Boolean visible;

  /**
   * 是否必须.
   */
  private Boolean required;

  /**
   * 对象名.
   */
  private String objectName;

  /**
   * json字段名.
   */
  private String jsonName;

  /**
   * 附加信息.
   */
  private String additionInfo;

  /**
   * 输入类型.
   */
  private String inputType;

  /**
   * 正则表达式.
   */
  private String regex;

  /**
   * 正则表达式提示.
   */
  private String regexHint;

  /**
   * Leaves every field at its default, so the setters must supply at least the value type and id
   * before TlvUtils can encode the item.
   */
  public Item() {}

  /**
   * 构造函数.
   *
   * @param name
   *            名称.
   * @param valueType
   *            类型.
   * @param id
   *            id.
   */
  public Item(final String name, final ValueType valueType, final int id) {
    // TlvUtils packs the id into the upper 12 bits of a 16-bit type field, so only ids 0 to 4095
    // round-trip.
    this.name = name;
    this.valueType = valueType;
    this.id = id;
  }

  @Override
  public String toString() {
    return "Item{" +
        "name='" + name + '\'' +
        ", valueType=" + valueType +
        ", enumMap=" + enumMap +
        ", id=" + id +
        ", defaultValue='" + defaultValue + '\'' +
        ", rangeStart=" + rangeStart +
        ", rangeEnd=" + rangeEnd +
        ", lengthStart=" + lengthStart +
        ", lengthEnd=" + lengthEnd +
        ", modifiable=" + modifiable +
        ", visible=" + visible +
        ", required=" + required +
        ", objectName='" + objectName + '\'' +
        ", jsonName='" + jsonName + '\'' +
        ", additionInfo='" + additionInfo + '\'' +
        ", inputType='" + inputType + '\'' +
        ", regex='" + regex + '\'' +
        ", regexHint='" + regexHint + '\'' +
        '}';
  }

  /**
   * 根据名称获取枚举Map中对应的key.
   *
   * @param value
   *            枚举值名称.
   * @return enum的key
   * @throws NorvaVelExcep
   *            名称为空或未找到对应枚举时抛出
   */
  public Integer getEnumKeyByName(String value) {
    // The enum map must be set before either lookup, because isEmpty is called on it; a null name
    // or an empty map fails the same way as an unknown name.
    if (null == value || enumMap.isEmpty()) {
      String errorMessage = "invalid enum.";
      LOGGER.error(errorMessage);
      throw new NorvaVelExcep(38000000, errorMessage);
    }

    // Matching ignores case and returns the first hit in the map's iteration order; with
    // {1:"Normal", 2:"Fault"}, the input "fault" returns 2.
    for (Map.Entry<Integer, String> entry : this.enumMap.entrySet()) {
      if (entry.getValue().equalsIgnoreCase(value)) {
        return entry.getKey();
      }
    }

    // Reached only when no name matched, so encoding an unknown enum name stops here and sends no
    // default key.
    String errorMessage = "invalid enum.";
    LOGGER.error(errorMessage);
    throw new NorvaVelExcep(38000000, errorMessage);
  }

  /**
   * 根据key获取枚举Map中对应名称.
   *
   * @param key
   *            枚举key.
   * @return 枚举值名称，未找到时为null
   */
  public String getEnumValueByKey(Integer key) {
    // Unlike getEnumKeyByName, a missing key or an empty map yields null here rather than an
    // exception.
    if (null == key || enumMap.isEmpty()) {
      return null;
    }

    // Linear scan using equals on the boxed key; with {1:"Normal"}, key 1 returns "Normal" and key
    // 7 returns null.
    for (Map.Entry<Integer, String> entry : this.enumMap.entrySet()) {
      if (entry.getKey().equals(key)) {
        return entry.getValue();
      }
    }

    return null;
  }

  // 属性的set/get方法

  public void setName(final String name) {
    this.name = name;
  }

  public void setValueType(final ValueType valueType) {
    this.valueType = valueType;
  }

  /**
   * ENUM values decoded by TlvUtils are looked up in this map by the received integer, so an
   * unlisted key decodes to null.
   */
  public void setEnumMap(final Map<Integer, String> enumMap) {
    this.enumMap = enumMap;
  }

  /**
   * TlvUtils.parseData2ByteArray shifts this id left four bits when it builds the type field.
   */
  public void setId(final int id) {
    this.id = id;
  }

  public void setDefaultValue(final String defaultValue) {
    this.defaultValue = defaultValue;
  }

  public void setRangeStart(final Integer rangeStart) {
    this.rangeStart = rangeStart;
  }

  public void setRangeEnd(final Integer rangeEnd) {
    this.rangeEnd = rangeEnd;
  }

  public void setLengthStart(final Integer lengthStart) {
    this.lengthStart = lengthStart;
  }

  public void setLengthEnd(final Integer lengthEnd) {
    this.lengthEnd = lengthEnd;
  }

  public void setModifiable(final Boolean modifiable) {
    this.modifiable = modifiable;
  }

  /**
   * Read by Cmd.getTableHeader, which unboxes it, so response items shown in a table need a
   * non-null value.
   */
  public void setVisible(final Boolean visible) {
    this.visible = visible;
  }

  public void setRequired(final Boolean required) {
    this.required = required;
  }

  public void setObjectName(final String objectName) {
    this.objectName = objectName;
  }

  public void setJsonName(final String jsonName) {
    this.jsonName = jsonName;
  }

  public void setAdditionInfo(final String additionInfo) {
    this.additionInfo = additionInfo;
  }

  public void setInputType(final String inputType) {
    this.inputType = inputType;
  }

  public void setRegex(final String regex) {
    this.regex = regex;
  }

  public void setRegexHint(final String regexHint) {
    this.regexHint = regexHint;
  }

  public String getName() {
    return name;
  }

  /**
   * Chooses the value encoding in TlvUtils.parseData2ByteArray and the width counted by
   * getTLVLength; decoding instead follows the type bits in the received data.
   */
  public ValueType getValueType() {
    return valueType;
  }

  public Map<Integer, String> getEnumMap() {
    return enumMap;
  }

  public int getId() {
    return id;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public Integer getRangeStart() {
    return rangeStart;
  }

  public Integer getRangeEnd() {
    return rangeEnd;
  }

  public Integer getLengthStart() {
    return lengthStart;
  }

  public Integer getLengthEnd() {
    return lengthEnd;
  }
  
  public Boolean getModifiable() {
    return modifiable;
  }

  public Boolean getVisible() {
    return visible;
  }

  public Boolean getRequired() {
    return required;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getJsonName() {
    return jsonName;
  }

  public String getAdditionInfo() {
    return additionInfo;
  }

  public String getInputType() {
    return inputType;
  }

  public String getRegex() {
    return regex;
  }

  public String getRegexHint() {
    return regexHint;
  }
}

/*
 * Holds one command definition: its name, description, timeout, opcode, destination process and
 * flow name, the items of its request list and of its response map keyed by item id, and the maps
 * of defined objects and JSON fields. getTableHeader derives table column names from the response
 * items and keeps the response map's iteration order.
 */
package com.norvavel.om.client.storageservice.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cmd对象
 */
public class Cmd {
  /**
   * 命令名字（英文）
   */
  private String name;

  /**
   * 命令说明(中文)
   */
  private String desc;

  /**
   * 超时时间
   */
  private Integer timeout;

  /**
   * opCode
   */
  private String opcode;

  /**
   * 目的进程ID
   */
  private String destProcess;

  /**
   * 流程名：如创建卷、创建POD等
   */
  private String flowName;

  /**
   * cmd文件里define的对象转换的map
   */
  private Map<String, Map<Integer, Item>> defineObjects = new HashMap<>();

  /**
   * 定义的json字段对应的map
   */
  private Map<String, List<Item>> defineJsonMap = new HashMap<>();

  /**
   * request部分
   */
  private List<Item> request = new ArrayList<>();

  /**
   * response部分
   */
  private Map<Integer, Item> response = new LinkedHashMap<>();

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getDestProcess() {
    return destProcess;
  }

  public void setDestProcess(String destProcess) {
    this.destProcess = destProcess;
  }

  public String getOpcode() {
    return opcode;
  }

  public void setOpcode(String opcode) {
    this.opcode = opcode;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  /**
   * No setters exist for the two define maps, so callers fill the live maps that these getters
   * return.
   */
  public Map<String, List<Item>> getDefineJsonMap() {
    return defineJsonMap;
  }

  public Map<String, Map<Integer, Item>> getDefineObjects() {
    return defineObjects;
  }

  public List<Item> getRequest() {
    return request;
  }

  public void setRequest(List<Item> request) {
    this.request = request;
  }

  public Map<Integer, Item> getResponse() {
    return response;
  }

  /**
   * Replacing the default LinkedHashMap makes getTableHeader follow the given map's iteration
   * order.
   */
  public void setResponse(Map<Integer, Item> response) {
    this.response = response;
  }

  public String getFlowName() {
    return flowName;
  }

  public void setFlowName(String flowName) {
    this.flowName = flowName;
  }

  /**
   * Returns the names of response items whose visible flag is true, in response-map order; items 1
   * (visible), 2 (hidden) and 3 (visible) yield [name1, name3]. Each response item needs a
   * non-null visible flag because the Boolean is unboxed, and an empty response gives an empty
   * list.
   */
  public List<String> getTableHeader() {
    List<String> tableHeaderList = new ArrayList<>();

    for (Map.Entry<Integer, Item> entry : this.response.entrySet()) {
      if (entry.getValue().getVisible()) {
        tableHeaderList.add(entry.getValue().getName());
      }
    }
    return tableHeaderList;
  }

  @Override
  public String toString() {
    return "Cmd{" +
        "name='" + name + '\'' +
        ", desc='" + desc + '\'' +
        ", timeout=" + timeout +
        ", opcode='" + opcode + '\'' +
        ", destProcess='" + destProcess + '\'' +
        ", flowName='" + flowName + '\'' +
        ", defineObjects=" + defineObjects +
        ", defineJsonMap=" + defineJsonMap +
        ", request=" + request +
        ", response=" + response +
        '}';
  }
}

package com.norvavel.om.client.storageservice;

import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.RequestMessage;
import com.norvavel.om.client.common.ResponseMessage;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.storageservice.bean.Cmd;
import com.norvavel.om.client.storageservice.bean.Item;
import com.norvavel.om.client.storageservice.exception.NorvaVelExcep;
import com.norvavel.om.client.storageservice.tlv.TlvUtils;
import com.norvavel.om.client.storageservice.tlv.ValueType;
import com.norvavel.om.client.util.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs a service command defined in service-cmds.xml on the agents.
 * Input map: "cmdName" names the command, "ips" lists the agent IPs separated by commas, and every other key
 * is the name of a request item with its value as text.
 * Request body of command type 0x725, all little-endian: i64 opcode, i16 byte count of the items, then one
 * TLV per item in definition order. Each agent's reply body is TLV records from offset 0, decoded by TlvUtils.
 * Result: "data" = one map per reply record (item name to value), "tableHeader" = the response item names.
 */
public class ServiceCmd {
  private static final Logger LOGGER = Logger.getLogger(ServiceCmd.class);

  private static final String CMD_FILE = "/service-cmds.xml";

  private static final String CMD_NAME = "cmdName";

  private static final String IPS = "ips";

  private static final Map<String, Cmd> CMDS = loadCmds();

  /**
   * Sends the command to every IP and decodes all replies; any agent error throws NorvaVelAgentException.
   */
  public Map<String, Object> serviceCmd(Map<String, String> cmdArgs) {
    String cmdName = cmdArgs.get(CMD_NAME);
    Cmd cmd = CMDS.get(cmdName);
    if (null == cmd) {
      LOGGER.error("[serviceCmd] unknown command: " + cmdName);
      throw new NorvaVelExcep(NorvaVelError.UNSUPPORTED_COMMAND, "unknown service command: " + cmdName);
    }
    String ipList = cmdArgs.get(IPS);
    String[] ips = null == ipList ? new String[0] : ipList.trim().split("\\s*,\\s*");
    CommonUtils.checkIP(ips);
    LOGGER.info("[serviceCmd] cmd=" + cmdName + ", ips=" + ipList);

    RequestMessage request = buildRequest(cmd, cmdArgs);
    Map<String, ResponseMessage> responseMap = new LinkedHashMap<>();
    for (String ip : ips) {
      responseMap.put(ip, MessageDispatcher.getInstance().sendMessageToAgent(new String[]{ip}, request));
    }

    Map<String, Object> result = new HashMap<>();
    result.put("data", TlvUtils.getResponseData(cmd.getResponse(), responseMap, ByteOrder.LITTLE_ENDIAN));
    result.put("tableHeader", cmd.getTableHeader());
    return result;
  }

  private static RequestMessage buildRequest(Cmd cmd, Map<String, String> cmdArgs) {
    List<byte[]> tlvs = new ArrayList<>();
    int length = 0;
    for (Item item : cmd.getRequest()) {
      String value = cmdArgs.get(item.getName());
      if (null == value) {
        // An optional item without a value is left out of the request.
        if (item.getRequired()) {
          throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "missing item: " + item.getName());
        }
        continue;
      }
      try {
        tlvs.add(TlvUtils.parseData2ByteArray(value, item, ByteOrder.LITTLE_ENDIAN));
      } catch (NumberFormatException e) {
        throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "invalid number in item: " + item.getName());
      }
      length += TlvUtils.getTLVLength(value, item);
    }

    RequestMessage request = new RequestMessage();
    request.setCommandType(CommandCode.CFG_VBS_CUSTOM_CMD);
    request.addLongToMsgBody(Long.decode(cmd.getOpcode()), ByteOrder.LITTLE_ENDIAN);
    request.addShortToMsgBody((short) length, ByteOrder.LITTLE_ENDIAN);
    for (byte[] tlv : tlvs) {
      request.addByteArrayToMsgBody(tlv, tlv.length);
    }
    return request;
  }

  private static Map<String, Cmd> loadCmds() {
    Map<String, Cmd> cmds = new HashMap<>();
    try (InputStream in = ServiceCmd.class.getResourceAsStream(CMD_FILE)) {
      NodeList cmdNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("cmd");
      for (int i = 0; i < cmdNodes.getLength(); i++) {
        Element cmdElement = (Element) cmdNodes.item(i);
        Cmd cmd = new Cmd();
        cmd.setName(cmdElement.getAttribute("name"));
        cmd.setOpcode(cmdElement.getAttribute("opcode"));
        for (Element element : elements(cmdElement, "request")) {
          cmd.getRequest().add(readItem(element));
        }
        for (Element element : elements(cmdElement, "response")) {
          Item item = readItem(element);
          cmd.getResponse().put(item.getId(), item);
        }
        cmds.put(cmd.getName(), cmd);
      }
    } catch (IOException | ParserConfigurationException | SAXException e) {
      LOGGER.error("load " + CMD_FILE + " failed", e);
      throw new NorvaVelExcep(NorvaVelError.INTERNAL_ERROR, "load " + CMD_FILE + " failed");
    }
    return cmds;
  }

  private static Item readItem(Element element) {
    Item item = new Item(element.getAttribute("name"), ValueType.valueOf(element.getAttribute("type")),
        Integer.parseInt(element.getAttribute("id")));
    item.setRequired(Boolean.valueOf(element.getAttribute("required")));
    item.setVisible(true);
    Map<Integer, String> enumMap = new LinkedHashMap<>();
    for (Element enumElement : elements(element, "enum")) {
      enumMap.put(Integer.valueOf(enumElement.getAttribute("key")), enumElement.getAttribute("value"));
    }
    item.setEnumMap(enumMap);
    return item;
  }

  private static List<Element> elements(Element parent, String tagName) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagName(tagName);
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add((Element) nodes.item(i));
    }
    return result;
  }
}

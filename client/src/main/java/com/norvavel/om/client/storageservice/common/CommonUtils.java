package com.norvavel.om.client.storageservice.common;

import com.norvavel.om.client.storageservice.bean.Item;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Logging of TLV item values without revealing passwords.
 */
public final class CommonUtils {
  private static final Logger LOGGER = Logger.getLogger(CommonUtils.class);

  private static final String MASK = "******";

  private CommonUtils() {
  }

  /**
   * Logs name=value. The value is masked when it is not visible or the name looks like a password.
   */
  public static void logWithoutPassword(String itemName, Object value, boolean visible) {
    if (LOGGER.isInfoEnabled()) {
      String lowerName = itemName.toLowerCase(Locale.ROOT);
      boolean hide = !visible || lowerName.contains("pass") || lowerName.contains("pwd");
      LOGGER.info(itemName + "=" + (hide ? MASK : value));
    }
  }

  /**
   * Logs the text a request item is encoded from, masked like logWithoutPassword.
   */
  public static void logHidePassword(Item item, String data) {
    logWithoutPassword(item.getName(), data, true);
  }
}

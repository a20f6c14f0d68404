package com.norvavel.om.client.util;

/**
 * The two text checks AES256Util and NorvaVelSSLContext use, with the meaning of commons-lang3.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }

    public static boolean isBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isBlank(text);
    }
}

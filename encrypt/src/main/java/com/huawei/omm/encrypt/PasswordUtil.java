package com.huawei.omm.encrypt;

/**
 * Password string helpers.
 *
 */
public class PasswordUtil {

    /**
     * True for null or "", so a failed KMC decrypt ("") counts as empty.
     */
    public static boolean isEmptyStr(String str) {
        return str == null || str.isEmpty();
    }
}

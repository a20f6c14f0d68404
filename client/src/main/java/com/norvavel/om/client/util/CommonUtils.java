package com.norvavel.om.client.util;

import com.norvavel.om.client.common.Constants;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelExcep;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Parameter checks shared by the API calls, plus small helpers for text, streams and the jar folder.
 * Every failed check throws NorvaVelExcep: IP_INVALID_ERROR for IPs, INVALID_ENCRYPTFLAG for the
 * encryption flag, INVALID_PARAMETER for everything else.
 */
public final class CommonUtils {
    private static final Logger LOGGER = Logger.getLogger(CommonUtils.class);

    private static final String IPV4_PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private static final Pattern IPV4_PATTERN = Pattern.compile("^(" + IPV4_PART + "\\.){3}" + IPV4_PART + "$");

    /**
     * Characters of an IPv6 literal, with at least one colon and a hex digit or colon first. InetAddress
     * parses such text as a literal and never looks it up as a host name.
     */
    private static final Pattern IPV6_CHARS = Pattern.compile("^(?=.*:)[0-9a-fA-F:][0-9a-fA-F:.]*$");

    private CommonUtils() {
    }

    /**
     * The agent IP list must hold at least one entry, and every entry must be an IPv4 or IPv6 address.
     */
    public static void checkIP(String[] ips) {
        if (ips == null || ips.length == 0) {
            LOGGER.error("ip list is null or empty");
            throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "ip list is null or empty");
        }
        for (String ip : ips) {
            if (!isIpFormat(ip)) {
                LOGGER.error("invalid ip: " + ip);
                throw new NorvaVelExcep(NorvaVelError.IP_INVALID_ERROR, "invalid ip: " + ip);
            }
        }
    }

    /**
     * Each name must be non-empty and at most maxLen UTF-8 bytes (the field size less its NUL). A null or
     * empty list of names fails too.
     */
    public static void checkNameValid(int maxLen, String... names) {
        if (names == null || names.length == 0) {
            LOGGER.error("name list is null or empty");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "name list is null or empty");
        }
        for (String name : names) {
            if (!isTextWithin(name, maxLen)) {
                LOGGER.error("invalid name: " + name + ", max length: " + maxLen);
                throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "invalid name: " + name);
            }
        }
    }

    /**
     * The same rule as checkNameValid for one secret value, which is never logged.
     */
    public static void checkSensitiveNameValid(int maxLen, String value) {
        if (!isTextWithin(value, maxLen)) {
            LOGGER.error("sensitive parameter is empty or longer than " + maxLen);
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "sensitive parameter is invalid");
        }
    }

    /**
     * min and max are inclusive.
     */
    public static void checkParameterRange(int value, int min, int max) {
        if (value < min || value > max) {
            LOGGER.error("parameter " + value + " is out of range [" + min + ", " + max + "]");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "parameter out of range: " + value);
        }
    }

    public static void checkPageSize(int pageSize) {
        checkParameterRange(pageSize, 1, Constants.MAX_QUERY_VOLUME_BATCH_PAGE_SIZE);
    }

    public static void checkDeleteType(int delFlag) {
        checkParameterRange(delFlag, 0, 1);
    }

    /**
     * 0 plain, 1 encrypted, 2 encrypted with AES-256, 3 SM4.
     */
    public static void checkEncryption(int securityVolFlag) {
        if (securityVolFlag < Constants.VBS_VOLUME_NO_ENCRYPTED || securityVolFlag > Constants.VBS_VOLUME_SM4) {
            LOGGER.error("invalid encryption flag: " + securityVolFlag);
            throw new NorvaVelExcep(NorvaVelError.INVALID_ENCRYPTFLAG, "invalid encryption flag: " + securityVolFlag);
        }
    }

    /**
     * The boot block offset of a raw device volume is 0 or 4K.
     */
    public static void checkLLDVolumeOffset(int offset) {
        if (offset != Constants.VBS_LLD_VOLUME_OFFSET_0 && offset != Constants.VBS_LLD_VOLUME_OFFSET_4K) {
            LOGGER.error("invalid lld volume offset: " + offset);
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "invalid lld volume offset: " + offset);
        }
    }

    /**
     * The name fills a CHAP_NAME_SIZE field, so it holds at most 127 bytes.
     */
    public static void checkChapName(String chapName) {
        checkNameValid(Constants.CHAP_NAME_SIZE - 1, chapName);
    }

    /**
     * The secret follows the name's length rule and must differ from the name.
     */
    public static void checkChapSecret(String chapSecret, String chapName) {
        checkSensitiveNameValid(Constants.CHAP_NAME_SIZE - 1, chapSecret);
        if (chapSecret.equals(chapName)) {
            LOGGER.error("chap secret must differ from chap name");
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "chap secret must differ from chap name");
        }
    }

    /**
     * The iSCSI type (and the port CHAP status) is "0" or "1"; callers parse it as a number afterwards.
     */
    public static void checkIscsiType(String iscsiType) {
        if (!"0".equals(iscsiType) && !"1".equals(iscsiType)) {
            LOGGER.error("invalid iscsi type: " + iscsiType);
            throw new NorvaVelExcep(NorvaVelError.INVALID_PARAMETER, "invalid iscsi type: " + iscsiType);
        }
    }

    public static boolean isIPv4(String ip) {
        return ip != null && IPV4_PATTERN.matcher(ip).matches();
    }

    /**
     * True for an IPv4 or an IPv6 address literal; host names are never resolved.
     */
    public static boolean isIpFormat(String ip) {
        if (isIPv4(ip)) {
            return true;
        }
        if (ip == null || !IPV6_CHARS.matcher(ip).matches()) {
            return false;
        }
        try {
            InetAddress.getByName(ip);
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLong(String text) {
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isStrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static int unsignedShortToInt(short value) {
        return value & 0xFFFF;
    }

    /**
     * Closes the stream if there is one; a failure to close is only logged.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            LOGGER.error("close stream failed", e);
        }
    }

    /**
     * Overwrites the characters of a password string in place. That needs java.lang opened to this code
     * (--add-opens java.base/java.lang=ALL-UNNAMED); without it the string is left as it is.
     */
    public static void resetString(String text) {
        if (text == null) {
            return;
        }
        try {
            Field valueField = String.class.getDeclaredField("value");
            valueField.setAccessible(true);
            Arrays.fill((byte[]) valueField.get(text), (byte) 0);
        } catch (InaccessibleObjectException | ReflectiveOperationException e) {
            LOGGER.debug("string cannot be reset: " + e.getMessage());
        }
    }

    /**
     * The folder the API classes are loaded from: the folder of the jar, or the classes folder itself.
     * Never throws; if the location is unknown it is the working directory.
     */
    public static String getJarPath() {
        CodeSource codeSource = CommonUtils.class.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation() != null) {
            try {
                File location = new File(codeSource.getLocation().toURI());
                return location.isFile() ? location.getParent() : location.getPath();
            } catch (URISyntaxException | IllegalArgumentException e) {
                LOGGER.error("cannot resolve the api jar location: " + e.getMessage());
            }
        }
        return System.getProperty("user.dir");
    }

    /**
     * The parent of getJarPath(): the jar sits in X/lib, and X holds conf/ and lib/scripts.
     */
    public static String getApiJarParentDir() {
        File jarDir = new File(getJarPath());
        return jarDir.getParent() == null ? jarDir.getPath() : jarDir.getParent();
    }

    private static boolean isTextWithin(String text, int maxLen) {
        return text != null && !text.isEmpty() && text.getBytes(StandardCharsets.UTF_8).length <= maxLen;
    }
}

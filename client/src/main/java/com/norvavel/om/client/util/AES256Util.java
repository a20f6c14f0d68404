/*
 * Encrypts and decrypts strings through the key-management helper under a fixed domain, converts
 * between bytes and uppercase hex, and performs AES/CBC/PKCS5Padding encryption with a domain's
 * active master key. On the transport path, the helper supplies the active key's hex value and id.
 * The id is written into the caller's map, a 16-character random IV is drawn via SecureRandomUtil,
 * and the IV bytes are placed in front of the ciphertext. Null input to the string methods yields
 * an empty string rather than an exception.
 */
package com.norvavel.om.client.util;

import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.util.kmc.NorvavelApiKMCUtil;
import com.huawei.omm.encrypt.kmc.KmcException;
import com.huawei.omm.encrypt.kmc.info.MKInfo;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * aes utils
 */
public final class AES256Util {
    private static final Logger LOGGER = Logger.getLogger(AES256Util.class);

    private static final int HEX_255 = 0XFF;

    /**
     * Both string methods pass this same domain to the helper, so text encrypted by encryptByKmc
     * is decrypted under the same domain.
     */
    private static final int DOMAIN_ID = 2;

    private static final int DECIMAL_2 = 2;

    private static final int DECIMAL_16 = 16;

    private AES256Util() {
    }

    /**
     * Encrypt source data with kmc
     *
     * @param strSource    text to encrypt
     * @return encrypted data
     */
    public static String encryptByKmc(String strSource) {
        LOGGER.debug("Enter encryptByKmc");
        String eResult = "";
        if (null == strSource) {
            LOGGER.error(" AES256Util encryptByAes error: null param");
            return eResult;
        }
        // Whatever the helper returns is passed through unchanged, and no exception is caught
        // here.
        eResult = NorvavelApiKMCUtil.getInstance().encrypt(strSource, DOMAIN_ID);
        return eResult;
    }

    /**
     * Decrypt source data with kmc
     *
     * @param strSource    text to decrypt
     * @return decrypted data
     */
    public static String decryptByKmc(String strSource) {
        LOGGER.debug("Enter decryptByKmc");
        String eResult = "";
        if (null == strSource) {
            LOGGER.error(" AES256Util decryptByAes error: null param");
            return eResult;
        }
        try {
            eResult = NorvavelApiKMCUtil.getInstance().decrypt(strSource, DOMAIN_ID);
        } catch (KmcException e) {
            LOGGER.error("try decrypt by python script!");
            // Only error code 1 leads to the script-based fallback. Any other code, or an empty
            // fallback result, leaves eResult as the empty string, so a failure surfaces as "".
            if (e.getErrorCode() == 1) {
                String tmpResult = NorvavelApiKMCUtil.getInstance().decryptByScript(strSource);
                if (!tmpResult.isEmpty()) {
                    eResult = tmpResult;
                }
            }
        }
        return eResult;
    }

    public static String parseByte2HexStr(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so byte -1 becomes "ff" and then
            // "FF" rather than a sign-extended value.
            String hex = Integer.toHexString(buf[i] & HEX_255);
            if (hex.length() == 1) {
                // Single-digit values are zero-padded so every byte takes exactly two characters,
                // for example 0x0A gives "0A".
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    public static byte[] parseHexStr2Byte(String text) {
        // An empty string yields an empty array rather than reaching the loop.
        if (text.length() < 1) {
            return new byte[0];
        }
        // Two hex characters make one byte; with an odd length the last character is dropped, so
        // "0A1" gives one byte.
        byte[] result = new byte[text.length() / DECIMAL_2];
        for (int i = 0; i < text.length() / DECIMAL_2; i++) {
            int high = Integer.parseInt(text.substring(i * DECIMAL_2, i * DECIMAL_2 + 1), DECIMAL_16);
            int low = Integer.parseInt(text.substring(i * DECIMAL_2 + 1, i * DECIMAL_2 + DECIMAL_2), DECIMAL_16);
            // For "7F", high=7 and low=15 give 127; "FF" gives 255, which the cast stores as -1.
            result[i] = (byte) (high * DECIMAL_16 + low);
        }
        return result;
    }

    /**
     * AES256 encryption
     *
     * @param content  information to be encrypted
     * @param aesKey   encryption key
     * @param aesIv    initialization vector
     * @return byte[] encryption result
     */
    private static byte[] aesEncrypt(String content, String aesKey, String aesIv) {
        // The key must be 64 hex characters, decoding to 32 bytes for AES-256. The IV must be 16
        // characters, which as the ASCII output of generateIV is one 16-byte AES block.
        if (content == null || StringUtils.isEmpty(aesKey) || aesKey.length() != 64 || aesIv.length() != 16) {
            LOGGER.error("content or password invalid.");
            throw new NorvaVelException(NorvaVelErrorCode.INVALID_PARAMETER, "The plain text to encrypt cannot be null.");
        }

        Key key;
        try {
            key = new SecretKeySpec(parseHexStr2Byte(aesKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(aesIv.getBytes(StandardCharsets.UTF_8));
            byte[] byteContent = content.getBytes(StandardCharsets.UTF_8);
            // Encryption
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(byteContent);
        } catch (NoSuchAlgorithmException | BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                 NoSuchPaddingException | IllegalBlockSizeException e) {
            LOGGER.error("Encrypt by aes256 failed", e);
            // Every checked cryptographic exception becomes the same encrypt error; the cause
            // appears only in the log.
            throw new NorvaVelException(NorvaVelErrorCode.KMC_ENCRYPT_ERROR);
        }

    }

    /**
     * Encrypted transmission using working keys
     *
     * @param content  information to be encrypted
     * @return byte[] encryption result
     */
    public static byte[] encryptByTransportWorkKey(final Map<String, Integer> map, int domainId, String content) {
        // Get active key info of the domain
        Optional<MKInfo> mkInfo = NorvavelApiKMCUtil.getInstance().getActiveMkInfo(domainId);
        // A domain with no active key is rejected before any encryption is attempted.
        if (!mkInfo.isPresent()) {
            LOGGER.error("The domainId is invalid.");
            throw new NorvaVelException(NorvaVelErrorCode.NORVAVEL_ERROR, "The domainId is invalid.");
        }
        String key = mkInfo.get().getValue();
        // The key id reaches the caller only through this map entry, since the returned bytes
        // carry just the IV and ciphertext.
        map.put("keyId", mkInfo.get().getKeyId());

        String iv = generateIV();
        byte[] result = aesEncrypt(content, key, iv);

        // Make up IV and encryption result
        int ivLength = iv.length();
        // The output is the IV followed by the ciphertext. A 20-byte plaintext pads to 32 bytes,
        // giving 16+32=48. The char count sizes the array while ivBytes.length drives the copy;
        // both are 16 because the IV is ASCII.
        byte[] encryptByte = new byte[ivLength + result.length];
        byte[] ivBytes = iv.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(ivBytes, 0, encryptByte, 0, ivBytes.length);
        System.arraycopy(result, 0, encryptByte, ivBytes.length, result.length);
        return encryptByte;
    }

    /** Generate random IVs */
    private static String generateIV() {
        // Each of the 16 positions is drawn uniformly from these 62 symbols via nextInt(62).
        char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();
        SecureRandom random = SecureRandomUtil.getSecureRandom().get();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(numbersAndLetters[random.nextInt(numbersAndLetters.length)]);
        }
        return sb.toString();
    }
}

/*
 * Defines the shared KMC operations. encrypt goes straight to KMCUtil. decrypt tries KMCUtil first
 * and, on an empty result, falls back to an openssl shell script fed the key from
 * FsmKMCUtil.getSSLKey. getMkInfoString and checkKmcKeystore run initKmc, then call the NORVAVEL
 * native API and release native memory through memoryFree. Implementors supply initKmc and
 * getMkInfo; getActiveMkInfo, getKeyIdList and decryptByScript throw UnsupportedOperationException
 * by default.
 */
package com.huawei.omm.encrypt.kmc;

import com.huawei.omm.encrypt.PasswordUtil;
import com.huawei.omm.encrypt.ShellUtil;
import com.huawei.omm.encrypt.common.kmc.KMCUtil;
import com.huawei.omm.encrypt.kmc.info.FsKMCMkInfo;
import com.huawei.omm.encrypt.kmc.info.MKInfo;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KMC加解密接口
 *
 */
public interface NorvaVelKMCUtilInterface {

    /**
     * As an interface field it is implicitly public static final, and FsmKMCUtil logs through it
     * as well.
     */
    Logger log = LogManager.getLogger(NorvaVelKMCUtilInterface.class);

    /**
     * 初始化
     *
     * @return true 初始化成功
     */
    boolean initKmc();

    /**
     * 加密
     *
     * @param plainText 明文
     * @return 密文
     */
    default String encrypt(String plainText, int domainId) {
        // Returns "" when KMCUtil is not initialised, when the plain text is null, or when native
        // encryption fails.
        return KMCUtil.getInstance().encrypt(plainText, domainId);
    }

    /**
     * 解密 先用kmc解密，如果失败，则用aes解密
     *
     * @param cipherText 密文
     * @return 密码
     */
    default String decrypt(String cipherText, int domainId) {
        log.debug("Enter decrypt(String cipherText, int domainId)");
        // Unlike KMCUtil.decrypt, which answers null with "", null is rejected here with an
        // exception.
        if (cipherText == null) {
            throw new IllegalArgumentException(
                "The cipher text to decrypt cannot be null.");
        }
        final String plainText =
            KMCUtil.getInstance().decrypt(cipherText, domainId);
        // Results that PasswordUtil.isEmptyStr accepts, such as KMCUtil's failure value "", go on
        // to the AES path.
        if (!PasswordUtil.isEmptyStr(plainText)) {
            return plainText;
        }
        return decryptByAes(cipherText);
    }

    /**
     * aes解密
     */
    default String decryptByAes(String encryptContent) {
        // 使用shell脚本，密钥和密文走标准输入
        final String key = FsmKMCUtil.getInstance().getSSLKey();
        // The list check skips null or empty entries, so a null key from getSSLKey passes it.
        if (ShellUtil.containsIllegalChars(Arrays.asList(key, encryptContent))) {
            log.error("contains illegal chars in cmd.");
            throw new IllegalArgumentException("contains illegal chars in cmd.");
        }
        // 拼接cmd 语句并执行
        final StringBuilder command = new StringBuilder();
        // The first 16 characters are the IV and go on the command line. For 48 characters, 0-15
        // are the IV and 16-47 go to stdin. Text shorter than 16 characters makes substring throw
        // StringIndexOutOfBoundsException.
        final String ivValue = encryptContent
            .substring(0, NorvaVelKMCUtilInterface.DECIMAL_16);
        command.append("bash /opt/norvavel/manager/script/norvavel_openssl.sh")
            .append(NorvaVelKMCUtilInterface.SPACE).append("decrypt")
            .append(NorvaVelKMCUtilInterface.SPACE).append(ivValue);
        final StringBuilder standInput = new StringBuilder();
        // Standard input is the key, a line separator, then the cipher text after the IV; runShell
        // appends one more newline.
        standInput.append(key).append(System.lineSeparator()).append(encryptContent
            .substring(NorvaVelKMCUtilInterface.DECIMAL_16));
        final Optional<String> result =
            ShellUtil.runShell(command.toString(), standInput.toString());
        if (!result.isPresent()) {
            log.error("Execute decrypt openssl shell inner error");
        }
        // Null when runShell rejects the command, fails, times out, or the script exits non-zero.
        return result.orElse(null);
    }

    /**
     * 获得工作密钥
     */
    default String getMkInfoString(int domainId, int keyId) {
        // A repeat initKmc may answer false although KMC is ready (the client's does), so its result
        // is not a failure here: a native failure returns null below.
        initKmc();
        final FsKMCMkInfo pstMkInfoRef = new FsKMCMkInfo();
        final IntByReference pKeyLenref = new IntByReference();
        pKeyLenref.setValue(128);
        Memory pbKeyPlainText = null;
        try {
            pbKeyPlainText = new Memory(1024);
            final int ret =
                NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_GetMkInfo(domainId, keyId,
                    pstMkInfoRef.getPointer(), pbKeyPlainText, pKeyLenref);
            if (ret != 0) {
                // Returns null without logging; the finally block still frees all three buffers.
                return null;
            }
            return new String(pbKeyPlainText.getByteArray(0, pKeyLenref.getValue()),
                StandardCharsets.UTF_8);
        }
        finally {
            memoryFree(pstMkInfoRef.getPointer());
            memoryFree(pKeyLenref.getPointer());
            memoryFree(pbKeyPlainText);
        }
    }

    /**
     * Master key of a domain. The three below are offered only by the client's NorvavelApiKMCUtil.
     */
    MKInfo getMkInfo(int domainId, int keyId);

    /**
     * These defaults throw, so callers must hold an implementation that overrides them.
     */
    default Optional<MKInfo> getActiveMkInfo(int domainId) {
        throw new UnsupportedOperationException("getActiveMkInfo");
    }

    default int[] getKeyIdList(int domainId) {
        throw new UnsupportedOperationException("getKeyIdList");
    }

    default String decryptByScript(String encContent) {
        throw new UnsupportedOperationException("decryptByScript");
    }

    int KMC_FSMDOMAIN = 2;

    int DECIMAL_16 = 16;

    String SPACE = " ";

    // check kmc keystore is ok to use
    default int checkKmcKeystore()
    {
        initKmc();
        LongByReference errorCode = null;
        try {
            errorCode = new LongByReference();
            int rets = NorvaVelKMCApi.INSTANCE
                .NORVAVEL_KMC_CheckKeyStore(1,
                    errorCode);
            if (rets != 0) {
                log.error("KeyStore file is damaged!!! " + rets);
                // Both a non-zero native result and an exception give 3; only a clean check gives
                // 0.
                return 3;
            }
        }catch (Exception e) {
            log.error("NORVAVEL_KMC_CheckKeyStore exception!", e);
            return 3;
        }finally {
            if (errorCode != null) {
                memoryFree(errorCode.getPointer());
            }
        }
        log.info("KeyStore file is ok! ");
        return 0;
    }

    /**
     * Frees the native address, then sets the Pointer's address to 0 so the object no longer holds
     * the freed address.
     */
    default void memoryFree(Pointer pointer) {
        if (pointer != null) {
            final long peer = Pointer.nativeValue(pointer);
            Native.free(peer);
            Pointer.nativeValue(pointer, 0);
        }
    }
}

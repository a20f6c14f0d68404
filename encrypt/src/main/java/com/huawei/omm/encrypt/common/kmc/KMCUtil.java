/*
 * Wraps the native KMCA library, reached through KMCApi, as one shared object per process.
 * initKmcTool passes two keystore paths and a logging callback to KMCA_Init, and only a return of
 * 0 marks the library ready. encrypt and decrypt return "" until that has happened. Each native
 * call fills an out-pointer and a length; the text is copied into a Java String, and the buffer is
 * then given to KMCA_MemClearFree on both the success and the failure path.
 */
package com.huawei.omm.encrypt.common.kmc;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KMC加密解密工具类
 *
 */
public class KMCUtil {

    
    private static final Logger LOG = LogManager.getLogger(KMCUtil.class);

    /**
     * 输出的KMCA日志最高等级
     */
    private static final int LOG_LEVEL = 4;

    /**
     * Static, so it is shared by every instance. It is set only when KMCA_Init returns 0 and is
     * never reset, so init succeeds at most once per process.
     */
    private static boolean initialed = false;

    private static KMCUtil instance;

    /**
     * The class lock lets concurrent first callers get the same instance, and with it the same
     * logFn that was handed to the native side.
     */
    public static synchronized KMCUtil getInstance() {
        if (instance == null) {
            instance = new KMCUtil();
        }
        return instance;
    }

    /**
     * Callback passed into KMCA_Init. Messages with level 4 or lower are logged at debug level and
     * higher levels are dropped. Only the format string is logged; the trailing pointer argument
     * is ignored. It is held in an instance field, so it stays reachable while the singleton
     * lives.
     */
    private final KMCApi.P_FUNC_KMCA_LOG logFn =
        (uiPid, uiLogLev, pszFuncNam, iLine, uiLogId, pszFormat, pointer) -> {
            if (uiLogLev <= LOG_LEVEL) {
                KMCUtil.LOG
                    .debug("[KMCA][{}][Pid={},FuncNam={}, Line={}]{}", uiLogLev, uiPid,
                        pszFuncNam, iLine, pszFormat);
            }
        };

    /**
     * 初始化kmc
     *
     * @return 是否成功
     */
    public boolean initKmcTool(String kmcaPrimaryKey,String kmcaStandbyKey) {
        // A repeat call returns false even though KMCA is ready, so callers must use isInitialed
        // to tell "already done" apart from a real failure.
        if (initialed) {
            LOG.debug("KMCA has initialed");
            return false;
        }
        final int ret = KMCApi.INSTANCE
            .KMCA_Init(logFn, kmcaPrimaryKey,
                    kmcaStandbyKey);
        // A non-zero result leaves initialed false, so a later call tries KMCA_Init again.
        if (ret != 0) {
            LOG.error("KMCA_Init failed, ret =" + ret);
            return false;
        }
        initialed = true;
        LOG.debug("KMCA_Init success");
        return true;
    }

    /**
     * @return whether KMCA_Init has succeeded in this process
     */
    public boolean isInitialed() {
        return initialed;
    }

    /**
     * 加密报错返回空字符串
     *
     * @param password 加密串
     * @param domainId 域
     * @return 空或加密后字符串。
     */
    public String encrypt(String password, int domainId) {
        if (!initialed) {
            LOG.info("KMCA has not initialed");
            return "";
        }
        // 在明文password为空时，pointer.length = 0，此时调用KMCA_Encrypt接口会报错
        if (password == null) {
            return "";
        }
        // Out-parameters filled by KMCA_Encrypt: a pointer to the native cipher text and its
        // length, both later passed to the free call.
        final PointerByReference cipherText = new PointerByReference();
        final IntByReference cipherTextLen = new IntByReference();
        // The length is the byte count of the text in the encoding JNA passes it in.
        final int ret = KMCApi.INSTANCE.KMCA_Encrypt(domainId,
            password, password.getBytes(Charset.forName(Native.getDefaultStringEncoding())).length,
            cipherText, cipherTextLen);
        if (ret != 0) {
            LOG.error("KMCA_Encrypt failed, ret =" + ret);
            KMCApi.INSTANCE
                .KMCA_MemClearFree(cipherText.getValue(), cipherTextLen.getValue());
            return "";
        }
        // Reads a NUL-terminated string from offset 0 in JNA's default encoding before the native
        // buffer is cleared.
        final String result = cipherText.getValue().getString(0);
        KMCApi.INSTANCE
            .KMCA_MemClearFree(cipherText.getValue(), cipherTextLen.getValue());
        return result;
    }

    /**
     * 解密失败返回空字符串
     *
     * @param cipherText 解密串
     * @param domainId 域
     * @return 空或解密后字符串。
     */
    public String decrypt(String cipherText, int domainId) {
        if (cipherText == null) {
            return "";
        }
        if (!initialed) {
            LOG.info("KMCA has not initialed");
            return "";
        }
        final PointerByReference plainText = new PointerByReference();
        final IntByReference plainTextLen = new IntByReference();
        // The length passed here is the string's char count; for ASCII cipher text this equals its
        // byte count.
        final int ret = KMCApi.INSTANCE.KMCA_Decrypt(domainId,
            cipherText, cipherText.length(),
            plainText, plainTextLen);
        if (ret != 0) {
            LOG.error("KMCA_Decrypt failed, ret =" + ret);
            KMCApi.INSTANCE
                .KMCA_MemClearFree(plainText.getValue(), plainTextLen.getValue());
            return "";
        }
        final String result = plainText.getValue().getString(0);
        KMCApi.INSTANCE
            .KMCA_MemClearFree(plainText.getValue(), plainTextLen.getValue());
        return result;
    }
}

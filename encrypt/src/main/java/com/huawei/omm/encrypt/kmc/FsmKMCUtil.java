/*
 * Prepares two native KMC layers in a fixed order: KMCUtil with the two keystore files first, then
 * NORVAVEL_KMC_Initialize for "FSM". Each layer is done once per process through a static flag.
 * The constructor runs initKmc, so every new instance, whether from getInstance or made directly,
 * retries any step that has not yet succeeded. getMkInfo reads a master-key record and its plain
 * key bytes from native memory into an MKInfo, then frees the buffers. getSSLKey caches the value
 * of domain 150, key 0 for later AES decryption.
 */
package com.huawei.omm.encrypt.kmc;

import com.huawei.omm.encrypt.common.kmc.KMCUtil;
import com.huawei.omm.encrypt.kmc.info.KMCMkInfo;
import com.huawei.omm.encrypt.kmc.info.MKInfo;
import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;

/**
 * KMC加解密工具类
 *
 */
public class FsmKMCUtil implements NorvaVelKMCUtilInterface {

    /**
     * Static and set only after NORVAVEL_KMC_Initialize returns 0. Once set, later calls skip the
     * native call.
     */
    private static boolean kMCInitOK = false;
    /**
     * Keystore paths handed to KMCA_Init, primary first and standby second.
     */
    private static final String KMCA_PRIMARY_KEY = "/opt/norvavel/tools/kmc/conf/primary_ks.key";
    private static final String KMCA_STANDBY_KEY = "/opt/norvavel/tools/kmc/bkp/standby_ks.key";

    private static FsmKMCUtil instance;
    
    /**
     * Static cache shared by all instances; it stays null until a lookup succeeds.
     */
    private static String sslKey = null;

    public FsmKMCUtil() {
        initKmc();
    }

    public static synchronized FsmKMCUtil getInstance() {
        if (instance == null) {
            instance = new FsmKMCUtil();
        }
        return instance;
    }

    /**
     * 初始化KMC
     */
    @Override
    public boolean initKmc() {
        // A repeat initKmcTool returns false, so a tool already initialised, here or by another
        // caller, counts as ready and initFsmKmc still runs.
        return (KMCUtil.getInstance().initKmcTool(
                KMCA_PRIMARY_KEY,KMCA_STANDBY_KEY) || KMCUtil.getInstance().isInitialed()) && initFsmKmc();
    }

    private boolean initFsmKmc() {
        if (kMCInitOK) {
            return true;
        }
        log.info("NORVAVEL_KMC_Initialize Start!!!");
        // Any Exception from the native call is logged and becomes false, which leaves kMCInitOK
        // unset so the next call tries again.
        try {

            final int ret = NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_Initialize("FSM");
            if (ret != 0) {
                log.error("NORVAVEL_KMC_Initialize failed!!! ret = " + ret);
                return false;
            }
        }catch (Exception e) {
            log.error("NORVAVEL_KMC_Initialize exception!", e);
            return false;
        }
        kMCInitOK = true;
        log.info("NORVAVEL_KMC_Initialize successful!!!");
        return kMCInitOK;
    }

    /**
     * 获得aes的key
     */
    public String getSSLKey() {
        if (sslKey != null) {
            return sslKey;
        }
        // A native failure makes getMkInfo return null; then null is returned and nothing is
        // cached.
        final MKInfo mkInfo = getMkInfo(150, 0);
        sslKey = mkInfo == null ? null : mkInfo.getValue();
        return sslKey;
    }

    /**
     * 获得工作密钥
     */
    public MKInfo getMkInfo(int domainId, int keyId) {
        log.debug("Enter getMkInfo(int domainId, int keyId)");
        // Its result is ignored; if KMC is not ready, the native call below reports it through a
        // non-zero ret.
        initKmc();
        MKInfo mkInfo = null;
        final KMCMkInfo pstMkInfoRef = new KMCMkInfo();
        final IntByReference pKeyLenref = new IntByReference();
        // The length starts at 128. After the call, its value decides how many bytes of the
        // 1024-byte buffer are decoded as UTF-8.
        pKeyLenref.setValue(128);
        Memory pbKeyPlainText = null;

        try {
            pbKeyPlainText = new Memory(1024);
            final int ret =
                    NorvaVelKMCApi.INSTANCE.NORVAVEL_KMC_GetMkInfo(domainId, keyId,
                            pstMkInfoRef.getPointer(), pbKeyPlainText, pKeyLenref);
            if (ret != 0) {
                log.error("KMC Get Mk Info error, ret = {}", ret);
                return null;
            }
            // Copies the native struct memory into the Java fields; without it, toMKinfo would see
            // empty values.
            pstMkInfoRef.read();
            mkInfo = pstMkInfoRef.toMKinfo();
            mkInfo.setValue(new String(pbKeyPlainText.getByteArray(0, pKeyLenref.getValue()), StandardCharsets.UTF_8));
        } finally {
            // The finally block frees all three buffers on every exit, including the early null
            // return on a non-zero ret.
            memoryFree(pstMkInfoRef.getPointer());
            memoryFree(pKeyLenref.getPointer());
            memoryFree(pbKeyPlainText);
        }
        log.debug("End getMkInfo(int domainId, int keyId)");
        return mkInfo;

    }

}

package com.huawei.omm.encrypt.common.kmc;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding of the KMC agent library libomm_kmca.so. Outputs of KMCA_Encrypt and KMCA_Decrypt
 * are native NUL-terminated text, released with KMCA_MemClearFree.
 */
public interface KMCApi extends Library {

    KMCApi INSTANCE = Native.load("omm_kmca", KMCApi.class);

    /**
     * Log sink of the native side. The native side keeps the callback, so the caller must keep it
     * reachable.
     */
    interface P_FUNC_KMCA_LOG extends Callback {
        void invoke(int uiPid, int uiLogLev, String pszFuncNam, int iLine, int uiLogId, String pszFormat,
            Pointer args);
    }

    /**
     * Opens the key store (primary, else standby; both created when absent). 0 means OK.
     */
    int KMCA_Init(P_FUNC_KMCA_LOG logFn, String primaryKsFile, String standbyKsFile);

    int KMCA_Encrypt(int domainId, String plainText, int plainLen, PointerByReference cipherText,
        IntByReference cipherLen);

    int KMCA_Decrypt(int domainId, String cipherText, int cipherLen, PointerByReference plainText,
        IntByReference plainLen);

    void KMCA_MemClearFree(Pointer pointer, int len);
}

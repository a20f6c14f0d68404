package com.huawei.omm.encrypt.kmc;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA binding of the NorvaVel KMC library libfsbKmcTool.so. It serves the key store opened by
 * KMCApi.KMCA_Init, so KMCA_Init runs first. 0 means OK for every function.
 */
public interface NorvaVelKMCApi extends Library {

    NorvaVelKMCApi INSTANCE = Native.load("fsbKmcTool", NorvaVelKMCApi.class);

    /**
     * role: "FSA" (client) or "FSM".
     */
    int NORVAVEL_KMC_Initialize(String role);

    /**
     * Fills the KMCMkInfo structure at mkInfo and writes the key text to keyPlainText; keyLen is the
     * buffer size in and the key length out.
     */
    int NORVAVEL_KMC_GetMkInfo(int domainId, int keyId, Pointer mkInfo, Pointer keyPlainText,
        IntByReference keyLen);

    /**
     * 0 when the key store files are sound.
     */
    int NORVAVEL_KMC_CheckKeyStore(int flag, LongByReference errorCode);

    /**
     * keyIds receives an int array owned by the library, count its length.
     */
    int NORVAVEL_KMC_GetKeyId_List(int domainId, PointerByReference keyIds, IntByReference count);
}

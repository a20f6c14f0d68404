package com.huawei.omm.encrypt.kmc.info;

import com.sun.jna.Structure;

/**
 * Master key information filled by NORVAVEL_KMC_GetMkInfo (C: three unsigned ints in this order).
 */
@Structure.FieldOrder({"domainId", "keyId", "status"})
public class KMCMkInfo extends Structure {

    public int domainId;

    public int keyId;

    public int status;

    public MKInfo toMKinfo() {
        return new MKInfo(keyId, status);
    }
}

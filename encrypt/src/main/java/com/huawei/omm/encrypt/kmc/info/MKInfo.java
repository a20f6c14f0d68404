package com.huawei.omm.encrypt.kmc.info;

/**
 * Master key: its id, its status (1 = active) and its plain text value.
 */
public class MKInfo {

    private final int keyId;

    private final int status;

    private String value;

    public MKInfo(int keyId, int status) {
        this.keyId = keyId;
        this.status = status;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

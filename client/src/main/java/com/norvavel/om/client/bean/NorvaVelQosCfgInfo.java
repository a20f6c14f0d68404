/*
 * Pairs one QoS parameter name with its 64-bit value. NorvaVelQosInfo keeps these in a map keyed
 * by the parameter name.
 */
package com.norvavel.om.client.bean;

/**
 * One QoS parameter (QOSCFG40).
 */
public class NorvaVelQosCfgInfo {
    private String key;

    private long value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "NorvaVelQosCfgInfo{key=" + key + ", value=" + value + "}";
    }
}

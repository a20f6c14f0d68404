/*
 * Holds one QoS policy: its name, creation time, declared parameter count and a map from parameter
 * name to NorvaVelQosCfgInfo. qosParaNum is stored as set and is not kept equal to the map's size,
 * so code that reads both should not assume they match.
 */
package com.norvavel.om.client.bean;

import java.util.Map;

/**
 * A QoS policy (QOSINFO76 plus its QOSCFG40 parameters, keyed by parameter name).
 */
public class NorvaVelQosInfo {
    private String qosName;

    private long createTime;

    private int qosParaNum;

    /**
     * Null until setQosCfgMap is called. A parameter name can hold only one map entry, so a later
     * put under the same name replaces the earlier one.
     */
    private Map<String, NorvaVelQosCfgInfo> qosCfgMap;

    public String getQosName() {
        return qosName;
    }

    public void setQosName(String qosName) {
        this.qosName = qosName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getQosParaNum() {
        return qosParaNum;
    }

    public void setQosParaNum(int qosParaNum) {
        this.qosParaNum = qosParaNum;
    }

    public Map<String, NorvaVelQosCfgInfo> getQosCfgMap() {
        return qosCfgMap;
    }

    public void setQosCfgMap(Map<String, NorvaVelQosCfgInfo> qosCfgMap) {
        this.qosCfgMap = qosCfgMap;
    }

    @Override
    public String toString() {
        return "NorvaVelQosInfo{qosName=" + qosName + ", createTime=" + createTime
                + ", qosParaNum=" + qosParaNum + ", qosCfgMap=" + qosCfgMap + "}";
    }
}

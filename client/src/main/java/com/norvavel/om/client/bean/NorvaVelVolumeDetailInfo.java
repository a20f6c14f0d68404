package com.norvavel.om.client.bean;

/**
 * A volume of a QoS volume query (DETAIL332): the volume record plus its QoS name.
 */
public class NorvaVelVolumeDetailInfo extends NorvaVelVolumeInfo {
    private String qosName;

    public String getQosName() {
        return qosName;
    }

    public void setQosName(String qosName) {
        this.qosName = qosName;
    }

    @Override
    public String toString() {
        return "NorvaVelVolumeDetailInfo{qosName=" + qosName + ", " + super.toString() + "}";
    }
}

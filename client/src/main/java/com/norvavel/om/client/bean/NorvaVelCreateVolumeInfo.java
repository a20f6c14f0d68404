package com.norvavel.om.client.bean;

/**
 * Result of the create calls; wwn stays null when the agent returns none.
 */
public class NorvaVelCreateVolumeInfo {
    private String wwn;

    public String getWwn() {
        return wwn;
    }

    public void setWwn(String wwn) {
        this.wwn = wwn;
    }

    @Override
    public String toString() {
        return "NorvaVelCreateVolumeInfo{wwn=" + wwn + "}";
    }
}

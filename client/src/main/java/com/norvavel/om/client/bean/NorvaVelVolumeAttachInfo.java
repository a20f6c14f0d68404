package com.norvavel.om.client.bean;

/**
 * One attachment of a volume (ATT148/ATT196). toString shows the IP text as it is and adds no ':' of its own,
 * since a ':' in it tells the caller the records are IPv6 ones; it leaves out the volume name, which may hold a ':'.
 */
public class NorvaVelVolumeAttachInfo {
    private int id;

    private String volName;

    private String ip;

    private String devName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVolName() {
        return volName;
    }

    public void setVolName(String volName) {
        this.volName = volName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    @Override
    public String toString() {
        return "NorvaVelVolumeAttachInfo{id=" + id + ", ip=" + ip + ", devName=" + devName + "}";
    }
}

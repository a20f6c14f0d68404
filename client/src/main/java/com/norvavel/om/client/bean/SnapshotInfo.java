/*
 * Pairs a volume name with the name of a snapshot to take of it. Both are plain strings with no
 * checks, so either may be null or empty when passed on.
 */
package com.norvavel.om.client.bean;

/**
 * Input of activeSnapshots: the snapshot to create and its volume.
 */
public class SnapshotInfo {
    private String volName;

    private String snapName;

    public String getVolName() {
        return volName;
    }

    public void setVolName(String volName) {
        this.volName = volName;
    }

    public String getSnapName() {
        return snapName;
    }

    public void setSnapName(String snapName) {
        this.snapName = snapName;
    }

    @Override
    public String toString() {
        return "SnapshotInfo{volName=" + volName + ", snapName=" + snapName + "}";
    }
}

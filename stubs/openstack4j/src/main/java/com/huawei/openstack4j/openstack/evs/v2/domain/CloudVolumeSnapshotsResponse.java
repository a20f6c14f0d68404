// Stand-in for the cloud SDK: one page of the EVS snapshot list.
package com.huawei.openstack4j.openstack.evs.v2.domain;

import java.util.List;

public class CloudVolumeSnapshotsResponse {

    private final List<CloudVolumeSnapshot> snapshotList;

    public CloudVolumeSnapshotsResponse(List<CloudVolumeSnapshot> snapshotList) {
        this.snapshotList = snapshotList;
    }

    public List<CloudVolumeSnapshot> getSnapshotList() {
        return snapshotList;
    }
}

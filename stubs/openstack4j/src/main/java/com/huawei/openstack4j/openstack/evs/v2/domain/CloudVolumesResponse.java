// Stand-in for the cloud SDK: one page of the EVS volume list.
package com.huawei.openstack4j.openstack.evs.v2.domain;

import java.util.List;

public class CloudVolumesResponse {

    private final List<CloudVolumeResponse> volumeList;

    public CloudVolumesResponse(List<CloudVolumeResponse> volumeList) {
        this.volumeList = volumeList;
    }

    public List<CloudVolumeResponse> getVolumeList() {
        return volumeList;
    }
}

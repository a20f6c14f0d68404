// Stand-in for the cloud SDK: the reply to a snapshot rollback, naming the volume rolled back.
package com.huawei.openstack4j.openstack.evs.v2.domain;

public class RollbackResponse {

    private final String volumeId;

    public RollbackResponse(String volumeId) {
        this.volumeId = volumeId;
    }

    public String getVolumeId() {
        return volumeId;
    }
}

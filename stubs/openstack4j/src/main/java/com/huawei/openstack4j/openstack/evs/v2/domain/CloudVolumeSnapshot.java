// Stand-in for the cloud SDK: a snapshot as the EVS service lists it.
package com.huawei.openstack4j.openstack.evs.v2.domain;

public class CloudVolumeSnapshot {

    private final String id;
    private final String name;
    private final String status;
    private final Integer size;

    public CloudVolumeSnapshot(String id, String name, String status, Integer size) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The API spelling, e.g. "available".
     */
    public String getStatus() {
        return status;
    }

    /**
     * Size in GB.
     */
    public Integer getSize() {
        return size;
    }
}

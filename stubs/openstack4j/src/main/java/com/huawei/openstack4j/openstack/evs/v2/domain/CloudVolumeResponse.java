// Stand-in for the cloud SDK: a volume as the EVS service lists it.
package com.huawei.openstack4j.openstack.evs.v2.domain;

import java.util.Map;

/**
 * Holds just the values given to its constructor and keeps the metadata map as passed, unlike the
 * SDK's class, which is filled from the service's JSON reply.
 */
public class CloudVolumeResponse {

    private final String id;
    private final String name;
    private final String status;
    private final Integer size;
    private final String wwn;
    private final Boolean encrypted;
    private final Map<String, String> metadata;

    public CloudVolumeResponse(String id, String name, String status, Integer size, String wwn, Boolean encrypted,
                               Map<String, String> metadata) {
        this.id = id;
        this.name = name;
        this.status = status;
        this.size = size;
        this.wwn = wwn;
        this.encrypted = encrypted;
        this.metadata = metadata;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The API spelling, e.g. "available" or "error_deleting".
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

    public String getWwn() {
        return wwn;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}

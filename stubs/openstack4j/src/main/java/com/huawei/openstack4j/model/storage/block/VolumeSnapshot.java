// Stand-in for the cloud SDK: a volume snapshot, as a create request carries it and as the cloud returns it.
package com.huawei.openstack4j.model.storage.block;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class VolumeSnapshot {

    private String id;
    private String name;
    private String volumeId;
    private int size;
    private Volume.Status status;
    private Map<String, String> metadata = new HashMap<>();
    private Date created;

    private VolumeSnapshot() {
    }

    protected VolumeSnapshot(String id, String name, String volumeId, int size, Volume.Status status,
                             Map<String, String> metadata, Date created) {
        this.id = id;
        this.name = name;
        this.volumeId = volumeId;
        this.size = size;
        this.status = status;
        this.metadata = metadata;
        this.created = created;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVolumeId() {
        return volumeId;
    }

    /**
     * Size in GB, that of the volume when the snapshot was taken.
     */
    public int getSize() {
        return size;
    }

    public Volume.Status getStatus() {
        return status;
    }

    public Map<String, String> getMetaData() {
        return metadata;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * Builds a create request (Builders.volumeSnapshot()).
     */
    public static final class Builder {
        private final VolumeSnapshot snapshot = new VolumeSnapshot();

        public Builder name(String name) {
            snapshot.name = name;
            return this;
        }

        public Builder volume(String volumeId) {
            snapshot.volumeId = volumeId;
            return this;
        }

        /**
         * Force allows a snapshot of an attached volume. Nothing attaches volumes in the in-memory cloud, so the
         * flag is accepted and not kept.
         */
        public Builder force(boolean force) {
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            snapshot.metadata = metadata;
            return this;
        }

        public VolumeSnapshot build() {
            return snapshot;
        }
    }
}

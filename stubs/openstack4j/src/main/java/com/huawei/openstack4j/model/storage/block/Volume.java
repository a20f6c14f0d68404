// Stand-in for the cloud SDK: a block-storage volume, as a create request carries it and as the cloud returns it.
package com.huawei.openstack4j.model.storage.block;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Volume {

    /**
     * Volume and snapshot states. toString gives the lower-case, hyphenated spelling ("error-deleting").
     */
    public enum Status {
        AVAILABLE, DELETING, ERROR, ERROR_DELETING;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    private String id;
    private String name;
    private int size;
    private Status status;
    private Map<String, String> metadata = new HashMap<>();
    private Date created;
    private String snapshotId;
    private String sourceVolid;

    private Volume() {
    }

    protected Volume(String id, String name, int size, Status status, Map<String, String> metadata, Date created) {
        this.id = id;
        this.name = name;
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

    /**
     * Size in GB.
     */
    public int getSize() {
        return size;
    }

    public Status getStatus() {
        return status;
    }

    public Map<String, String> getMetaData() {
        return metadata;
    }

    public Date getCreated() {
        return created;
    }

    /**
     * The snapshot a create request clones, or null.
     */
    public String getSnapshotId() {
        return snapshotId;
    }

    /**
     * The volume a create request clones, or null.
     */
    public String getSourceVolid() {
        return sourceVolid;
    }

    /**
     * Builds a create request (Builders.volume()).
     */
    public static final class Builder {
        private final Volume volume = new Volume();

        /**
         * The in-memory cloud has a single availability zone, so the zone is accepted and not kept.
         */
        public Builder zone(String zone) {
            return this;
        }

        public Builder metadata(Map<String, String> metadata) {
            volume.metadata = metadata;
            return this;
        }

        /**
         * The pool decides where a volume lives (dedicated_storage_id), so the type is accepted and not kept.
         */
        public Builder volumeType(String volumeType) {
            return this;
        }

        public Builder size(int size) {
            volume.size = size;
            return this;
        }

        public Builder name(String name) {
            volume.name = name;
            return this;
        }

        /**
         * Nothing attaches volumes in the in-memory cloud, so the flag is accepted and not kept.
         */
        public Builder multiattach(Boolean multiattach) {
            return this;
        }

        public Builder snapshot(String snapshotId) {
            volume.snapshotId = snapshotId;
            return this;
        }

        public Builder source_volid(String sourceVolid) {
            volume.sourceVolid = sourceVolid;
            return this;
        }

        public Volume build() {
            return volume;
        }
    }
}

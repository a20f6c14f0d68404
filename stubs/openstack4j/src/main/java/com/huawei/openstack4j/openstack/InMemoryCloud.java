// Stand-in for the cloud SDK: the cloud itself, kept in memory (the block-storage, EVS and DSS services).
package com.huawei.openstack4j.openstack;

import com.huawei.openstack4j.model.common.ActionResponse;
import com.huawei.openstack4j.model.storage.block.Volume;
import com.huawei.openstack4j.model.storage.block.VolumeSnapshot;
import com.huawei.openstack4j.openstack.dss.v1.domain.Pool;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeSnapshot;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumeSnapshotsResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.CloudVolumesResponse;
import com.huawei.openstack4j.openstack.evs.v2.domain.RollbackResponse;
import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolume;
import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolumeSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * One cloud per project and region, shared by every client authenticated for them in this JVM.
 * <ul>
 * <li>Volumes and snapshots have UUID ids, names, sizes in GB and metadata. Creation, extension and rollback
 * complete at once, so everything the cloud holds is available; a deleted one is gone (get returns null).</li>
 * <li>A volume lives in the DSS pool that dedicated_storage_id names at creation, a snapshot in its volume's.
 * Every pool id names a pool of type SSD whose total capacity is the system property stub.dss.totalCapacityGb
 * (default 10240 GB); its provisioned and used capacity are the GB its volumes take.</li>
 * <li>Lists keep creation order. Filters: name (exact), volume_id (a snapshot's volume), dedicated_storage_id (the
 * pool), and any other key a metadata entry with that value. Paging: marker (only entries after that id; an unknown
 * id gives an empty page), offset (matches skipped), limit (at most 1000, also the default).</li>
 * </ul>
 */
public final class InMemoryCloud {

    private static final String TOTAL_CAPACITY_PROPERTY = "stub.dss.totalCapacityGb";
    private static final int DEFAULT_TOTAL_CAPACITY_GB = 10240;
    private static final String POOL_TYPE = "SSD";
    private static final int MAX_LIMIT = 1000;
    private static final Set<String> PAGING_KEYS = Set.of("limit", "offset", "marker");
    private static final Volume.Status STATUS = Volume.Status.AVAILABLE;
    // The API spelling of STATUS, as the EVS lists give it.
    private static final String API_STATUS = STATUS.name().toLowerCase(Locale.ROOT);
    private static final Map<String, InMemoryCloud> CLOUDS = new HashMap<>();

    private final Map<String, Resource> volumes = new LinkedHashMap<>();
    private final Map<String, Resource> snapshots = new LinkedHashMap<>();

    private InMemoryCloud() {
    }

    static synchronized InMemoryCloud of(String projectId, String region) {
        return CLOUDS.computeIfAbsent(projectId + "/" + region, key -> new InMemoryCloud());
    }

    /**
     * A volume or a snapshot as the cloud keeps it; a snapshot also names its volume.
     */
    private static final class Resource {
        final String id = UUID.randomUUID().toString();
        final Date created = new Date();
        final String poolId;
        final String volumeId;
        final Map<String, String> metadata;
        String name;
        int size;

        Resource(String poolId, String volumeId, String name, int size, Map<String, String> metadata) {
            this.poolId = poolId;
            this.volumeId = volumeId;
            this.name = name;
            this.size = size;
            this.metadata = new HashMap<>(metadata);
        }

        // The value a list filter of this key is compared with.
        String attribute(String key) {
            switch (key) {
                case "name":
                    return name;
                case "volume_id":
                    return volumeId;
                case "dedicated_storage_id":
                    return poolId;
                default:
                    return metadata.get(key);
            }
        }
    }

    private static List<Resource> select(Map<String, Resource> all, Map<String, ?> query) {
        Object marker = query.get("marker");
        int skip = number(query, "offset", 0);
        int limit = Math.min(number(query, "limit", MAX_LIMIT), MAX_LIMIT);
        boolean started = (marker == null);
        List<Resource> page = new ArrayList<>();
        for (Resource resource : all.values()) {
            if (page.size() >= limit) {
                break;
            }
            if (!started) {
                started = resource.id.equals(marker);
            } else if (matches(resource, query)) {
                if (skip > 0) {
                    skip--;
                } else {
                    page.add(resource);
                }
            }
        }
        return page;
    }

    private static int number(Map<String, ?> query, String key, int otherwise) {
        Object value = query.get(key);
        return (value == null) ? otherwise : Integer.parseInt(value.toString());
    }

    private static boolean matches(Resource resource, Map<String, ?> query) {
        for (Map.Entry<String, ?> filter : query.entrySet()) {
            if (!PAGING_KEYS.contains(filter.getKey())
                && !String.valueOf(filter.getValue()).equals(resource.attribute(filter.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static CinderVolume cinderVolume(Resource volume) {
        return new CinderVolume(volume.id, volume.name, volume.size, STATUS, new HashMap<>(volume.metadata),
            volume.created);
    }

    private static CinderVolumeSnapshot cinderSnapshot(Resource snapshot) {
        return new CinderVolumeSnapshot(snapshot.id, snapshot.name, snapshot.volumeId, snapshot.size, STATUS,
            new HashMap<>(snapshot.metadata), snapshot.created);
    }

    private static CloudVolumeResponse cloudVolume(Resource volume) {
        // The WWN is the id's 32 hex digits; a volume is encrypted when created with __system__encrypted=1.
        return new CloudVolumeResponse(volume.id, volume.name, API_STATUS, volume.size, volume.id.replace("-", ""),
            "1".equals(volume.metadata.get("__system__encrypted")), new HashMap<>(volume.metadata));
    }

    private int provisionedGb(String poolId) {
        return volumes.values().stream().filter(v -> Objects.equals(v.poolId, poolId)).mapToInt(v -> v.size).sum();
    }

    private boolean fits(String poolId, int moreGb) {
        return provisionedGb(poolId) + moreGb <= totalCapacityGb();
    }

    private static int totalCapacityGb() {
        return Integer.getInteger(TOTAL_CAPACITY_PROPERTY, DEFAULT_TOTAL_CAPACITY_GB);
    }

    /**
     * blockStorage(): the volumes and snapshots of the block-storage service.
     */
    public final class BlockStorage {
        public BlockVolumes volumes() {
            return new BlockVolumes();
        }

        public BlockSnapshots snapshots() {
            return new BlockSnapshots();
        }
    }

    public final class BlockVolumes {
        /**
         * Creates an empty volume, or a clone of request's snapshot or source volume, in the pool that params
         * names by dedicated_storage_id. Refused (null): a clone source that does not exist, a size below 1 GB or
         * below the source's, or a pool without room.
         */
        public Volume create(Volume request, Map<String, Object> params) {
            synchronized (InMemoryCloud.this) {
                String poolId = (String) params.get("dedicated_storage_id");
                boolean fromSnapshot = (request.getSnapshotId() != null);
                String sourceId = fromSnapshot ? request.getSnapshotId() : request.getSourceVolid();
                Resource source = fromSnapshot ? snapshots.get(sourceId) : volumes.get(sourceId);
                if (((sourceId != null) && (source == null))
                    || (request.getSize() < ((source == null) ? 1 : source.size)) || !fits(poolId, request.getSize())) {
                    return null;
                }
                Resource volume = new Resource(poolId, null, request.getName(), request.getSize(),
                    request.getMetaData());
                volumes.put(volume.id, volume);
                return cinderVolume(volume);
            }
        }

        public Volume get(String id) {
            synchronized (InMemoryCloud.this) {
                Resource volume = volumes.get(id);
                return (volume == null) ? null : cinderVolume(volume);
            }
        }

        /**
         * 200 once the volume is gone; 404 for an unknown id; 400 while the volume still has snapshots.
         */
        public ActionResponse delete(String id) {
            synchronized (InMemoryCloud.this) {
                if (!volumes.containsKey(id)) {
                    return new ActionResponse(404);
                }
                if (snapshots.values().stream().anyMatch(s -> id.equals(s.volumeId))) {
                    return new ActionResponse(400);
                }
                volumes.remove(id);
                return new ActionResponse(200);
            }
        }

        public List<CinderVolume> list(Map<String, String> query) {
            synchronized (InMemoryCloud.this) {
                return select(volumes, query).stream().map(InMemoryCloud::cinderVolume).collect(Collectors.toList());
            }
        }

        /**
         * Renames the volume when name is not null (a description is not kept); 404 for an unknown id.
         */
        public ActionResponse update(String id, String name, String description) {
            synchronized (InMemoryCloud.this) {
                Resource volume = volumes.get(id);
                if (volume == null) {
                    return new ActionResponse(404);
                }
                if (name != null) {
                    volume.name = name;
                }
                return new ActionResponse(200);
            }
        }

        /**
         * Grows the volume to newSize GB; 404 for an unknown id, 400 when newSize is not larger or the pool has
         * no room.
         */
        public ActionResponse extend(String id, Integer newSize) {
            synchronized (InMemoryCloud.this) {
                Resource volume = volumes.get(id);
                if (volume == null) {
                    return new ActionResponse(404);
                }
                if ((newSize <= volume.size) || !fits(volume.poolId, newSize - volume.size)) {
                    return new ActionResponse(400);
                }
                volume.size = newSize;
                return new ActionResponse(200);
            }
        }
    }

    public final class BlockSnapshots {
        /**
         * Snapshots request's volume, taking its size; null when that volume does not exist.
         */
        public VolumeSnapshot create(VolumeSnapshot request) {
            synchronized (InMemoryCloud.this) {
                Resource volume = volumes.get(request.getVolumeId());
                if (volume == null) {
                    return null;
                }
                Resource snapshot = new Resource(volume.poolId, volume.id, request.getName(), volume.size,
                    request.getMetaData());
                snapshots.put(snapshot.id, snapshot);
                return cinderSnapshot(snapshot);
            }
        }

        public VolumeSnapshot get(String id) {
            synchronized (InMemoryCloud.this) {
                Resource snapshot = snapshots.get(id);
                return (snapshot == null) ? null : cinderSnapshot(snapshot);
            }
        }

        /**
         * 200 once the snapshot is gone; 404 for an unknown id.
         */
        public ActionResponse delete(String id) {
            synchronized (InMemoryCloud.this) {
                return new ActionResponse((snapshots.remove(id) == null) ? 404 : 200);
            }
        }

        public List<CinderVolumeSnapshot> list(Map<String, String> query) {
            synchronized (InMemoryCloud.this) {
                return select(snapshots, query).stream().map(InMemoryCloud::cinderSnapshot)
                    .collect(Collectors.toList());
            }
        }
    }

    /**
     * evs(): the EVS view of the same volumes and snapshots.
     */
    public final class Evs {
        public EvsVolumes volumes() {
            return new EvsVolumes();
        }

        public EvsSnapshots snapshots() {
            return new EvsSnapshots();
        }
    }

    public final class EvsVolumes {
        public CloudVolumesResponse list(Map<String, Object> query) {
            synchronized (InMemoryCloud.this) {
                return new CloudVolumesResponse(
                    select(volumes, query).stream().map(InMemoryCloud::cloudVolume).collect(Collectors.toList()));
            }
        }
    }

    public final class EvsSnapshots {
        public CloudVolumeSnapshotsResponse list(Map<String, Object> query) {
            synchronized (InMemoryCloud.this) {
                return new CloudVolumeSnapshotsResponse(select(snapshots, query).stream()
                    .map(s -> new CloudVolumeSnapshot(s.id, s.name, API_STATUS, s.size)).collect(Collectors.toList()));
            }
        }

        /**
         * The volumes hold no data, so a rollback only names the snapshot's volume; null for an unknown snapshot.
         */
        public RollbackResponse rollback(String snapshotId) {
            synchronized (InMemoryCloud.this) {
                Resource snapshot = snapshots.get(snapshotId);
                return (snapshot == null) ? null : new RollbackResponse(snapshot.volumeId);
            }
        }
    }

    /**
     * dss(): the dedicated storage pools.
     */
    public final class Dss {
        public Pools pools() {
            return new Pools();
        }
    }

    public final class Pools {
        /**
         * The pool without usage: its capacities are null.
         */
        public Pool get(String id) {
            return get(id, false);
        }

        public Pool get(String id, Boolean usage) {
            if (!usage) {
                return new Pool(POOL_TYPE, null, null, null);
            }
            synchronized (InMemoryCloud.this) {
                int provisioned = provisionedGb(id);
                return new Pool(POOL_TYPE, totalCapacityGb(), provisioned, provisioned);
            }
        }
    }
}

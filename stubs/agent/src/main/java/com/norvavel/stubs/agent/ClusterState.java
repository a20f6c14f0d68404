package com.norvavel.stubs.agent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the storage cluster's state, kept in memory by the agent stand-in. Fields are public
 * so in-process tests can read what the commands stored. Sizes and capacities are in MB.
 */
public final class ClusterState {
    public final Map<Integer, Pool> pools = new TreeMap<>();
    public final Map<String, Volume> volumes = new LinkedHashMap<>();
    public final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    public final Map<String, Bitmap> bitmaps = new LinkedHashMap<>();
    /** Attachments of all volumes, in attach order. */
    public final List<Attachment> attachments = new ArrayList<>();
    public final Map<String, Qos> qosPolicies = new LinkedHashMap<>();
    public final Map<String, Host> hosts = new LinkedHashMap<>();
    public final Map<String, HostGroup> hostGroups = new LinkedHashMap<>();
    public final Map<String, Port> ports = new LinkedHashMap<>();
    /** CHAP users by {@link #chapKey}. */
    public final Map<String, Chap> chapUsers = new LinkedHashMap<>();
    /** iSCSI target portals answered for every port: target IQN, IP text, TCP port. */
    public final List<Portal> portals = new ArrayList<>();
    /** EDS power-off requests received: the node address and the lsId text. */
    public final List<String[]> powerOffs = new ArrayList<>();
    public String identifier;
    public String clusterVersion;
    public String encryptList;

    private long lastTime;
    private long wwnSerial;
    private int attachSerial;

    /** A creation time in ms that grows with every call, so the creation order sorts. */
    long nextTime() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    /** A fresh 16-byte WWN: a fixed NAA 6 prefix and a serial number. */
    byte[] nextWwn() {
        return ByteBuffer.allocate(16).putLong(0x6888a3f100000000L).putLong(++wwnSerial).array();
    }

    int nextAttachId() {
        return ++attachSerial;
    }

    /** The pool a request names; -1 is the default pool 0. */
    Pool pool(int poolId) {
        Pool pool = pools.get(poolId == -1 ? 0 : poolId);
        if (pool == null) {
            throw new AgentError(AgentError.NO_POOL);
        }
        return pool;
    }

    /** Checks a list filter's pool: -1 lists every pool, any other id must exist. */
    Predicate<Integer> poolFilter(int poolId) {
        if (poolId != -1) {
            pool(poolId);
        }
        return id -> poolId == -1 || id == poolId;
    }

    Volume volume(String name) {
        Volume vol = volumes.get(name);
        if (vol == null) {
            throw new AgentError(AgentError.NO_VOLUME);
        }
        return vol;
    }

    Snapshot snapshot(String name) {
        Snapshot snap = snapshots.get(name);
        if (snap == null) {
            throw new AgentError(AgentError.NO_SNAPSHOT);
        }
        return snap;
    }

    /** Volumes, snapshots and bitmap volumes share one name space. */
    void checkFree(String name) {
        if (name.isEmpty() || volumes.containsKey(name) || snapshots.containsKey(name)
                || bitmaps.containsKey(name)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
    }

    static <T> T must(T found) {
        if (found == null) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        return found;
    }

    public static String chapKey(String chapName, int iscsiType) {
        return chapName + "#" + iscsiType;
    }

    /** Capacity in use: the real sizes of the pool's volumes and snapshots. */
    long usedCapacity(int poolId) {
        return volumes.values().stream().filter(v -> v.poolId == poolId).mapToLong(v -> v.realSize).sum()
                + snapshots.values().stream().filter(s -> s.poolId == poolId).mapToLong(s -> s.realSize).sum();
    }

    /** Capacity handed out: the sizes of the pool's volumes. */
    long allocCapacity(int poolId) {
        return volumes.values().stream().filter(v -> v.poolId == poolId).mapToLong(v -> v.size).sum();
    }

    /** Entries matching the predicate, oldest first. */
    static <T extends Entry> List<T> sorted(Iterable<T> all, Predicate<T> keep) {
        List<T> list = new ArrayList<>();
        all.forEach(item -> {
            if (keep.test(item)) {
                list.add(item);
            }
        });
        list.sort(Comparator.comparingLong(entry -> entry.createTime));
        return list;
    }

    /** Page pageNum (from 1) of pageSize entries; empty past the end. */
    static <T> List<T> page(List<T> list, int pageNum, int pageSize) {
        if (pageNum < 1 || pageSize < 1) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        long from = (long) (pageNum - 1) * pageSize;
        return from >= list.size() ? List.of()
                : list.subList((int) from, (int) Math.min(list.size(), from + pageSize));
    }

    /** A volume, snapshot or bitmap volume as the list commands see it. */
    public abstract static class Entry {
        public String name;
        public int poolId;
        public int size;
        public int status;
        public long createTime;
        public long requestTime;

        /** The entry's fixed-size record. */
        public abstract void write(Out out);
    }

    public static final class Pool {
        public int id;
        public String type;
        public long totalCapacity;
        public int model;
        public String qosName;

        /** POOL44: poolId, total, used, allocated, model, s12 type. */
        void write(Out out, ClusterState state) {
            out.i32(id).i64(totalCapacity).i64(state.usedCapacity(id)).i64(state.allocCapacity(id)).i32(model)
                    .str(type, 12);
        }
    }

    public static final class Volume extends Entry {
        public String fatherName = "";
        public int realSize;
        public int thinFlag;
        public int securityFlag;
        public int writeProtect = 1;
        public byte[] wwn;
        public String qosName;
        public String imageId;

        /** VOL232: s96 name, s96 fatherName, size, status, realSize, i64 createTime, poolId, 16 wwn. */
        @Override
        public void write(Out out) {
            out.str(name, 96).str(fatherName, 96).i32(size).i32(status).i32(realSize).i64(createTime).i32(poolId)
                    .bytes(wwn, 16);
        }
    }

    public static final class Snapshot extends Entry {
        public String volumeName;
        public int realSize;
        public byte[] wwn;

        /**
         * SNAP236: s96 name, s96 source volume, status, size, realSize, deletePriority (0), i64 createTime,
         * poolId, 16 wwn.
         */
        @Override
        public void write(Out out) {
            out.str(name, 96).str(volumeName, 96).i32(status).i32(size).i32(realSize).i32(0)
                    .i64(createTime).i32(poolId).bytes(wwn, 16);
        }
    }

    public static final class Bitmap extends Entry {
        public String snapName1;
        public String snapName2;
        public int bitmapSize;
        public int blockSize;

        /** BMP324: s96 name, s96 snap1, s96 snap2, size, bitmapSize, blockSize, status, i64 createTime, poolId, r8. */
        @Override
        public void write(Out out) {
            out.str(name, 96).str(snapName1, 96).str(snapName2, 96).i32(size).i32(bitmapSize).i32(blockSize)
                    .i32(status).i64(createTime).i32(poolId).zeros(8);
        }
    }

    /** One attachment of a volume on a node (the agent address the attach arrived on). */
    public static final class Attachment {
        public int id;
        public String volumeName;
        public String node;
        public String devName;
    }

    List<Attachment> attachmentsOf(String volName) {
        return attachments.stream().filter(a -> a.volumeName.equals(volName)).collect(Collectors.toList());
    }

    public static final class Qos {
        public String name;
        /** Parameters in the order they were sent, policyType and the schedule keys included. */
        public final Map<String, Long> params = new LinkedHashMap<>();
        public long createTime;
    }

    /** A host or host group: something volumes are mapped to as LUNs. */
    public abstract static class LunOwner {
        public String name;
        public long requestTime;
        /** Volume name to LUN id. */
        public final Map<String, Short> luns = new LinkedHashMap<>();
    }

    public static final class Host extends LunOwner {
    }

    public static final class HostGroup extends LunOwner {
        public final Set<String> hosts = new LinkedHashSet<>();
    }

    public static final class Port {
        public String name;
        public int chapStatus;
        public String hostName;
        /** Keys of the CHAP users attached to the port ({@link #chapKey}). */
        public final Set<String> chapUsers = new LinkedHashSet<>();
    }

    public static final class Chap {
        public String name;
        public int iscsiType;
        public int kmcDomain;
        public int keyId;
        /** The password as sent: encrypted with the KMC transport key, which the agent cannot read. */
        public byte[] cipherText;
    }

    public static final class Portal {
        public String targetIqn;
        public String ip;
        public int port;
    }
}

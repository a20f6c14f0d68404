package com.norvavel.stubs.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Stand-in for the cluster agent: volumes, snapshots, copies, bitmap volumes and LLD images.
 * A create repeated with the same name and request time (the client's resend) answers as the first did.
 */
final class VolumeCommands {
    /** Bitmap volumes track changes in blocks of this many KB, one bit per MB of volume. */
    private static final int BITMAP_BLOCK_SIZE = 1024;

    private final ClusterState state;

    VolumeCommands(ClusterState state) {
        this.state = state;
    }

    void register(AgentStub agent) {
        agent.register(81, this::createVolume);
        agent.register(177, this::createEncryptedVolume);
        agent.register(1541, this::createLldVolume);
        agent.register(83, this::deleteVolume);
        agent.register(85, call -> single(call, state.volumes));
        agent.register(87, call -> listOfPool(call, state.volumes.values()));
        agent.register(121, this::expandVolume);
        agent.register(3959, this::changeWriteProtect);
        agent.register(1392, call -> batchOfPool(call, state.volumes.values()));
        agent.register(93, this::createSnapshot);
        agent.register(95, this::deleteSnapshot);
        agent.register(97, call -> single(call, state.snapshots));
        agent.register(99, call -> listOfPool(call, state.snapshots.values()));
        agent.register(101, this::duplicateSnapshot);
        agent.register(103, this::createVolumesFromSnap);
        agent.register(105, this::snapshotsOfVolume);
        agent.register(107, this::volumesOfSnapshot);
        agent.register(1395, call -> batchOfPool(call, state.snapshots.values()));
        agent.register(1399, this::snapshotsOfVolumeBatch);
        agent.register(1404, this::activeSnapshots);
        agent.register(1540, this::rollbackSnapshot);
        agent.register(113, this::createFullVolumeFromSnap);
        agent.register(1361, this::duplicateVolume);
        agent.register(1362, this::migrateVolumeCold);
        agent.register(115, this::createBitmapVolume);
        agent.register(117, call -> single(call, state.bitmaps));
        agent.register(119, call -> listOfPool(call, state.bitmaps.values()));
        agent.register(1398, call -> batchOfPool(call, state.bitmaps.values()));
        agent.register(1542, this::queryImageUse);
    }

    /** 81: s96 name, i32be size, i32be poolId, i32be thin, ts, r7, u8 securityFlag -> 16 wwn. */
    private void createVolume(Call call) {
        String name = call.in.str(96);
        int size = call.in.i32be();
        int poolId = call.in.i32be();
        int thin = call.in.i32be();
        long ts = call.in.i64le();
        call.in.skip(7);
        int securityFlag = call.in.u8();
        call.in.end();
        call.out.bytes(create(name, poolId, size, thin, ts, vol -> vol.securityFlag = securityFlag).wwn, 16);
    }

    /** 177: s96 name, i32be size, i32be poolId, i32be thin, s37 mkId, s16385 domainId, ts, r16 -> 16 wwn. */
    private void createEncryptedVolume(Call call) {
        String name = call.in.str(96);
        int size = call.in.i32be();
        int poolId = call.in.i32be();
        int thin = call.in.i32be();
        call.in.skip(37 + 16385);
        long ts = call.in.i64le();
        call.in.skip(16).end();
        call.out.bytes(create(name, poolId, size, thin, ts, vol -> vol.securityFlag = 1).wwn, 16);
    }

    /**
     * 1541: s96 name, i32be size, i32be poolId, i32be thin, ts, i16le 1, r6, s549 imageId, s4128 url, r48,
     * a 32-byte LE block (imageSize, offset, i16 cache, i64 innerImageId, i16 encrypted, replace, domainId,
     * mkId), r16, then optionally s37 cmkId, s16385 credentials, r8 -> 16 wwn.
     */
    private void createLldVolume(Call call) {
        String name = call.in.str(96);
        int size = call.in.i32be();
        int poolId = call.in.i32be();
        int thin = call.in.i32be();
        long ts = call.in.i64le();
        call.in.i16le();
        call.in.skip(6);
        String imageId = call.in.str(549);
        call.in.skip(4128 + 48 + 4 + 4 + 2 + 8);
        int encrypted = call.in.i16le();
        call.in.skip(4 + 4 + 4 + 16);
        if (call.in.remaining() > 0) {
            call.in.skip(37 + 16385 + 8);
        }
        call.in.end();
        if (imageId.isEmpty()) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        call.out.bytes(create(name, poolId, size, thin, ts, vol -> {
            vol.imageId = imageId;
            vol.securityFlag = encrypted;
        }).wwn, 16);
    }

    /** A new volume, or the one a resend of the same request made. */
    private ClusterState.Volume create(String name, int poolId, int size, int thin, long ts,
                                       Consumer<ClusterState.Volume> details) {
        ClusterState.Volume old = state.volumes.get(name);
        if (old != null && old.requestTime == ts) {
            return old;
        }
        if (thin != 0 && thin != 1) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        ClusterState.Volume vol = newVolume(name, state.pool(poolId).id, size, thin == 1);
        vol.requestTime = ts;
        details.accept(vol);
        return vol;
    }

    /** A new volume in poolId, which the caller has checked. */
    private ClusterState.Volume newVolume(String name, int poolId, int size, boolean thin) {
        state.checkFree(name);
        if (size <= 0) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        ClusterState.Volume vol = new ClusterState.Volume();
        vol.name = name;
        vol.poolId = poolId;
        vol.size = size;
        vol.thinFlag = thin ? 1 : 0;
        vol.realSize = thin ? 0 : size;
        vol.createTime = state.nextTime();
        vol.wwn = state.nextWwn();
        state.volumes.put(name, vol);
        return vol;
    }

    /** 83: s96 name, u8 delFlag, r7. Deletes a volume (refused while attached) or a bitmap volume. */
    private void deleteVolume(Call call) {
        String name = call.in.str(96);
        call.in.u8();
        call.in.skip(7).end();
        if (state.bitmaps.remove(name) != null) {
            return;
        }
        state.volume(name);
        if (!state.attachmentsOf(name).isEmpty()) {
            throw new AgentError(AgentError.VOLUME_ATTACHED);
        }
        state.volumes.remove(name);
        state.hosts.values().forEach(host -> host.luns.remove(name));
        state.hostGroups.values().forEach(group -> group.luns.remove(name));
    }

    /** 85/97/117: s96 name, i32be 0, r8 -> R14 with the one record, or count 0 for an unknown name. */
    private void single(Call call, Map<String, ? extends ClusterState.Entry> entries) {
        String name = call.in.str(96);
        call.in.i32be();
        call.in.skip(8).end();
        ClusterState.Entry entry = entries.get(name);
        r14(call.out, entry == null ? List.of() : List.of(entry));
    }

    /** 87/99 (96 bytes skipped) and 119 (96 zeros): i32be poolId, r8 -> R14 of the pool's entries. */
    private void listOfPool(Call call, Iterable<? extends ClusterState.Entry> entries) {
        call.in.skip(96);
        Predicate<Integer> inPool = state.poolFilter(call.in.i32be());
        call.in.skip(8).end();
        r14(call.out, ClusterState.sorted(entries, entry -> inPool.test(entry.poolId)));
    }

    private static void r14(Out out, List<? extends ClusterState.Entry> entries) {
        ClusterCommands.r14(out, entries.size());
        entries.forEach(entry -> entry.write(out));
    }

    /** 1392/1395/1398: i32le poolId, i32le pageNum, i32le pageSize, filters -> R148. */
    private void batchOfPool(Call call, Iterable<? extends ClusterState.Entry> entries) {
        Predicate<Integer> inPool = state.poolFilter(call.in.i32le());
        batch(call, ClusterState.sorted(entries, entry -> inPool.test(entry.poolId)));
    }

    /**
     * Reads i32le pageNum, i32le pageSize, i32le filterNum, r128, filterNum x {s48 key, i32le len, len
     * bytes} and answers R148: pageNum, pageSize, num, total, r128, records. A filter key holding "name"
     * keeps the names containing the value, "status" the entries with that status.
     */
    private void batch(Call call, List<? extends ClusterState.Entry> entries) {
        int pageNum = call.in.i32le();
        int pageSize = call.in.i32le();
        int filterNum = call.in.i32le();
        call.in.skip(128);
        Map<String, String> filters = new LinkedHashMap<>();
        for (int i = 0; i < filterNum; i++) {
            String key = call.in.str(48);
            filters.put(key, call.in.str(call.in.i32le()));
        }
        call.in.end();
        List<ClusterState.Entry> matching = new ArrayList<>();
        for (ClusterState.Entry entry : entries) {
            if (filters.entrySet().stream().allMatch(filter -> matches(entry, filter.getKey(), filter.getValue()))) {
                matching.add(entry);
            }
        }
        List<ClusterState.Entry> page = ClusterState.page(matching, pageNum, pageSize);
        call.out.i32(pageNum).i32(pageSize).i32(page.size()).i32(matching.size()).zeros(128);
        page.forEach(entry -> entry.write(call.out));
    }

    private static boolean matches(ClusterState.Entry entry, String key, String value) {
        if (key.toLowerCase(Locale.ROOT).contains("name")) {
            return entry.name.contains(value);
        }
        if ("status".equals(key)) {
            return String.valueOf(entry.status).equals(value);
        }
        throw new AgentError(AgentError.INVALID_PARAMETER);
    }

    /** 121: s96 name, i32be newSize, r8. A volume only grows. */
    private void expandVolume(Call call) {
        String name = call.in.str(96);
        int newSize = call.in.i32be();
        call.in.skip(8).end();
        ClusterState.Volume vol = state.volume(name);
        if (newSize < vol.size) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        vol.size = newSize;
        if (vol.thinFlag == 0) {
            vol.realSize = newSize;
        }
    }

    /** 3959: s96 name, u8 writeProtect (1 read-write, 2 read-only), r32. */
    private void changeWriteProtect(Call call) {
        String name = call.in.str(96);
        int writeProtect = call.in.u8();
        call.in.skip(32).end();
        ClusterState.Volume vol = state.volume(name);
        if (writeProtect != 1 && writeProtect != 2) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        vol.writeProtect = writeProtect;
    }

    /** 93: s96 snapName, s96 volName, i32be type, ts, r8. */
    private void createSnapshot(Call call) {
        String snapName = call.in.str(96);
        String volName = call.in.str(96);
        call.in.i32be();
        long ts = call.in.i64le();
        call.in.skip(8).end();
        ClusterState.Snapshot old = state.snapshots.get(snapName);
        if (old == null || old.requestTime != ts) {
            newSnapshot(snapName, state.volume(volName), state.nextTime()).requestTime = ts;
        }
    }

    /** A snapshot of the volume's current data. */
    private ClusterState.Snapshot newSnapshot(String snapName, ClusterState.Volume vol, long createTime) {
        return newSnapshot(snapName, vol.name, vol.poolId, vol.size, vol.realSize, createTime);
    }

    private ClusterState.Snapshot newSnapshot(String snapName, String volName, int poolId, int size, int realSize,
                                              long createTime) {
        state.checkFree(snapName);
        ClusterState.Snapshot snap = new ClusterState.Snapshot();
        snap.name = snapName;
        snap.volumeName = volName;
        snap.poolId = poolId;
        snap.size = size;
        snap.realSize = realSize;
        snap.createTime = createTime;
        snap.wwn = state.nextWwn();
        state.snapshots.put(snapName, snap);
        return snap;
    }

    /** 95: s96 snapName, r16. */
    private void deleteSnapshot(Call call) {
        String snapName = call.in.str(96);
        call.in.skip(16).end();
        state.snapshot(snapName);
        state.snapshots.remove(snapName);
    }

    /** 101: s96 src, s96 dst, i32be dstPoolId, i32be smartDupFlag, i32be smartFlag, ts, r8: a copy in dstPool. */
    private void duplicateSnapshot(Call call) {
        String srcName = call.in.str(96);
        String dstName = call.in.str(96);
        int dstPoolId = call.in.i32be();
        call.in.skip(8);
        long ts = call.in.i64le();
        call.in.skip(8).end();
        ClusterState.Snapshot old = state.snapshots.get(dstName);
        if (old != null && old.requestTime == ts) {
            return;
        }
        ClusterState.Snapshot src = state.snapshot(srcName);
        newSnapshot(dstName, src.volumeName, state.pool(dstPoolId).id, src.size, src.realSize, state.nextTime())
                .requestTime = ts;
    }

    /**
     * 103: s96 snapName, ts, i16be count, i32be size, count x s96 name. The volumes are linked clones of the
     * snapshot.
     */
    private void createVolumesFromSnap(Call call) {
        String snapName = call.in.str(96);
        long ts = call.in.i64le();
        int count = call.in.i16be();
        int size = call.in.i32be();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(call.in.str(96));
        }
        call.in.end();
        ClusterState.Snapshot snap = state.snapshot(snapName);
        if (names.isEmpty() || names.stream().distinct().count() != names.size()) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        if (names.stream().allMatch(name -> state.volumes.containsKey(name)
                && state.volumes.get(name).requestTime == ts)) {
            return;
        }
        names.forEach(state::checkFree);
        for (String name : names) {
            ClusterState.Volume vol = newVolume(name, snap.poolId, size, true);
            vol.fatherName = snapName;
            vol.requestTime = ts;
        }
    }

    /** 105: s96 volName, r8 -> R14 of the volume's snapshots. */
    private void snapshotsOfVolume(Call call) {
        String volName = call.in.str(96);
        call.in.skip(8).end();
        state.volume(volName);
        r14(call.out, ClusterState.sorted(state.snapshots.values(), snap -> snap.volumeName.equals(volName)));
    }

    /** 107: s96 snapName, r8 -> R14 of the volumes cloned from the snapshot. */
    private void volumesOfSnapshot(Call call) {
        String snapName = call.in.str(96);
        call.in.skip(8).end();
        state.snapshot(snapName);
        r14(call.out, ClusterState.sorted(state.volumes.values(), vol -> vol.fatherName.equals(snapName)));
    }

    /** 1399: s96 volName, then the batch fields -> R148 of the volume's snapshots. */
    private void snapshotsOfVolumeBatch(Call call) {
        String volName = call.in.str(96);
        state.volume(volName);
        batch(call, ClusterState.sorted(state.snapshots.values(), snap -> snap.volumeName.equals(volName)));
    }

    /**
     * 1404: i32le n; n up to 64: 64 x s96 volName, 64 x s96 snapName, ts, r8, r64; n over 64: i64 0, i64 0,
     * r60, n x {i32 0, s96 volName, s96 snapName}. Creates the n snapshots as one consistent group.
     */
    private void activeSnapshots(Call call) {
        int count = call.in.i32le();
        if (count < 1 || count > 512) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        String[] volNames = new String[count];
        String[] snapNames = new String[count];
        long ts = 0;
        if (count <= 64) {
            for (int i = 0; i < 64; i++) {
                String name = call.in.str(96);
                if (i < count) {
                    volNames[i] = name;
                }
            }
            for (int i = 0; i < 64; i++) {
                String name = call.in.str(96);
                if (i < count) {
                    snapNames[i] = name;
                }
            }
            ts = call.in.i64le();
            call.in.skip(8 + 64);
        } else {
            call.in.skip(8 + 8 + 60);
            for (int i = 0; i < count; i++) {
                call.in.i32le();
                volNames[i] = call.in.str(96);
                snapNames[i] = call.in.str(96);
            }
        }
        call.in.end();
        long requestTime = ts;
        if (ts != 0 && List.of(snapNames).stream().allMatch(name -> state.snapshots.containsKey(name)
                && state.snapshots.get(name).requestTime == requestTime)) {
            return;
        }
        if (List.of(snapNames).stream().distinct().count() != count) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        for (int i = 0; i < count; i++) {
            state.volume(volNames[i]);
            state.checkFree(snapNames[i]);
        }
        long createTime = state.nextTime();
        for (int i = 0; i < count; i++) {
            newSnapshot(snapNames[i], state.volumes.get(volNames[i]), createTime).requestTime = ts;
        }
    }

    /** 1540: s96 snapName, s96 volName, r64: the volume gets the snapshot's size and data back. */
    private void rollbackSnapshot(Call call) {
        String snapName = call.in.str(96);
        String volName = call.in.str(96);
        call.in.skip(64).end();
        ClusterState.Snapshot snap = state.snapshot(snapName);
        ClusterState.Volume vol = state.volume(volName);
        if (!snap.volumeName.equals(volName)) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        vol.size = snap.size;
        vol.realSize = snap.realSize;
    }

    /** 113: s96 snapName, s96 volName, i32be 0, r16: a full (thick) copy of the snapshot. */
    private void createFullVolumeFromSnap(Call call) {
        String snapName = call.in.str(96);
        String volName = call.in.str(96);
        call.in.i32be();
        call.in.skip(16).end();
        ClusterState.Snapshot snap = state.snapshot(snapName);
        newVolume(volName, snap.poolId, snap.size, false);
    }

    /** 1361: s96 src, s96 dst, i32be dstPoolId, r16: a copy of the volume in dstPool. */
    private void duplicateVolume(Call call) {
        String srcName = call.in.str(96);
        String dstName = call.in.str(96);
        int dstPoolId = call.in.i32be();
        call.in.skip(16).end();
        ClusterState.Volume src = state.volume(srcName);
        ClusterState.Volume copy = newVolume(dstName, state.pool(dstPoolId).id, src.size, src.thinFlag == 1);
        copy.realSize = src.realSize;
    }

    /** 1362: s96 volName, i32be dstPoolId, i32be 0, r128: the volume moves to dstPool. */
    private void migrateVolumeCold(Call call) {
        String volName = call.in.str(96);
        int dstPoolId = call.in.i32be();
        call.in.i32be();
        call.in.skip(128).end();
        ClusterState.Volume vol = state.volume(volName);
        vol.poolId = state.pool(dstPoolId).id;
    }

    /**
     * 115: s96 snap1 (empty: changes since the volume's creation), s96 snap2, s96 name, i32be 0, ts ->
     * BACKUP20: bitmapSize, blockSize, volSize, i64 createTime.
     */
    private void createBitmapVolume(Call call) {
        String snapName1 = call.in.str(96);
        String snapName2 = call.in.str(96);
        String name = call.in.str(96);
        call.in.i32be();
        long ts = call.in.i64le();
        call.in.end();
        ClusterState.Bitmap bitmap = state.bitmaps.get(name);
        if (bitmap == null || bitmap.requestTime != ts) {
            ClusterState.Snapshot snap2 = state.snapshot(snapName2);
            if (!snapName1.isEmpty() && !state.snapshot(snapName1).volumeName.equals(snap2.volumeName)) {
                throw new AgentError(AgentError.INVALID_PARAMETER);
            }
            state.checkFree(name);
            bitmap = new ClusterState.Bitmap();
            bitmap.name = name;
            bitmap.snapName1 = snapName1;
            bitmap.snapName2 = snapName2;
            bitmap.poolId = snap2.poolId;
            bitmap.size = snap2.size;
            bitmap.blockSize = BITMAP_BLOCK_SIZE;
            bitmap.bitmapSize = (snap2.size + 7) / 8;
            bitmap.createTime = state.nextTime();
            bitmap.requestTime = ts;
            state.bitmaps.put(name, bitmap);
        }
        call.out.i32(bitmap.bitmapSize).i32(bitmap.blockSize).i32(bitmap.size).i64(bitmap.createTime);
    }

    /** 1542: s549 imageId, r16 -> i32 count of the LLD volumes made from the image; none is 50151043. */
    private void queryImageUse(Call call) {
        String imageId = call.in.str(549);
        call.in.skip(16).end();
        long count = state.volumes.values().stream().filter(vol -> imageId.equals(vol.imageId)).count();
        if (count == 0) {
            throw new AgentError(AgentError.IMAGE_NOT_EXIST);
        }
        call.out.i32((int) count);
    }
}

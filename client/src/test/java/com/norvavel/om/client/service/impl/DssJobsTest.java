/*
 * Drives NorvaVelDssApi, built from an agent address and a credentials map, through volume,
 * snapshot, clone, rollback, pool and paging calls, checking sizes, statuses and error codes. Each
 * test passes its own dssId, and the identifier query returns that dssId. Most tests use the
 * converting API, whose failures carry their code in a NorvaVelException enum and are checked by
 * assertConverted; rawApi turns the flag off. Sizes go in as MB and come back rounded up to whole
 * GB, e.g. 5000 becomes 5120. The CHAP test first sets up an agent client, then sends the port
 * calls through the DSS API to the agent.
 */
package com.norvavel.om.client.service.impl;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.openstack4j.openstack.storage.block.domain.CinderVolume;
import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.QueryNorvaVelSnapshotBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelVolumeBatchResponse;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.service.NorvaVelApi;
import com.norvavel.stubs.agent.AgentStub;
import com.norvavel.stubs.agent.ClusterState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The cloud flavour through NorvaVelDssApi on the in-memory cloud of this class's own project; each test
 * names its own DSS pool, so lists and capacities hold only its volumes. The CHAP calls go to the agent.
 */
class DssJobsTest {
    private static final String[] IPS = AgentFixture.IPS;

    /** The credentials map a user passes. */
    private static Map<String, String> credentials(String dssId) {
        // A fresh mutable map on each call, so credentialsWithoutDssId can remove a key without
        // touching other tests.
        Map<String, String> map = new HashMap<>();
        map.put("projectId", "dss-jobs-test");
        map.put("domain", "cloud.example");
        map.put("region", "region-1");
        map.put("ak", "access-key");
        map.put("sk", "secret-key");
        map.put("az", "az-1");
        map.put("dssId", dssId);
        return map;
    }

    /** needConvertNorvaVelExcep true (the two-argument constructor). */
    private static NorvaVelDssApi api(String dssId) {
        return new NorvaVelDssApi(AgentFixture.IP, credentials(dssId));
    }

    private static NorvaVelDssApi rawApi(String dssId) {
        // Flag false: failures keep their raw form, except in the calls nameLookups and
        // chapThroughAgent show to convert regardless.
        return new NorvaVelDssApi(AgentFixture.IP, credentials(dssId), false);
    }

    /** Converted: a NorvaVelException whose enum carries the code. */
    private static void assertConverted(int code, Executable call) {
        // Unwraps the exception's enum to its int so it compares with the NorvaVelError constants.
        assertEquals(code, assertThrows(NorvaVelException.class, call).getErrorCode().getErrorCode());
    }

    @Test
    void volumes() {
        NorvaVelDssApi api = api("pool-volumes");
        // Encrypt flag 0 with null keys; cl-enc passes flag 1 and a key id, and its entry reports
        // encryptFlag 1.
        api.createVolume(IPS, "cl-vol", 0, 1536, 0, 0, null, null);
        api.createVolume(IPS, "cl-enc", 0, 1024, 0, 1, "cmk-0001", "credentials");
        NorvaVelVolumeInfo vol = api.queryVolume(IPS, "cl-vol");
        assertEquals("cl-vol", vol.getVolName());
        // 1536 MB is rounded up to 2 GB
        assertEquals(2048, vol.getVolSize());
        assertEquals(0, vol.getStatus());
        // Pool id 3 does not filter here: it is echoed as poolId in each entry, and pool 0 at the
        // end lists the same remaining volume.
        Map<String, NorvaVelVolumeInfo> all = api.queryAllVolume(IPS, 3);
        assertEquals(Set.of("cl-vol", "cl-enc"), all.keySet());
        assertEquals(0, all.get("cl-vol").getEncryptFlag());
        NorvaVelVolumeInfo enc = all.get("cl-enc");
        assertEquals(1, enc.getEncryptFlag());
        assertEquals(1024, enc.getVolSize());
        assertEquals(3, enc.getPoolId());
        assertEquals(32, enc.getWwn().length());

        // 5000 MB rounds up to 5 GB, read back as 5120.
        api.expandVolume(IPS, "cl-vol", 5000);
        assertEquals(5120, api.queryVolume(IPS, "cl-vol").getVolSize());

        api.deleteVolume(IPS, "cl-vol");
        // A missing volume reports DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, the same code a missing
        // snapshot gets.
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, () -> api.queryVolume(IPS, "cl-vol"));
        // a volume already gone counts as deleted
        api.deleteVolume(IPS, "cl-vol");
        assertEquals(Set.of("cl-enc"), api.queryAllVolume(IPS, 0).keySet());
    }

    @Test
    void snapshots() {
        NorvaVelDssApi api = api("pool-snapshots");
        api.createVolume(IPS, "cl-snap-vol", 0, 3072, 0);
        api.createSnapshot(IPS, "cl-snap", "cl-snap-vol", 0);
        // The last argument differs, 0 and 1, yet both snapshots list with the volume's 3072 size.
        api.createSnapshot(IPS, "cl-snap2", "cl-snap-vol", 1);
        NorvaVelSnapInfo snap = api.querySnapshot(IPS, "cl-snap");
        assertEquals("cl-snap", snap.getSnapName());
        assertEquals(3072, snap.getSnapSize());
        assertEquals(0, snap.getStatus());
        // Create time must be set, not left at zero.
        assertTrue(snap.getCreateTime() > 0);
        Map<String, NorvaVelSnapInfo> all = api.queryAllSnapshot(IPS, 0);
        assertEquals(Set.of("cl-snap", "cl-snap2"), all.keySet());
        assertEquals(3072, all.get("cl-snap2").getSnapSize());
        Map<String, NorvaVelSnapInfo> ofVolume = api.querySnapOfVolume(IPS, "cl-snap-vol");
        assertEquals(all.keySet(), ofVolume.keySet());
        assertEquals(3072, ofVolume.get("cl-snap").getSnapSize());

        // the cloud keeps a volume that has snapshots
        assertConverted(NorvaVelError.DSW_EVS_HTTP_STASTUS_CODE_ERROR, () -> api.deleteVolume(IPS, "cl-snap-vol"));
        api.deleteSnapshot(IPS, "cl-snap");
        api.deleteSnapshot(IPS, "cl-snap2");
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, () -> api.querySnapshot(IPS, "cl-snap"));
        assertTrue(api.queryAllSnapshot(IPS, 0).isEmpty());
        api.deleteVolume(IPS, "cl-snap-vol");
    }

    @Test
    void clonesAndCopies() {
        NorvaVelDssApi api = api("pool-clones");
        api.createVolume(IPS, "cl-src", 0, 2048, 0);
        api.createSnapshot(IPS, "cl-src-snap", "cl-src", 0);
        // a volume from a snapshot takes the snapshot's size, whatever size is asked
        api.createVolumeFromSnap(IPS, "cl-from-snap", 10240, "cl-src-snap");
        assertEquals(2048, api.queryVolume(IPS, "cl-from-snap").getVolSize());
        assertEquals(Set.of("cl-from-snap"), api.queryVolumeOfSnap(IPS, "cl-src-snap").keySet());

        // a duplicated snapshot is a master volume until the first query makes the snapshot from it
        api.duplicateSnapshot(IPS, "cl-src-snap", "cl-dup-snap", 0, 1, 0);
        NorvaVelSnapInfo dup = api.querySnapshot(IPS, "cl-dup-snap");
        assertEquals(2048, dup.getSnapSize());
        assertEquals(0, dup.getStatus());
        // Duplicating onto a name already in use reports MORE_THAN_ONE.
        assertConverted(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE,
            () -> api.duplicateSnapshot(IPS, "cl-src-snap", "cl-dup-snap", 0, 1, 0));
        api.deleteSnapshot(IPS, "cl-dup-snap");
        // The query names temp-cl-dup-snap; after deleteSnapshot no volume of that name remains.
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
            () -> api.queryVolume(IPS, "temp-cl-dup-snap"));

        // a copy replaces an existing target, kept as <target>-old until the target is deleted
        api.createVolume(IPS, "cl-dst", 0, 1024, 0);
        api.duplicateVolume(IPS, "cl-src", "cl-dst", 0);
        api.createVolume(IPS, "cl-full", 0, 1024, 0);
        api.createFullVolumeFromSnap(IPS, "cl-src-snap", "cl-full");
        // Both copy calls replaced a 1024 MB target with the 2048 MB source, so the target shows
        // 2048 and target-old still shows 1024; deleting the target removes target-old too.
        for (String target : new String[] {"cl-dst", "cl-full"}) {
            assertEquals(2048, api.queryVolume(IPS, target).getVolSize());
            assertEquals(1024, api.queryVolume(IPS, target + "-old").getVolSize());
            api.deleteVolume(IPS, target);
            assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
                () -> api.queryVolume(IPS, target + "-old"));
        }
        // a copy under a new name has no -old volume
        api.duplicateVolume(IPS, "cl-src", "cl-new-dst", 0);
        api.createFullVolumeFromSnap(IPS, "cl-src-snap", "cl-new-full");
        for (String target : new String[] {"cl-new-dst", "cl-new-full"}) {
            assertEquals(2048, api.queryVolume(IPS, target).getVolSize());
            api.deleteVolume(IPS, target);
            assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST, () -> api.queryVolume(IPS, target));
        }
    }

    @Test
    void rollback() {
        NorvaVelDssApi api = api("pool-rollback");
        api.createVolume(IPS, "cl-rb-vol", 0, 1024, 0);
        api.createSnapshot(IPS, "cl-rb-snap", "cl-rb-vol", 0);
        // Rollback leaves the volume at status 0. The failures below: an unknown snapshot, a null
        // volume name reported as an SDK call failure, and a snapshot of another volume.
        api.rollbackSnapshot(IPS, "cl-rb-snap", "cl-rb-vol");
        assertEquals(0, api.queryVolume(IPS, "cl-rb-vol").getStatus());
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
            () -> api.rollbackSnapshot(IPS, "cl-rb-none", "cl-rb-vol"));
        assertConverted(NorvaVelError.DSW_EVS_REFERENCE_SDK_FUNCTION_FAIL,
            () -> api.rollbackSnapshot(IPS, "cl-rb-snap", null));
        api.createVolume(IPS, "cl-rb-other", 0, 1024, 0);
        assertConverted(NorvaVelError.DSW_EVS_SNAPSHOT_NOT_BELONG_TO_VOLUME,
            () -> api.rollbackSnapshot(IPS, "cl-rb-snap", "cl-rb-other"));
    }

    @Test
    void pools() {
        NorvaVelDssApi api = api("pool-capacity");
        api.createVolume(IPS, "cl-pool-a", 0, 3072, 0);
        api.createVolume(IPS, "cl-pool-b", 0, 5000, 0);
        // Total capacity follows the system property stub.dss.totalCapacityGb, 10240 GB when
        // unset, times 1024 for MB.
        long totalMb = Integer.getInteger("stub.dss.totalCapacityGb", 10240) * 1024L;
        // Asked for pool 7, the API still answers with poolId 0; allocated and used are the
        // rounded sizes, 3072 + 5120 = 8192 MB.
        NorvaVelPoolInfo pool = api.queryPoolInfo(IPS, 7);
        assertEquals(totalMb, pool.getTotalCapacity());
        // 3 GB + 5 GB
        assertEquals(8 * 1024L, pool.getAllocCapacity());
        assertEquals(8 * 1024L, pool.getUsedCapacity());
        assertEquals(0, pool.getPoolId());
        // The listing holds pool 0 only, with the same totals.
        Map<Integer, NorvaVelPoolInfo> all = api.queryAllPoolInfo(IPS);
        assertEquals(Set.of(0), all.keySet());
        assertEquals(totalMb, all.get(0).getTotalCapacity());
        assertEquals(8 * 1024L, all.get(0).getAllocCapacity());

        assertEquals("pool-capacity", api.getNorvaVelIdentifier(IPS));
        assertEquals("3.31", api.getNorvaVelClusterVersion(IPS));
        // Pool ids 1 and 2 are both answered under key 0.
        assertEquals(0, api.queryTestAllPoolInfo(IPS, new int[] {1, 2}).get(0).getRetCode());
        // Four addresses are refused, converted like the other failures.
        assertConverted(NorvaVelError.IP_INVALID_ERROR, () -> api.queryTestAllPoolInfo(new String[] {"127.0.0.1",
            "127.0.0.2", "127.0.0.3", "127.0.0.4"}, new int[] {0}));
    }

    @Test
    void batchQueries() {
        NorvaVelDssApi api = api("pool-batch");
        for (int i = 1; i <= 3; i++) {
            api.createVolume(IPS, "cl-batch-" + i, 0, i * 1024, 0);
        }
        api.createSnapshot(IPS, "cl-batch-snap-1", "cl-batch-1", 0);
        api.createSnapshot(IPS, "cl-batch-snap-3", "cl-batch-3", 0);

        // Page numbers start at 1. pageSize and totalNum in the response count the entries
        // returned, 2 here and 1 on page 2, not the size asked.
        QueryNorvaVelVolumeBatchResponse page = api.queryAllVolumeBatch(IPS, 0, 1, 2, null);
        assertEquals(List.of("cl-batch-1:1024", "cl-batch-2:2048"), page.getVolumeInfoList().stream()
            .map(v -> v.getVolName() + ":" + v.getVolSize()).collect(Collectors.toList()));
        assertEquals(1, page.getPageNum());
        assertEquals(2, page.getPageSize());
        assertEquals(2, page.getTotalNum());
        // An empty filter map gives the same paging as null.
        page = api.queryAllVolumeBatch(IPS, 0, 2, 2, new HashMap<>());
        assertEquals(List.of("cl-batch-3:3072"), page.getVolumeInfoList().stream()
            .map(v -> v.getVolName() + ":" + v.getVolSize()).collect(Collectors.toList()));
        assertEquals(2, page.getPageNum());
        assertEquals(1, page.getPageSize());

        QueryNorvaVelSnapshotBatchResponse snaps = api.queryAllSnapshotBatch(IPS, 0, 1, 10, null);
        assertEquals(List.of("cl-batch-snap-1:1024", "cl-batch-snap-3:3072"), snaps.getSnapInfoList().stream()
            .map(s -> s.getSnapName() + ":" + s.getSnapSize()).collect(Collectors.toList()));
        assertEquals(2, snaps.getPageSize());
        // Page 2 of size 10 over two snapshots is empty.
        assertTrue(api.queryAllSnapshotBatch(IPS, 0, 2, 10, null).getSnapInfoList().isEmpty());

        // a page over 1000 volumes takes 1000 a request and stops at pageSize
        NorvaVelDssApi big = api("pool-batch-1200");
        for (int i = 0; i < 1200; i++) {
            big.createVolume(IPS, "cl-big-" + i, 0, 1024, 0);
        }
        // A page of 1001 needs more than one request of 1000 and still returns exactly 1001.
        assertEquals(1001, big.queryAllVolumeBatch(IPS, 0, 1, 1001, null).getVolumeInfoList().size());
        // Page 2 starts at index 1001 and holds the rest: 1200 - 1001 = 199.
        List<NorvaVelVolumeInfo> second = big.queryAllVolumeBatch(IPS, 0, 2, 1001, null).getVolumeInfoList();
        assertEquals(199, second.size());
        assertEquals("cl-big-1001", second.get(0).getVolName());
    }

    @Test
    void nameLookups() {
        NorvaVelDssApi api = rawApi("pool-names");
        api.createVolume(IPS, "cl-name", 0, 4096, 0);
        CinderVolume volume = api.getVolumeInfoByVolumeName("cl-name");
        assertEquals("cl-name", volume.getName());
        // The CinderVolume size is in GB: 4096 MB reads as 4.
        assertEquals(4, volume.getSize());
        assertEquals(volume.getId(), api.getVolumeIdByVolumeName("cl-name"));
        // The underlying openstack4j client, fetched by id, shows the same size.
        assertEquals(4, api.getOsClient().blockStorage().volumes().get(volume.getId()).getSize());
        // A null name gives null rather than an exception.
        assertNull(api.getVolumeInfoByVolumeName(null));
        // these extra methods convert whatever the flag
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
            () -> api.getVolumeIdByVolumeName("cl-no-such"));
        assertConverted(NorvaVelError.DSW_EVS_NO_VOLUME_SNAPSHOT_ID_EXIST,
            () -> api.getVolumeInfoByVolumeName("cl-no-such"));
        // A null float IP reports the general NORVAVEL_ERROR code.
        assertConverted(NorvaVelError.NORVAVEL_ERROR, () -> api.setNorvavelFloatIp(null));
    }

    @Test
    void chapThroughAgent() throws Exception {
        // the DSS api uses the dispatcher as an agent client has set it up
        NorvaVelApiRealImpl agentApi = AgentFixture.client();
        AgentStub agent = AgentFixture.agent();
        agentApi.createPort(IPS, "cl-port");
        // addIscsiUser needs the KMC transport key, so the CHAP user is put into the agent directly
        String key = ClusterState.chapKey("clchap", 0);
        ClusterState.Chap chap = new ClusterState.Chap();
        chap.name = "clchap";
        synchronized (agent.state()) {
            agent.state().chapUsers.put(key, chap);
        }
        // The Port object is read once and checked after each call, so the calls must change it in
        // place.
        ClusterState.Port port = agent.state().ports.get("cl-port");

        NorvaVelDssApi api = rawApi("pool-chap");
        assertEquals(0, api.addChapUserToPort(IPS, "clchap", "0", "cl-port"));
        assertEquals(Set.of(key), port.chapUsers);
        // Status given as the string "1" is stored as int 1.
        assertEquals(0, api.modifyPortChapStatus(IPS, "cl-port", "1"));
        assertEquals(1, port.chapStatus);
        assertEquals(0, api.deleteChapUserFromPort(IPS, "clchap", "0", "cl-port"));
        assertTrue(port.chapUsers.isEmpty());
        // an agent's refusal is a NorvaVelException whatever the flag
        assertEquals(NorvaVelErrorCode.INVALID_PARAMETER, assertThrows(NorvaVelException.class,
            () -> api.deleteChapUserFromPort(IPS, "clchap", "0", "cl-port")).getErrorCode());
        // Deleting the user removes its key from the agent's CHAP users.
        assertEquals(0, api.delIscsiUser(IPS, "clchap", "0"));
        assertFalse(agent.state().chapUsers.containsKey(key));
        agentApi.deletePort(IPS, "cl-port");
    }

    @Test
    void unsupportedCalls() {
        // Each call goes through the NorvaVelApi interface and must report
        // DSW_VBS_CMD_NOT_SUPPORTED.
        List<Consumer<NorvaVelApi>> calls = List.of(
            a -> a.deleteVolume(IPS, "v", 1),
            a -> a.changeWriteProtect(IPS, "v", 1),
            a -> a.migrateVolumeCold(IPS, "v", 1),
            a -> a.createVolumesFromSnap(IPS, new String[] {"v"}, 1024, "s"),
            a -> a.createBitmapVolume(IPS, "s1", "s2", "b"),
            a -> a.queryPoolType(IPS, "AES256"),
            a -> a.attachVolume(IPS, "v"),
            a -> a.detachVolume(IPS, "v"),
            a -> a.activeSnapshots(IPS, new ArrayList<>()),
            a -> a.querySnapOfVolumeBatch(IPS, "v", 1, 10, null),
            a -> a.createQos(IPS, "q", new HashMap<>()),
            a -> a.queryVolumeQos(IPS, "v"),
            a -> a.createLLDvolume(IPS, "v", 0, 1024, 0, "img", "url", 1, 0, (short) 0, (short) 0, null, null, 0),
            a -> a.createHost(IPS, "h"),
            a -> a.addLunToHost(IPS, "h", "v"),
            a -> a.stopEdsProcessPowerOff(new HashMap<>()),
            a -> a.queryVbsEncryptFlag(IPS, 0),
            a -> a.queryEncryptList(IPS));
        NorvaVelDssApi converting = api("pool-unsupported");
        NorvaVelDssApi raw = rawApi("pool-unsupported");
        for (Consumer<NorvaVelApi> call : calls) {
            assertConverted(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, () -> call.accept(converting));
        }
        // The raw API's form is checked with the first call only, through assertCode.
        assertCode(NorvaVelError.DSW_VBS_CMD_NOT_SUPPORTED, () -> calls.get(0).accept(raw));
    }

    @Test
    void credentialsWithoutDssId() {
        Map<String, String> map = credentials("unused");
        map.remove("dssId");
        // Without dssId the constructor itself fails, with the authorization-info code.
        assertConverted(NorvaVelError.DSW_EVS_INIT_AUTHORIZE_INFO_FAIL, () -> new NorvaVelDssApi(AgentFixture.IP, map));
    }

    @Test
    void twoVolumesOfOneName() {
        NorvaVelDssApi api = api("pool-twins");
        // Two volumes may share a name; a query by that name then reports MORE_THAN_ONE.
        api.createVolume(IPS, "cl-twin", 0, 1024, 0);
        api.createVolume(IPS, "cl-twin", 0, 1024, 0);
        assertConverted(NorvaVelError.DSW_EVS_VOLUME_SNAPSHOT_ID_MORE_THAN_ONE, () -> api.queryVolume(IPS, "cl-twin"));
    }
}

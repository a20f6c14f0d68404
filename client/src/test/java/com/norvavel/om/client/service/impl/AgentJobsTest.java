/*
 * Exercises NorvaVelApiRealImpl against one AgentStub reached through AgentFixture. The first
 * group of tests drives volumes, snapshots, snapshot groups, clones, bitmap volumes, pools and
 * attachments. Each result is checked both through the client's own queries and through the stub's
 * ClusterState. The second group checks calls refused before any command reaches the stub, agent
 * codes that are thrown, mapped or turned into success, and addresses where nothing answers. The
 * static api and agent are set once in connect and used by every test, so each test works under
 * its own name prefix. Forced reply codes are cleared in a finally block so they cannot reach the
 * calls of other tests.
 */
package com.norvavel.om.client.service.impl;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.bean.NorvaVelAttachResult;
import com.norvavel.om.client.bean.NorvaVelBackupInfo;
import com.norvavel.om.client.bean.NorvaVelBitmapVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelCreateVolumeInfo;
import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.bean.NorvaVelSnapInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeAttachInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.QueryNorvaVelBitmapVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelSnapOfVolumeBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelSnapshotBatchResponse;
import com.norvavel.om.client.bean.QueryNorvaVelVolumeBatchResponse;
import com.norvavel.om.client.bean.SnapshotInfo;
import com.norvavel.om.client.bean.VbsCliPoolInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.common.MessageDispatcher;
import com.norvavel.om.client.common.NorvaVelSSLContext;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.stubs.agent.AgentStub;
import com.norvavel.stubs.agent.ClusterState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent calls through NorvaVelApiRealImpl, against the agent stand-in: each result is checked against
 * the input it was computed from. Then their error paths: parameters refused before anything is sent, agent
 * codes the calls turn into success or into their own codes, and agents that do not answer. Names start with
 * "agj_" and "age_" (the agent is shared by every test class).
 */
class AgentJobsTest {
    /**
     * The address list passed to almost every call; its contents come from AgentFixture.
     */
    private static final String[] IPS = AgentFixture.IPS;

    /**
     * Two addresses: attachVolume, detachVolume and initBatchAttachVolume refuse a list this long
     * with IP_INVALID_ERROR before sending anything.
     */
    private static final String[] TWO_IPS = {AgentFixture.IP, "127.0.0.2"};

    /** Loopback addresses where no agent listens: the connection is refused. */
    private static final String[] DOWN = {"127.0.0.9"};

    /**
     * Set once by connect. The dispatcher and SSL context it works through are singletons, so a
     * test that changes the SSL switch must restore it for the tests after it.
     */
    private static NorvaVelApiRealImpl api;

    /**
     * Gives the tests the stub's ClusterState and its count of received commands, and lets them
     * force a reply code per command and clear it again.
     */
    private static AgentStub agent;

    /**
     * Runs once before all tests, which is why api and agent are static; no test creates its own
     * client except through AgentFixture.
     */
    @BeforeAll
    static void connect() throws Exception {
        api = AgentFixture.client();
        agent = AgentFixture.agent();
    }

    /**
     * The dispatcher's port follows the SSL switch: the stub's SSL port while TLS is on, its plain
     * port after changeSslSwitch(false). A volume created over TLS is read back over plain TCP
     * with its 1024 size, so both ports reach the same cluster state.
     */
    @Test
    void connectsOverTlsOrPlainTcpAndReloadsTheTlsContext() {
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        assertTrue(NorvaVelSSLContext.getInstance().isUseSSL());
        assertEquals(agent.sslPort(), dispatcher.getPort());
        api.createVolume(IPS, "agj_link", 0, 1024, 1);
        try {
            api.changeSslSwitch(false);
            assertEquals(agent.plainPort(), dispatcher.getPort());
            assertEquals(1024, api.queryVolume(IPS, "agj_link").getVolSize());
        } finally {
            // Restores TLS even when a plain-TCP assertion fails, so later tests still connect on
            // the SSL port checked just below.
            api.changeSslSwitch(true);
        }
        assertEquals(agent.sslPort(), dispatcher.getPort());

        // the config folder is reloaded from scratch, whether or not a context is loaded already
        String configFolder = new File(AgentFixture.configPath()).getParent();
        SSLContext before = NorvaVelSSLContext.getInstance().getSslContext();
        // The password function returns the stored value unchanged, so the keystore opens; the new
        // context must be a different object from the one captured before the call.
        api.reloadSslContext(AgentFixture.IP, configFolder, encrypted -> encrypted);
        SSLContext reloaded = NorvaVelSSLContext.getInstance().getSslContext();
        assertNotSame(before, reloaded);
        // a password the keystore does not take leaves the loaded context in place
        NorvaVelExcep badPassword = assertThrows(NorvaVelExcep.class,
            () -> api.reloadSslContext(AgentFixture.IP, configFolder, encrypted -> "wrong"));
        assertEquals(NorvaVelError.NORVAVEL_API_SSL_CTX_ERROR, badPassword.getError());
        // The failed reload must keep the context from the successful reload, not clear it or swap
        // in a partial one.
        assertSame(reloaded, NorvaVelSSLContext.getInstance().getSslContext());
        // Cleanup, confirmed by the NO_VOLUME_EXIST code on the next query.
        api.deleteVolume(IPS, "agj_link");
        assertEquals(NorvaVelError.NO_VOLUME_EXIST, assertThrows(NorvaVelExcep.class,
            () -> api.queryVolume(IPS, "agj_link")).getError());
    }

    /**
     * agj_v_plain goes to pool 0, agj_v_thick and agj_v_enc to pool 1; the listing, paging and
     * deletion checks below all depend on that split. The WWN from createVolume must be 32
     * characters and equal the one queried back.
     */
    @Test
    void volumesAreCreatedQueriedListedExpandedProtectedAndDeleted() {
        NorvaVelCreateVolumeInfo created = api.createVolume(IPS, "agj_v_plain", 0, 10240, 1);
        NorvaVelVolumeInfo vol = api.queryVolume(IPS, "agj_v_plain");
        assertEquals("agj_v_plain", vol.getVolName());
        assertEquals(10240, vol.getVolSize());
        // Created with last argument 1, the volume reports real size 0; agj_v_thick, created with
        // 0, reports its full 2048.
        assertEquals(0, vol.getRealSize());
        assertEquals(0, vol.getPoolId());
        assertEquals(32, created.getWwn().length());
        assertEquals(created.getWwn(), vol.getWwn());

        // The eight-argument overload carries a security flag (2 here) and two key strings; the
        // stub records 2 as securityFlag, while createEncryptedVolume records 1.
        api.createVolume(IPS, "agj_v_thick", 1, 2048, 0, 2, "cmk-1", "domain-1");
        String encWwn = api.createEncryptedVolume(IPS, "agj_v_enc", 1, 4096, 1, "mk-1", "domain-1").getWwn();
        assertEquals(2048, api.queryVolume(IPS, "agj_v_thick").getRealSize());
        assertEquals(encWwn, api.queryVolume(IPS, "agj_v_enc").getWwn());
        ClusterState state = agent.state();
        assertEquals(2, state.volumes.get("agj_v_thick").securityFlag);
        assertEquals(1, state.volumes.get("agj_v_enc").securityFlag);

        // queryAllVolume filters by pool id: pool 1 lists the two pool-1 volumes and not
        // agj_v_plain.
        Map<String, NorvaVelVolumeInfo> pool1 = api.queryAllVolume(IPS, 1);
        assertEquals(4096, pool1.get("agj_v_enc").getVolSize());
        assertTrue(pool1.containsKey("agj_v_thick") && !pool1.containsKey("agj_v_plain"));
        // Page 2 with page size 1: totalNum still counts both matching pool-1 volumes, and page 2
        // holds agj_v_enc, so agj_v_thick, created first, is on page 1.
        QueryNorvaVelVolumeBatchResponse page2 = api.queryAllVolumeBatch(IPS, 1, 2, 1, Map.of("name", "agj_v_"));
        assertEquals(2, page2.getTotalNum());
        assertEquals("agj_v_enc", page2.getVolumeInfoList().get(0).getVolName());

        api.expandVolume(IPS, "agj_v_plain", 20480);
        assertEquals(20480, api.queryVolume(IPS, "agj_v_plain").getVolSize());
        // Protection value 2 is stored unchanged as the volume's writeProtect.
        api.changeWriteProtect(IPS, "agj_v_plain", 2);
        assertEquals(2, state.volumes.get("agj_v_plain").writeProtect);

        api.deleteVolume(IPS, "agj_v_plain");
        // The overload with a pool argument deletes from pool 1, where agj_v_thick lives.
        api.deleteVolume(IPS, "agj_v_thick", 1);
        // The batch call accepts pool id -1, which queryAllVolume refuses, and still finds
        // agj_v_enc in pool 1; the two deleted volumes are gone from the listing.
        QueryNorvaVelVolumeBatchResponse left = api.queryAllVolumeBatch(IPS, -1, 1, 10, Map.of("name", "agj_v_"));
        assertEquals(1, left.getTotalNum());
        assertEquals("agj_v_enc", left.getVolumeInfoList().get(0).getVolName());
    }

    /**
     * The snapshot takes the volume's size at snapshot time, 10240. Expanding the volume to 20480
     * and rolling back brings the size back to 10240, so rollback restores the size as well as the
     * data.
     */
    @Test
    void snapshotsAreTakenListedCopiedRolledBackAndDeleted() {
        api.createVolume(IPS, "agj_s_vol", 0, 10240, 1);
        api.createSnapshot(IPS, "agj_s_snap", "agj_s_vol", 0);
        NorvaVelSnapInfo snap = api.querySnapshot(IPS, "agj_s_snap");
        assertEquals("agj_s_vol", snap.getFatherName());
        assertEquals(10240, snap.getSnapSize());
        assertEquals(32, snap.getWwn().length());

        api.expandVolume(IPS, "agj_s_vol", 20480);
        api.rollbackSnapshot(IPS, "agj_s_snap", "agj_s_vol");
        assertEquals(10240, api.queryVolume(IPS, "agj_s_vol").getVolSize());

        // The copy goes to pool 1, the fourth argument, but keeps agj_s_vol as father, so
        // querySnapOfVolume lists both snapshots.
        api.duplicateSnapshot(IPS, "agj_s_snap", "agj_s_dup", 1, 0, 0);
        NorvaVelSnapInfo dup = api.querySnapshot(IPS, "agj_s_dup");
        assertEquals(1, dup.getPoolId());
        assertEquals("agj_s_vol", dup.getFatherName());

        assertEquals(Set.of("agj_s_snap", "agj_s_dup"), api.querySnapOfVolume(IPS, "agj_s_vol").keySet());
        // Page 1 of size 1: totalNum is 2 and the entry is the original snapshot, taken before the
        // copy.
        QueryNorvaVelSnapOfVolumeBatchResponse ofVolume = api.querySnapOfVolumeBatch(IPS, "agj_s_vol", 1, 1, null);
        assertEquals(2, ofVolume.getTotalNum());
        assertEquals("agj_s_snap", ofVolume.getSnapInfoList().get(0).getSnapName());
        // Pool filter: the copy is in pool 1, the original in pool 0.
        Map<String, NorvaVelSnapInfo> pool1 = api.queryAllSnapshot(IPS, 1);
        assertTrue(pool1.containsKey("agj_s_dup") && !pool1.containsKey("agj_s_snap"));
        // Pool 0 with the exact name gives one hit carrying the original 10240 size.
        QueryNorvaVelSnapshotBatchResponse byName = api.queryAllSnapshotBatch(IPS, 0, 1, 10,
            Map.of("name", "agj_s_snap"));
        assertEquals(1, byName.getTotalNum());
        assertEquals(10240, byName.getSnapInfoList().get(0).getSnapSize());

        api.deleteSnapshot(IPS, "agj_s_dup");
        assertEquals(NorvaVelError.NO_SNAPSHOT_EXIST, assertThrows(NorvaVelExcep.class,
            () -> api.querySnapshot(IPS, "agj_s_dup")).getError());
    }

    /**
     * Each round snapshots count volumes in one call, alternating agj_grp_a on even indexes and
     * agj_grp_b on odd ones. For count 64 the last index 63 is odd, so its father is agj_grp_b at
     * 2048; for 65 the last index 64 is even, so agj_grp_a at 1024. Equal create times of first
     * and last show the whole group was taken at once.
     */
    @Test
    void activeSnapshotsTakesOneGroupInEitherLayout() {
        api.createVolume(IPS, "agj_grp_a", 0, 1024, 1);
        api.createVolume(IPS, "agj_grp_b", 0, 2048, 1);
        // up to 64: two fixed 64-slot arrays; 65 to 512: a counted list of pairs
        for (int count : new int[] {64, 65}) {
            List<SnapshotInfo> group = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                SnapshotInfo info = new SnapshotInfo();
                info.setVolName(i % 2 == 0 ? "agj_grp_a" : "agj_grp_b");
                info.setSnapName("agj_grp" + count + "_" + i);
                group.add(info);
            }
            api.activeSnapshots(IPS, group);
            NorvaVelSnapInfo first = api.querySnapshot(IPS, "agj_grp" + count + "_0");
            NorvaVelSnapInfo last = api.querySnapshot(IPS, "agj_grp" + count + "_" + (count - 1));
            assertEquals("agj_grp_a", first.getFatherName());
            assertEquals(count % 2 == 0 ? "agj_grp_b" : "agj_grp_a", last.getFatherName());
            assertEquals(count % 2 == 0 ? 2048 : 1024, last.getSnapSize());
            assertEquals(first.getCreateTime(), last.getCreateTime());
        }
        // agj_grp_a gets the even indexes of both rounds: 32 from 0..62 plus 33 from 0..64, 65 in
        // all.
        assertEquals(65, api.querySnapOfVolume(IPS, "agj_grp_a").size());
    }

    @Test
    void volumesAreMadeFromSnapshotsAndCopied() {
        // Last argument 0, so the base reports its full size as real size, which the full copy
        // below repeats.
        api.createVolume(IPS, "agj_base", 0, 10240, 0);
        api.createSnapshot(IPS, "agj_base_snap", "agj_base", 0);
        // A clone from a snapshot keeps the size asked, 10240, and returns the WWN the later query
        // shows.
        NorvaVelCreateVolumeInfo clone = api.createVolumeFromSnap(IPS, "agj_clone1", 10240, "agj_base_snap");
        assertEquals(api.queryVolume(IPS, "agj_clone1").getWwn(), clone.getWwn());
        // Several clones of one size from one call; queryVolumeOfSnap then lists all three with
        // the snapshot as father and 20480 for the batch-made ones.
        api.createVolumesFromSnap(IPS, new String[] {"agj_clone2", "agj_clone3"}, 20480, "agj_base_snap");
        Map<String, NorvaVelVolumeInfo> clones = api.queryVolumeOfSnap(IPS, "agj_base_snap");
        assertEquals(Set.of("agj_clone1", "agj_clone2", "agj_clone3"), clones.keySet());
        assertEquals("agj_base_snap", clones.get("agj_clone3").getFatherName());
        assertEquals(20480, clones.get("agj_clone3").getVolSize());

        // A full copy reports real size equal to the base's 10240 and an empty father name, unlike
        // the clones above.
        api.createFullVolumeFromSnap(IPS, "agj_base_snap", "agj_full");
        NorvaVelVolumeInfo full = api.queryVolume(IPS, "agj_full");
        assertEquals(10240, full.getRealSize());
        assertEquals("", full.getFatherName());

        // Copy into pool 1, then migrateVolumeCold moves it back to pool 0 under the same name.
        api.duplicateVolume(IPS, "agj_base", "agj_copy", 1);
        NorvaVelVolumeInfo copy = api.queryVolume(IPS, "agj_copy");
        assertEquals(1, copy.getPoolId());
        assertEquals(10240, copy.getVolSize());
        api.migrateVolumeCold(IPS, "agj_copy", 0);
        assertEquals(0, api.queryVolume(IPS, "agj_copy").getPoolId());
    }

    /**
     * A bitmap volume is built between two snapshots of one pool-1 volume. Its expected bitmap
     * size is the volume size over 8: 10240 / 8 = 1280.
     */
    @Test
    void bitmapVolumesAreMadeBetweenSnapshotsAndListed() {
        api.createVolume(IPS, "agj_bm_src", 1, 10240, 1);
        api.createSnapshot(IPS, "agj_bm_s1", "agj_bm_src", 0);
        api.createSnapshot(IPS, "agj_bm_s2", "agj_bm_src", 0);
        NorvaVelBackupInfo backup = api.createBitmapVolume(IPS, "agj_bm_s1", "agj_bm_s2", "agj_bmp");
        assertEquals(10240, backup.getVolSize());
        assertEquals(10240 / 8, backup.getBitmapSize());
        // A null first snapshot is accepted; the stored bitmap volume then reports an empty first
        // snapshot name, checked for agj_bmp_all below.
        api.createBitmapVolume(IPS, null, "agj_bm_s2", "agj_bmp_all");

        NorvaVelBitmapVolumeInfo bitmap = api.queryBitmapVolume(IPS, "agj_bmp");
        assertEquals("agj_bm_s1", bitmap.getSnapName1());
        assertEquals("agj_bm_s2", bitmap.getSnapName2());
        // The create time returned by the creation matches the one the query reports later.
        assertEquals(backup.getCreateTime(), bitmap.getCreateTime());
        assertEquals(1, bitmap.getPoolId());
        Map<String, NorvaVelBitmapVolumeInfo> pool1 = api.queryAllBitmapVolume(IPS, 1);
        assertEquals("", pool1.get("agj_bmp_all").getSnapName1());
        assertTrue(pool1.containsKey("agj_bmp"));
        QueryNorvaVelBitmapVolumeBatchResponse page = api.queryAllBitmapVolumeBatch(IPS, 1, 1, 10,
            Map.of("name", "agj_bmp_all"));
        assertEquals(1, page.getTotalNum());
        assertEquals(10240, page.getBitmapInfoList().get(0).getVolSize());
    }

    /**
     * Pool 1 before and after two volumes: one created with last argument 0 adds its 10240 to used
     * capacity, one with 1 adds nothing there, and both add to allocated capacity, 10240 + 5120 =
     * 15360.
     */
    @Test
    void poolsShowTheirCapacitiesAndTheClusterItsIdentity() {
        NorvaVelPoolInfo before = api.queryAllPoolInfo(IPS).get(1);
        assertEquals("SATA", before.getPoolType());
        assertEquals(10485760L, before.getTotalCapacity());
        api.createVolume(IPS, "agj_cap_thick", 1, 10240, 0);
        api.createVolume(IPS, "agj_cap_thin", 1, 5120, 1);
        NorvaVelPoolInfo after = api.queryPoolInfo(IPS, 1);
        assertEquals(before.getUsedCapacity() + 10240, after.getUsedCapacity());
        assertEquals(before.getAllocCapacity() + 10240 + 5120, after.getAllocCapacity());
        // Only pool 0 answers to the type SSD.
        assertEquals(Set.of(0), api.queryPoolType(IPS, "SSD").keySet());

        // queryTestAllPoolInfo reports per pool id instead of throwing: id 0 carries retCode 0,
        // the unknown id 9 carries NO_POOL_EXIST.
        Map<Integer, VbsCliPoolInfo> tested = api.queryTestAllPoolInfo(IPS, new int[] {0, 9});
        assertEquals(0, tested.get(0).getRetCode());
        assertEquals(NorvaVelError.NO_POOL_EXIST, tested.get(9).getRetCode());

        ClusterState state = agent.state();
        // Identifier, version and encrypt list come straight from the stub's ClusterState.
        assertEquals(state.identifier, api.getNorvaVelIdentifier(IPS));
        assertEquals(state.clusterVersion, api.getNorvaVelClusterVersion(IPS));
        assertEquals(state.encryptList, api.queryEncryptList(IPS));
        assertEquals(0, api.queryVbsEncryptFlag(IPS, 7));
    }

    @Test
    void volumesAreAttachedAndDetachedOnTheNodeHoldingThem() {
        // a ':' in the volume name does not make the attachment records IPv6 ones
        api.createVolume(IPS, "agj_vm:att", 0, 1024, 1);
        // The device name returned must be a /dev path, and the attachment is recorded on
        // AgentFixture.IP under that same name.
        NorvaVelAttachResult attached = api.attachVolume(IPS, "agj_vm:att");
        assertTrue(attached.getDevName().startsWith("/dev/"));
        NorvaVelVolumeAttachInfo where = single(api.queryVolumeAttach(IPS, "agj_vm:att"));
        assertEquals(AgentFixture.IP, where.getIp());
        assertEquals(attached.getDevName(), where.getDevName());
        api.detachVolume(IPS, "agj_vm:att");
        assertTrue(api.queryVolumeAttach(IPS, "agj_vm:att").isEmpty());

        // detachVolumeByIp, first stage: the node holding the attachment answers
        api.attachVolume(IPS, "agj_vm:att");
        api.detachVolumeByIp(IPS, AgentFixture.IP, "agj_vm:att");
        assertTrue(api.queryVolumeAttach(IPS, "agj_vm:att").isEmpty());
        // second stage: the holding node 127.0.0.2 does not answer, so the agents in ips detach for it
        holdOnNode("agj_vm:att", "127.0.0.2");
        assertEquals("127.0.0.2", single(api.queryVolumeAttach(IPS, "agj_vm:att")).getIp());
        api.detachVolumeByIp(IPS, "127.0.0.2", "agj_vm:att");
        assertTrue(api.queryVolumeAttach(IPS, "agj_vm:att").isEmpty());

        api.createVolume(IPS, "agj_att2", 0, 1024, 1);
        // initBatchAttachVolume takes a count and a comma-separated name list; it returns 0 and
        // attaches both, agj_vm:att again after its detach above.
        assertEquals(0, api.initBatchAttachVolume(IPS, 2, "agj_vm:att,agj_att2"));
        assertEquals(AgentFixture.IP, single(api.queryVolumeAttach(IPS, "agj_att2")).getIp());
        assertEquals(AgentFixture.IP, single(api.queryVolumeAttach(IPS, "agj_vm:att")).getIp());
    }

    /**
     * The command count is taken first and compared at the end, so each refusal here must happen
     * in the client before sending. Refused: a 96-character name, pool id 128, pool id -1 for
     * queryAllVolume, 513 snapshots for one group, and security flag 4 with its own
     * INVALID_ENCRYPTFLAG code.
     */
    @Test
    void badNamesPoolIdsAndIpCountsAreRefusedBeforeSending() {
        int sent = agent.receivedCommands().size();
        int invalid = NorvaVelError.INVALID_PARAMETER;
        assertCode(invalid, () -> api.createVolume(IPS, "v".repeat(96), 0, 1024, 1));
        assertCode(invalid, () -> api.createVolume(IPS, "age_vol", 128, 1024, 1));
        assertCode(invalid, () -> api.queryAllVolume(IPS, -1));
        assertCode(invalid, () -> api.activeSnapshots(IPS, Collections.nCopies(513, new SnapshotInfo())));
        assertCode(NorvaVelError.INVALID_ENCRYPTFLAG, () -> api.createVolume(IPS, "age_vol", 0, 1024, 1, 4, "", ""));

        // Attach, detach and batch attach refuse the two-address list, detachVolumeByIp refuses a
        // host name where an IP is expected, and queryTestAllPoolInfo refuses four addresses.
        int ipInvalid = NorvaVelError.IP_INVALID_ERROR;
        assertCode(ipInvalid, () -> api.attachVolume(TWO_IPS, "age_vol"));
        assertCode(ipInvalid, () -> api.detachVolume(TWO_IPS, "age_vol"));
        assertCode(ipInvalid, () -> api.initBatchAttachVolume(TWO_IPS, 1, "age_vol"));
        assertCode(ipInvalid, () -> api.detachVolumeByIp(IPS, "node-1", "age_vol"));
        assertCode(ipInvalid, () -> api.queryTestAllPoolInfo(new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3",
            "127.0.0.4"}, new int[] {0}));
        assertEquals(sent, agent.receivedCommands().size());
    }

    @Test
    void agentCodesForMissingEntriesAreThrown() {
        assertCode(NorvaVelError.NO_POOL_EXIST, () -> api.queryPoolInfo(IPS, 9));
        assertCode(NorvaVelError.NO_VOLUME_EXIST, () -> api.queryVolume(IPS, "age_missing"));
        // A clone from a missing snapshot reports the snapshot code, not the volume one.
        assertCode(NorvaVelError.NO_SNAPSHOT_EXIST, () -> api.createVolumeFromSnap(IPS, "age_v", 1024, "age_missing"));
        // these two calls throw NorvaVelException with the mapped code
        NorvaVelException delete = assertThrows(NorvaVelException.class, () -> api.deleteVolume(IPS, "age_missing"));
        assertEquals(NorvaVelErrorCode.NO_VOLUME_EXIST, delete.getErrorCode());
        NorvaVelException bitmap = assertThrows(NorvaVelException.class,
            () -> api.queryBitmapVolume(IPS, "age_missing"));
        assertEquals(NorvaVelErrorCode.NO_BITMAP_VOLUME_EXIST, bitmap.getErrorCode());
    }

    @Test
    void alreadyAttachedAndNotAttachedEndAsSuccess() {
        api.createVolume(IPS, "age_att", 0, 1024, 1);
        String devName = api.attachVolume(IPS, "age_att").getDevName();
        // 50151401: the agent answers the device of the existing attachment
        assertEquals(devName, api.attachVolume(IPS, "age_att").getDevName());
        assertEquals(1, api.queryVolumeAttach(IPS, "age_att").size());
        // An attached volume cannot be deleted; the agent's refusal arrives as the
        // DSW_VBS_VOLUME_HAS_ATTACHED enum inside NorvaVelException.
        NorvaVelException attached = assertThrows(NorvaVelException.class, () -> api.deleteVolume(IPS, "age_att"));
        assertEquals(NorvaVelErrorCode.DSW_VBS_VOLUME_HAS_ATTACHED, attached.getErrorCode());

        api.detachVolume(IPS, "age_att");
        // 50151601: detaching a volume that is not attached is done already
        assertDoesNotThrow(() -> api.detachVolume(IPS, "age_att"));
        // detachVolumeByIp also treats the not-attached case as done, but a missing volume still
        // throws NO_VOLUME_EXIST.
        assertDoesNotThrow(() -> api.detachVolumeByIp(IPS, AgentFixture.IP, "age_att"));
        assertCode(NorvaVelError.NO_VOLUME_EXIST, () -> api.detachVolumeByIp(IPS, AgentFixture.IP, "age_missing"));
        api.deleteVolume(IPS, "age_att");
    }

    @Test
    void detachByIpSecondStageKeepsTheFirstCodeWhenOfflineDetachIsOff() {
        api.createVolume(IPS, "age_offline", 0, 1024, 1);
        holdOnNode("age_offline", "127.0.0.2");
        agent.forceCode(CommandCode.DETACH_VOLUME_BY_IP,
            NorvaVelErrorCode.DSW_VBS_FORCE_DETACH_VOL_FEATURE_CLOSE.getErrorCode());
        try {
            // the holding node does not answer and the others may not detach for it: the first stage's code
            assertCode(NorvaVelError.AGENT_CONNECT_ERROR, () -> api.detachVolumeByIp(IPS, "127.0.0.2", "age_offline"));
            agent.forceCode(CommandCode.DETACH_VOLUME_BY_IP, NorvaVelError.DSW_VBS_HANDLE_REQ_TIMEOUT);
            assertCode(NorvaVelError.DSW_VBS_HANDLE_REQ_TIMEOUT,
                () -> api.detachVolumeByIp(IPS, "127.0.0.2", "age_offline"));
        } finally {
            // Cleared in finally so the forced reply cannot reach detach calls in other tests.
            agent.clearForcedCode(CommandCode.DETACH_VOLUME_BY_IP);
        }
        // Both attempts failed, so the attachment is still recorded on 127.0.0.2.
        assertEquals("127.0.0.2", api.queryVolumeAttach(IPS, "age_offline").values().iterator().next().getIp());
    }

    /**
     * Both batch commands are forced to AGENT_ERR_CMD_NOT_SUPPORT, so the client fetches the full
     * list and pages it itself. Three snapshots with page size 2: page 2 holds only age_old_s3,
     * and page 9 comes back as page 2.
     */
    @Test
    void batchQueriesPageLocallyOnAnAgentWithoutTheBatchCommands() {
        api.createVolume(IPS, "age_old", 0, 1024, 1);
        for (String snap : new String[] {"age_old_s1", "age_old_s2", "age_old_s3"}) {
            api.createSnapshot(IPS, snap, "age_old", 0);
        }
        int notSupported = NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT;
        agent.forceCode(CommandCode.QUERY_SNAP_OF_VOLUME_BATCH, notSupported);
        agent.forceCode(CommandCode.QUERY_VOLUME_BATCH, notSupported);
        try {
            QueryNorvaVelSnapOfVolumeBatchResponse page = api.querySnapOfVolumeBatch(IPS, "age_old", 2, 2, null);
            assertEquals(3, page.getTotalNum());
            assertEquals("age_old_s3", page.getSnapInfoList().get(0).getSnapName());
            // a page past the end gives the last page
            assertEquals(2, api.querySnapOfVolumeBatch(IPS, "age_old", 9, 2, null).getPageNum());
            // filters cannot be applied locally: the agent's code
            assertCode(notSupported, () -> api.querySnapOfVolumeBatch(IPS, "age_old", 1, 2, Map.of("name", "s1")));
            // The plain listing still returns the volume while QUERY_VOLUME_BATCH is refused.
            assertEquals(1024, api.queryAllVolume(IPS, 0).get("age_old").getVolSize());
        } finally {
            agent.clearForcedCode(CommandCode.QUERY_SNAP_OF_VOLUME_BATCH);
            agent.clearForcedCode(CommandCode.QUERY_VOLUME_BATCH);
        }
    }

    @Test
    void anAgentThatDoesNotAnswerGivesTheConnectCodeAndTheNextIpIsTried() {
        // With only DOWN the call fails with the connect code; with DOWN first and AgentFixture.IP
        // second it moves on and returns pool 0.
        assertCode(NorvaVelError.AGENT_CONNECT_ERROR, () -> api.queryAllPoolInfo(DOWN));
        assertTrue(api.queryAllPoolInfo(new String[] {DOWN[0], AgentFixture.IP}).containsKey(0));
    }

    /** An attachment made on another node of the cluster (the stand-in attaches on the node it is reached on). */
    private static void holdOnNode(String volName, String node) {
        // Writes the attachment into the cluster state directly, so no command is sent for it.
        ClusterState state = agent.state();
        ClusterState.Attachment attachment = new ClusterState.Attachment();
        // The id is 9000 plus the number of attachments already held, and the device name is built
        // from that id.
        attachment.id = 9000 + state.attachments.size();
        attachment.volumeName = volName;
        attachment.node = node;
        attachment.devName = "/dev/vbd" + attachment.id;
        // Added under the state object's monitor, as the other direct edits of ClusterState in
        // these tests are.
        synchronized (state) {
            state.attachments.add(attachment);
        }
    }

    /**
     * Fails unless there is exactly one attachment, then returns it; with one entry the map's
     * order does not matter.
     */
    private static NorvaVelVolumeAttachInfo single(Map<Integer, NorvaVelVolumeAttachInfo> attachments) {
        assertEquals(1, attachments.size());
        return attachments.values().iterator().next();
    }
}

package com.norvavel.om.client.service.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.bean.QueryNorvaVelSnapOfVolumeBatchResponse;
import com.norvavel.om.client.bean.SnapshotInfo;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.stubs.agent.AgentStub;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The error paths of the agent jobs: parameters refused before anything is sent, agent codes the calls turn
 * into success or into their own codes, and agents that do not answer. Names start with "age_".
 */
class AgentErrorPathsTest {
    private static final String[] IPS = AgentFixture.IPS;

    private static final String[] TWO_IPS = {AgentFixture.IP, "127.0.0.2"};

    /** Loopback addresses where no agent listens: the connection is refused. */
    private static final String[] DOWN = {"127.0.0.9"};

    private static NorvaVelApiRealImpl api;

    private static AgentStub agent;

    @BeforeAll
    static void connect() throws Exception {
        api = AgentFixture.client();
        agent = AgentFixture.agent();
    }

    @Test
    void badNamesPoolIdsAndIpCountsAreRefusedBeforeSending() {
        int sent = agent.receivedCommands().size();
        int invalid = NorvaVelError.INVALID_PARAMETER;
        assertExcep(invalid, () -> api.createVolume(IPS, "v".repeat(96), 0, 1024, 1));
        assertExcep(invalid, () -> api.queryVolume(IPS, ""));
        assertExcep(invalid, () -> api.createSnapshot(IPS, "age_snap", null, 0));
        assertExcep(invalid, () -> api.createVolume(IPS, "age_vol", 128, 1024, 1));
        assertExcep(invalid, () -> api.createVolume(IPS, "age_vol", -2, 1024, 1));
        assertExcep(invalid, () -> api.duplicateVolume(IPS, "age_vol", "age_copy", -1));
        assertExcep(invalid, () -> api.queryPoolInfo(IPS, 128));
        assertExcep(invalid, () -> api.queryAllVolume(IPS, -1));
        assertExcep(invalid, () -> api.activeSnapshots(IPS, Collections.emptyList()));
        assertExcep(invalid, () -> api.activeSnapshots(IPS, Collections.nCopies(513, new SnapshotInfo())));
        assertExcep(NorvaVelError.INVALID_ENCRYPTFLAG, () -> api.createVolume(IPS, "age_vol", 0, 1024, 1, 4, "", ""));

        int ipInvalid = NorvaVelError.IP_INVALID_ERROR;
        assertExcep(ipInvalid, () -> api.attachVolume(TWO_IPS, "age_vol"));
        assertExcep(ipInvalid, () -> api.detachVolume(TWO_IPS, "age_vol"));
        assertExcep(ipInvalid, () -> api.initBatchAttachVolume(TWO_IPS, 1, "age_vol"));
        assertExcep(ipInvalid, () -> api.detachVolumeByIp(IPS, "node-1", "age_vol"));
        assertExcep(ipInvalid, () -> api.queryTestAllPoolInfo(new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3",
            "127.0.0.4"}, new int[] {0}));
        assertEquals(sent, agent.receivedCommands().size());
    }

    @Test
    void agentCodesForMissingEntriesAreThrown() {
        assertExcep(NorvaVelError.NO_POOL_EXIST, () -> api.queryPoolInfo(IPS, 9));
        assertExcep(NorvaVelError.NO_POOL_EXIST, () -> api.createVolume(IPS, "age_nopool", 9, 1024, 1));
        assertExcep(NorvaVelError.NO_VOLUME_EXIST, () -> api.queryVolume(IPS, "age_missing"));
        assertExcep(NorvaVelError.NO_SNAPSHOT_EXIST, () -> api.createVolumeFromSnap(IPS, "age_v", 1024, "age_missing"));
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
        NorvaVelException attached = assertThrows(NorvaVelException.class, () -> api.deleteVolume(IPS, "age_att"));
        assertEquals(NorvaVelErrorCode.DSW_VBS_VOLUME_HAS_ATTACHED, attached.getErrorCode());

        api.detachVolume(IPS, "age_att");
        // 50151601: detaching a volume that is not attached is done already
        assertDoesNotThrow(() -> api.detachVolume(IPS, "age_att"));
        assertDoesNotThrow(() -> api.detachVolumeByIp(IPS, AgentFixture.IP, "age_att"));
        assertExcep(NorvaVelError.NO_VOLUME_EXIST, () -> api.detachVolumeByIp(IPS, AgentFixture.IP, "age_missing"));
        api.deleteVolume(IPS, "age_att");
    }

    @Test
    void detachByIpSecondStageKeepsTheFirstCodeWhenOfflineDetachIsOff() throws Exception {
        api.createVolume(IPS, "age_offline", 0, 1024, 1);
        AgentJobsTest.holdOnNode("age_offline", "127.0.0.2");
        agent.forceCode(140, NorvaVelErrorCode.DSW_VBS_FORCE_DETACH_VOL_FEATURE_CLOSE.getErrorCode());
        try {
            // the holding node does not answer and the others may not detach for it: the first stage's code
            assertExcep(NorvaVelError.AGENT_CONNECT_ERROR, () -> api.detachVolumeByIp(IPS, "127.0.0.2", "age_offline"));
            agent.forceCode(140, NorvaVelError.DSW_VBS_HANDLE_REQ_TIMEOUT);
            assertExcep(NorvaVelError.DSW_VBS_HANDLE_REQ_TIMEOUT,
                () -> api.detachVolumeByIp(IPS, "127.0.0.2", "age_offline"));
        } finally {
            agent.clearForcedCode(140);
        }
        assertEquals("127.0.0.2", api.queryVolumeAttach(IPS, "age_offline").values().iterator().next().getIp());
    }

    @Test
    void batchQueriesPageLocallyOnAnAgentWithoutTheBatchCommands() {
        api.createVolume(IPS, "age_old", 0, 1024, 1);
        for (String snap : new String[] {"age_old_s1", "age_old_s2", "age_old_s3"}) {
            api.createSnapshot(IPS, snap, "age_old", 0);
        }
        int notSupported = NorvaVelError.AGENT_ERR_CMD_NOT_SUPPORT;
        agent.forceCode(1399, notSupported);
        agent.forceCode(1392, notSupported);
        try {
            QueryNorvaVelSnapOfVolumeBatchResponse page = api.querySnapOfVolumeBatch(IPS, "age_old", 2, 2, null);
            assertEquals(3, page.getTotalNum());
            assertEquals("age_old_s3", page.getSnapInfoList().get(0).getSnapName());
            // a page past the end gives the last page
            assertEquals(2, api.querySnapOfVolumeBatch(IPS, "age_old", 9, 2, null).getPageNum());
            // filters cannot be applied locally: the agent's code
            assertExcep(notSupported, () -> api.querySnapOfVolumeBatch(IPS, "age_old", 1, 2, Map.of("name", "s1")));
            assertEquals(1024, api.queryAllVolume(IPS, 0).get("age_old").getVolSize());
        } finally {
            agent.clearForcedCode(1399);
            agent.clearForcedCode(1392);
        }
    }

    @Test
    void anAgentThatDoesNotAnswerGivesTheConnectCodeAndTheNextIpIsTried() {
        assertExcep(NorvaVelError.AGENT_CONNECT_ERROR, () -> api.queryAllPoolInfo(DOWN));
        assertExcep(NorvaVelError.AGENT_CONNECT_ERROR, () -> api.createVolume(DOWN, "age_down", 0, 1024, 1));
        assertTrue(api.queryAllPoolInfo(new String[] {DOWN[0], AgentFixture.IP}).containsKey(0));
    }

    private static void assertExcep(int code, Executable call) {
        assertEquals(code, assertThrows(NorvaVelExcep.class, call).getError());
    }
}

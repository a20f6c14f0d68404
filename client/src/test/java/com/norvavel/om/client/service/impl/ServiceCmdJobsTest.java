/*
 * Drives NorvaVelApiRealImpl.serviceCmd against the agent stub from AgentFixture and compares its
 * rows with what the typed calls (queryVolume, queryPoolInfo, queryAllPoolInfo) report for the
 * same objects. serviceCmd takes one string map holding "cmdName", "ips" and the command's own
 * parameters, which run builds from key/value pairs. stopEdsProcessPowerOff is checked on an
 * ordered map of targets. Every test shares the fixture's agent and client, so names get a unique
 * suffix and a forced agent code is cleared in a finally block.
 */
package com.norvavel.om.client.service.impl;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static com.norvavel.om.client.AgentFixture.unique;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.bean.NorvaVelPoolInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.storageservice.exception.NorvaVelAgentException;
import com.norvavel.stubs.agent.AgentStub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Service commands through NorvaVelApiRealImpl against the agent stand-in: serviceCmd with the shipped command
 * definitions, and stopEdsProcessPowerOff.
 */
class ServiceCmdJobsTest {
    /**
     * IPS is the agent list the typed calls take, while IP is the single address passed as the
     * "ips" string to serviceCmd.
     */
    private static final String[] IPS = AgentFixture.IPS;

    private static final String IP = AgentFixture.IP;

    @Test
    void serviceCmdQueriesAndSets() throws Exception {
        NorvaVelApiRealImpl client = AgentFixture.client();
        String vol = "sc" + unique();
        client.createVolume(IPS, vol, 1, 4096, 0);
        NorvaVelVolumeInfo info = client.queryVolume(IPS, vol);
        // createTime and wwn come from the stub, so they are read back through queryVolume rather
        // than written here. poolId and size are expected as Integers, while thin stays the text
        // "false".
        Map<String, Object> row = Map.of("volName", vol, "poolId", 1, "size", 4096, "status", "normal",
                "writeProtect", "rw", "thin", "false", "createTime", info.getCreateTime(), "wwn", info.getWwn());
        assertEquals(List.of(row), run(client, "cmdName", "queryVolume", "ips", IP, "volName", vol).get("data"));

        Map<String, Object> set = run(client, "cmdName", "setWriteProtect", "ips", IP, "volName", vol,
                "writeProtect", "ro");
        // The set command's data echoes only the columns it changed, and tableHeader gives their
        // order.
        assertEquals(List.of(Map.of("volName", vol, "writeProtect", "ro")), set.get("data"));
        assertEquals(List.of("volName", "writeProtect"), set.get("tableHeader"));
        // Querying again confirms the write protection reached the stub and was not only echoed.
        List<?> rows = (List<?>) run(client, "cmdName", "queryVolume", "ips", IP, "volName", vol).get("data");
        assertEquals("ro", ((Map<?, ?>) rows.get(0)).get("writeProtect"));

        NorvaVelPoolInfo pool = client.queryPoolInfo(IPS, 1);
        // poolId is passed as the string "1" but comes back as the Integer 1 in the row.
        assertEquals(List.of(Map.of("poolId", 1, "poolType", pool.getPoolType(), "totalCapacity",
                pool.getTotalCapacity(), "usedCapacity", pool.getUsedCapacity())),
                run(client, "cmdName", "queryPools", "ips", IP, "poolId", "1").get("data"));
        // without a pool id every pool
        assertEquals(client.queryAllPoolInfo(IPS).size(),
                ((List<?>) run(client, "cmdName", "queryPools", "ips", IP).get("data")).size());
    }

    @Test
    void serviceCmdErrors() throws Exception {
        AgentStub agent = AgentFixture.agent();
        NorvaVelApiRealImpl client = AgentFixture.client();
        // A missing volume surfaces as a NorvaVelAgentException whose per-agent error list names
        // the agent that answered.
        NorvaVelAgentException noVolume = assertThrows(NorvaVelAgentException.class,
            () -> run(client, "cmdName", "queryVolume", "ips", IP, "volName", "scnone" + unique()));
        assertEquals(NorvaVelError.NO_VOLUME_EXIST, noVolume.getError());
        assertEquals(IP, noVolume.getAgentErrors().get(0).getIp());
        assertCode(NorvaVelError.NO_POOL_EXIST, () -> run(client, "cmdName", "queryPools", "ips", IP, "poolId", "99"));
        // The count taken here limits the check at the end to the commands sent by the three
        // failing calls below.
        int sent = agent.receivedCommands().size();
        assertCode(NorvaVelError.UNSUPPORTED_COMMAND, () -> run(client, "cmdName", "noSuchCmd", "ips", IP));
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> run(client, "cmdName", "setWriteProtect", "ips", IP,
                "volName", "v"));
        // The code 38000000 is raised for the write-protect value "none", whereas a missing
        // writeProtect gives INVALID_PARAMETER.
        assertCode(38000000, () -> run(client, "cmdName", "setWriteProtect", "ips", IP, "volName", "v",
                "writeProtect", "none"));
        // None of the three calls sent CFG_VBS_CUSTOM_CMD, so all three failed in the client
        // before the custom command was issued.
        assertFalse(agent.receivedCommands().subList(sent, agent.receivedCommands().size())
                .contains(CommandCode.CFG_VBS_CUSTOM_CMD));
    }

    /** The first agent that answers 0 ends it; when none does, the last code is thrown. */
    @Test
    void stopEdsProcessPowerOff() throws Exception {
        AgentStub agent = AgentFixture.agent();
        NorvaVelApiRealImpl client = AgentFixture.client();
        String lsId = "ls" + unique();
        Map<String, String> targets = new LinkedHashMap<>();
        targets.put("127.0.0.2", lsId);
        targets.put(IP, lsId);
        int before = agent.state().powerOffs.size();
        client.stopEdsProcessPowerOff(targets);
        assertEquals(before + 1, agent.state().powerOffs.size());
        assertArrayEquals(new String[] {IP, lsId}, agent.state().powerOffs.get(before));
        // Forcing the code makes every target fail, so the last code, INVALID_PARAMETER, is
        // thrown. The finally block clears it so later tests on the shared agent see normal
        // answers.
        agent.forceCode(CommandCode.SYSTEM_EDS_POWEROFF_CMD, NorvaVelError.INVALID_PARAMETER);
        try {
            assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.stopEdsProcessPowerOff(targets));
        } finally {
            agent.clearForcedCode(CommandCode.SYSTEM_EDS_POWEROFF_CMD);
        }
    }

    /**
     * keyValues must have an even length, otherwise keyValues[i + 1] overruns. A repeated key
     * keeps its last value, and insertion order is kept.
     */
    private static Map<String, Object> run(NorvaVelApiRealImpl client, String... keyValues) {
        Map<String, String> args = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        return client.serviceCmd(args);
    }
}

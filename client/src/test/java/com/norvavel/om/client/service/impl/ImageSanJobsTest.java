/*
 * Drives NorvaVelApiRealImpl against the shared AgentStub from AgentFixture, checking each result
 * through the client's own queries and, for mappings, through the stub's live ClusterState. It
 * covers three areas: volumes made from an image and counted per image, the host, host group, port
 * and LUN mapping lifecycle, and the host-port command fallback. Every name carries
 * AgentFixture.unique(), so objects made here cannot meet those of other runs on the same stub.
 * The mapping tests delete what they create in reverse order, and stub modes and forced codes are
 * set inside try/finally.
 */
package com.norvavel.om.client.service.impl;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static com.norvavel.om.client.AgentFixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.stubs.agent.AgentStub;
import com.norvavel.stubs.agent.ClusterState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Images and SAN mapping through NorvaVelApiRealImpl against the agent stand-in, with the fallback of
 * the host port commands.
 */
class ImageSanJobsTest {
    /**
     * The fixture's agent address list, passed as the target of every client call.
     */
    private static final String[] IPS = AgentFixture.IPS;

    @Test
    void lldVolumesFromAnImage() throws Exception {
        NorvaVelApiRealImpl client = AgentFixture.client();
        String image = "img" + unique();
        String url = "http://127.0.0.1/images/" + image;
        // The WWN returned by the create call must be the one queryVolume later reports for the
        // same name, which ties both calls to one stub record.
        String wwn = client.createLLDvolume(IPS, image + "a", 0, 1024, 1, image, url, 512, 0, (short) 0, (short) 0,
                null, null, 0).getWwn();
        assertEquals(wwn, client.queryVolume(IPS, image + "a").getWwn());
        // A second volume from the same image with the other flag values and a key id and token
        // pair; only its WWN and its size of 2048 are checked.
        assertNotNull(client.createLLDvolume(IPS, image + "b", 1, 2048, 0, image, url, 512, 4096, (short) 1,
                (short) 1, "cmk-1", "token-" + image, 1).getWwn());
        assertEquals(2048, client.queryVolume(IPS, image + "b").getVolSize());
        // Volumes a and b were both made from this image, so the count is 2.
        assertEquals(2, client.queryImgUsingVolNum(IPS, image));
        // an image no volume was made from (50151043 from the agent) counts 0
        assertEquals(0, client.queryImgUsingVolNum(IPS, image + "x"));
        // Same arguments as volume a except 7 where a passed 0 and b passed 4096; the call is
        // rejected with INVALID_PARAMETER.
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.createLLDvolume(IPS, image + "c", 0, 1024, 1, image,
                url, 512, 7, (short) 0, (short) 0, null, null, 0));
    }

    @Test
    void sanMapping() throws Exception {
        // The stub is kept so the test can check its ClusterState as well as the client's answers.
        AgentStub agent = AgentFixture.agent();
        NorvaVelApiRealImpl client = AgentFixture.client();
        String id = unique();
        String host = "h" + id;
        String group = "g" + id;
        String port = "iqn.2024-05.com.example:" + id;
        String vol = "v" + id;
        client.createVolume(IPS, vol, 0, 1024, 1);
        assertEquals(0, client.createHost(IPS, host));
        assertEquals(0, client.createHostGroup(IPS, group));
        assertEquals(0, client.createPort(IPS, port));
        assertEquals(0, client.addPortToHost(IPS, host, port));
        // The state object is read again after later client calls, and the assertions at the end
        // see their changes, so it is fetched only once.
        ClusterState state = agent.state();
        assertEquals(host, state.ports.get(port).hostName);
        assertEquals(0, client.addLunToHost(IPS, host, vol));
        // The first LUN on a host comes back with lunId 1 as a short, and the map must match
        // exactly.
        assertEquals(List.of(Map.of("lunName", vol, "lunId", (short) 1)), client.queryHostLunInfo(IPS, host));
        assertEquals(0, client.addHostToHostGroup(IPS, host, group));
        assertEquals(0, client.addVolumeToHostGroup(IPS, vol, group));
        // The stub's host collection is copied into a list so the comparison with List.of(host) is
        // by elements only.
        assertEquals(List.of(host), List.copyOf(state.hostGroups.get(group).hosts));
        assertEquals(List.of(Map.of("lunName", vol, "lunId", (short) 1)), client.queryLunFromHostGroup(IPS, group));
        assertEquals(List.of("127.0.0.1:3260,iqn.2024-01.com.norvavel:stub.target0"),
                client.queryIscsiPortalInfo(IPS, port));

        // Teardown reverses the setup: mappings and memberships are removed before the port, group
        // and host are deleted.
        client.delLunFromHost(IPS, host, vol);
        assertEquals(List.of(), client.queryHostLunInfo(IPS, host));
        client.delVolumeFromHostGroup(IPS, vol, group);
        assertEquals(List.of(), client.queryLunFromHostGroup(IPS, group));
        client.delHostFromHostGroup(IPS, host, group);
        assertFalse(state.hostGroups.get(group).hosts.contains(host));
        client.delPortFromHost(IPS, host, port);
        assertNull(state.ports.get(port).hostName);
        client.deletePort(IPS, port);
        client.deleteHostGroup(IPS, group);
        client.deleteHost(IPS, host);
        // Once deleted, the host, group and port no longer give empty answers; every query on them
        // fails with INVALID_PARAMETER.
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryHostLunInfo(IPS, host));
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryLunFromHostGroup(IPS, group));
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryIscsiPortalInfo(IPS, port));
        // A host name of 32 characters is rejected.
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.createHost(IPS, "h".repeat(32)));
    }

    /** 45956/45957 answered 500001 are resent as 900/901; any other code is the answer. */
    @Test
    void hostPortFallback() throws Exception {
        AgentStub agent = AgentFixture.agent();
        NorvaVelApiRealImpl client = AgentFixture.client();
        String host = "hf" + unique();
        String port = "iqn.2024-05.com.example:" + host;
        client.createHost(IPS, host);
        client.createPort(IPS, port);
        agent.setLegacyHostPort(true);
        try {
            // Counted after legacy mode is on, so the sublist below holds only the commands of
            // these two calls.
            int sent = agent.receivedCommands().size();
            assertEquals(0, client.addPortToHost(IPS, host, port));
            assertEquals(host, agent.state().ports.get(port).hostName);
            client.delPortFromHost(IPS, host, port);
            assertNull(agent.state().ports.get(port).hostName);
            // Each call must produce exactly two commands, the EXP form first and the plain form
            // second; any extra or reordered command fails the test.
            assertEquals(List.of(CommandCode.ADD_PORT_TO_HOST_EXP, CommandCode.ADD_PORT_TO_HOST,
                    CommandCode.DEL_PORT_FROM_HOST_EXP, CommandCode.DEL_PORT_FROM_HOST),
                    agent.receivedCommands().subList(sent, agent.receivedCommands().size()));
        } finally {
            // Reset in finally so that a failed assertion does not leave legacy mode on for other
            // tests sharing the stub.
            agent.setLegacyHostPort(false);
        }
        // A forced code that is not the fallback trigger must reach the caller unchanged, with no
        // retry, so only one command is recorded.
        agent.forceCode(CommandCode.ADD_PORT_TO_HOST_EXP, 33759869);
        try {
            int sent = agent.receivedCommands().size();
            assertCode(33759869, () -> client.addPortToHost(IPS, host, port));
            assertEquals(List.of(CommandCode.ADD_PORT_TO_HOST_EXP),
                    agent.receivedCommands().subList(sent, agent.receivedCommands().size()));
        } finally {
            agent.clearForcedCode(CommandCode.ADD_PORT_TO_HOST_EXP);
        }
        // The port and host were made only for this test and are removed last.
        client.deletePort(IPS, port);
        client.deleteHost(IPS, host);
    }
}

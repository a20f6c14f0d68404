/*
 * Drives QoS through NorvaVelApiRealImpl and AgentStub: policy create, set and query, binding to
 * pools and volumes, paged and filtered lists, and the older-command fallback. Each policy is
 * written once with params() and compared after the round trip as a plain map built by values(),
 * so a missing, extra or changed parameter fails the test. The legacy mode and forced codes of the
 * last test are set inside try/finally, so the other tests see the normal agent.
 */
package com.norvavel.om.client.service.impl;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static com.norvavel.om.client.AgentFixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.bean.NorvaVelAllQosInfo;
import com.norvavel.om.client.bean.NorvaVelQosInfo;
import com.norvavel.om.client.bean.NorvaVelVolumeInfo;
import com.norvavel.om.client.bean.QueryNorvaVelRetVolumeInfo;
import com.norvavel.om.client.common.CommandCode;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.stubs.agent.AgentStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * QoS through NorvaVelApiRealImpl against the agent stand-in: the calls, list paging and filters with their
 * record lengths, and the fallback to the older commands.
 */
class QosJobsTest {
    /**
     * The fixture's agent address list, passed to every client call.
     */
    private static final String[] IPS = AgentFixture.IPS;

    @Test
    void qosPolicies() throws Exception {
        NorvaVelApiRealImpl client = AgentFixture.client();
        String qos = "q" + unique();
        String vol = qos + "v";
        client.createVolume(IPS, vol, 1, 2048, 1);
        // Values are Long because values() returns what the client read back, and Map equality
        // with Integer values would fail.
        client.createQos(IPS, qos, params("maxIOPS", 1000L, "maxMBPS", 200L, "policyType", 0L));
        Map<String, Object> set = params("maxIOPS", 3000L, "burstMBPS", 400L, "policyType", 0L);
        // setQos replaces the whole parameter set: the query returns exactly set, and maxMBPS from
        // the create is gone.
        client.setQos(IPS, qos, set);
        NorvaVelAllQosInfo all = client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", qos));
        assertEquals(1, all.getTotalNum());
        assertEquals(List.of(qos), names(all));
        assertEquals(set, values(all.getQosInfoList().get(0)));

        client.associatePoolQos(IPS, qos, 1);
        client.associateVolumeQos(IPS, qos, vol);
        // The bound pool reports the same parameters and the policy's name.
        assertEquals(set, values(client.queryPoolQos(IPS, 1, 0)));
        assertEquals(qos, client.queryPoolQos(IPS, 1, 0).getQosName());
        assertEquals(set, values(client.queryVolumeQos(IPS, vol)));
        assertEquals(List.of(1), client.queryQoSAssociatedPool(IPS, qos));
        // The disassociated list contains pool 0 but not pool 1, which is now bound.
        List<Integer> freePools = client.queryQoSDisAssociatedPool(IPS, qos, "0");
        assertTrue(freePools.contains(0) && !freePools.contains(1));
        QueryNorvaVelRetVolumeInfo linked = client.queryQoSAssociatedVolume(IPS, qos, 1, "volume", 1, 10, null);
        assertEquals(List.of(vol), volNames(linked));
        assertEquals(qos, linked.getVolumeInfo().get(0).getQosName());
        assertEquals(2048, linked.getVolumeInfo().get(0).getVolSize());

        // The disassociate calls take the volume or pool before the policy, the reverse of the
        // associate calls.
        client.disassociateVolumeQos(IPS, vol, qos);
        client.disassociatePoolQos(IPS, 1, qos);
        assertEquals(List.of(), client.queryQoSAssociatedPool(IPS, qos));
        // An unbound pool or volume returns a record with no parameters rather than an error.
        assertEquals(0, client.queryPoolQos(IPS, 1, 0).getQosParaNum());
        assertEquals(0, client.queryVolumeQos(IPS, vol).getQosParaNum());
        assertEquals(0, client.queryQoSAssociatedVolume(IPS, qos, 1, "volume", 1, 10, null).getQueryNum());
        // After unbinding, vol appears in the available list when filtered by its name.
        assertEquals(List.of(vol), volNames(client.queryQoSAvailableAssociatedVolume(IPS, qos, 1, "volume", 1, 10,
                Map.of("keyName", vol))));
        client.deleteQos(IPS, qos);
        assertEquals(0, client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", qos)).getTotalNum());
        // Deleting the same policy a second time fails with INVALID_PARAMETER.
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.deleteQos(IPS, qos));
    }

    /** Pages and filters of the list queries; the list records of each filter have their own length. */
    @Test
    void listsPageAndFilter() throws Exception {
        NorvaVelApiRealImpl client = AgentFixture.client();
        String prefix = "qp" + unique();
        // 14 parameters in the first record: the client then reads every record of the page at the U2 length
        Map<String, Object> u2 = params("maxIOPS", 1L, "maxMBPS", 2L, "burstIOPS", 3L, "creditIOPS", 4L,
                "IOPSPerGB", 5L, "minBaselineIOPS", 6L, "MBPSPerTB", 7L, "burstMBPSPerTB", 8L, "minBaselineMBPS", 9L,
                "scheduleType", 1L, "dayOfWeek", 2L, "startDate", 3L, "startTime", 4L, "durationTime", 5L);
        Map<String, Object> custom = params("readLimitIOPS", 100L, "writeLimitMBPS", 30L, "policyType", 0L);
        Map<String, Object> shared = params("maxIOPS", 300L, "burstMBPS", 50L, "policyType", 1L);
        // Copies are passed because the client can remove keys from the caller's map (see the
        // older-agent test), while the originals are compared later.
        client.createQos(IPS, prefix + "a", new HashMap<>(u2));
        client.createQos(IPS, prefix + "b", new HashMap<>(custom));
        client.createQos(IPS, prefix + "c", new HashMap<>(shared));

        // Three policies share the prefix. Page 1 of size 2 has total 3 and two records, a then b
        // in creation order.
        NorvaVelAllQosInfo page1 = client.queryQoSInfo(IPS, 1, 2, Map.of("qosName", prefix));
        assertEquals(List.of(3, 2, 1, 2), List.of(page1.getTotalNum(), page1.getQueryNum(), page1.getCurPage(),
                page1.getPageSize()));
        assertEquals(List.of(u2, custom), page1.getQosInfoList().stream().map(QosJobsTest::values)
                .collect(Collectors.toList()));
        // Page 2 holds the one remaining policy, c.
        NorvaVelAllQosInfo page2 = client.queryQoSInfo(IPS, 2, 2, Map.of("qosName", prefix));
        assertEquals(List.of(prefix + "c"), names(page2));
        assertEquals(shared, values(page2.getQosInfoList().get(0)));
        // qosType "1" gives a and c, qosType "0" gives only b; a has no policyType key yet is
        // listed under "1".
        NorvaVelAllQosInfo byCapacity = client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", prefix, "qosType", "1"));
        assertEquals(List.of(prefix + "a", prefix + "c"), names(byCapacity));
        assertEquals(shared, values(byCapacity.getQosInfoList().get(1)));
        NorvaVelAllQosInfo byCustom = client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", prefix, "qosType", "0"));
        assertEquals(List.of(prefix + "b"), names(byCustom));
        assertEquals(custom, values(byCustom.getQosInfoList().get(0)));
        // Page 3 of size 2 lies past the three records and is empty rather than an error.
        assertEquals(0, client.queryQoSInfo(IPS, 3, 2, Map.of("qosName", prefix)).getQueryNum());
        // Rejected with INVALID_PARAMETER: qosType "2", page 0, and a name containing a space.
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryQoSInfo(IPS, 1, 10, Map.of("qosType", "2")));
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryQoSInfo(IPS, 0, 10, null));
        assertCode(NorvaVelError.INVALID_PARAMETER, () -> client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", "a b")));

        // the volume lists: a keyName filter and pages of one
        client.createVolume(IPS, prefix + "v1", 1, 1024, 1);
        client.createVolume(IPS, prefix + "v2", 1, 1024, 1);
        // Two volumes match the keyName with a page size of 1; both counters read 2, and page 2
        // holds v2.
        QueryNorvaVelRetVolumeInfo free = client.queryQoSAvailableAssociatedVolume(IPS, prefix + "b", 1, "volume",
                2, 1, Map.of("keyName", prefix + "v"));
        assertEquals(List.of(2, 2), List.of(free.getTotalNum(), free.getPageNum()));
        assertEquals(List.of(prefix + "v2"), volNames(free));
        client.associateVolumeQos(IPS, prefix + "b", prefix + "v1");
        client.associateVolumeQos(IPS, prefix + "b", prefix + "v2");
        // On the bound list, page 1 of size 1 gives v1 while totalNum still counts both volumes.
        QueryNorvaVelRetVolumeInfo linked = client.queryQoSAssociatedVolume(IPS, prefix + "b", 1, "volume", 1, 1,
                Map.of("keyName", prefix + "v"));
        assertEquals(2, linked.getTotalNum());
        assertEquals(List.of(prefix + "v1"), volNames(linked));
        // A page size of 65001 is rejected.
        assertCode(NorvaVelError.INVALID_PARAMETER,
                () -> client.queryQoSAssociatedVolume(IPS, prefix + "b", 1, "volume", 1, 65001, null));
        // Only the policies are deleted; the two volumes remain.
        for (String name : List.of("a", "b", "c")) {
            client.deleteQos(IPS, prefix + name);
        }
    }

    /** An older agent answers 500001 to 3091-3095: the client sends 1648-1661 and reads their records. */
    @Test
    void olderAgentGetsOlderCommands() throws Exception {
        AgentStub agent = AgentFixture.agent();
        NorvaVelApiRealImpl client = AgentFixture.client();
        String prefix = "qo" + unique();
        // Counted before legacy mode is turned on, so every command sent in the block falls in the
        // sublist checked below.
        int sent = agent.receivedCommands().size();
        agent.setLegacyQos(true);
        try {
            Map<String, Object> info = params("readLimitIOPS", 500L, "writeLimitMBPS", 60L, "policyType", 0L);
            client.createQos(IPS, prefix + "a", info);
            // the keys the older command lacks leave the caller's map
            assertEquals(params("readLimitIOPS", 500L, "writeLimitMBPS", 60L), info);
            // A policy without policyType goes through unchanged.
            client.createQos(IPS, prefix + "b", params("maxIOPS", 900L, "burstMBPS", 5L));
            client.setQos(IPS, prefix + "a", params("readLimitIOPS", 700L, "policyType", 0L));
            // a shared policy type cannot go to an older agent
            assertCode(NorvaVelError.VBS_IS_NOT_SUPPORT_COMMAND,
                    () -> client.createQos(IPS, prefix + "c", params("maxIOPS", 1L, "policyType", 1L)));
            assertCode(NorvaVelError.VBS_IS_NOT_SUPPORT_COMMAND,
                    () -> client.setQos(IPS, prefix + "b", params("maxIOPS", 1L, "policyType", 1L)));

            // records at the older lengths, of no filter and of the custom filter
            NorvaVelAllQosInfo all = client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", prefix));
            assertEquals(List.of(prefix + "a", prefix + "b"), names(all));
            // Only the parameters the older records carry are read back, so policyType is missing
            // from both maps.
            assertEquals(List.of(params("readLimitIOPS", 700L), params("maxIOPS", 900L)),
                    all.getQosInfoList().stream().map(QosJobsTest::values).collect(Collectors.toList()));
            assertEquals(List.of(prefix + "a"),
                    names(client.queryQoSInfo(IPS, 1, 10, Map.of("qosName", prefix, "qosType", "0"))));

            // Pool 0 is unbound in finally so that a failure leaves it free for other tests.
            client.associatePoolQos(IPS, prefix + "b", 0);
            try {
                assertEquals(params("maxIOPS", 900L), values(client.queryPoolQos(IPS, 0, 0)));
                assertFalse(client.queryQoSDisAssociatedPool(IPS, prefix + "b", "0").contains(0));
            } finally {
                client.disassociatePoolQos(IPS, 0, prefix + "b");
            }
            // containsAll rather than equality: each older command must have been sent at least
            // once, whatever else the fallback sent before it.
            assertTrue(agent.receivedCommands().subList(sent, agent.receivedCommands().size())
                    .containsAll(List.of(CommandCode.CREATE_QOS_CMD, CommandCode.SET_QOS_CMD,
                    CommandCode.QUERY_ALL_QOS_CMD, CommandCode.QUERY_POOL_QOS_CMD,
                    CommandCode.QUERY_DISASSOCIATED_POOL_WITH_QOS_CMD)));
        } finally {
            // Reset in finally so that a failure does not leave legacy mode on for other tests.
            agent.setLegacyQos(false);
        }
        // a version error (33759869) falls back as well
        agent.forceCode(CommandCode.QUERY_ALL_QOS_WITH_POLICY_TYPE_CMD, 33759869);
        agent.forceCode(CommandCode.SET_QOS_WITH_POLICY_TYPE_CMD, 33759869);
        try {
            // With both newer commands forced to fail, set and query still succeed, and the record
            // again lacks policyType.
            client.setQos(IPS, prefix + "b", params("maxIOPS", 950L, "policyType", 0L));
            assertEquals(List.of(params("maxIOPS", 950L)), client.queryQoSInfo(IPS, 1, 10,
                    Map.of("qosName", prefix + "b")).getQosInfoList().stream().map(QosJobsTest::values)
                    .collect(Collectors.toList()));
        } finally {
            agent.clearForcedCode(CommandCode.QUERY_ALL_QOS_WITH_POLICY_TYPE_CMD);
            agent.clearForcedCode(CommandCode.SET_QOS_WITH_POLICY_TYPE_CMD);
        }
        client.deleteQos(IPS, prefix + "a");
        client.deleteQos(IPS, prefix + "b");
    }

    /**
     * Builds a HashMap from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static Map<String, Object> values(NorvaVelQosInfo info) {
        // Reduces each config entry to its raw value. The TreeMap equals a HashMap with the same
        // entries, because Map.equals compares entries only.
        return new TreeMap<>(info.getQosCfgMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue())));
    }

    private static List<String> names(NorvaVelAllQosInfo all) {
        // Policy names in the order the client returned them.
        return all.getQosInfoList().stream().map(NorvaVelQosInfo::getQosName).collect(Collectors.toList());
    }

    private static List<String> volNames(QueryNorvaVelRetVolumeInfo info) {
        // Volume names in the order the client returned them.
        return info.getVolumeInfo().stream().map(NorvaVelVolumeInfo::getVolName).collect(Collectors.toList());
    }
}

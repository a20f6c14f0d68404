package com.norvavel.stubs.agent;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Stand-in for the cluster agent: volume attachments. A volume is attached on "this node", the agent
 * address the request arrived on, so 127.0.0.x listeners (agent.bind) play several nodes.
 */
final class AttachCommands {
    private final ClusterState state;

    AttachCommands(ClusterState state) {
        this.state = state;
    }

    void register(AgentStub agent) {
        agent.register(137, this::attach);
        agent.register(139, this::detach);
        agent.register(140, this::detachByIp);
        agent.register(171, this::queryAttach);
        agent.register(3923, this::batchAttach);
    }

    /**
     * 137: s96 volName, r8 -> s128 devName. Already attached on this node answers 50151401 with the same
     * body.
     */
    private void attach(Call call) {
        String volName = call.in.str(96);
        call.in.skip(8).end();
        state.volume(volName);
        ClusterState.Attachment attachment = find(volName, call.node);
        if (attachment == null) {
            attachment = attachHere(volName, call.node);
        } else {
            call.status = AgentError.VOLUME_ATTACHED;
        }
        call.out.str(attachment.devName, 128);
    }

    private ClusterState.Attachment attachHere(String volName, String node) {
        ClusterState.Attachment attachment = new ClusterState.Attachment();
        attachment.id = state.nextAttachId();
        attachment.volumeName = volName;
        attachment.node = node;
        attachment.devName = "/dev/vbd" + attachment.id;
        state.attachments.add(attachment);
        return attachment;
    }

    /** 139: s96 volName, r8: detaches on this node; not attached here is 50151601. */
    private void detach(Call call) {
        String volName = call.in.str(96);
        call.in.skip(8).end();
        state.volume(volName);
        remove(volName, call.node);
    }

    /** 140: s96 volName, s60 connIp text: detaches the attachment held by node connIp. */
    private void detachByIp(Call call) {
        String volName = call.in.str(96);
        String connIp = call.in.str(60);
        call.in.end();
        state.volume(volName);
        remove(volName, normalize(connIp));
    }

    private void remove(String volName, String node) {
        ClusterState.Attachment attachment = find(volName, node);
        if (attachment == null) {
            throw new AgentError(AgentError.VOLUME_NOT_ATTACHED);
        }
        state.attachments.remove(attachment);
    }

    /**
     * 171: s96 volName, r8 -> i32 count, r8, count records of i32 id, IP text, s128 devName; the IP text is
     * s16 (148-byte records), or s64 for all records (196 bytes) when any node is IPv6.
     */
    private void queryAttach(Call call) {
        String volName = call.in.str(96);
        call.in.skip(8).end();
        state.volume(volName);
        List<ClusterState.Attachment> attachments = state.attachmentsOf(volName);
        int ipLength = attachments.stream().anyMatch(a -> a.node.contains(":")) ? 64 : 16;
        call.out.i32(attachments.size()).zeros(8);
        attachments.forEach(a -> call.out.i32(a.id).str(a.node, ipLength).str(a.devName, 128));
    }

    /** 3923: i32le volNum, i32le length, s49664 comma-separated names: attaches each on this node. */
    private void batchAttach(Call call) {
        call.in.i32le();
        int length = call.in.i32le();
        String names = call.in.str(49664);
        call.in.end();
        if (names.length() != length) {
            throw new AgentError(AgentError.INVALID_PARAMETER);
        }
        List<String> volNames = List.of(names.split(","));
        volNames.forEach(state::volume);
        for (String volName : volNames) {
            if (find(volName, call.node) == null) {
                attachHere(volName, call.node);
            }
        }
    }

    private ClusterState.Attachment find(String volName, String node) {
        return state.attachmentsOf(volName).stream().filter(a -> a.node.equals(node)).findFirst().orElse(null);
    }

    /** The address in the form the agent's own addresses have (IPv6 spelled out). */
    private static String normalize(String ip) {
        try {
            return InetAddress.getByName(ip).getHostAddress();
        } catch (UnknownHostException e) {
            return ip;
        }
    }
}

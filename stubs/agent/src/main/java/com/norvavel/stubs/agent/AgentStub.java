package com.norvavel.stubs.agent;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the storage cluster agent. It listens on the plain port (normal.agent.port) and the TLS
 * port (ssl.agent.port, with the keystores of the same norvavel-api.properties) and answers the client's
 * binary commands from an in-memory {@link ClusterState}.
 *
 * <p>Frames: a request is {@code i32be command · i32be bodyLength · body}; a reply is
 * {@code i32be header · i32be result · i32be bodyLength · body}, header = result = the return code, and
 * the body starts with that code as i32le (not the TLV replies of 1829). Request bodies start with the
 * 16-byte float IP field except for the raw commands (1794, 1829). An unknown command gets 50500001.
 *
 * <p>Settings come from the config properties, overridden by system properties of the same name:
 * {@code agent.bind} (addresses, default 127.0.0.1), {@code agent.pools} (id:type:totalMB[:model],...),
 * {@code agent.identifier}, {@code agent.clusterVersion}, {@code agent.encryptList},
 * {@code agent.portals} (iqn|ip|port,...), {@code agent.force} (command:code,... answered instead of
 * running the command), {@code agent.legacyQos} and {@code agent.legacyHostPort} (500001 for 3091-3095
 * and for 45956/45957). At run time {@link #forceCode}, {@link #setLegacyQos} and
 * {@link #setLegacyHostPort} change the last three; {@link #state} holds the pools, texts and portals.
 */
public final class AgentStub {
    private static final int IP_LENGTH = 16;

    private static final int MAX_BODY = 4 * 1024 * 1024;

    private static final int IDLE_TIMEOUT_MS = 120000;

    private static final int INTERNAL_ERROR = 51010001;

    private static final int[] NEW_QOS_COMMANDS = {3091, 3092, 3093, 3094, 3095};

    private static final int[] HOST_PORT_EXP_COMMANDS = {45956, 45957};

    private final ClusterState state = new ClusterState();

    private final Map<Integer, Handler> handlers = new HashMap<>();

    private final Set<Integer> rawCommands = new HashSet<>();

    private final Map<Integer, Integer> forcedCodes = new ConcurrentHashMap<>();

    private final List<Integer> received = Collections.synchronizedList(new ArrayList<>());

    private final List<ServerSocket> listeners = new ArrayList<>();

    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private AgentStub() {
        new ClusterCommands(state).register(this);
        new VolumeCommands(state).register(this);
        new AttachCommands(state).register(this);
        new QosCommands(state).register(this);
        new SanCommands(state).register(this);
        // serviceCmd: command 1829 (0x725) carries no float IP and its TLV reply no leading code
        registerRaw(1829, new ServiceCmdCommands(state)::handle);
    }

    /**
     * Starts an agent with a norvavel-api.properties file; relative keystore paths are looked up beside
     * the file, then from the working directory (as the client does).
     */
    public static AgentStub start(String configPath) throws IOException, GeneralSecurityException {
        File file = new File(configPath);
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("agent."))
                .forEach(key -> settings.setProperty(key, System.getProperty(key)));
        List<String> binds = list(settings.getProperty("agent.bind", "127.0.0.1"));
        AgentStub agent = new AgentStub();
        try {
            agent.configure(settings, binds);
            agent.listen(settings, binds, file.getAbsoluteFile().getParentFile());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            agent.stop();
            throw e;
        }
        return agent;
    }

    /** Closes the listeners and the open connections. */
    public void stop() {
        for (ServerSocket listener : listeners) {
            closeQuietly(listener);
        }
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
    }

    /** Runs the agent until the process ends: {@code AgentStub <path to norvavel-api.properties>}. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AgentStub <norvavel-api.properties>");
            System.exit(2);
        }
        AgentStub agent = start(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(agent::stop));
        System.out.println("agent stand-in listening: plain port " + agent.plainPort() + ", TLS port "
                + agent.sslPort());
        new CountDownLatch(1).await();
    }

    /** Adds the handler of a command whose body starts with the float IP (skipped before the handler). */
    public void register(int code, Handler handler) {
        handlers.put(code, handler);
    }

    /** Adds the handler of a command whose body has no float IP; the handler reads the whole body. */
    public void registerRaw(int code, Handler handler) {
        handlers.put(code, handler);
        rawCommands.add(code);
    }

    /** Answers the command with this code (header = result = code) instead of running it. */
    public void forceCode(int command, int code) {
        forcedCodes.put(command, code);
    }

    public void clearForcedCode(int command) {
        forcedCodes.remove(command);
    }

    /** An older agent: 500001 to the QoS commands with policy type (3091-3095). */
    public void setLegacyQos(boolean legacy) {
        force(NEW_QOS_COMMANDS, legacy);
    }

    /** An older agent: 500001 to the extended host port commands (45956/45957). */
    public void setLegacyHostPort(boolean legacy) {
        force(HOST_PORT_EXP_COMMANDS, legacy);
    }

    public ClusterState state() {
        return state;
    }

    /** The command codes received so far, in order. */
    public List<Integer> receivedCommands() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public int plainPort() {
        return listeners.get(0).getLocalPort();
    }

    public int sslPort() {
        return listeners.get(1).getLocalPort();
    }

    private void force(int[] commands, boolean on) {
        for (int command : commands) {
            if (on) {
                forceCode(command, AgentError.INVALID_OPERATE);
            } else {
                clearForcedCode(command);
            }
        }
    }

    private void configure(Properties settings, List<String> binds) {
        for (String spec : list(settings.getProperty("agent.pools", "0:SSD:10485760,1:SATA:10485760"))) {
            String[] part = spec.split(":");
            ClusterState.Pool pool = new ClusterState.Pool();
            pool.id = Integer.parseInt(part[0]);
            pool.type = part[1];
            pool.totalCapacity = Long.parseLong(part[2]);
            pool.model = part.length > 3 ? Integer.parseInt(part[3]) : 0;
            state.pools.put(pool.id, pool);
        }
        state.identifier = settings.getProperty("agent.identifier", "norvavel-stub-cluster-0001");
        state.clusterVersion = settings.getProperty("agent.clusterVersion", "3.31");
        state.encryptList = settings.getProperty("agent.encryptList", "AES256,SM4");
        // by default one portal per listen address
        List<String> portals = new ArrayList<>();
        for (int i = 0; i < binds.size(); i++) {
            portals.add("iqn.2024-01.com.norvavel:stub.target" + i + "|" + binds.get(i) + "|3260");
        }
        for (String spec : list(settings.getProperty("agent.portals", String.join(",", portals)))) {
            String[] part = spec.split("\\|");
            ClusterState.Portal portal = new ClusterState.Portal();
            portal.targetIqn = part[0];
            portal.ip = part[1];
            portal.port = Integer.parseInt(part[2]);
            state.portals.add(portal);
        }
        setLegacyQos(Boolean.parseBoolean(settings.getProperty("agent.legacyQos")));
        setLegacyHostPort(Boolean.parseBoolean(settings.getProperty("agent.legacyHostPort")));
        for (String spec : list(settings.getProperty("agent.force", ""))) {
            String[] part = spec.split(":");
            forceCode(Integer.parseInt(part[0].trim()), Integer.parseInt(part[1].trim()));
        }
    }

    private static List<String> list(String text) {
        List<String> items = new ArrayList<>();
        for (String item : text.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** Binds the plain then the TLS port on every address of agent.bind (the first pair gives the ports). */
    private void listen(Properties settings, List<String> binds, File configDir)
            throws IOException, GeneralSecurityException {
        SSLContext sslContext = sslContext(settings, configDir);
        int plainPort = Integer.parseInt(settings.getProperty("normal.agent.port").trim());
        int sslPort = Integer.parseInt(settings.getProperty("ssl.agent.port").trim());
        for (String address : binds) {
            InetAddress bindAddress = InetAddress.getByName(address);
            ServerSocket plain = new ServerSocket();
            SSLServerSocket tls = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
            tls.setWantClientAuth(true);
            for (ServerSocket listener : new ServerSocket[] {plain, tls}) {
                listeners.add(listener);
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(bindAddress, listener == plain ? plainPort : sslPort));
                daemon(() -> accept(listener), "agent-accept-" + listener.getLocalSocketAddress());
            }
            plainPort = plain.getLocalPort();
            sslPort = tls.getLocalPort();
        }
    }

    /** The server side of the config's TLS setup: self keystore for the agent's key, trust keystore for peers. */
    private static SSLContext sslContext(Properties config, File configDir) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(config.getProperty("ssl.self.ks.format"));
        keys.init(keyStore(config, "ssl.self", configDir), config.getProperty("ssl.self.cert.passwd").toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(config.getProperty("ssl.trust.ks.format"));
        trust.init(keyStore(config, "ssl.trust", configDir));
        SSLContext context = SSLContext.getInstance(config.getProperty("ssl.protocol"));
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private static KeyStore keyStore(Properties config, String prefix, File configDir)
            throws IOException, GeneralSecurityException {
        File file = new File(config.getProperty(prefix + ".ks.path"));
        if (!file.isAbsolute() && new File(configDir, file.getPath()).exists()) {
            file = new File(configDir, file.getPath());
        }
        KeyStore store = KeyStore.getInstance(config.getProperty(prefix + ".ks.type"));
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, config.getProperty(prefix + ".ks.passwd").toCharArray());
        }
        return store;
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                connections.add(socket);
                daemon(() -> serve(socket), "agent-conn-" + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    /** Reads frames until the peer closes; a body length out of range drops the connection. */
    private void serve(Socket socket) {
        try (Socket sock = socket;
             DataInputStream in = new DataInputStream(sock.getInputStream());
             DataOutputStream out = new DataOutputStream(sock.getOutputStream())) {
            sock.setSoTimeout(IDLE_TIMEOUT_MS);
            String node = sock.getLocalAddress().getHostAddress();
            while (true) {
                int command;
                try {
                    command = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                int length = in.readInt();
                if (length < 0 || length > MAX_BODY) {
                    return;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                Call call = dispatch(command, body, node);
                byte[] reply = call.codeInBody ? new Out().i32(call.status).toArray() : new byte[0];
                byte[] rest = call.out.toArray();
                out.writeInt(call.status);
                out.writeInt(call.status);
                out.writeInt(reply.length + rest.length);
                out.write(reply);
                out.write(rest);
                out.flush();
            }
        } catch (IOException e) {
            // the peer went away or the TLS handshake failed
        } finally {
            connections.remove(socket);
        }
    }

    private Call dispatch(int command, byte[] body, String node) {
        received.add(command);
        Call call = new Call(command, body, node);
        Integer forced = forcedCodes.get(command);
        Handler handler = handlers.get(command);
        try {
            if (forced != null) {
                throw new AgentError(forced);
            }
            if (handler == null) {
                throw new AgentError(AgentError.CMD_NOT_SUPPORT);
            }
            if (!rawCommands.contains(command)) {
                call.in.skip(IP_LENGTH);
            }
            synchronized (state) {
                handler.handle(call);
            }
            return call;
        } catch (AgentError e) {
            return failed(call, e.getCode());
        } catch (BufferUnderflowException e) {
            return failed(call, AgentError.MALFORMED);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return failed(call, INTERNAL_ERROR);
        }
    }

    /** The answer to a failed call: the code, without the body the handler may have begun. */
    private static Call failed(Call call, int code) {
        Call failed = new Call(call.code, new byte[0], call.node);
        failed.status = code;
        failed.codeInBody = call.codeInBody;
        return failed;
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }
}

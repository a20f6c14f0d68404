package com.norvavel.om.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvavel.om.client.exception.NorvaVelExcep;
import com.norvavel.om.client.service.impl.NorvaVelApiRealImpl;
import com.norvavel.stubs.agent.AgentStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.jupiter.api.function.Executable;

/**
 * One agent stand-in per test JVM, on free ports, with a copy of the shipped config and keystores in a
 * temporary folder whose ports point at it. The client's dispatcher and SSL context are process-wide, so
 * every test uses this one agent; the helpers below are shared by the test classes.
 */
public final class AgentFixture {
    public static final String IP = "127.0.0.1";
    public static final String[] IPS = {IP};

    private static AgentStub agent;
    private static Path configDir;

    private AgentFixture() {
    }

    /** The running agent, started on first use. */
    public static synchronized AgentStub agent() throws Exception {
        if (agent == null) {
            configDir = Files.createTempDirectory("norvavel-conf");
            File shipped = new File("src/main/resources");
            for (String name : new String[] {"norvavel-self.p12", "norvavel-trust.p12"}) {
                Files.copy(new File(shipped, name).toPath(), configDir.resolve(name),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Properties config = new Properties();
            try (InputStream in = new FileInputStream(new File(shipped, "norvavel-api.properties"))) {
                config.load(in);
            }
            config.setProperty("normal.agent.port", String.valueOf(freePort()));
            config.setProperty("ssl.agent.port", String.valueOf(freePort()));
            try (OutputStream out = new FileOutputStream(configPath())) {
                config.store(out, "test copy of the shipped config");
            }
            agent = AgentStub.start(configPath());
        }
        return agent;
    }

    /** The path of the test copy of norvavel-api.properties. */
    public static String configPath() {
        return configDir.resolve("norvavel-api.properties").toString();
    }

    /** A client built as a user builds it: float IP, config file and a decrypter (plain passwords). */
    public static NorvaVelApiRealImpl client() throws Exception {
        agent();
        return new NorvaVelApiRealImpl(IP, configPath(), encrypted -> encrypted);
    }

    /** A name part that no other test of the JVM uses (the one agent keeps what every test made). */
    public static String unique() {
        return Long.toString(System.nanoTime(), 36);
    }

    /** The call fails with a NorvaVelExcep of this code. */
    public static void assertCode(int code, Executable call) {
        assertEquals(code, assertThrows(NorvaVelExcep.class, call).getError());
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

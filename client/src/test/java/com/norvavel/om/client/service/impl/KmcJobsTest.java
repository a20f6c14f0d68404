/*
 * Runs the client's KMC-dependent paths on a deployment folder built in @BeforeAll: clients built
 * from that folder, from its properties file and from the conf folder beside the jar, SSL refresh
 * from the fixed WEB-INF path, CHAP encryption, and the KMC util calls. @BeforeAll copies the
 * libraries from jna.library.path and the script into norvavel_api and writes a primary key store
 * whose raw keys are kept in KEYS for later decryption and comparison. The tests share this state,
 * so @Order matters: test 2 writes the cert folder that copyConfig later copies. @AfterAll
 * restores jna.library.path and the fixture's SSL context.
 */
package com.norvavel.om.client.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.om.client.AgentFixture;
import com.norvavel.om.client.common.NorvaVelSSLContext;
import com.norvavel.om.client.exception.NorvaVelError;
import com.norvavel.om.client.exception.NorvaVelErrorCode;
import com.norvavel.om.client.exception.NorvaVelException;
import com.norvavel.om.client.util.AES256Util;
import com.norvavel.om.client.util.CommonUtils;
import com.norvavel.om.client.util.kmc.NorvavelApiKMCUtil;
import com.huawei.omm.encrypt.kmc.info.MKInfo;
import com.norvavel.stubs.agent.ClusterState;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Key management through the client on the stubs/kmc stand-in: a deployment folder with a KMC-protected
 * config, the config beside the jar, refresh from the deployed path, CHAP users and the
 * client's KMC calls. KMC is initialised once per JVM, and the first initialisation decides the key
 * store, so this class runs first (junit-platform.properties) and its first test makes that initialisation
 * with the deployment folder's store. The SSL context is process-wide too: each config job clears its
 * "initialised" flag, and the fixture's context is reloaded at the end.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KmcJobsTest {
    /**
     * Keystore password of the fixture's config; test 2 writes its KMC cipher text into the copied
     * config in place of the plain value.
     */
    private static final String PASSWORD = "norvavel-stub";
    private static final String CONFIG = "norvavel-api.properties";
    /**
     * The config and its two keystores. copyConfig copies all three, while test 2 copies only
     * indices 1 and 2 because it writes the config itself.
     */
    private static final String[] CONFIG_FILES = {CONFIG, "norvavel-self.p12", "norvavel-trust.p12"};
    private static final String[] IPS = AgentFixture.IPS;

    /** Key texts of the store by "domain keyId". Domain 100: key 1 retired, key 2 active; 101: no active key. */
    private static final Map<String, String> KEYS = new HashMap<>();

    @TempDir
    static Path tmp;

    /**
     * The folder handed to the client; api is its norvavel_api subfolder, holding lib, scripts,
     * kmc and cert.
     */
    private static Path deploy;
    private static Path api;
    /**
     * The original jna.library.path. A client built from deploy changes it to api/lib (checked in
     * test 2), so restoreFixture puts this value back.
     */
    private static String jnaPath;

    @BeforeAll
    static void layOutDeployment() throws Exception {
        AgentFixture.agent();
        jnaPath = System.getProperty("jna.library.path");
        deploy = tmp.resolve("deploy");
        api = deploy.resolve("norvavel_api");
        // lib: the stand-in libraries, placeholders and kmca_tool, as built into stubs/kmc/target
        Files.createDirectories(api.resolve("lib"));
        // Each file in the library folder is copied into lib; the try closes the Files.list stream
        // and so releases its directory handle.
        try (Stream<Path> built = Files.list(Path.of(jnaPath))) {
            for (Path file : (Iterable<Path>) built::iterator) {
                Files.copy(file, api.resolve("lib").resolve(file.getFileName()));
            }
        }
        Files.createDirectories(api.resolve("scripts"));
        // The script is taken from the parent of the library folder.
        Files.copy(Path.of(jnaPath, "..", "norvavel_python_script.sh"),
                api.resolve("scripts/norvavel_python_script.sh"));
        // kmc: a primary store in the stand-in's format; KMCA_Init writes the standby copy
        StringBuilder body = new StringBuilder();
        SecureRandom random = new SecureRandom();
        // Each entry is domain, key id and status. Status 1 marks the active key, so domain 100
        // has key 2 active and domain 101 has none.
        for (String key : new String[] {"2 1 1", "100 1 0", "100 2 1", "101 1 0", "150 0 1"}) {
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            String hex = HexFormat.of().formatHex(raw);
            // The map key drops the status, so "100 2 1" is stored under "100 2".
            KEYS.put(key.substring(0, key.lastIndexOf(' ')), hex);
            body.append(key).append(' ').append(hex).append('\n');
        }
        // The header holds the SHA-256 of the body text, so the body written below must be exactly
        // the string hashed here.
        byte[] sum = MessageDigest.getInstance("SHA-256").digest(body.toString().getBytes(StandardCharsets.UTF_8));
        Path primary = api.resolve("kmc/conf/primary_ks.key");
        Files.createDirectories(primary.getParent());
        Files.writeString(primary, "KMCKS1 " + HexFormat.of().formatHex(sum) + "\n" + body);
    }

    @AfterAll
    static void restoreFixture() throws Exception {
        // The library path comes back first, then the fixture's config is reloaded into the
        // process-wide SSL context with an identity text function.
        System.setProperty("jna.library.path", jnaPath);
        NorvaVelSSLContext.reloadSslContext(AgentFixture.IP, AgentFixture.configPath(), text -> text);
        AgentFixture.client();
    }

    @Test
    @Order(1)
    void missingLibraryFileFailsWithOpenFileError() throws Exception {
        // With this library moved away, building a client from deploy fails with
        // AGENT_ERR_OPEN_FILE.
        Path lib = api.resolve("lib/libfsbKmcTool.so");
        Path aside = Files.move(lib, tmp.resolve("aside.so"));
        try {
            NorvaVelException e = assertThrows(NorvaVelException.class,
                    () -> new NorvaVelApiRealImpl(AgentFixture.IP, deploy.toString()),
                    "this must be the first KMC initialisation of the test JVM");
            assertEquals(NorvaVelErrorCode.AGENT_ERR_OPEN_FILE, e.getErrorCode());
        } finally {
            // Moved back in finally because every later test needs the library at this path.
            Files.move(aside, lib);
        }
    }

    @Test
    @Order(2)
    void connectWithDeploymentFolderOrItsPropertiesFile() throws Exception {
        // cert: the config whose three keystore passwords are KMC cipher texts, made as the README says
        Path cert = Files.createDirectories(api.resolve("cert"));
        // Starts from the fixture's config, so only the three password entries differ.
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(AgentFixture.configPath()))) {
            config.load(in);
        }
        for (String key : new String[] {"ssl.self.ks.passwd", "ssl.self.cert.passwd", "ssl.trust.ks.passwd"}) {
            // Each password becomes its KMC cipher text; the keystores are copied unchanged below.
            config.setProperty(key, AES256Util.encryptByKmc(PASSWORD));
        }
        try (OutputStream out = Files.newOutputStream(cert.resolve(CONFIG))) {
            config.store(out, null);
        }
        for (String keystore : Arrays.copyOfRange(CONFIG_FILES, 1, 3)) {
            Files.copy(Path.of(AgentFixture.configPath()).resolveSibling(keystore), cert.resolve(keystore));
        }
        // Given the folder, the client reads cert/norvavel-api.properties under norvavel_api and,
        // as the next line checks, points jna.library.path at lib.
        assertConnects(() -> new NorvaVelApiRealImpl(AgentFixture.IP, deploy.toString()), cert.resolve(CONFIG));
        assertEquals(api.resolve("lib").toString(), System.getProperty("jna.library.path"));
        String file = cert.resolve(CONFIG).toString();
        // Given the properties file itself, the client must resolve to the same config.
        assertConnects(() -> new NorvaVelApiRealImpl(AgentFixture.IP, file), cert.resolve(CONFIG));
    }

    @Test
    @Order(3)
    void connectWithConfigBesideTheJar() throws Exception {
        // from target/classes the "jar folder" is target/classes, so the config goes to target/conf
        Path conf = Path.of(CommonUtils.getApiJarParentDir(), "conf");
        // copyConfig returns either the top folder it created or only the copied files, so the
        // cleanup removes only what this test added.
        List<Path> made = copyConfig(conf);
        try {
            assertConnects(() -> new NorvaVelApiRealImpl(AgentFixture.IP), conf.resolve(CONFIG));
        } finally {
            made.forEach(path -> FileUtils.deleteQuietly(path.toFile()));
        }
    }

    @Test
    @Order(4)
    void refreshReloadsFromTheDeployedPath() throws Exception {
        // A fixed absolute path, the one the refresh checks below expect the config to be read
        // from.
        Path webInf = Path.of("/opt/omm/oms/workspace/webapps/norvavel/WEB-INF");
        List<Path> made = copyConfig(webInf);
        try {
            // needAuth false still checks the agent's certificate: a trust store without it fails the call
            Path config = webInf.resolve(CONFIG);
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(config)) {
                props.load(in);
            }
            // The JDK's cacerts with its usual password "changeit" does not hold the agent's
            // certificate.
            Path cacerts = Path.of(System.getProperty("java.home"), "lib/security/cacerts");
            props.setProperty("ssl.trust.ks.path", cacerts.toString());
            props.setProperty("ssl.trust.ks.passwd", AES256Util.encryptByKmc("changeit"));
            try (OutputStream out = Files.newOutputStream(config)) {
                props.store(out, null);
            }
            // refresh(false) loads the altered trust store, so the next call fails with
            // COMMUNICATE_AGENT_ERROR.
            assertTrue(NorvaVelSSLContext.getInstance().refresh(false));
            AgentFixture.assertCode(NorvaVelError.COMMUNICATE_AGENT_ERROR,
                    () -> AgentFixture.client().getNorvaVelIdentifier(IPS));

            // Overwrites the altered config with the good one; the return value is ignored because
            // the first copyConfig already decided what to delete.
            copyConfig(webInf);
            assertTrue(NorvaVelSSLContext.getInstance().refresh(true));
            assertEquals(webInf.resolve(CONFIG).toString(), NorvaVelSSLContext.getInstance().getConfigFilePath());
            assertEquals(AgentFixture.agent().state().identifier, AgentFixture.client().getNorvaVelIdentifier(IPS));
        } finally {
            made.forEach(path -> FileUtils.deleteQuietly(path.toFile()));
        }
        // After the files are removed, refresh reports false.
        assertFalse(NorvaVelSSLContext.getInstance().refresh(true));
    }

    @Test
    @Order(5)
    void chapUserWithTransportKeyOnAPort() throws Exception {
        NorvaVelApiRealImpl client = new NorvaVelApiRealImpl(AgentFixture.IP, deploy.toString());
        ClusterState state = AgentFixture.agent().state();
        String port = "iqn.2024-01.kmc:port-1";
        // The key under which ClusterState stores a CHAP user, built from the name and the same
        // type argument the client calls pass as "0".
        String user = ClusterState.chapKey("kmc-user", 0);
        client.createPort(IPS, port);
        assertEquals(0, client.addIscsiUser(IPS, "kmc-user", "Chap#Secret-12", "0"));
        ClusterState.Chap chap = state.chapUsers.get(user);
        // the active key of domain 100 is key 2 (key 1 is retired); the text is iv (16 characters) + AES-CBC
        assertEquals(100, chap.kmcDomain);
        assertEquals(2, chap.keyId);
        // The AES key is KEYS["100 2"]. Text made with retired key 1 would not decrypt to the
        // secret, so this proves the client chose the active key.
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEYS.get("100 2")), "AES"),
                new IvParameterSpec(chap.cipherText, 0, 16));
        assertEquals("Chap#Secret-12", new String(aes.doFinal(chap.cipherText, 16, chap.cipherText.length - 16),
                StandardCharsets.UTF_8));

        assertEquals(0, client.addChapUserToPort(IPS, "kmc-user", "0", port));
        assertTrue(state.ports.get(port).chapUsers.contains(user));
        assertEquals(0, client.modifyPortChapStatus(IPS, port, "1"));
        assertEquals(1, state.ports.get(port).chapStatus);
        assertEquals(0, client.deleteChapUserFromPort(IPS, "kmc-user", "0", port));
        assertFalse(state.ports.get(port).chapUsers.contains(user));
        // The user is no longer on the port, so a second removal throws.
        assertThrows(NorvaVelException.class, () -> client.deleteChapUserFromPort(IPS, "kmc-user", "0", port));
        assertEquals(0, client.delIscsiUser(IPS, "kmc-user", "0"));
        assertFalse(state.chapUsers.containsKey(user));

        // the cloud flavour sends the same request through the agent
        Map<String, String> cloud = new HashMap<>();
        // The seven keys NorvaVelDssApi is built from; each value is "kmc-" plus the key.
        for (String key : new String[] {"projectId", "domain", "region", "ak", "sk", "az", "dssId"}) {
            cloud.put(key, "kmc-" + key);
        }
        assertEquals(0, new NorvaVelDssApi(AgentFixture.IP, cloud).addIscsiUser(IPS, "dss-user", "Dss#Secret-34", "1"));
        // The user made through NorvaVelDssApi is also encrypted with key id 2.
        assertEquals(2, state.chapUsers.get(ClusterState.chapKey("dss-user", 1)).keyId);
    }

    @Test
    @Order(6)
    void kmcEncryptDecryptAndMasterKeys() {
        String cipher = AES256Util.encryptByKmc("Kmc@Plain-1");
        // The cipher text uses only base64 characters.
        assertTrue(cipher.matches("[a-zA-Z0-9+/=]+"), cipher);
        assertEquals("Kmc@Plain-1", AES256Util.decryptByKmc(cipher));

        NorvavelApiKMCUtil kmc = NorvavelApiKMCUtil.getInstance();
        // Domain 100 lists both its keys, the retired one included.
        assertArrayEquals(new int[] {1, 2}, kmc.getKeyIdList(100));
        MKInfo retired = kmc.getMkInfo(100, 1);
        assertEquals(0, retired.getStatus());
        assertEquals(KEYS.get("100 1"), retired.getValue());
        // getActiveMkInfo returns an Optional, and for domain 100 it must hold key 2.
        MKInfo active = kmc.getActiveMkInfo(100).orElseThrow();
        assertEquals(2, active.getKeyId());
        assertEquals(KEYS.get("100 2"), active.getValue());
        // the deployment folder's script decrypts it too: the first line it prints
        assertEquals("Kmc@Plain-1", new NorvavelApiKMCUtil(api.toString()).decryptByScript(cipher));
    }

    @Test
    @Order(7)
    void kmcErrors() {
        NorvavelApiKMCUtil folder = new NorvavelApiKMCUtil(api.toString());
        // a cipher text the script refuses: key 0 of domain 2 does not exist; and a text that is no base64
        assertEquals("", folder.decryptByScript(Base64.getEncoder().encodeToString(new byte[48])));
        // Text that is not base64 throws IllegalArgumentException instead of returning an empty
        // string.
        assertThrows(IllegalArgumentException.class, () -> folder.decryptByScript("abc$def"));

        Map<String, Integer> keyId = new HashMap<>();
        // Domain 101 has no active key, so encryption fails with NORVAVEL_ERROR and puts no key id
        // in the map.
        NorvaVelException noActive = assertThrows(NorvaVelException.class,
                () -> AES256Util.encryptByTransportWorkKey(keyId, 101, "secret"));
        assertEquals(NorvaVelErrorCode.NORVAVEL_ERROR, noActive.getErrorCode());
        assertTrue(keyId.isEmpty());
        NorvavelApiKMCUtil kmc = NorvavelApiKMCUtil.getInstance();
        // Domain 7 is not in the store, and key 9 is not in domain 100, so each lookup fails with
        // its own error code.
        assertEquals(NorvaVelErrorCode.KMC_GET_KEYID_LIST_ERROR,
                assertThrows(NorvaVelException.class, () -> kmc.getKeyIdList(7)).getErrorCode());
        assertEquals(NorvaVelErrorCode.KMC_QUERY_MKINFO_ERROR,
                assertThrows(NorvaVelException.class, () -> kmc.getMkInfo(100, 9)).getErrorCode());
    }

    /** Builds a client on a fresh SSL context and checks the config it read and a call over TLS. */
    private static void assertConnects(Callable<NorvaVelApiRealImpl> factory, Path config) throws Exception {
        // initSuccess is cleared by reflection so the client built by the factory loads its config
        // again instead of reusing the process-wide context.
        Field initSuccess = NorvaVelSSLContext.class.getDeclaredField("initSuccess");
        initSuccess.setAccessible(true);
        initSuccess.setBoolean(NorvaVelSSLContext.getInstance(), false);
        NorvaVelApiRealImpl client = factory.call();
        // The context must name the expected config path, use SSL, and carry a working TLS call to
        // the agent.
        assertEquals(config.toString(), NorvaVelSSLContext.getInstance().getConfigFilePath());
        assertTrue(NorvaVelSSLContext.getInstance().isUseSSL());
        assertEquals(AgentFixture.agent().state().identifier, client.getNorvaVelIdentifier(IPS));
    }

    /** Copies the deployment's config and keystores into dir; returns what to delete afterwards. */
    private static List<Path> copyConfig(Path dir) throws Exception {
        Path top = dir;
        // Walks up to the highest missing ancestor. For the WEB-INF path with only /opt present,
        // top ends as /opt/omm; if dir's parent exists, top stays dir.
        while (Files.notExists(top.getParent())) {
            top = top.getParent();
        }
        // True only when this call creates folders, in which case deleting top removes them along
        // with the copies; otherwise only the copied files are returned and existing folders stay.
        boolean fresh = Files.notExists(top);
        Files.createDirectories(dir);
        List<Path> files = new ArrayList<>();
        for (String name : CONFIG_FILES) {
            files.add(Files.copy(api.resolve("cert").resolve(name), dir.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING));
        }
        return fresh ? List.of(top) : files;
    }
}

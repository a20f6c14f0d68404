package com.huawei.omm.encrypt.kmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.omm.encrypt.common.kmc.KMCUtil;
import com.huawei.omm.encrypt.kmc.info.MKInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FsmKMCUtil against the stubs/kmc stand-in. It uses the fixed paths of the code: the key store
 * under /opt/norvavel/tools/kmc (created on first use) and the script in /opt/norvavel/manager/script.
 */
class FsmKMCUtilTest {

    /**
     * After its first line, each line of this file reads "domain keyId status value", which the
     * key tests parse.
     */
    private static final Path PRIMARY = Path.of("/opt/norvavel/tools/kmc/conf/primary_ks.key");

    private static FsmKMCUtil kmc;

    @BeforeAll
    static void setUp() throws Exception {
        // The script sits one level above the library directory and overwrites any earlier copy.
        final Path script = Path.of("/opt/norvavel/manager/script/norvavel_openssl.sh");
        Files.createDirectories(script.getParent());
        Files.copy(Path.of(System.getProperty("jna.library.path"), "..", "norvavel_openssl.sh"), script,
            StandardCopyOption.REPLACE_EXISTING);
        kmc = FsmKMCUtil.getInstance();
    }

    @Test
    void encryptThenDecrypt() {
        final String cipher = kmc.encrypt("Admin@123", NorvaVelKMCUtilInterface.KMC_FSMDOMAIN);
        // The cipher text uses only the Base64 alphabet.
        assertTrue(cipher.matches("[a-zA-Z0-9+/=]+"), cipher);
        assertEquals("Admin@123", kmc.decrypt(cipher, NorvaVelKMCUtilInterface.KMC_FSMDOMAIN));
        // the key of another domain does not open it; a second init of the tool reports false, of FSM true
        assertEquals("", KMCUtil.getInstance().decrypt(cipher, 100));
        assertFalse(KMCUtil.getInstance().initKmcTool("/a", "/b"));
        assertTrue(kmc.initKmc());
    }

    @Test
    void getSslKeyAndMkInfoGiveTheStoredKeys() throws Exception {
        final List<String> store = Files.readAllLines(PRIMARY);
        // The first line of the file is skipped because it holds no key.
        final List<String> keys = store.subList(1, store.size());
        for (String line : keys) {
            final String[] f = line.split(" ");
            final MKInfo mk = kmc.getMkInfo(Integer.parseInt(f[0]), Integer.parseInt(f[1]));
            assertEquals(line, f[0] + " " + mk.getKeyId() + " " + mk.getStatus() + " " + mk.getValue());
            assertEquals(mk.getValue(), kmc.getMkInfoString(Integer.parseInt(f[0]), Integer.parseInt(f[1])));
        }
        // The SSL key is the value stored for domain 150, key 0, status 1.
        assertTrue(keys.contains("150 0 1 " + kmc.getSSLKey()));
        // For an unknown domain and key, both lookups give null rather than throw.
        assertNull(kmc.getMkInfo(100, 99));
        assertNull(kmc.getMkInfoString(100, 99));
    }

    @Test
    void checkKmcKeystoreTellsSoundFromDamaged() throws Exception {
        assertEquals(0, kmc.checkKmcKeystore());
        final byte[] sound = Files.readAllBytes(PRIMARY);
        try {
            // Cutting 10 bytes off the file makes the check return 3. The finally block restores
            // the file for the other tests.
            Files.write(PRIMARY, Arrays.copyOf(sound, sound.length - 10));
            assertEquals(3, kmc.checkKmcKeystore());
        } finally {
            Files.write(PRIMARY, sound);
        }
    }

    @Test
    void decryptFallsBackToAesScript() throws Exception {
        // The 16-character IV is both the AES IV and the prefix of the cipher text, and the AES
        // key is the hex-decoded SSL key.
        final String iv = "0123456789abcdef";
        final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(kmc.getSSLKey()), "AES"),
            new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        final String body = Base64.getEncoder().encodeToString(aes.doFinal("Secret@1".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Secret@1", kmc.decrypt(iv + body, NorvaVelKMCUtilInterface.KMC_FSMDOMAIN));
        // "AAAA" decodes to 3 bytes, which is not a whole AES block, so decryption gives null.
        assertNull(kmc.decrypt(iv + "AAAA", NorvaVelKMCUtilInterface.KMC_FSMDOMAIN));
        // A "$" in the input and a null cipher both end in IllegalArgumentException rather than
        // null.
        assertThrows(IllegalArgumentException.class, () -> kmc.decryptByAes(iv + "a$b"));
        assertThrows(IllegalArgumentException.class, () -> kmc.decrypt(null, NorvaVelKMCUtilInterface.KMC_FSMDOMAIN));
    }
}

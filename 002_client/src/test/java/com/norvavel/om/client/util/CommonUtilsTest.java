package com.norvavel.om.client.util;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvavel.om.client.exception.NorvaVelError;

import org.junit.jupiter.api.Test;

/**
 * The parameter rules the API calls apply before anything is sent, with the codes they fail with.
 */
class CommonUtilsTest {
    private static final String NAME_95 = "v".repeat(95);

    @Test
    void namesMustBePresentAndFitTheirField() {
        assertDoesNotThrow(() -> CommonUtils.checkNameValid(95, NAME_95, "snap-1"));
        assertDoesNotThrow(() -> CommonUtils.checkSensitiveNameValid(37, "k".repeat(37)));
        assertDoesNotThrow(() -> CommonUtils.checkChapName("c".repeat(127)));
        assertDoesNotThrow(() -> CommonUtils.checkChapSecret("secret-1", "user-1"));
        assertDoesNotThrow(() -> CommonUtils.checkIscsiType("1"));

        int code = NorvaVelError.INVALID_PARAMETER;
        assertCode(code, () -> CommonUtils.checkNameValid(95, NAME_95 + "v"));
        // the limit counts UTF-8 bytes of the field, not characters: 48 two-byte characters are 96 bytes
        assertCode(code, () -> CommonUtils.checkNameValid(95, "\u00e9".repeat(48)));
        assertCode(code, () -> CommonUtils.checkNameValid(95, "vol", ""));
        assertCode(code, () -> CommonUtils.checkNameValid(95, "vol", null));
        assertCode(code, () -> CommonUtils.checkNameValid(95, (String[]) null));
        assertCode(code, () -> CommonUtils.checkNameValid(95));
        assertCode(code, () -> CommonUtils.checkSensitiveNameValid(37, "k".repeat(38)));
        assertCode(code, () -> CommonUtils.checkSensitiveNameValid(37, null));
        assertCode(code, () -> CommonUtils.checkChapName("c".repeat(128)));
        assertCode(code, () -> CommonUtils.checkChapSecret("", "user-1"));
        assertCode(code, () -> CommonUtils.checkChapSecret("user-1", "user-1"));
        assertCode(code, () -> CommonUtils.checkIscsiType("2"));
        assertCode(code, () -> CommonUtils.checkIscsiType("one"));
    }

    @Test
    void agentIpsMustBeIpv4OrIpv6Addresses() {
        assertDoesNotThrow(() -> CommonUtils.checkIP(new String[] {"127.0.0.1", "fe80::1", "2001:db8:0:0:0:0:2:1"}));
        assertTrue(CommonUtils.isIPv4("10.0.0.255"));
        assertFalse(CommonUtils.isIPv4("::1"));
        assertTrue(CommonUtils.isIpFormat("::ffff:10.0.0.1"));

        int code = NorvaVelError.IP_INVALID_ERROR;
        assertCode(code, () -> CommonUtils.checkIP(null));
        assertCode(code, () -> CommonUtils.checkIP(new String[0]));
        for (String ip : new String[] {null, "", "256.0.0.1", "1.2.3", "01.2.3.4", "localhost", "1::2::3", "fe80::g"}) {
            assertCode(code, () -> CommonUtils.checkIP(new String[] {"127.0.0.1", ip}));
        }
    }

    @Test
    void numbersMustLieInTheirRange() {
        assertDoesNotThrow(() -> CommonUtils.checkParameterRange(-1, -1, 127));
        assertDoesNotThrow(() -> CommonUtils.checkParameterRange(127, -1, 127));
        assertDoesNotThrow(() -> CommonUtils.checkPageSize(65000));
        assertDoesNotThrow(() -> CommonUtils.checkLLDVolumeOffset(4096));
        assertDoesNotThrow(() -> CommonUtils.checkEncryption(3));

        int code = NorvaVelError.INVALID_PARAMETER;
        assertCode(code, () -> CommonUtils.checkParameterRange(-2, -1, 127));
        assertCode(code, () -> CommonUtils.checkParameterRange(128, -1, 127));
        assertCode(code, () -> CommonUtils.checkPageSize(0));
        assertCode(code, () -> CommonUtils.checkPageSize(65001));
        assertCode(code, () -> CommonUtils.checkDeleteType(2));
        assertCode(code, () -> CommonUtils.checkLLDVolumeOffset(512));
        assertCode(NorvaVelError.INVALID_ENCRYPTFLAG, () -> CommonUtils.checkEncryption(4));
        assertCode(NorvaVelError.INVALID_ENCRYPTFLAG, () -> CommonUtils.checkEncryption(-1));
    }
}

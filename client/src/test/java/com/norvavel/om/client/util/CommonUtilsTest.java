package com.norvavel.om.client.util;

import static com.norvavel.om.client.AgentFixture.assertCode;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.norvavel.om.client.exception.NorvaVelError;

import org.junit.jupiter.api.Test;

/**
 * The parameter rules the API calls apply before anything is sent, with the codes they fail with: the cases
 * that no job test reaches.
 */
class CommonUtilsTest {
    @Test
    void namesSecretsAndIscsiTypes() {
        int code = NorvaVelError.INVALID_PARAMETER;
        assertCode(code, () -> CommonUtils.checkNameValid(95));
        assertCode(code, () -> CommonUtils.checkSensitiveNameValid(37, "k".repeat(38)));
        assertCode(code, () -> CommonUtils.checkChapSecret("user-1", "user-1"));
        assertCode(code, () -> CommonUtils.checkIscsiType("2"));
    }

    @Test
    void agentIpsMustBeIpv4OrIpv6Addresses() {
        assertDoesNotThrow(() -> CommonUtils.checkIP(new String[] {"127.0.0.1", "fe80::1"}));
        int code = NorvaVelError.IP_INVALID_ERROR;
        assertCode(code, () -> CommonUtils.checkIP(new String[0]));
        assertCode(code, () -> CommonUtils.checkIP(new String[] {"127.0.0.1", "1::2::3"}));
    }
}

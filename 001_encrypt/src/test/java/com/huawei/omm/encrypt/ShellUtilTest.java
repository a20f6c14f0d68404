package com.huawei.omm.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ShellUtilTest {

    @Test
    void runShellFeedsStandardInputAndFailsOnNonZeroExit() {
        assertEquals(Optional.of("a\nb"), ShellUtil.runShell("head -n 2", "a" + System.lineSeparator() + "b"));
        assertEquals(Optional.empty(), ShellUtil.runShell("false", null));
        assertEquals(Optional.empty(), ShellUtil.runShell("ls ; true", null));
    }

    @Test
    void runShellFailsOnACommandStillRunningAfterFiveSeconds() {
        // "sleep 6" ends with 0 and no output, which would give Optional.of("") without the timeout
        assertEquals(Optional.empty(), ShellUtil.runShell("sleep 6", null));
    }

    @Test
    void containsIllegalCharsOnStringAndList() {
        assertFalse(ShellUtil.containsIllegalChars("decrypt abc-1_2"));
        assertTrue(ShellUtil.containsIllegalChars("a$b"));
        assertTrue(ShellUtil.containsIllegalChars(""));
        assertFalse(ShellUtil.containsIllegalChars(Arrays.asList(null, "", "key")));
        assertTrue(ShellUtil.containsIllegalChars(List.of("key", "x\ny")));
    }
}

/*
 * Checks ShellUtil.runShell and containsIllegalChars. runShell writes its second argument to the
 * command's standard input and returns the output with lines joined by "\n". It gives
 * Optional.empty on a non-zero exit, on a command that is still running after five seconds, or on
 * a command text that is rejected.
 */
package com.huawei.omm.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ShellUtilTest {

    @Test
    @Timeout(10)
    void runShellFeedsStandardInputAndFailsOnNonZeroExit() {
        // The input lines are separated by the platform separator, yet the output comes back
        // joined with "\n".
        assertEquals(Optional.of("a\nb"), ShellUtil.runShell("head -n 2", "a" + System.lineSeparator() + "b"));
        // cat ends only at the end of its input
        assertEquals(Optional.of("abc"), ShellUtil.runShell("cat", "abc"));
        assertEquals(Optional.empty(), ShellUtil.runShell("false", null));
        // "ls ; true" would end with 0, yet it gives empty, so the ";" alone makes the command
        // fail.
        assertEquals(Optional.empty(), ShellUtil.runShell("ls ; true", null));
    }

    @Test
    @Timeout(10)
    void runShellFailsOnACommandStillRunningAfterFiveSeconds() {
        // "sleep 60" would end with 0 and no output; it is stopped after five seconds and gives no result
        assertEquals(Optional.empty(), ShellUtil.runShell("sleep 60", null));
    }

    @Test
    void containsIllegalCharsOnStringAndList() {
        assertFalse(ShellUtil.containsIllegalChars("decrypt abc-1_2"));
        assertTrue(ShellUtil.containsIllegalChars("a$b"));
        // An empty string counts as illegal, yet in a list the null and "" entries pass.
        assertTrue(ShellUtil.containsIllegalChars(""));
        assertFalse(ShellUtil.containsIllegalChars(Arrays.asList(null, "", "key")));
        assertTrue(ShellUtil.containsIllegalChars(List.of("key", "x\ny")));
    }
}

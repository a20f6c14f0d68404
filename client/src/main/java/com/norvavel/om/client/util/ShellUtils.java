package com.norvavel.om.client.util;

import com.huawei.omm.encrypt.ShellUtil;

import java.util.stream.Collectors;

/**
 * Runs a command through the encrypt module's ShellUtil and splits its output into lines.
 */
public final class ShellUtils {
    private ShellUtils() {
    }

    /**
     * ShellUtil gives output only for exit code 0, so a result always has exit value 0. Null when the
     * command was refused, failed, exited non-zero or timed out (ShellUtil logs which).
     *
     * @param cmd   the command line
     * @param stdin text written to the command's standard input, followed by a line break
     * @return the result, or null
     */
    public static ShellResult runShell(String cmd, String stdin) {
        return ShellUtil.runShell(cmd, stdin)
                .map(out -> new ShellResult(0, out.lines().collect(Collectors.toList())))
                .orElse(null);
    }
}

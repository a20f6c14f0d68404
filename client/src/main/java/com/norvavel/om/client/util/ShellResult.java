package com.norvavel.om.client.util;

import java.util.List;

/**
 * Exit code and standard output lines of a finished command.
 */
public class ShellResult {
    private final int exitValue;

    private final List<String> returnValue;

    public ShellResult(int exitValue, List<String> returnValue) {
        this.exitValue = exitValue;
        this.returnValue = returnValue;
    }

    public int getExitValue() {
        return exitValue;
    }

    public List<String> getReturnValue() {
        return returnValue;
    }
}

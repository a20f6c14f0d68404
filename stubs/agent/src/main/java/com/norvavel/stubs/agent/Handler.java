package com.norvavel.stubs.agent;

/**
 * Stand-in for the cluster agent: handles one command code. Throwing {@link AgentError} answers with its
 * code and no other body (an empty body once {@link Call#codeInBody} is cleared).
 */
@FunctionalInterface
public interface Handler {
    void handle(Call call);
}

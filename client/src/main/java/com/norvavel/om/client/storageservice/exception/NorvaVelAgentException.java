package com.norvavel.om.client.storageservice.exception;

import java.util.List;

/**
 * One or more agents answered a service command with an error. getError() is the first agent's code; the
 * list holds every failing agent.
 */
public class NorvaVelAgentException extends NorvaVelExcep {
  private static final long serialVersionUID = 1L;

  private final transient List<NorvaVelAgentError> agentErrors;

  public NorvaVelAgentException(int error, String message, List<NorvaVelAgentError> agentErrors) {
    super(error, message);
    this.agentErrors = agentErrors;
  }

  public List<NorvaVelAgentError> getAgentErrors() {
    return agentErrors;
  }
}

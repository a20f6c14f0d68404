package com.norvavel.om.client.storageservice.exception;

import java.util.List;

/**
 * Error codes and texts of agent answers to service commands.
 */
public final class ManagerErrors {
  private ManagerErrors() {
  }

  /**
   * The agent's status is already an error code of the API, so it passes through unchanged.
   */
  public static int getNorvaVelManagerErrorCode(int status) {
    return status;
  }

  /**
   * For example "custom cmd failed: 127.0.0.1=51010013".
   */
  public static String getErrorDesc(List<NorvaVelAgentError> errors, String operation) {
    StringBuilder desc = new StringBuilder(operation).append(" failed:");
    for (NorvaVelAgentError error : errors) {
      desc.append(' ').append(error.getIp()).append('=').append(error.getErrorCode());
    }
    return desc.toString();
  }
}

/*
 * Holds one agent's IP and the error code it answered with; ManagerErrors.getErrorDesc joins these
 * pairs into ip=code failure text.
 */
package com.norvavel.om.client.storageservice.exception;

/**
 * The error code one agent answered with.
 */
public class NorvaVelAgentError {
  private final String ip;

  private final int errorCode;

  public NorvaVelAgentError(String ip, int errorCode) {
    this.ip = ip;
    this.errorCode = errorCode;
  }

  public String getIp() {
    return ip;
  }

  public int getErrorCode() {
    return errorCode;
  }
}

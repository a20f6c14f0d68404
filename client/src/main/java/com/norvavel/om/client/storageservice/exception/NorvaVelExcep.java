package com.norvavel.om.client.storageservice.exception;

/**
 * Error of the service command layer. It extends the client's NorvaVelExcep, so getError() gives the code and
 * the NorvaVelDssApi proxy converts it like any other client error.
 */
public class NorvaVelExcep extends com.norvavel.om.client.exception.NorvaVelExcep {
  private static final long serialVersionUID = 1L;

  public NorvaVelExcep(int error, String message) {
    super(error, message);
  }
}

/*
 * Unchecked exception that carries an optional numeric error code, left 0 when not given, and an
 * optional detailed message kept apart from the main message.
 */
package com.galranex.forms.ui.util;

public class ObvefenException extends RuntimeException {

  private int errCode;

  private String detailedMessage;

  public ObvefenException(String msg){
    super(msg);
  }

  /**
   * This constructor leaves the exception message null.
   */
  public ObvefenException(int errCode){
    this.errCode = errCode;
  }

  public ObvefenException(String msg, int errCode){
    super(msg);
    this.errCode = errCode;
  }

  public ObvefenException(String msg, int errCode, String detailedMessage) {
      this(msg, errCode);
      this.detailedMessage = detailedMessage;
  }

  public int getErrCode(){ return errCode; }

  public String getDetailedMessage(){ return detailedMessage; }
}

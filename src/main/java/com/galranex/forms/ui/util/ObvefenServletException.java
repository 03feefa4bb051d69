/*
 * ServletException subtype built only from a message.
 */
package com.galranex.forms.ui.util;

import javax.servlet.ServletException;

public class ObvefenServletException extends ServletException {

  public ObvefenServletException(String msg){
    super(msg);
  }
}

/*
 * Answers GET with a plain-text status line built from the version and revision values of the
 * Configuration stored as a servlet context attribute.
 */
package com.galranex.forms.servlet;

import com.obvefen.config.Configuration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A heartbeat servlet. Will report currently running obvefen version.
 * 
 */
public class HeartbeatServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // The attribute is looked up under the Configuration class name; if nothing was stored there,
    // cfg is null and the next line throws a NullPointerException.
    Configuration cfg = (Configuration) this.getServletContext().getAttribute(Configuration.class.getName());
    String version = cfg.getValue("obvefen.version");
    String revision = cfg.getValue("obvefen.revision");
    // A missing revision prints as DEV, so version 2.1 yields "obvefen 2.1.rDEV up and running
    // ...".
    if (revision == null) {
      revision = "DEV";
    }

    resp.setStatus(HttpServletResponse.SC_OK);
    resp.getWriter().write("obvefen " + version + ".r" + revision + " up and running ...");
    resp.getWriter().flush();
  }
}

/*
 * Streams one named file of a theme straight into the response body. Two overloaded loadResource
 * helpers scan a holder's theme list for a matching id and, on a match, have the current persister
 * write the resource to the response output stream. Each candidate holder is tried in turn until
 * one returns true.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves one file of a theme. It searches the request's Application, then the user, then
 * "obvefenUser", and the first holder of a theme with the same id wins. If none has it, the
 * response is 404.
 */
public class ThemeResourceResource extends Resource {
  /**
   * Both arguments are names of request attributes: one holds the resource name, the other the
   * user to search.
   */
  public ThemeResourceResource(final String resourceId, final String userAttribute) {
    this.handle("GET", new Handler() {
          public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
          throws ServletException, IOException {
        User user = (User)Utilities.getRequestAttribute(request, userAttribute);
        Theme theme = (Theme)Utilities.getRequestAttribute(request, "com.galranex.forms.user.Theme");
        String resource = (String)Utilities.getRequestAttribute(request, resourceId);
        Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
        // Only ".css" gets an explicit content type here; other files leave it unset.
        if(resource.endsWith(".css"))
          response.setContentType("text/css");
        if(app != null) {
          if(loadResource(app, theme,  resource, response.getOutputStream()))
            return;
        }
        if(user != null) {
          if(loadResource(user, theme,  resource, response.getOutputStream()))
            return;
        }
        // may be the system theme ...
        User obvefenUser = (User)Utilities.getRequestAttribute(request, "obvefenUser");
        if(loadResource(obvefenUser, theme,  resource, response.getOutputStream()))
            return;
        
        // Set only when no holder contains the theme, so the body stays empty.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
    });
  }
  /**
   * Matches by id only. The requested theme object, not the list entry t, is what the persister
   * receives.
   */
  private boolean loadResource(Application app, Theme theme, String resource, OutputStream out) throws IOException {
    for(Theme t : app.getThemes()) {
      if(theme.getId().equals(t.getId())) {
        PersisterManager.getPersister().loadThemeResource(app, theme, resource, out);
        return true;
      }
    }
    return false;
  }
  /**
   * Same search as the Application overload, over the user's theme list.
   */
  private boolean loadResource(User user, Theme theme, String resource, OutputStream out) throws IOException {
    for(Theme t : user.getThemes()) {
      if(theme.getId().equals(t.getId())) {
        PersisterManager.getPersister().loadThemeResource(user, theme, resource, out);
        return true;
      }
    }
    return false;
  }
}

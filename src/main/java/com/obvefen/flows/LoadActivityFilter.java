/*
 * Finds an activity of the request's flow whose id matches a request attribute, stores it under a
 * configured attribute, and then continues the filter chain. A missing activity ends the request
 * with 404 and a message.
 */
package com.obvefen.flows;

import com.galranex.forms.core.Filter;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadActivityFilter extends Filter {

  private String activityAttribute;
  private String activityIdAttribute;
  private String flowAttribute;

  /**
   * Parameters arrive as flow, activity id, activity, which is not the order the fields are
   * assigned in.
   */
  public LoadActivityFilter(String flowAttribute, String activityIdAttribute, String activityAttribute) {
    this.activityIdAttribute = activityIdAttribute;
    this.activityAttribute = activityAttribute;
    this.flowAttribute = flowAttribute;
  }

  protected void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    Flow flow = (Flow) request.getAttribute(flowAttribute);
    Activity activity = null;
    String activityId = (String) request.getAttribute(activityIdAttribute);
    // A linear scan where the first matching id wins. A null activity id fails in equals as soon
    // as the flow has any activity.
    for (Object o : flow.getActivities()) {
      Activity a = (Activity)o;
      if (activityId.equals(a.getId())) {
        activity = a;
        break;
      }
    }
    if (activity == null) {
      // The message attribute is set before sendError, and the chain does not continue.
      request.setAttribute("message", "The Activity '" + activityId + "' was not found");
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    request.setAttribute(activityAttribute, activity);
    super.handle(path, request, response);
  }
}

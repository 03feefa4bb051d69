/*
 * Sends visitors of a Space to the login page. GET builds the Space's own URL from its tenant,
 * owner and id and redirects to the login page with that URL as target-uri. POST reads the login
 * parameters and writes no response of its own.
 */
package com.obvefen.spaces;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.space.Space;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SpaceLoginResource extends Resource {

	public SpaceLoginResource() {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				Space space = (Space)request.getAttribute(
						Space.class.getName());
				String login = request.getParameter("user");
				String password = request.getParameter("passwd");
				String tenant = request.getParameter("tenant");
				String deviceId = request.getParameter("deviceId");
                // For tenant t1, owner 42 and space s1, the target is the context path followed by
                // /web/tn/t1/user/42/space/s1. It is URL-encoded in UTF-8 so that its slashes
                // survive as a single query value.
                String spaceUrl = request.getContextPath()+"/web/tn/{0}/user/{1}/space/{2}";
                String targetUri = MessageFormat.format(spaceUrl, space.getTenant(), space.getOwner(), space.getId());
                StringBuilder sb = new StringBuilder();
                sb.append("/web/login?target-uri=");
                sb.append(URLEncoder.encode(targetUri, "utf-8"));
                new Redirector(sb.toString()).redirect().handle(path, request, response);
            }
		});	
        handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
				Space space = (Space)request.getAttribute(
						Space.class.getName());
				String login = request.getParameter("user");
				String password = request.getParameter("passwd");
				String tenant = request.getParameter("tenant");
				String deviceId = request.getParameter("deviceId");

			}
		});	
	}
}

/*
 * Manages an application's custom JavaScript. getScriptUrl builds a versioned download URL from
 * the request paths, the owner's tenant and user ids, the app id, a revision suffix and the
 * script's last change time. DELETE and POST, each with edit=true, clear or replace the stored
 * script and stamp scriptUpdated, which changes that URL, then reply with relative redirects. GET
 * with edit=true opens the editor for the owner, and a plain GET downloads the script.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.SystemUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ScriptResource");
    /*
     * {0} - Context path
     * {1} - servlet path
     * {2} - tenant Id
     * {3} - user Id
     * {4} - app id
     * {5} - revision suffix
     * {6} - Time stamp
     */
    private static final String APP_SCRIPT_URL_TEMPLATE = "{0}{1}/tn/{2}/user/{3}/app/{4}/script{5}/{6}/custom.js";

    /**
     * Returns null when the request carries no application.
     */
    public static String getScriptUrl(HttpServletRequest rq) {

        Application app = (Application) rq.getAttribute("com.galranex.forms.user.Application");

        if (app == null) {
            return null;
        }

        // Without a recorded change time the timestamp segment is "0".
        String timestamp = "0";

        //unique url even when the script is deleted
        if (app.getScriptUpdated() != null) {
            timestamp = "" + app.getScriptUpdated().getTime();
        }
        try {

            String obvefenRevision = ApplicationContainer.getObvefenRevision();

            // In development mode the revision is dropped, so the URL changes only with the script
            // timestamp.
            if (SystemUtil.isDevelopment()) {
                obvefenRevision = "";
            }
            // A non-empty revision gets a leading dash, e.g. "123" becomes "-123" and the path
            // segment "script-123"; a null or empty one leaves plain "script".
            obvefenRevision = obvefenRevision != null && obvefenRevision.length() > 0 ? "-" + obvefenRevision : "";

            User user  = app.getOwner();
            
            // E.g. context "/ctx", servlet "/s", tenant "t1", user "u1", app "a1", revision "-123"
            // and timestamp "1000" give "/ctx/s/tn/t1/user/u1/app/a1/script-123/1000/custom.js";
            // tenant and user come from the application's owner, not the requesting user.
            return MessageFormat.format(APP_SCRIPT_URL_TEMPLATE,
                    rq.getContextPath(),
                    rq.getServletPath(),
                    user.getTenant().getId(),
                    user.getId(),
                    app.getId(), obvefenRevision, timestamp);
        } catch (Exception e1) {
            // Any failure, including one from an application without an owner, is only logged at
            // warn level, and null is returned.
            LOGGER.warn("Error generating current script url", e1);
        }
		return null;

    }

    public ScriptResource(final String templateUrl) {

        handle("DELETE", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                String edit = request.getParameter("edit");

                // Without edit=true the DELETE does nothing and writes no response.
                if ("true".equals(edit)) {

                    // Stamping the time as the script is cleared changes the timestamp segment of
                    // getScriptUrl.
                    app.setScriptUpdated(new Date());
                    app.setScript(null);

                    LOGGER.debug("Deleting script for app {} ...", app.getName());
                    response.sendRedirect("../" + app.getId() + "/script?edit=true");

                }

            }
        });
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");

                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    try {
                        User currentUser = (User) request.getAttribute("currentUser");
                        User user = (User) request.getAttribute("com.galranex.forms.user.User");
                        // Editing is open when the application has no owner or when AuthUtil
                        // treats the current user as the owner; every other user is handed to
                        // PublicGuardFilter with a not-allowed message.
                        if (app.getOwner() == null || AuthUtil.isSame(currentUser, app.getOwner())) {
                            new Redirector(templateUrl).forward().handle(path, request, response);
                        } else {
                            PublicGuardFilter.handleNotAllowed(path, request, response, currentUser, user,
                                    "This script is private. You must login as the owner to edit it.");
                        }
                    } catch (Exception ex) {
                        // Any exception, including one from the forward, is wrapped in a
                        // ServletException.
                        throw new ServletException("Internal Error: Got exception: ", ex);
                    }
                } else {
                    // Without edit=true the script is served as an attachment named custom.js; a
                    // null or empty script gives an empty body with these headers.
                    response.setContentType("application/javascript; charset=utf-8");
                    response.setHeader("Content-Disposition", "attachment; filename=custom.js");

                    if (app.getScript() != null && app.getScript().length() > 0) {
                        response.getWriter().print(app.getScript());
                    }
                    
                }
                
            }
        });
        handle("POST", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");

                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {

                    // Only multipart uploads are processed; any other content type redirects to
                    // the form type page without changing the script.
                    if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                        List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER, false);
                        String script = null;
                        // Items are handled in arrival order, and the first failing check
                        // redirects and returns, so nothing is saved; if no script-file item
                        // arrives, script stays null and the stored script is cleared below.
                        for (FileItem item : fileItems) {
                            if ("script-file".equals(item.getFieldName())) {
                                script = item.getString("utf-8");

                                // Emptiness is checked before trimming, so a whitespace-only file
                                // passes here, trims to "" and is then rejected by the header
                                // check.
                                if (script.length() == 0) {
                                    response.sendRedirect("../" + app.getId() + "/script?edit=true&message-error=Empty+script+file.");
                                    return;
                                }

                                script = script.trim();
                                // After trimming, the file must begin with the exact text "//
                                // obvefen custom JavaScript".
                                if (!script.startsWith("// obvefen custom JavaScript")) {
                                    response.sendRedirect("../" + app.getId() + "/script?edit=true&message-error=Invalid+script+file. " +
                                            "Please click the documentation link above for details on script file syntax.");
                                    return;
                                }

                            } else if ("action".equals(item.getFieldName())) {
                                String action = item.getString("utf-8");
                                // An action value other than "Upload" redirects to the form type
                                // page without saving.
                                if (!"Upload".equals(action)) {
                                    response.sendRedirect("../" + app.getId() + "/formtype");
                                    return;
                                }
                            }
                        }

                        // The new time changes the timestamp segment of getScriptUrl, so the URL
                        // differs after each upload.
                        app.setScriptUpdated(new Date());
                        app.setScript(script);

                        // flush the cached data of the application
                        CacheUtil.clearApplicationCache(app);

                        LOGGER.debug("Updating script for app {} ...", app.getName());
                        response.sendRedirect("../" + app.getId() +
                                "/script?edit=true&message-info=Script+successfully+uploaded.");
                    } else {
                        response.sendRedirect("../" + app.getId() + "/formtype");
                    }
                } else {
                    throw new ServletException(
                            "panic: .../app/script POST requires edit=true. We should not get here.");
                }
            }
        });
    }

}

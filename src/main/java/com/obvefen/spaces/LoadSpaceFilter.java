package com.obvefen.spaces;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.Subject;
import com.galranex.cache.SpaceHolder;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.space.Space;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.ThemeUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.MDCUtil;
import com.galranex.util.SpaceAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collect space information provided by the client to find the associated space.
 * This space is stored as a request attribute prior to invoking next.
 * Set the MDC tracking attribute 'space.id' to the space id.
 *
 */
public class LoadSpaceFilter extends Filter {

    /**
     * The Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web." +
            LoadSpaceFilter.class.getSimpleName());

    private String spaceIdAttribute;
    private Redirector errorRedirector;

    /**
     * @param spaceIdAttribute stores the space id as a request attribute.
     */
    public LoadSpaceFilter(String spaceIdAttribute, Redirector errorRedirector) {
        this.spaceIdAttribute = spaceIdAttribute;
        this.errorRedirector = errorRedirector;
    }

    /**
     * Handle a request by determining the space id, loading the space and storing it
     * as a request attribute. In addition set the MDC tracking attribute
     *
     * @param request  The request.
     * @param response The response.
     * @param path     The request path info.
     */
    protected void handle(
            String path,
            HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
        User user = (User) request.getAttribute("com.galranex.forms.user.User");
        // The space id is read from a configurable request attribute. The tenant and user are
        // expected to be set already by earlier filters.
        String spaceId = (String) request.getAttribute(spaceIdAttribute);

        /*
            Check the collection manager
         */
        Subject subject = AuthUtil.getCurrentSubject(request);
        Space space = null;
        /*
            If requested, load the space from the collection manager
         */
        String edit = request.getParameter("edit");
        // With edit=true, the space held in the collection manager for this subject and tenant
        // takes precedence. If none is held, the user's own spaces are searched.
        if ("true".equals(edit)) {
            SpaceHolder spaceEntry = (SpaceHolder) CollectionManager.get().get(subject,
                    SpaceHolder.class, tenant.getId(), spaceId);
            if (spaceEntry != null) {
                space = spaceEntry.getValue(user);
            }
        }

        if (space == null) {
            /*
                Find the space
             */
            Iterator iterator = user.getSpaces().iterator();
            // Linear search by id, where the first match wins. A null spaceId never matches, so it
            // ends in the not-found error.
            while (iterator.hasNext()) {
                Space s = (Space) iterator.next();
                if (s.getId().equals(spaceId)) {
                    space = s;
                    break;
                }
            }
        }
        // On error the chain stops here, so the space attribute and the MDC key are never set.
        if (space == null) {
            sendError(path, request, response, spaceId, "Space: " + spaceId
                    + " with owner: " + user.getId()
                    + " in tenant: " + user.getTenant().getId()
                    + " was not found");
            return;
        }

        /*
            load detail
         */
        if (space.getBlocks() < 0) {
            // A negative block count marks a space whose detail is not loaded yet. loadSpaceDetail
            // sets it to the parsed value, or 0 if it cannot be parsed.
            String[] si = UserDBUtil.getSpaceDetail(
                    space.getId(), space.getOwner(), space.getTenant());
            if (!loadSpaceDetail(user, si, space)) {
                sendError(path, request, response, spaceId,
                        "Could not get details for space: " + space.getId() + " with owner: "
                                + space.getOwner() + " in tenant: " + space.getTenant());
                return;
            }
        }
        request.setAttribute("com.galranex.forms.space.Space", space);
        // The MDC key is set only once the space is known. It is removed in finally, so a pooled
        // thread never carries it into the next request, even when the chain throws.
        MDCUtil.set("space.id", spaceId);

        try {
            super.handle(path, request, response);
        } finally {
            MDCUtil.remove("space.id");
        }
    }

    /**
     * populate space detail
     *
     * @param user  the user whose themes are tried after the shared ones
     * @param si    the space detail values
     * @param space the space to populate
     * @return false if no detail was given
     */
    public static boolean loadSpaceDetail(User user, String[] si, Space space) {
        // The detail array must hold at least 15 values. A null array returns false, and the
        // caller then sends the not-found error.
        if (si == null) {
            return false;
        }
        try {
            int blocks = Integer.parseInt(si[0]);
            space.setBlocks(blocks);
        } catch (NumberFormatException e) {
            // A non-numeric block count becomes 0, which also keeps the detail from being reloaded
            // on later requests.
            space.setBlocks(0);
        }
        if (si[1] != null && si[1].length() > 0) {
            // see if theme is in shared space. If so, use it.
            if (!ThemeUtil.setTheme(ApplicationContainer.getGlobalUser(), space, si[1]))
                ThemeUtil.setTheme(user, space, si[1]);
        }
        // The menu is always overwritten, even with null or empty. The other fields keep their
        // current value when the detail is empty.
        space.setMenu(si[2]);
        if (si[3] != null && si[3].length() > 0) {
            space.setLeftcontent(si[3]);
        }
        if (si[4] != null && si[4].length() > 0) {
            space.setHomecontent(si[4]);
        }
        if (si[5] != null && si[5].length() > 0) {
            // An unknown width name leaves both width and style width unchanged. For a known width
            // the style width is cleared, and only value 5 takes the explicit width from si[6].
            FormWidth fw = FormWidth.get(si[5]);
            if (fw != null) {
                space.setWidth(fw);
                space.getStyle().setWidth(null);
                if (fw.getValue() == FormWidth.CUSTOM_VALUE) {
                    space.getStyle().setWidth(si[6]);
                }
            }
        }
        if (si[7] != null && si[7].length() > 0) {
            space.getStyle().setHeight(si[7]);
        }
        if (si[8] != null && si[8].length() > 0) {
            space.setLeftwidth(si[8]);
        }
        if (si[9] != null && si[9].length() > 0) {
            space.setMainwidth(si[9]);
        }
        // Unlike the block count, a missing or non-numeric version throws NumberFormatException to
        // the caller.
        int version = Integer.parseInt(si[10]);
        space.setVersion(version);
        if (si[11] != null && si[11].length() > 0) {
            space.setBottomcontent(si[11]);
        }
        if (si[12] != null && si[12].length() > 0) {
            space.setLogoTmpUrl(si[12]);
        }
        if (si[13] != null && si[13].length() > 0) {
            space.getStyle().setColorScheme(si[13]);
        }
        space.setShowLogin(Boolean.parseBoolean(si[14]));
        SpaceAdapter sa = SpaceAdapter.get(space);
        // Every load assigns a fresh iframe id.
        sa.setIframeID(UUIDGenerator.generateUUID());
        return true;
    }

    private void sendError(String path, HttpServletRequest request,
                           HttpServletResponse response, String spaceId, String msg)
            throws IOException, ServletException {
        LOGGER.warn(msg);
        // Embedded requests get a bare 404, with the detailed message in the request. All others
        // are forwarded to the error page, which shows only a generic message naming the space id.
        if ("true".equals(request.getParameter("embed"))) {
            request.setAttribute("message", msg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            request.setAttribute("obvefen.app.error.title", "Error");
            request.setAttribute("obvefen.app.error.message", "The requested space ("
                    + spaceId + ") was not found.");
            errorRedirector.handle(path, request, response);
        }

    }
}

/*
 * Creates spaces for a user and builds their default state. GET forwards to the new-space form
 * when edit=true, and otherwise to the list view, both URLs given to the constructor. A POST with
 * edit=true and action=Create checks the space id and, if it passes, calls makeAndInsertSpace.
 * That call builds the space with makeSpace, adds the default theme, a generated menu and a hidden
 * left block, attaches it to the user and inserts a database row. loadSpaces rebuilds a user's
 * space list from table rows through the same makeSpace defaults.
 */
package com.obvefen.spaces;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.space.util.SpaceUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.space.Space;
import com.galranex.forms.space.SpaceFactory;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceFactoryResource extends Resource {
	private final static Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.SpaceFactoryResource");
    /**
     * Placeholders are tenant id, user uuid, app id, "formtype" or "flowtype", and the type id,
     * e.g. ("t1","u9","a1","formtype","f7") gives
     * "/tn/t1/u/u9/app/a1/formtype/f7?_method=post&embed=true".
     */
    private final static String FT_URI_TEMPLATE = "/tn/{0}/u/{1}/app/{2}/{3}/{4}?_method=post&embed=true";
    /**
     * Takes only the tenant id; callers append a suffix starting with the literal text
     * "(subject.id)".
     */
    private final static String TASK_URI_TEMPLATE = "/tn/{0}/subject/";

	public SpaceFactoryResource(final String listUrl, final String newUrl, final String obvefenUserAttribute,
					final Redirector errorRedirector) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if("true".equals(edit)) {
                    new Redirector(newUrl).forward().handle(path, request, response);
                } else {
                    new Redirector(listUrl).forward().handle(path, request, response);
                }
            }
        });
		handle("POST", new Handler() {
            public void handle(String path, HttpServletRequest request,
                        HttpServletResponse response) throws ServletException, IOException {
                User user = (User)request.getAttribute(User.class.getName());
        		String action = request.getParameter("action");
                String edit = request.getParameter("edit");

        		// Any other POST skips creation and only redirects to "space"; a failed check
        		// instead forwards back to the form with "message-error" set.
        		if ("true".equals(edit) && "Create".equals(action)) {
        			String spaceId = request.getParameter("space-id");
        			if (spaceId == null || spaceId.length() == 0) {
        				request.setAttribute("message-error", "Space Id is required.");
                        new Redirector(newUrl).forward().handle(path, request, response);
        				return;
        			}

        			// The id is cut before validation, so a 20-character id is checked and stored
        			// as its first 16 characters.
        			if (spaceId.length() > 16)
        				spaceId = spaceId.substring(0, 16);

        			if (!isValidSpaceId(spaceId)) {
        				request.setAttribute("message-error", "Space Id is not valid. Cannot contain spaces or special characters and"
        						+ " must start with a letter and contain only US ASCII characters.");
                        new Redirector(newUrl).forward().handle(path, request, response);
        				return;
        			}

                    // A non-null row means this user already has a space with that id in the same
                    // tenant.
                    String[] spaceDetails = UserDBUtil.getSpaceDetail(spaceId, user.getId(), user.getTenant().getId());
                    if (spaceDetails != null) {
                        request.setAttribute("message-error", "Found existing space with id: " + spaceId);
                        new Redirector(newUrl).forward().handle(path, request, response);
                        return;
                    }

        			String spaceName = request.getParameter("space-name");
        			// The name defaults to the id and is cut to 50 characters.
        			if (spaceName == null || spaceName.length() == 0)
        				spaceName = spaceId;
        			if (spaceName.length() > 50)
        				spaceName = spaceName.substring(0, 50);

        			makeAndInsertSpace(request, user, spaceId, spaceName);
        		}
                response.sendRedirect("space");
            }
        });
    }

	/**
	 * The id is valid only when stripping invalid HTML characters, conversion to a valid QName and
	 * conversion to ASCII all leave it unchanged; any change at all rejects it.
	 */
	private boolean isValidSpaceId(String id) {
		String s = FormsUtil.removeInvalidHTMLChars(id);
		s = FormsUtil.toValidQName(s);
		s = FormsUtil.convertUnicodeToAsciiEquivalent(s);
		if(s.equals(id))
			return true;
		return false;
	}

    /**
     * Builds menu text in which "* " lines are group headings and "** " lines are "label|url"
     * entries. A fixed "Important Items" group comes first, then one entry per production form or
     * flow. An app heading is written whenever a row's app differs from the previous row's, so
     * rows arrive grouped by app to get one heading per app.
     */
    private static String makeDefaultMenu(HttpServletRequest request, User user, String spaceId) {
        String curAppId = null;
		List<Object> productionForms;

        StringBuilder sb = new StringBuilder();
        FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();

        sb.append("* ");
        sb.append("Important Items\n");
        sb.append("** ");
        sb.append("Task List|");
        sb.append(ApplicationContainer.generatePath(request,
                MessageFormat.format(TASK_URI_TEMPLATE, user.getTenant().getId())+
                "(subject.id)/tasks?embed=true"));
        sb.append("\n");
        sb.append("** My Account|");
        sb.append(ApplicationContainer.generatePath(request,
                MessageFormat.format(TASK_URI_TEMPLATE, user.getTenant().getId())+
                "(subject.id)/profile?embed=true&edit=true"));
        sb.append("\n");
        sb.append("** Shared Items|");
        sb.append(ApplicationContainer.generatePath(request,
                MessageFormat.format(TASK_URI_TEMPLATE, user.getTenant().getId())+
                "(subject.id)/shared?embed=true&hidenav=true"));
        sb.append("\n");
        // Written as a literal token with an empty label rather than as a generated link.
        sb.append("** |<OBVEFEN_REPORTS>\n");
        sb.append("** Home|");
        // Only "/tn/<tenant>" passes through generatePath; the user and space part is appended
        // after the generated path.
        sb.append(ApplicationContainer.generatePath(request,
                "/tn/"+user.getTenant().getId())+
                    "/u/"+user.getUuid()+"/space/"+spaceId+"/home?embed=true");
        sb.append("\n");
        productionForms = fss.getProductionFormsAppsForUser(user.getTenant(), user);
        for(Object o : productionForms) {
            // Each row holds the form or flow type id at index 0 and the app id at index 1; rows
            // whose app the user lacks are logged and skipped.
            Object[] row = (Object[])o;
            String ftId = row[0].toString();
            String appId = row[1].toString();
            Application app = user.getApplication(appId);
            if(app == null) {
                LOGGER.warn("Could not find app with id: "+appId+" for production form: "+ftId);
                continue;
            }

            if(curAppId == null || !app.getId().equals(curAppId)) {
                curAppId = app.getId();
                sb.append("* ");
                sb.append(app.getName().replace('|', '_'));
                sb.append("\n");
            }
            // When the id matches neither kind, no entry is written, though the app heading may
            // already be out.
            Object formOrFlow = getFormOrFlowType(app, ftId);
            if(formOrFlow instanceof FormType) {
                FormType fty = (FormType)formOrFlow;
                sb.append("** ");
                /*
                 * A pipe in a form name would break the menu links,
                 * so it is replaced with an underscore.
                 * */
                sb.append(fty.getName().replace('|', '_'));
                sb.append("|");
                sb.append(ApplicationContainer.generatePath(request,
                        MessageFormat.format(FT_URI_TEMPLATE, user.getTenant().getId(), user.getUuid(), appId, "formtype", ftId)));
                sb.append("\n");
            } else if(formOrFlow instanceof FlowType) {
                FlowType fty = (FlowType)formOrFlow;
                sb.append("** ");
                sb.append(fty.getName().replace('|', '_'));
                sb.append("|");
                sb.append(ApplicationContainer.generatePath(request,
                        MessageFormat.format(FT_URI_TEMPLATE, user.getTenant().getId(), user.getUuid(), appId, "flowtype", ftId)));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * Form types are searched before flow types, so an id found in both resolves to the form type;
     * null wrappers and null types are skipped, and no match returns null.
     */
    private static Object getFormOrFlowType(Application app, String id) {
        for(Object o : app.getFormTypes()) {
            FormTypeWrapper ftw = (FormTypeWrapper)o;
            if(ftw != null) {
                FormType ft = ftw.getFormType();
                if(ft != null && ft.getId().equals(id)) {
                    return ft;
                }
            }
        }
        for(Object o : app.getFlowTypes()) {
            FlowTypeWrapper ftw = (FlowTypeWrapper)o;
            if(ftw != null) {
                FlowType ft = ftw.getFlowType();
                if(ft != null && ft.getId().equals(id)) {
                    return ft;
                }
            }
        }

        return null;
    }

	/**
	 * Hiding the left block works from the blocks value of 1 set by makeSpace. The insert passes
	 * only id, name, blocks, owner, tenant, menu and version, so the theme, style and panel
	 * contents are not in that call.
	 */
	public static Space makeAndInsertSpace(HttpServletRequest request, User user, String spaceId, String spaceName) {
		Space space = makeSpace(user, spaceId, spaceName);
		space.setTheme(LoadCurrentThemeFilter.getDefaultTheme());
        space.setMenu(SpaceFactoryResource.makeDefaultMenu(request, user, spaceId));
        space.setBlocks(SpaceUtil.setHideLeftBlock(space.getBlocks()));
		user.getSpaces().add(space);
		UserDBUtil.insertNewSpace(space.getId(), space.getName(), space.getBlocks(), space.getOwner(), space.getTenant(), space.getMenu(), 
            space.getVersion());		
		return space;
	}

	/**
	 * The user's spaces as the spaces table holds them, for a user just loaded: placeholders
	 * (blocks < 0) with the defaults of a new space (the theme aside: the global user may be the
	 * one loading), whose detail LoadSpaceFilter reads from the table when each is first opened.
	 */
	public static void loadSpaces(User user) {
		// Clearing first keeps repeated calls from duplicating spaces in the list.
		user.getSpaces().clear();
		for (String[] row : UserDBUtil.getSpaces(user.getId(), user.getTenant().getId())) {
			Space space = makeSpace(user, row[0], row[1]);
			space.setBlocks(-1);
			user.getSpaces().add(space);
		}
	}

	/**
	 * The panel content helpers receive a space whose id, name, blocks, owner and tenant are
	 * already set. Width and color scheme go into the second style object, which replaces the
	 * first. A new space defaults to WIDE width with "1200px", scheme "Blue" and version 0.
	 */
	private static Space makeSpace(User user, String spaceId, String spaceName) {
		Space space = SpaceFactory.eINSTANCE.createSpace();
		space.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
		space.setId(spaceId); 
		space.setName(spaceName);
		space.setBlocks(1);
		space.setOwner(user.getId());
		space.setTenant(user.getTenant().getId());
		space.setLeftcontent(SpaceUtil.getLeftContent(space));
		space.setHomecontent(SpaceUtil.getHomeContent(space));
		space.setBottomcontent(SpaceUtil.getBottomContent(space));
		space.setStyle(FormTypeFactory.eINSTANCE.createStyleType());
		space.setVersion(0);
        space.setWidth(FormWidth.WIDE_LITERAL);
		space.getStyle().setWidth("1200px");
		space.getStyle().setColorScheme("Blue");
		return space;
	}
}

/*
 * Serves a user's space: a page with a menu of links around a main content area. GET shows or
 * edits it, POST ends an edit and may commit it, and DELETE removes it. GET parses the space's
 * line-based menu text into a tree, keeps that unfiltered tree on the space's adapter (one for
 * desktop, one for mobile), and then copies out only the items the current subject may open. A
 * chosen item, passed as the "mi" parameter holding its numeric id, is resolved to its link and
 * given extra query parameters. It is then either shown inside the desktop page or sent as a
 * redirect to phones and tablets. Edit mode works on a copy of the space held in the shared
 * collection cache; POST drops that copy and, on commit, writes the request's space onto the
 * user's space, stores it and clears its cached menus.
 */
package com.obvefen.spaces;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.space.util.SpaceUtil;
import com.galranex.cache.SpaceHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.misc.MiscFactory;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.space.Space;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.forms.web.NotPublicGuardFilter;
import com.galranex.forms.web.PublicGuardFilter;
import com.galranex.forms.web.ResolveGuardFilter;
import com.galranex.util.FileUtil;
import com.galranex.util.SpaceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers one handler per HTTP method when constructed. The action passed in only changes how
 * GET behaves when no menu item resolves, or, for ReloadSpace, which desktop page is shown.
 */
public class SpaceResource extends Resource {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.SpaceResource");

    /**
     * MessageFormat patterns take {0} tenant, {1} user uuid, {2} space id and {3} locale
     * preference; the _D form adds {4}, the device name "phone" or "tablet". For example, t1, u9,
     * s3, en and phone give "/tn/t1/u/u9/space/s3?locale=en&_device=phone".
     */
    private static final String SPACE_URL_TEMPLATE_D = "/tn/{0}/u/{1}/space/{2}?locale={3}&_device={4}";
    private static final String SPACE_URL_TEMPLATE_ND = "/tn/{0}/u/{1}/space/{2}?locale={3}";
    /**
     * Content URL of the space home page. It is shown embedded, while the check template without a
     * query is matched as a substring of a link in isRedirectToSpaceHome.
     */
    private static final String SPACE_HOME_TEMPLATE = "/tn/{0}/u/{1}/space/{2}/home?embed=true&browserok=true";
    private static final String SPACE_HOME_CHECK_TEMPLATE = "/tn/{0}/u/{1}/space/{2}/home";
    /**
     * Menu links starting with "logout" or "login" are treated as the logout and login items
     * throughout this class.
     */
    private static final String LOGOUT_MIS = "logout";

    private static final String LOGIN_MIS = "login";
    /**
     * Unlike the two prefixes above, "tasks" is searched for anywhere in a link, so any link
     * containing it counts as the task list.
     */
    private static final String TASKLIST_MIS = "tasks";
    /**
     * The marker, when present in a menu line, expands to the reports application's form types.
     * The id is the fixed application id used both to build those links and to recognise them in
     * the access checks.
     */
    private static final String OBVEFEN_REPORTS = "<OBVEFEN_REPORTS>";
    private static final String OBVEFEN_REPORTS_APPID = "_emDIAMOTEeW7L7vv0s3PXA";

    /**
     * Views that the handlers hand the request to. The phone and tablet views use the same page,
     * _e renders the editor, and the reload view is used only by the ReloadSpace action on
     * desktop.
     */
    private final Redirector spaceListPage_d = new Redirector("/WEB-INF/xsl/app/space/space.xsl").forward();
    private final Redirector spaceListPage_p = new Redirector("/WEB-INF/xsl/mobile/space-scroll.xsl").forward();
    private final Redirector spaceListPage_t = new Redirector("/WEB-INF/xsl/mobile/space-scroll.xsl").forward();
    private final Redirector spaceListPage_e = new Redirector("/WEB-INF/xsl/app/space/space-edit.xsl").forward();
    private final Redirector spaceReloadPage = new Redirector("/WEB-INF/xsl/app/space/space-reload.xsl").forward();

    /**
     * A null action means a plain space view. TaskList and Logout act only when no "mi" item
     * resolves.
     */
    public enum Actions {TaskList, Logout, ReloadSpace}

    public SpaceResource(final Actions action){

        // Expects the tenant, user and space as request attributes under their class names. It
        // also reads "tenantAdminUser" and "currentUser", which may be null.
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
                Tenant tenant = (Tenant)request.getAttribute(Tenant.class.getName());
                User user = (User)request.getAttribute(User.class.getName());
                User tenantAdminUser = (User)request.getAttribute("tenantAdminUser");
                User currentUser = (User)request.getAttribute("currentUser");
                Space s = (Space)request.getAttribute(Space.class.getName());
                Subject subject = AuthUtil.getCurrentSubject(request);
                String locale = request.getParameter("locale");

                // isParentLocale becomes true only when no localeInfo was attached yet and a
                // non-empty "locale" parameter came in. It later makes redirectToSpaceMenuItem
                // strip any locale already in the link before appending its own.
                boolean isParentLocale = false;
                LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
                if (localeInfo == null) {
                    isParentLocale = locale != null && ! locale.isEmpty();
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                // From here on locale holds the resolved preference string, not the raw parameter,
                // so every URL built below uses the resolved value.
                locale = localeInfo.getLocalePrefString();

                String edit = request.getParameter("edit");
                if("true".equals(edit)){

                    //first try to get the entry from shared cache
                    Space es = null;
                    // The edit copy is keyed by subject, tenant id and space id, and the holder
                    // returns it per user. Later GETs in edit mode keep working on the same copy
                    // until a POST removes the entry.
                    SpaceHolder spaceEntry = (SpaceHolder)CollectionManager.get().get(subject, SpaceHolder.class, tenant.getId(),s.getId());

                    if (spaceEntry != null){
                        es = spaceEntry.getValue(user);
                    }
                    if (es == null){

                        //create a copy of the space and cache it for edit
                        es = EcoreUtil.copy(s);
                        // EcoreUtil.copy copies the space together with its contained objects, so
                        // edits to es do not touch the user's live space s.
                        CollectionManager.get().put(new SpaceHolder(es, subject, tenant, user));
                    }

                    // The block flags are taken from the live space s, not from the edit copy.
                    request.setAttribute("space.left.block", SpaceUtil.isShowLeftBlock(s.getBlocks()));
                    request.setAttribute("space.bottom.block", SpaceUtil.isShowBottomBlock(s.getBlocks()));

                    // With editing true the tree is returned without access filtering, and a
                    // freshly built tree is not stored on the adapter.
                    request.setAttribute("space.menu", menu(tenant, user, es,null, null, true, false, subject, currentUser, request));
                    // A new value on every render, exposed to the editor page as a request
                    // attribute.
                    request.setAttribute("space.logo.random.number", Math.random());
                    spaceListPage_e.handle(path, request, response);

                }else{
                    // Desktop browsers get a framed page. Phones and tablets, in the else branch
                    // further down, get a mobile menu and plain redirects.
                    SpaceAdapter sa = SpaceAdapter.get(s);
                    boolean phone = UserAgents.isPhone(null, request);
                    boolean tablet = UserAgents.isTablet(null, request);
                    if(!phone && !tablet){
                        request.setAttribute("space.iframe.id", sa.getIframeID());
                        request.setAttribute("space.left.block", SpaceUtil.isShowLeftBlock(s.getBlocks()));
                        request.setAttribute("space.bottom.block", SpaceUtil.isShowBottomBlock(s.getBlocks()));
                        // The plain space URL without a device parameter. The menu builder appends
                        // "&mi=<id>" to it for each linked item, so an empty locale still yields
                        // "locale=" followed by "&mi=...".
                        String referrerUrl =
                            ApplicationContainer.generateUrl(request, MessageFormat.format(SPACE_URL_TEMPLATE_ND,
                                                                                           s.getTenant(), user.getUuid(), s.getId(),
                                                                                           ((locale!=null&&locale.length() > 0)? locale : "")));
                        TreeNode<EObject> menu = menu(tenant, user, s, referrerUrl, sa.getIframeID(), false, false, subject, currentUser, request);
                        request.setAttribute("space.menu", menu);
                        // ReloadSpace on desktop renders the reload page with the menu already set
                        // and ignores any "mi" parameter.
                        if (action == Actions.ReloadSpace) {
                            spaceReloadPage.handle(path, request, response);
                        }
                        else {
                            // An unknown or empty id falls back to redirectWithoutMenuItem, the
                            // same as when no "mi" was given.
                            String mi = request.getParameter("mi");
                            if(mi != null && mi.length() > 0){
                                // findMenu searches the filtered tree, so an item hidden from this
                                // subject cannot be opened by id.
                                String mis = findMenu(menu, mi);
                                if(mis != null){
                                    if(mis.startsWith(LOGOUT_MIS)){
                                        //logout and redirect to space home
                                        logout(request);
                                        // After logout the menu is rebuilt with a null current
                                        // user and replaces the attribute before the home page
                                        // renders. The subject read at the top of the request is
                                        // still passed to the rebuild.
                                        menu = menu(tenant, user, s,referrerUrl, sa.getIframeID(), false, false, subject, null, request);
                                        request.setAttribute("space.menu", menu);
                                        redirectToSpaceHome(s, path, request, response, user);

                                    }else if(mis.startsWith(LOGIN_MIS)){
                                        // For login, the back URL is the encoded space URL.
                                        // redirectToSpaceMenuItem puts it into the login link as
                                        // both the target and _backUrl, so the user returns to
                                        // this space after logging in.
                                        String unEncodedUrl =  ApplicationContainer.generateUrl(request, MessageFormat.format(SPACE_URL_TEMPLATE_ND,
                                                                                                                               s.getTenant(), user.getUuid(),
                                                                                                                               s.getId() , (locale!=null&&locale.length() > 0)? locale : ""));

                                        String loginUrl = URLEncoder.encode(unEncodedUrl,"utf-8");

                                        redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path, loginUrl, request, response, locale, isParentLocale);

                                    }else{
                                        //redirect to menu item
                                        redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path,null, request, response, locale, isParentLocale);
                                    }
                                }else{
                                    redirectWithoutMenuItem(action, path, request, response, user, tenantAdminUser, s, locale,
                                                                                    menu, isParentLocale);
                                }
                            }else {
                                redirectWithoutMenuItem(action, path, request, response, user, tenantAdminUser, s, locale,
                                                                                menu, isParentLocale);
                            }
                        }

                    }else{
                        // The mobile tree gets no referrer URL or iframe id. Its linked items
                        // carry thumbnails instead, added in completeMenuItem.
                        TreeNode<EObject> menu = menu(tenant, user, s, null, null, false, true, subject, currentUser, request);
                        request.setAttribute("space.menu", menu);
                        String mi = request.getParameter("mi");
                        if(mi != null && mi.length() > 0){
                            String mis = findMenu(menu, mi);
                            if(mis != null){

                                if(mis.startsWith(LOGOUT_MIS)){
                                    //logout and redirect to space home
                                    logout(request);
                                    // Unlike the desktop branch, the rebuild after logout keeps
                                    // the current user.
                                    menu = menu(tenant, user, s, null, null, false, true, subject, currentUser, request);
                                    request.setAttribute("space.menu", menu);
                                    //redirect to the base url
                                    redirectToSpaceHome(s, path, request, response, user);

                                }else if(isRedirectToSpaceHome(s, mis, user)){
                                    //redirect to the base url
                                    redirectToSpaceHome(s, path, request, response, user);

                                }else{
                                    // The mobile back URL carries the _device parameter so the
                                    // return trip lands on the device-specific view.
                                    String backUrl =
                                        URLEncoder.encode(ApplicationContainer.generateUrl(request,
                                                                                           MessageFormat.format(SPACE_URL_TEMPLATE_D,
                                                                                                                s.getTenant(),
                                                                                                                user.getUuid(),
                                                                                                                s.getId(),
                                                                                                                ((locale!=null && locale.length() > 0) ? locale : ""),
                                                                                                                phone?"phone":"tablet")),
                                                                                                                "utf-8");

                                    redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path,backUrl, request, response, locale, isParentLocale);
                                }
                            }else{
                                redirectWithoutMenuItem(action, path, request, response, user, tenantAdminUser, s, locale,
                                                                                menu,isParentLocale);
                            }

                        }else{
                            redirectWithoutMenuItem(action, path, request, response, user, tenantAdminUser, s, locale,
                                                                            menu, isParentLocale);
                        }
                    }
                }
            }

            // Handles a GET with no usable "mi". A null action shows the home page, TaskList opens
            // the task item or a login path, Logout ends the session, and any other action writes
            // nothing here.
            private void redirectWithoutMenuItem(Actions action, String path, HttpServletRequest request,
                                                 HttpServletResponse response, User user, User tenantAdminUser, Space s, String locale,
                                                 TreeNode<EObject> menu, boolean locInURL) throws ServletException, IOException {
                if(action == null){
                    redirectToSpaceHome(s, path, request, response, user);
                }else if (action == Actions.TaskList){
                    boolean phone = UserAgents.isPhone(null, request);
                    boolean tablet = UserAgents.isTablet(null, request);
                    // The task link is looked up in the already filtered menu. hasAccessToMenuItem
                    // shows task items only to authenticated subjects, so a null result usually
                    // means nobody is logged in.
                    String mis = findTaskListMenu(menu);
                    if (mis != null) {
                        String backUrl = null;
                        if (!phone && !tablet) {
                            String mi = findTaskListMenuItem(menu);
                            if (mi != null) {
                                // On desktop the browser is sent back into this resource with the
                                // item's id, so the task list opens inside the framed page. For
                                // example, space s3 with task item 4 gives "../s3?mi=4".
                                response.sendRedirect("../" + s.getId() + "?mi=" + mi);
                            } else {
                                redirectToSpaceHome(s, path, request, response, user);
                            }
                            return;
                        } else {
                            backUrl = URLEncoder.encode(ApplicationContainer.generateUrl(request,
                                                                                         MessageFormat.format(SPACE_URL_TEMPLATE_D, s.getTenant(), user.getUuid(), s.getId(),
                                                                                                              ((locale!=null && locale.length() > 0) ? locale : ""),
                                                                                                              phone ? "phone" : "tablet")),
                                                        "utf-8");

                            redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path, backUrl, request, response, locale, locInURL);
                        }
                    }
                    else if (!phone && !tablet) {
                        // With no visible task item, desktop tries the space's login item. The
                        // reload URL is the current URI plus its query, so after login the same
                        // TaskList request runs again.
                        mis = findLoginMenu(menu);
                        if (mis != null) {
                            String reloadUrl = URLEncoder.encode(request.getRequestURI() + (request.getQueryString() != null && request.getQueryString().length() > 0 ? "?" + request.getQueryString() : ""), "utf-8");
                            // topUri true makes the login link use "target-top-uri" instead of
                            // "target-uri" for the return address.
                            redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path, reloadUrl, request, response, locale, locInURL, true);
                        }
                        else {
                            PublicGuardFilter.redirectLogin(path, request, response, "Please login to access your task list");
                        }
                    }
                    else {
                        // Phones and tablets with no task item go straight to the filter's login
                        // redirect, without looking for a login item.
                        PublicGuardFilter.redirectLogin(path, request, response, "Please login to access your task list");
                    }

                }else if (action == Actions.Logout){
                    logout(request);
                    redirectToSpaceHome(s, path, request, response, user);
                }
            }

            // Drops the current subject, then invalidates the session. The attribute tells later
            // code in the same request that the session has already been destroyed.
            public void logout(HttpServletRequest request) {
                NotPublicGuardFilter.killCurrentUserSubject(request);
                request.getSession().invalidate();
                request.setAttribute("SESSION_DESTROYED", true);
            }

            // Shorthand for the common case where the return address is passed as "target-uri".
            public void redirectToSpaceMenuItem(User user, User tenantAdminUser, Space s, String mis, String path,
                                                String backUrl, HttpServletRequest request, HttpServletResponse response, String locale, boolean locPassed)
                throws ServletException, IOException {
                redirectToSpaceMenuItem(user, tenantAdminUser, s, mis, path, backUrl, request, response, locale, locPassed, false);
            }

            // Turns a raw menu link into the final URL. Each parameter is added only if its name
            // is not found at an index above zero, so a name found anywhere, even in the path,
            // counts as present, and one at index zero counts as absent.
            public void redirectToSpaceMenuItem(User user, User tenantAdminUser, Space s, String mis, String path,
                                                String backUrl, HttpServletRequest request, HttpServletResponse response, String locale,
                                                boolean locPassed, boolean topUri)

                throws ServletException, IOException {
                boolean phone = UserAgents.isPhone(null, request);
                boolean tablet = UserAgents.isTablet(null, request);

                // Login detection uses the link as it came from the menu, before tenant template
                // resolution and parameter additions change it.
                boolean isLoggingIn = mis.startsWith(LOGIN_MIS);

                // The tenant attribute is also needed further down when building the login URL.
                Tenant tenant = (Tenant)request.getAttribute(Tenant.class.getName());
                if (tenant != null)
                    mis = ResolveGuardFilter.resolveTenantTemplate(mis, tenant.getId());

                // Each addition picks "?" or "&" by whether a query has started. For example,
                // "/web/tn/t1/u/a/app/x/formtype/f" becomes
                // "/web/tn/t1/u/a/app/x/formtype/f?browserok=true", then gets "&space=true".
                if (mis.indexOf("browserok") <= 0)
                    mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "browserok" + "=true";

                if (mis.indexOf("space=") <= 0)
                    mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "space" + "=true";

                // The device is added only for phones and tablets; desktop links never get _device
                // here.
                if (mis.indexOf("_device") <= 0 && (phone || tablet))
                    mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "_device" + "=" + (phone?"phone":"tablet");

                // The form time zone is copied from the request only when it is non-empty, and it
                // is URL-encoded because it may hold characters such as '/'.
                if (mis.indexOf("_formTz") <= 0){
                    String tz = request.getParameter("_formTz");
                    if(tz != null && tz.length() > 0)
                        mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "_formTz" + "=" + URLEncoder.encode(tz, "utf-8");
                }

                // The style id comes from the space's own color scheme, resolved against the user,
                // the tenant admin and the global user. Without a scheme, the default scheme's id
                // is used, so every link ends up with a _styleId.
                if(mis.indexOf("_styleId") <= 0){ //styleId
                    if(s.getStyle().getColorScheme() != null){
                        ColorScheme cs = LoadCurrentThemeFilter.findStyleById(user, tenantAdminUser,
                                                                              ApplicationContainer.getGlobalUser(), s.getStyle().getColorScheme());
                        mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "_styleId" + "=" + URLEncoder.encode(LoadCurrentThemeFilter.getStyleId(cs), "utf-8");
                    }
                    else{
                        mis +=  ((mis.indexOf('?') > 0) ? "&" : "?") + "_styleId" + "=" + URLEncoder.encode(LoadCurrentThemeFilter.getStyleId(LoadCurrentThemeFilter.getDefaultColorScheme()), "utf-8");
                    }
                }
                // When the caller saw a locale parameter, any locale already in the link is
                // stripped first, so the appended resolved locale is the only one.
                if(locale != null && locale.length() > 0){
                    if(locPassed)
                        mis = Utilities.stripURLParameter(mis, "locale");
                    mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "locale" + "=" + locale;
                }

                // Login cannot open inside the space page. So it becomes an absolute URL under
                // "/web/tn/<tenant>/", with embed=true on desktop, browserok again, the return
                // target and _backUrl. For example, "login?browserok=true&space=true..." ends with
                // "&target-uri=<back>&_backUrl=<back>".
                if (isLoggingIn) {
                    // cannot redirect to login with the space menu
                    // we need to redirect back to space menu after login
                    mis = ApplicationContainer.getBaseUrl(request)+request.getContextPath()+"/web/tn/"+tenant.getId()+"/"+mis+((!phone && !tablet)? ((mis.indexOf('?') > 0) ? "&" : "?")+"embed=true": "")+((mis.indexOf('?') > 0) ? "&" : "?") + "browserok" + "=true&"+(topUri?"target-top-uri=":"target-uri=")+backUrl+"&"+"_backUrl"+"="+backUrl;
                    // Set only for login, and exposed to the view as a request attribute.
                    request.setAttribute("space.main.content.center", "false");
                } else if(backUrl != null && backUrl.length() > 0){
                    mis += ((mis.indexOf('?') > 0) ? "&" : "?") + "_backUrl" + "=" + backUrl;
                }
                // Desktop non-login links are shown inside the desktop page as an encoded content
                // URL. Phones, tablets and every login go out as a browser redirect.
                if(!phone && !tablet && !isLoggingIn){
                    // The flag is set when the final URL contains "tasks" anywhere.
                    if (mis.contains(TASKLIST_MIS))
                        request.setAttribute("space.task.list", true);
                    request.setAttribute("space.main.content.url", URLEncoder.encode(mis,"utf-8"));
                    spaceListPage_d.handle(path, request, response);
                }else{
                    response.sendRedirect(mis);
                }
            }

            // Renders the space page with its home page as the main content, choosing the phone,
            // tablet or desktop view. The content URL is always the embedded home form.
            public void redirectToSpaceHome(Space s, String path, HttpServletRequest request,
                                            HttpServletResponse response, User user) throws ServletException,
                                                                                            IOException {
                String contentUrl =
                    URLEncoder.encode(ApplicationContainer.generateUrl(request, MessageFormat.format(SPACE_HOME_TEMPLATE, s.getTenant(),
                                                                                                     user.getUuid(), s.getId())),
                                      "utf-8");
                request.setAttribute("space.main.content.url", contentUrl);
                // The phone check comes first, so a device matching both checks gets the phone
                // view.
                if(UserAgents.isPhone(null, request)){
                    spaceListPage_p.handle(path, request, response);
                }else if(UserAgents.isTablet(null, request)){
                    spaceListPage_t.handle(path, request, response);
                }else
                    spaceListPage_d.handle(path, request, response);
            }

            // A plain substring test against the unencoded home path. For example, t1, u9 and s3
            // match any link containing "/tn/t1/u/u9/space/s3/home".
            public boolean isRedirectToSpaceHome(Space s, String path, User user) {
                return path.contains(MessageFormat.format(SPACE_HOME_CHECK_TEMPLATE, s.getTenant(),
                                                          user.getUuid(), s.getId()));
            }
        });

        // The cached edit copy is removed first on every POST, whatever the actionType. Anything
        // other than "Commit Changes" therefore only throws away the edits before redirecting.
        handle("POST", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                throws ServletException, IOException {
                Tenant tenant = (Tenant)request.getAttribute(Tenant.class.getName());
                User user = (User)request.getAttribute(User.class.getName());
                Space es = (Space)request.getAttribute(Space.class.getName());

                CollectionManager.get().remove(AuthUtil.getCurrentSubject(request), SpaceHolder.class, tenant.getId(),
                                               es.getId());
                String actionType = request.getParameter("actionType");
                if("Commit Changes".equals(actionType)){
                    // The space from the request is copied field by field onto the user's space
                    // with the same id. Only the first match is changed, and with no match nothing
                    // is stored.
                    for (Object o : user.getSpaces()){
                        Space s = (Space) o;
                        if (s.getId().equals(es.getId())){
                            s.setName(es.getName());
                            // The version is raised before the store below, which receives the new
                            // value.
                            s.setVersion(s.getVersion() + 1);
                            s.setTheme(es.getTheme());
                            s.setWidth(es.getWidth());
                            s.setStyle(es.getStyle());
                            s.setMenu(es.getMenu());
                            s.setShowLogin(es.isShowLogin());
                            s.setLeftcontent(es.getLeftcontent());
                            s.setBottomcontent(es.getBottomcontent());
                            s.setHomecontent(es.getHomecontent());
                            s.setMainwidth(es.getMainwidth());
                            s.setLeftwidth(es.getLeftwidth());
                            s.setBlocks(es.getBlocks());
                            // Persists the committed fields. Theme id and color scheme are passed
                            // as null when unset; the width, style height and style width are read
                            // unguarded, so the space must have a width and style.
                            UserDBUtil.updateSpace(s.getId(),s.getOwner(),s.getTenant(),s.getName(), s.getWidth().getLiteral(), s.getStyle().getHeight(),
                                                   (s.getTheme()!=null)?s.getTheme().getId():null, (s.getStyle().getColorScheme()!=null)?s.getStyle().getColorScheme():null, s.getVersion(), s.getMenu(), s.getLeftcontent(), s.getBottomcontent(), s.getHomecontent(),
                                                   s.getStyle().getWidth(), s.getMainwidth(), s.getLeftwidth(), s.getBlocks(), s.isShowLogin());
                            // Once the Space is updated, If the Space has a Logo to upload.
                            if(es.getLogoTmpUrl()!= null && es.getLogoTmpUrl().length() > 0){
                                // A logo is stored only when the temporary path is set and the
                                // file exists. A set path whose file is missing leaves the stored
                                // logo untouched.
                                File f = new File(es.getLogoTmpUrl());

                                if(f.exists()){
                                    String logofilename = es.getLogoTmpUrl();
                                    //strip folder
                                    int index = logofilename.lastIndexOf(File.separator);
                                    // Only a separator after the first character is stripped, so
                                    // "/logo.png" keeps its leading separator.
                                    if(index > 0)
                                        logofilename = logofilename.substring(index+1);
                                    // The whole file is read into memory before storing, and the
                                    // input stream is closed even when the copy fails.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    FileInputStream lfis = new FileInputStream(f);
                                    try {
                                        FileUtil.copy(lfis, baos);
                                    } finally {
                                        lfis.close();
                                    }
                                    // The stored name is capped at 50 characters; a 60-character
                                    // file name keeps only its first 50.
                                    UserDBUtil.updateSpaceLogo(s.getId(),s.getOwner(),s.getTenant(),
                                                               (logofilename.length()<=50)?logofilename:logofilename.substring(0,50),
                                                               baos.toByteArray());
                                    //update the tmp location!!!
                                    s.setLogoTmpUrl(logofilename);
                                    //make cache copy
                                    SpaceLogoResource.makeCachedLogoFile(CacheUtil.getTempFile(CacheUtil.makeCachedSpaceLogoPath(s)), s);
                                }
                            }else{
                                // Without a temporary logo path the stored logo is deleted and the
                                // in-memory path cleared.
                                UserDBUtil.deleteSpaceLogo(s.getId(),s.getOwner(),s.getTenant());
                                s.setLogoTmpUrl(null);
                            }
                            // Clearing both cached trees makes the next GET rebuild the menu from
                            // the committed menu text.
                            SpaceAdapter sa= SpaceAdapter.get(s);
                            sa.setDesktopMenu(null);sa.setMobileMenu(null);
                            break;
                        }
                    }
                }
                // Relative redirect from the space's own path back to the space list.
                response.sendRedirect("../../space");
            }
        });

        // Deletes the stored space by space id, user id and the user's tenant id, then drops the
        // same object from the user's in-memory list.
        handle("DELETE", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response)
                throws ServletException, IOException {
                User user = (User)request.getAttribute(User.class.getName());
                Space space = (Space)request.getAttribute(Space.class.getName());
                UserDBUtil.deleteSpace(space.getId(),user.getId(),user.getTenant().getId());
                user.getSpaces().remove(space);
                response.sendRedirect("../space");
            }
        });
    }

    private static final Pattern tn_pattern = Pattern.compile("(.)*/web/tn/[^/]*");
    private static final String TENANT_MATCH_EXPR = "web/tn/";
    /**
     * "/user/" is followed by a user id and "/u/" by a user uuid. getAppForMenuItem tries the id
     * form first.
     */
    private static final String USER_MATCH_EXPR = "web/tn/[^/]*/user/";
    private static final String USER_UUID_MATCH_EXPR = "web/tn/[^/]*/u/";
    private static final String APP_MATCH_EXPR = "web/tn/[^/]*/((user)|(u))/[^/]*/app/";

    /**
     * Returns the cached tree for the device when one exists; otherwise it builds and, unless
     * editing, caches it. Outside editing the caller always gets a filtered copy, never the cached
     * tree.
     */
    private static TreeNode<EObject> menu(Tenant tenant, User user, Space s, String referrerUrl, String iframeId, boolean editing, boolean mobile, Subject subject, User currentUser, HttpServletRequest request) throws UnsupportedEncodingException{
        SpaceAdapter sa = SpaceAdapter.get(s);
        TreeNode<EObject> root = null;
        if(mobile){
            root = sa.getMobileMenu();
        }else{
            root = sa.getDesktopMenu();
        }
        if(root!=null){
            if (editing)
                return root;

            return createSecuredMenu(tenant, user, root, subject, currentUser);

        }else{
            // The menu text holds one item per line. "* " starts a top-level item, "** " adds a
            // child to the most recent one, and "Name|link" gives a label and a link. Linked items
            // get ids counting up from 1.
            int counter = 1;
            root = MiscFactory.eINSTANCE.createTreeNode();
            TreeNode<EObject> cur = null;
            String[] ms = s.getMenu().split("\n");
            for(String m : ms){

                // A line containing OBVEFEN_REPORTS expands into one child per form type of the
                // reports application owned by the admin of tenant "d". Labels come from the
                // '|'-separated names on the line, in order, and the form type name is used once
                // they run out. Example: "** Sales|Ops|<OBVEFEN_REPORTS>" with three form types
                // gives "Sales", "Ops" and the third form type's own name.
                if(m.contains(OBVEFEN_REPORTS)){
                    String menuItemDescriptor = m;
                    // On a top-level reports line, the text before the last '|' becomes a new
                    // heading. The rest of the line is left as the descriptor that holds the
                    // labels.
                    if(m.trim().startsWith("* ")){
                        cur = MiscFactory.eINSTANCE.createTreeNode();
                        String menuItemLabel = m;
                        if(m.contains("|")){
                            menuItemLabel = m.substring(2,m.lastIndexOf("|")).trim();
                        }
                        setupNameAndLink(0, menuItemLabel, cur);
                        root.getChildren().add(cur);
                        menuItemDescriptor = m.contains("|") ? menuItemDescriptor.substring(m.lastIndexOf("|")) : "";
                    }else if(m.trim().startsWith("** ")){
                        // On a child line only the "** " prefix is dropped, so the whole remaining
                        // line supplies the '|'-separated labels for the current heading.
                        menuItemDescriptor = menuItemDescriptor.substring(3);
                    }
                    // A reports line before any top-level item has no heading to attach to and
                    // adds nothing.
                    if(cur != null){
                        if(menuItemDescriptor.contains(OBVEFEN_REPORTS))
                            menuItemDescriptor = menuItemDescriptor.substring(0,menuItemDescriptor.lastIndexOf(OBVEFEN_REPORTS));

                        String[] dashboardNames = menuItemDescriptor.split("\\|");

                        // The links point into the reports application of the admin user of tenant
                        // "d". Each link opens one form type by POST, with the current tenant's id
                        // passed in _data.
                        Tenant t = UserUtil.getTenant("d");
                        User superUser = ApplicationContainer.getUsers().getUser(t, t.getAdminUserId());

                        Application dashBoardApp = superUser.getApplication(OBVEFEN_REPORTS_APPID);
                        int index = 0;
                        // the reports application is product data this installation may not hold
                        for(FormTypeWrapper ftw : dashBoardApp != null ? dashBoardApp.getFormTypes()
                                : java.util.Collections.<FormTypeWrapper>emptyList()){
                            String url = ApplicationContainer.generatePath(request, "/tn/d/u/"+superUser.getUuid()+"/app/"+dashBoardApp.getId()+"/formtype/"+ftw.getFormType().getId()+"?_method=post&embed=true&_data=(tenantId:'" + tenant.getId() +"')");
                            String label =  ftw.getFormType().getName();
                            if(index < dashboardNames.length && dashboardNames[index].length() > 0){
                                label = dashboardNames[index];
                            }
                            TreeNode<EObject> mi = MiscFactory.eINSTANCE.createTreeNode();
                            setupNameAndLink(0, label+"|"+url, mi);
                            // completeMenuItem gives each report item the next id, plus the
                            // referrer and iframe parameters on desktop or a thumbnail on mobile.
                            counter = completeMenuItem(mi, mobile, referrerUrl, iframeId, counter);
                            cur.getChildren().add(mi);
                            index++;
                        }

                    }

                }else if(m.trim().startsWith("* ")){
                    cur = MiscFactory.eINSTANCE.createTreeNode();
                    // zero ('0') means set the name and description by cutting and trimming
                    //   a properly formatted string.
                    // '2' means '2' characters, the '*' followed by a space , cut from the beginning
                    setupNameAndLink(2, m, cur);

                    // Login and logout lines in the text are never added here; those items come
                    // only from the block below. Headings without a link are added without an id.
                    if(cur.getDescription() == null || !(cur.getDescription().startsWith(LOGIN_MIS) || cur.getDescription().startsWith(LOGOUT_MIS))){
                        if(cur.getDescription() != null && cur.getDescription().length() > 0){
                            // The id feeds both the "mi" lookup and the referrer URL, as
                            // "&mi=<id>".
                            cur.setId(""+counter++);
                            if(!mobile){//only set iframe setup m.i for desktops
                                cur.setDescription(Utilities.addReferrerUrl_IframeId(referrerUrl+"&mi="+cur.getId(), iframeId, cur.getDescription()));
                            }
                        }
                            root.getChildren().add(cur);
                    }
                }else if(m.trim().startsWith("** ") && cur != null){
                    TreeNode<EObject> mi = MiscFactory.eINSTANCE.createTreeNode();
                    setupNameAndLink(3, m, mi);
                    // A child whose link starts with "login" or "logout" is skipped without taking
                    // an id.
                    if(!(mi.getDescription() == null || !(mi.getDescription().startsWith(LOGIN_MIS) || mi.getDescription().startsWith(LOGOUT_MIS)))){
                        continue;
                    }
                    counter = completeMenuItem(mi, mobile, referrerUrl, iframeId, counter);
                    cur.getChildren().add(mi);
                }else{
                    LOGGER.warn("Ignoring menu item: "+m+" in space: "+s.getId()+ " with owner: "+s.getOwner()+ " in tenant: "+s.getTenant());
                }
            }
            // Built-in Login and Logout items go at the end of the top level and take the next
            // ids. For example, three linked items earlier give Login id 4 and Logout id 5.
            com.obvefen.security.SecurityManager secManager = SecurityManagerFactory.getSecurityManager(tenant);
            if (!secManager.isContainerManaged() && s.isShowLogin()){
                TreeNode<EObject> login = MiscFactory.eINSTANCE.createTreeNode();
                setupNameAndLink(2, "* Login|login", login);
                login.setId(""+counter++);
                root.getChildren().add(login);
                // only show logout when the security manager supports it.
                if (secManager.isLogoutSupported()) {
                    TreeNode<EObject> logout = MiscFactory.eINSTANCE.createTreeNode();
                    setupNameAndLink(2, "* Logout|logout", logout);
                    logout.setId(""+counter++);
                    root.getChildren().add(logout);
                }
            }
            // The edit tree is not cached, so the live space's menus are not taken from the edit
            // copy.
            if(!editing){
                if(mobile){
                    sa.setMobileMenu(root);
                }else{
                    sa.setDesktopMenu(root);
                }
            }
            if (editing)
                return root;

            return createSecuredMenu(tenant, user, root, subject, currentUser);

        }
    }

    /**
     * Cuts prelen characters off the trimmed line and splits at the first '|'. For example, (2, "*
     * Login|login") gives name "Login" and link "login". With no '|', or a '|' at position 0, the
     * whole rest becomes the name and no link is set.
     */
    private static void setupNameAndLink(int prelen, String m, TreeNode<EObject> mi) {
        String item = m.trim().substring(prelen).trim();
        int ix = item.indexOf('|');
        if(ix > 0) {
            mi.setName(item.substring(0, ix).trim());
            mi.setDescription(item.substring(ix+1).trim());
        }
        else mi.setName(item);
    }

    /**
     * Returns the counter advanced by one when the item has a link, and unchanged otherwise. Only
     * linked items get an id.
     */
    private static int completeMenuItem(TreeNode<EObject> mi, boolean mobile,String referrerUrl, String iframeId, int counter) throws UnsupportedEncodingException {
        if(mi.getDescription() != null && mi.getDescription().length() > 0){
            mi.setId(""+counter++);
            if(!mobile){
                // The desktop link gets this item's own "mi" in its referrer, so returning from
                // the item reselects it in the menu.
                mi.setDescription(Utilities.addReferrerUrl_IframeId(referrerUrl+"&mi="+mi.getId(), iframeId, mi.getDescription()));
            }else{
                // Mobile items whose link contains one of these words get a thumbnail URL. Other
                // mobile links get no thumbnail.
                if(mi.getDescription().contains("formtype")
                       || mi.getDescription().contains("flowtype")
                       || mi.getDescription().contains("tasks")
                       || mi.getDescription().contains("shared")
                       || mi.getDescription().contains("home")
                       || mi.getDescription().contains("profile")){
                    // The thumbnail base is the link without its query. For example,
                    // "/web/tn/t1/u/a/app/x/formtype/f?embed=true" gives
                    // "/web/tn/t1/u/a/app/x/formtype/f/thumbnail/download".
                    String t_url = mi.getDescription();
                    int inxed = mi.getDescription().indexOf('?');
                    if(inxed > 0)
                        t_url = t_url.substring(0, inxed);
                    // Task, shared, home and profile links are rebased on the tenant root. The
                    // first matching word in the order tasks, shared, home decides the last
                    // segment, and profile links map to "myaccount".
                    if(mi.getDescription().contains(TASKLIST_MIS) || mi.getDescription().contains("shared")
                           || mi.getDescription().contains("home")
                           || mi.getDescription().contains("profile")){
                        Matcher matcher = tn_pattern.matcher(mi.getDescription());
                        if(matcher.find()){
                            String lastPart = "";
                            if(mi.getDescription().contains(TASKLIST_MIS))
                                lastPart = "tasks";
                            else if(mi.getDescription().contains("shared"))
                                lastPart = "shared";
                            else if(mi.getDescription().contains("home"))
                                lastPart = "home";
                            else
                                lastPart = "myaccount";
                            t_url = matcher.group() + "/" + lastPart;
                        }
                    }
                    mi.setThumbnail(t_url + "/thumbnail/download");
                }
            }
        }
        return counter;
    }

    /**
     * Depth-first search for an item by id, returning its link. A subtree's result is used only
     * when non-empty, so a match deeper down without a link lets the search go on.
     */
    private static String findMenu(TreeNode<EObject> menu, String mId ){
        for(TreeNode<EObject> child : menu.getChildren()){
            if(mId.equals(child.getId())){
                return child.getDescription();
            }else{
                String s = findMenu(child, mId);
                if(s!=null && s.length() > 0)
                    return s;
            }
        }
        return null;
    }

    /**
     * Returns the link of the first item, depth-first, whose link contains "/tasks".
     */
    private static String findTaskListMenu(TreeNode<EObject> menu ){
        for(TreeNode<EObject> child : menu.getChildren()){
            if(child.getDescription() != null && child.getDescription().contains("/" + TASKLIST_MIS)){
                return child.getDescription();
            }else{
                String s = findTaskListMenu(child);
                if(s!=null && s.length() > 0)
                    return s;
            }
        }
        return null;
    }

    /**
     * Uses the same traversal and test as findTaskListMenu, so both name the same item, but this
     * returns its id.
     */
    private static String findTaskListMenuItem(TreeNode<EObject> menu){
        for(TreeNode<EObject> child : menu.getChildren()){
            if(child.getDescription() != null && child.getDescription().contains("/" + TASKLIST_MIS)){
                return child.getId();
            }else{
                String s = findTaskListMenuItem(child);
                if(s!=null && s.length() > 0)
                    return s;
            }
        }
        return null;
    }

    /**
     * Matches "login" anywhere in the link, not only as a prefix.
     */
    private static String findLoginMenu(TreeNode<EObject> menu) {
        for(TreeNode<EObject> child : menu.getChildren()){
            if(child.getDescription() != null && child.getDescription().contains(LOGIN_MIS))
                return child.getDescription();
            else{
                String s = findLoginMenu(child);
                if(s!=null && s.length() > 0)
                    return s;
            }
        }
        return null;
    }

    /**
     * Builds a new tree so the cached one stays unfiltered for other subjects. A null root gives
     * null.
     */
    private static TreeNode<EObject> createSecuredMenu(Tenant t, User u, TreeNode<EObject> root, Subject subject, User currentUser) {
        TreeNode<EObject> securedMenu = null;
        if (root != null) {
            securedMenu = MiscFactory.eINSTANCE.createTreeNode();
            checkMenuItem(t, u, root, securedMenu, subject, currentUser);
            removeEmptyAppMenuItems(securedMenu);
        }
        return securedMenu;
    }

    /**
     * For example, if heading A is denied but its children B and C are allowed, B and C appear at
     * A's level in the secured tree.
     */
    private static void checkMenuItem(Tenant t, User u, TreeNode<EObject> currentNode, TreeNode<EObject> securedMenu, Subject subject, User currentUser) {
        for (TreeNode<EObject> child : currentNode.getChildren()) {
            if (hasAccessToMenuItem(t, u, child, subject, currentUser)) {
                // Copy it and check its children.
                TreeNode<EObject> newItem = MiscFactory.eINSTANCE.createTreeNode();
                newItem.setId(child.getId());
                newItem.setName(child.getName());
                newItem.setDescription(child.getDescription());
                newItem.setThumbnail(child.getThumbnail());
                securedMenu.getChildren().add(newItem);
                checkMenuItem(t, u, child, newItem, subject, currentUser);
            }
            else { // No access to current node, check its children, and add them at the parent level if they have access.
                checkMenuItem(t, u, child, securedMenu, subject, currentUser);
            }
        }
    }

    /**
     * Checks run in order. Logout, task and shared items are shown only to an authenticated
     * subject, and login only when nobody is authenticated. Reports items are for admins only.
     * Forms and flows must pass flow, public and permission checks, and anything else is allowed.
     */
    private static boolean hasAccessToMenuItem(Tenant t, User u, TreeNode<EObject> mi, Subject subject, User currentUser) {

        // We don't secure some special menu items.
        if (isLogoutMenu(mi.getDescription())
            || isTaskMenu(mi.getDescription())
            || isSharedMenu(mi.getDescription())) {
            // Logout is ok to show when someone has logged in
            if (subject != null && subject.isAuthenticated())
                return true;
            else
                return false;
        }

        // The login rule is the reverse of the rule above: it hides login once the subject is
        // authenticated.
        if (mi.getDescription() != null && mi.getDescription().startsWith(LOGIN_MIS)) {
            // Login is ok to show when noone has logged in
            if (subject != null && subject.isAuthenticated())
                return false;
            else
                return true;
        }

        // A link that names no application, or one that cannot be found, skips all remaining
        // checks and is allowed by the final return.
        Application app = getAppForMenuItem(mi, u);
        if (app != null) {
            User superUser = ApplicationContainer.getGlobalUser();
            // The reports application, owned by the global user in tenant "d", is shown only to
            // instance admins or admins of this tenant.
            if (OBVEFEN_REPORTS_APPID.equals(app.getId()) && "d".equals(app.getOwner().getTenant().getId()) &&
                superUser.getId().equals(app.getOwner().getId())) {
                if (SecuredUtil.isInstanceAdmin(subject) || SecuredUtil.isTenantAdmin(subject, t)) {
                    return true;
                }

                return false;
            }

            // The id is taken from the link and looked up as a form or flow of the found
            // application. If that lookup fails, p stays null and the item is allowed.
            String securedId = getSecuredIdForMenuItem(mi);

            Public p = null;
            Secured securedType = null;
            FlowType flowType = null;

            if (isFormMenuItem(mi)) {
                FormType formType = FormsService.getFormType(app, securedId);
                if (formType != null) {
                    p = formType;
                    securedType = formType;
                }
            }
            else if (isFlowMenuItem(mi)) {
                flowType = FormsService.getFlowType(app, securedId);
                if (flowType != null) {
                    p = flowType;
                    securedType = flowType;
                }
            }

            if (p != null) {
                // Only the first activity of a flow is checked. A fixed user or dynamic role must
                // match the subject, and a non-empty role list needs at least one role held by the
                // subject. Values starting with "{" are not checked.
                if (flowType!=null){

                    List<ActivityType> activities = flowType.getActivityTypes();
                    if (activities!=null && activities.size()>0){
                        ActivityType a = activities.get(0);
                        if (a.getUser()!=null && a.getUser().length()>0 && !a.getUser().startsWith("{")){
                            if (subject==null || !subject.isIdEquivalent(a.getUser()))
                                return false;
                        }
                        if (a.getDynamicRole()!=null && a.getDynamicRole().length()>0 && !a.getDynamicRole().startsWith("{")){
                            if (subject==null || subject.getRoles()==null || !subject.getRoles().contains(a.getDynamicRole()))
                                return false;
                        }
                        if (a.getRole()!=null && a.getRole().size()>0){
                            boolean foundMatch=false;
                            for (String r : a.getRole()){
                                if (subject!=null && subject.getRoles()!=null && subject.getRoles().contains(r)){
                                    foundMatch=true;
                                    break;
                                }
                            }
                            if (!foundMatch){
                                return false;
                            }
                        }
                    }
                }

                // A public item needs no permission, but tenant scope also requires a
                // non-anonymous subject from the same tenant.
                if (p.isPublic()) {
                    if(p.getScope().equals(PublicScope.TENANT_LITERAL)){
                        if(subject == null || subject.isAnonymous() || !t.getId().equals(subject.getTenantId()))
                            return false;
                    }
                    return true;
                }
                else if (!AuthUtil.isSame(currentUser, u)) {
                    // If not public private to owner then need to check with security service (DB) to get
                    // the permitted operations.
                    if (subject == null)
                        return false;

                    // Tenant cannot be null in this method
                    if (!t.getId().equals(subject.getTenantId()))
                        return false;

                    // With owner scope only the owner's own subject passes. Otherwise the stored
                    // operations for the subject's id and roles on this resource must grant USE.
                    if (PrivateScope.OWNER.equals(p.getPrivateScope())) {
                        if (subject.getId() == null || !subject.getId().equals(u.getId()))
                            return false;
                    }
                    // Check if we have permission to 'USE' the form/flow.
                    String resourceId = SecuredUtil.makeResourceId(t, u, app, securedType);
                    FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();

                    // DB request
                    Set<Operation> ops = ss.getOperationsForSubjectRolesAndResource(t.getId(),
                                                                                    subject.getId(),
                                                                                    subject.getRoles(), resourceId);
                    if (ops != null && SecuredUtil.hasPermission(subject, u, ops, Operation.USE)) {
                        return true;
                    }
                    else {
                        // We have authentication but not permission to submit the form or do flow.
                        return false;
                    }
                }
            }
        }

        // Also reached for private items when the current user is the owner, since the permission
        // lookup runs only when they differ.
        return true;
    }

    /**
     * Compiled from the segment expressions above and used only by getAppForMenuItem to pull ids
     * out of a link.
     */
    private static Pattern tenantPattern = Pattern.compile(TENANT_MATCH_EXPR);
    private static Pattern userPattern = Pattern.compile(USER_MATCH_EXPR);
    private static Pattern userUuidPattern = Pattern.compile(USER_UUID_MATCH_EXPR);
    private static Pattern appPattern = Pattern.compile(APP_MATCH_EXPR);

    // Finds the application a menu link points to: first among the user's own applications,
    // then among those of the tenant and user (id or uuid) named in the link.
    public static Application getAppForMenuItem(TreeNode<EObject> mi, User u) {
        // For example, "/web/tn/t1/u/abc/app/a1/formtype/f9?x=1" gives app id "a1". If the user
        // has no such app, it is looked up under tenant t1 and uuid "abc". Each id ends at the
        // next '/' after its segment.
        Application a = null;
        if (mi.getDescription() != null) {
            Matcher appMatcher = appPattern.matcher(mi.getDescription());
            if (appMatcher.find()) {
                int nextSlashPos = mi.getDescription().indexOf("/", appMatcher.end());
                String appId = mi.getDescription().substring(appMatcher.end(), nextSlashPos);
                a = u.getApplication(appId);
                if (a == null) {
                    // App doesn't exist. This could be because:
                    // - it was deleted
                    //   -> we should not show the menu item
                    // - it is in another tenant (super tenant),
                    //   -> we need to get to it so user can access the (public) form or flow.
                    Matcher tenantMatcher = tenantPattern.matcher(mi.getDescription());
                    if (tenantMatcher.find()) {
                        nextSlashPos = mi.getDescription().indexOf("/", tenantMatcher.end());
                        String tenantId = mi.getDescription().substring(tenantMatcher.end(), nextSlashPos);
                        Tenant t = UserUtil.getTenant(tenantId);

                        Matcher userMatcher = userPattern.matcher(mi.getDescription());
                        if (userMatcher.find()) {
                            nextSlashPos = mi.getDescription().indexOf("/", userMatcher.end());
                            String userId = mi.getDescription().substring(userMatcher.end(), nextSlashPos);
                            // Get the user, then app (should exist unless app was deleted)
                            User appUser = ApplicationContainer.getUsers().getUser(t, userId);
                            if (appUser != null) {
                                a = appUser.getApplication(appId);
                            }
                        }
                        else {
                            userMatcher = userUuidPattern.matcher(mi.getDescription());
                            if (userMatcher.find()) {
                                nextSlashPos = mi.getDescription().indexOf("/", userMatcher.end());
                                String uuid = mi.getDescription().substring(userMatcher.end(), nextSlashPos);
                                // Get the user, then app (should exist unless app was deleted)
                                User appUser = ApplicationContainer.getUsers().getUserByUuid(t, uuid);
                                if (appUser != null) {
                                    a = appUser.getApplication(appId);
                                }
                            }
                        }
                    }
                }
            }
        }
        return a;
    }

    /**
     * Matches the path up to the "formtype/" or "flowtype/" segment; the secured id starts where
     * this match ends.
     */
    private static Pattern aclTypeIdPattern = Pattern.compile("web/tn/[^/]*/((user)|(u))/[^/]*/app/[^/]*/(formtype|flowtype)/");
    private static Pattern requestParmBeginPattern = Pattern.compile("\\?");

    /**
     * For example, "/web/tn/t1/u/abc/app/a1/formtype/f9?x=1" gives "f9". The id ends just before
     * the first '?' in the link, so a link without a query gives null.
     */
    public static String getSecuredIdForMenuItem(TreeNode<EObject> mi) {
        String id = null;
        if (mi.getDescription() != null) {
            Matcher matcher = aclTypeIdPattern.matcher(mi.getDescription());
            // Find the path up to the '/formtype/' or '/flowtype/' segment.
            if (matcher.find()) {
                // We want the part of the URL from the 'Id' of the form or flow
                // up to the '?' that starts the request parms.
                Matcher matcher2 = requestParmBeginPattern.matcher(mi.getDescription());
                if (matcher2.find()) {
                    id = mi.getDescription().substring(matcher.end(), (matcher2.end()-1));
                }
            }
        }
        return id;
    }

    private static Pattern formPattern = Pattern.compile("web/tn/[^/]*/((user)|(u))/[^/]*/app/[^/]*/formtype/");

    /**
     * True when the link has an application form type path; the flow check below is separate, so a
     * link can match both.
     */
    public static boolean isFormMenuItem(TreeNode<EObject> mi) {
        boolean isForm = false;
        if (mi.getDescription() != null) {
            Matcher formMatcher = formPattern.matcher(mi.getDescription());
            isForm = formMatcher.find();
        }
        return isForm;
    }

    private static Pattern flowPattern = Pattern.compile("web/tn/[^/]*/((user)|(u))/[^/]*/app/[^/]*/flowtype/");

    public static boolean isFlowMenuItem(TreeNode<EObject> mi) {
        boolean isFlow = false;
        if (mi.getDescription() != null) {
            Matcher flowMatcher = flowPattern.matcher(mi.getDescription());
            isFlow = flowMatcher.find();
        }
        return isFlow;
    }

    /**
     * Looks only at top-level items. It removes headings without a link whose children were all
     * filtered out; nested empty headings and the login and logout items stay.
     */
    private static void removeEmptyAppMenuItems(TreeNode<EObject> rootMenuNode) {
        List<TreeNode<EObject>> emptyNodes = new ArrayList<TreeNode<EObject>>();
        for (TreeNode<EObject> node : rootMenuNode.getChildren()) {
            if (node.getDescription() != null && (node.getDescription().startsWith(LOGOUT_MIS) || node.getDescription().startsWith(LOGIN_MIS))) {
                // Don't remove the logout node if there are no children
                continue;
            }
            else if (node.getDescription() == null && (node.getChildren() == null || node.getChildren().size() == 0)) {
                emptyNodes.add(node);
            }
        }
        // Removal happens in a second pass so the children list is not changed while it is being
        // iterated.
        for (TreeNode<EObject> emptyNode : emptyNodes) {
            rootMenuNode.getChildren().remove(emptyNode);
        }
    }

    /**
     * True for logout, task, shared or profile, and reports links, combining the four link tests
     * below.
     */
    private static boolean isSpecialMenuItem(TreeNode<EObject> mi) {
        return   isLogoutMenu(mi.getDescription())
                     || isTaskMenu(mi.getDescription())
                     || isSharedMenu(mi.getDescription())
                     || isReportMenu(mi.getDescription());
    }

    /**
     * Only a link starting with "logout" counts; a link merely containing it does not.
     */
    private static boolean isLogoutMenu(String menuLink) {
        return menuLink != null && menuLink.startsWith(LOGOUT_MIS);
    }

    private static boolean isTaskMenu(String menuLink) {
        return menuLink != null && menuLink.contains(TASKLIST_MIS);
    }

    /**
     * Matches subject links under a tenant whose next segment is "shared" or "profile".
     */
    private static Pattern sharedPattern = Pattern.compile("/web/tn/[^/]*/subject/[^/]*/((shared)|(profile))");

    private static boolean isSharedMenu(String menuLink) {
        return menuLink != null && sharedPattern.matcher(menuLink).find();
    }

    /**
     * Matches only the "/user/" form of a reports link in tenant "d", not the "/u/" uuid form.
     */
    private static Pattern reportPattern = Pattern.compile("/web/tn/d/user/[^/]*/app/_emDIAMOTEeW7L7vv0s3PXA/formtype");

    private static boolean isReportMenu(String menuLink){
        return menuLink != null && reportPattern.matcher(menuLink).find();
    }
}

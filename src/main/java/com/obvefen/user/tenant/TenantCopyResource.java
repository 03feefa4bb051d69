/*
 * Creates a new tenant as a copy of an existing one, through an admin page and its form
 * submission. A GET with edit=true builds an embedded form URL that carries the source tenant id
 * and an optional transition flag, then hands the request to the injected page redirector. A POST
 * with edit=true parses the first multipart item as XML, reads the new tenant's fields from it and
 * calls doCopyTenant. doCopyTenant creates the tenant, copies limits, categories, roles, users,
 * designer data, spaces, static files and assets, and when transitioning moves submissions and
 * removes the moved users from the source. Both handlers need the source tenant already set as a
 * request attribute.
 */
package com.obvefen.user.tenant;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.obvefen.DelegatingSecurityManager;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ConfigurationResource;
import com.galranex.forms.web.LoadUserFilter;
import com.galranex.forms.web.Users;
import com.galranex.util.UUIDGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;

import org.apache.commons.fileupload.FileItem;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.xml.sax.InputSource;

public class TenantCopyResource extends Resource {
    private static final Logger LOG = 
        LoggerFactory.getLogger("com.obvefen.user.tenant.TenantResource");
    
    /**
     * Injected; passed to doCopyTenant, which calls isConfigOk on it only after a transition and
     * only when it is non-null.
     */
    @Autowired
    ConfigurationResource configResource;
    
    /**
     * User id that the source tenant must still have after a transition; doCopyTenant inserts it
     * with a random password if it is absent.
     */
    private static final String TEMPLATES_USER_ID = "templates";

    /**
     * Registers both handlers; the GET handler sets formUrl, backLink and, when asked,
     * transitionUsers before copyTenantPage renders the page.
     */
    public TenantCopyResource(final Redirector copyTenantPage) {
        handle("GET", new Handler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    // The source tenant is read from a request attribute keyed by the Tenant class
                    // name; it must be set before this handler runs, or the request fails.
                    Tenant t = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                    if (t == null) {
                        throw new ServletException("panic: Internal error. Cannot find tenant to copy.");
                    }

                    User globalUser = ApplicationContainer.getGlobalUser();
                    String formUrl = null;
                    String transition = request.getParameter("transition");
                    // Any value of the transition parameter, even an empty one, adds the flag: for
                    // tenant id acme this gives "(OT:acme)" without the parameter and
                    // "(OT:acme,Transition:Yes)" with it.
                    String data = transition == null? "(OT:" + t.getId() + ")" : "(OT:" + t.getId() + ",Transition:Yes)";
                    String embed = request.getParameter("embed");
                    // Action URL for the embedded form; for context "/app" and servlet path
                    // "/admin" it is "/app/admin/tn", plus "?embed=true" only when embed is
                    // exactly "true". It is encoded because it travels as a query parameter value.
                    String faurl = URLEncoder.encode(request.getContextPath() + request.getServletPath() + "/tn"  + ("true".equals(embed)?"?embed=true":""), "utf-8");
                    // The form is loaded under the global user's uuid, and _data and
                    // _formActionUrl are each encoded on their own; _formActionTarget=parent makes
                    // the embedded form submit into the enclosing page.
                    formUrl = ApplicationContainer.generateUrl(request, "/tn/d/u/" + globalUser.getUuid() + "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_xRZUIC1REd-QwucYt45VIw/embed?container=true&border=false&_data=" 
                            + URLEncoder.encode(data, "utf-8") + "&_formActionUrl=" + faurl + "&_formActionTarget=parent");
                    request.setAttribute("formUrl", formUrl);
                    // Set only when the transition parameter is present, so the page can tell a
                    // plain copy from a transition.
                    if (transition != null) {
                        request.setAttribute("transitionUsers", true);
                    }
                    request.setAttribute("backLink", "../../tn");
                    copyTenantPage.handle(path, request, response);
                } else {
                    // Any edit value other than "true" gives 404.
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });

        handle("POST", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    Tenant ot = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                    if (ot == null) {
                        throw new ServletException("panic: Internal error. Cannot find tenant to edit.");
                    }
                    // Only multipart bodies are processed; any other content type ends the request
                    // with no action.
                    if (request.getContentType().startsWith("multipart/form-data")) {
                        try {
                            List<FileItem> items = Utilities.parseRequest(request,LOG);
                            XMLContentHandler c = new XMLContentHandler();
                            SAXParser saxParser = TenantFactoryResource.SAX_PARSER_FACTORY.newSAXParser();
                            // Only the first uploaded item is read; its XML is parsed into the
                            // handler's parameter map, whose keys supply the doCopyTenant
                            // arguments u, p, t, tn, td, tu, te, tx and cf in that order.
                            InputSource xmlSource = new InputSource(items.get(0).getInputStream());
                            saxParser.parse(xmlSource, c);
                            String u = c.getParams().get("U");
                            String p = c.getParams().get("P1");
                            String t = c.getParams().get("T");
                            String tn = c.getParams().get("TN");
                            String td = c.getParams().get("TD");
                            String tu = c.getParams().get("TU");
                            String te = c.getParams().get("TE");
                            String tx = c.getParams().get("Transition");
                            String cf = c.getParams().get("CFT");
                            // The target id is checked before anything is created, so an existing
                            // tenant is never overwritten.
                            if (UserUtil.tenantExists(t)) {
                                throw new ServletException("panic: Internal error. " +
                                               "Adding tenant that already exists.");
                            }
                            doCopyTenant(request, ot, u, p, t, tn, td, tu, 
                                    te, tx, cf, configResource);
                        } catch (Exception e) {
                            // Any failure, including XML parse errors and the duplicate-tenant
                            // check, reaches the caller wrapped as a ServletException.
                            throw new ServletException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true for exactly six fixed role names; doCopyTenant skips these when creating roles,
     * so only custom roles are inserted into the new tenant. The role must not be null.
     */
    private static boolean isBuiltInRole(String role) {
        if (role.equals("obvefen.Designer") ||
            role.equals("obvefen.Editor") ||
            role.equals("obvefen.Publisher") ||
            role.equals("obvefen.ReadOnly") ||
            role.equals("obvefen.TenantAdmin") ||
            role.equals("obvefen.Administrator")) {
            return true;
        }
        return false;
    }

    /**
     * Creates tenant t by copying limits, categories, files and assets from ot. Roles, users and
     * spaces are copied only when ot uses the obvefen security manager. Only tx equal to "Yes"
     * switches on transitioning, which moves users out of ot. A non-empty cf selects
     * DelegatingSecurityManager; otherwise ot's security manager name is reused.
     */
    public static Tenant doCopyTenant(HttpServletRequest request, final Tenant ot, String u, String p, String t, String tn, String td, String tu, 
            String te, String tx, String cf, ConfigurationResource configResource) throws ServletException, IOException {
        boolean transitioning = "Yes".equals(tx);
        // The new tenant takes its homepage, wizards, HTTPS and API flags from ot. EcoreUtil.copy
        // deep-copies ot's configuration, so later edits to nt's configuration do not change ot's.
        Tenant nt = TenantFactoryResource.makeNewTenant(request, u, null, null, p, 
            t, tn, td, tu, te,
            cf != null&&cf.length()>0?DelegatingSecurityManager.class.getName():ot.getSecurityManagerName(), 
                    null, ot.getHomepage(), ot.getWizards(), 
                    ot.isHttpsRequired(), ot.isApiEnabled(), transitioning, EcoreUtil.copy(ot.getConfiguration()));
        // Limits are set after creation because makeNewTenant takes no limit arguments.
        nt.setMaxForms(ot.getMaxForms());
        nt.setMaxNamedUsers(ot.getMaxNamedUsers());
        nt.setMaxSubmissions(ot.getMaxSubmissions());
        
        // Resolved for the source tenant; it is used only to list ot's roles.
        com.obvefen.security.SecurityManager sm = 
            SecurityManagerFactory.getSecurityManager(ot);
        
        // Categories are copied separately for each kind code; each call reads ot's list and
        // writes it under nt's id.
        UserDBUtil.updateCategoriesForTenant(nt.getId(), 
            UserDBUtil.getCategoriesForTenant(ot.getId(), "FT"), 
            "FT");
        
        UserDBUtil.updateCategoriesForTenant(nt.getId(), 
            UserDBUtil.getCategoriesForTenant(ot.getId(), "CT"), 
            "CT");
        
        if (SecurityUtil.hasObvefenSecurityManager(ot)) {
            if (transitioning) {
                LOG.info("Transitioning tenant: " + t);
            }
            // Each custom role is inserted with its name passed for both arguments.
            List<String> roles = sm.getRoles(ot.getId());
            for (String role: roles) {
                if (isBuiltInRole(role)) continue;
                UserDBUtil.insertNewRole(nt.getId(), role, role);
            }
            List<UserInfo> uis = UserDBUtil.getUserInfos(ot.getId());
            for (UserInfo ui: uis) {
                // ot's admin is never copied as a user; when transitioning, internal users are
                // skipped too and stay only in ot.
                if (ui.userId.equals(ot.getAdminUserId())) continue;
                if (transitioning && LoadUserFilter.isInternalObvefenUser(ui.userId)) continue;
                //look up roles for user
                List<String> oroles = 
                    UserDBUtil.getRolesForUser(ot.getId(), ui.userId);
                // For the user whose id matches nt's admin, existing roles are updated rather than
                // a new user inserted. Administrator is removed and TenantAdmin and Designer are
                // added once each, so [Editor, Administrator] becomes [Editor, TenantAdmin,
                // Designer].
                if (ui.userId.equals(nt.getAdminUserId())) {
                    oroles.remove("obvefen.Administrator");
                    if (!oroles.contains("obvefen.TenantAdmin")) 
                        oroles.add("obvefen.TenantAdmin");
                    if (!oroles.contains("obvefen.Designer")) 
                        oroles.add("obvefen.Designer");
                    UserDBUtil.updateRolesForUser(nt.getId(), 
                        ui.userId, oroles);
                } else {
                    // Every other user gets a new row with the copied password and details,
                    // today's date and a fresh UUID.
                    UserDBUtil.insertNewUser(nt.getId(), ui.userId, 
                            ui.password,
                            ui.email, ui.firstName, 
                            ui.lastName, new Date(), 
                            null, 
                            UUIDGenerator.generateUUID(),
                            ui.taskNotification, ui.enabled, ui.reportsTo);
                    // Removed before insertion, so copied ordinary users get neither admin role in
                    // nt.
                    oroles.remove("obvefen.Administrator");
                    oroles.remove("obvefen.TenantAdmin");
                    
                    UserDBUtil.insertRolesForNewUser(nt.getId(), ui.userId, oroles);
                    
                    // Designer data is copied through an in-memory buffer: downloaded from ot,
                    // then uploaded into nt. Closing a ByteArrayOutputStream has no effect, so
                    // toByteArray still returns the full data.
                    if ( oroles.contains("obvefen.Designer")) {
                        // multi used streams
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            PersisterManager.getPersister().getDownloader().downloadUser(ot, ui.userId, baos);
                        } finally {
                            baos.close();
                        }
                        ByteArrayInputStream bais = new ByteArrayInputStream (baos.toByteArray());
                        try {
                            PersisterManager.getPersister().getUploader().uploadUser(nt, bais);
                        } finally {
                            bais.close();
                        }
                        // update designer user link
                        User user = ApplicationContainer.getUsers().getUser(nt, ui.userId);
                        String uuid = UUIDGenerator.generateRandomUUID();
                        user.setUuid(uuid);
                        PersisterManager.getPersister().save(user);
                        Users.getInstance().addDesignerUserLink(nt, uuid, user.getId());
                    }
                    // Each user's submissions and form metadata move in a single transaction, so a
                    // failure partway rolls back both moves for that user.
                    if (transitioning) {
                        // move this user's submissions and form metadata to the new tenant
                        final FormSubmissionService ss = 
                            ApplicationContainer.getFormSubmissionService();
                        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                            protected void doInTransactionWithoutResult(TransactionStatus status) {
                               ss.transitionSubmissionsForUser(ui.userId,
                                       ot.getId(), nt.getId());
                               ss.transitionFormMetadataTypeForUser(ui.userId,
                                        ot.getId(), nt.getId());
                            }
                        });
                    }
                }
            }
            // Spaces are copied for all users at once after the loop, then ot's admin spaces are
            // deleted from nt, since that admin was not copied.
            UserDBUtil.copyAllSpacesForTenant(ot.getId(), nt.getId());

            //delete the old admin's spaces in the new tenant
            UserDBUtil.deleteSpaces(ot.getAdminUserId(), nt.getId());

            // remove users here.
            if (transitioning) {
                // Deletion runs only after all copying, over the same user list; it skips only
                // internal users.
                for (UserInfo ui : uis) {
                    if (LoadUserFilter.isInternalObvefenUser(ui.userId)) {
                        continue;
                    }
                    UserDBUtil.deleteUser(ot.getId(), ui.userId, ApplicationContainer
                            .isStandalone());
                    PersisterManager.getPersister().removeUser(ot.getId(),
                            ui.userId);
                }
                // Ensures ot keeps the templates user; its password is a salted hash of a random
                // UUID.
                List<String>users = UserDBUtil.getAllUserIds(ot.getId(), "t");
                if(!users.contains(TEMPLATES_USER_ID)){
                    UserDBUtil
                        .insertNewUser(ot.getId(), TEMPLATES_USER_ID,
                                AuthenticationUtil.saltAndHash(UUIDGenerator.generateUUID(),
                                        AuthenticationUtil.generateSalt()), "no-reply@mailer.example"
                                        , null, null, new Date(), null, null, "OFF"
                                        , true, null);
                }
                // Publishes nt's id in a static field, rechecks configuration when a resource is
                // given, then asks the default tenant's security manager to update its users with
                // "d".
                UserUtil.TRANSITION_TENANT_ID = nt.getId();
                if (configResource != null) configResource.isConfigOk();
                
                SecurityManagerFactory.getSecurityManager(UserUtil.getDefaultTenant()).updateUsers("d");
            }
        }
        // copy any static files (e.g. header/footer) to new tenant
        PersisterManager.getPersister().copyStaticFiles(ot, nt);  
        // copy any assets to new tenant
        PersisterManager.getPersister().copyAssets(ot, nt);
        
        return nt;
    }
}

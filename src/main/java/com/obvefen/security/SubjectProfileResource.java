/*
 * Serves a user's profile: a GET with edit=true builds a URL to a profile form prefilled with the
 * target user's data, and a POST saves that form's submission. Both handlers read the target from
 * the request attribute "com.obvefen.security.Subject" and the caller from
 * AuthUtil.getCurrentSubject, and which fields are shown or written depends on whether the caller
 * holds obvefen.Administrator, obvefen.TenantAdmin or neither. makeRoleParam supplies the user's
 * non-admin roles in "!(...!)" form to the GET side. A POST that fails its ownership checks ends
 * in blastImOuttaHere, which drops the current subject and sends the browser to the login page.
 * The email helpers each return at once in standalone mode and otherwise send a fixed-recipient
 * message through the container.
 */
package com.obvefen.security;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DownloadPageResource;
import com.galranex.forms.web.NotPublicGuardFilter;
import com.galranex.forms.web.Users;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource whose constructor registers its only two handlers, GET and POST; it keeps no
 * per-request state, so each request works from its own attributes and parameters.
 */
public class SubjectProfileResource extends Resource {
    /**
     * Used only to warn about an unparsable MaxAttachmentSize in the POST handler.
     */
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.UserProfileResource");

    /**
     * Of the four arguments, only profileFormPage (renders the non-space GET) and
     * currentUserAttribute (names the request attribute holding the User passed to
     * blastImOuttaHere) are read by the code below.
     */
    public SubjectProfileResource(final Redirector profileFormPage,
            final String userAttribute,
            final String currentUserAttribute,
            final String obvefenUserAttribute) {

        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {

                //check to see if we are editing user or doing something else here.
                String edit = request.getParameter("edit");
                // Any value other than the exact string "true" falls through to the 404 at the end
                // of this handler.
                if ("true".equals(edit)) {

                    User globalUser = ApplicationContainer.getGlobalUser();
                    Tenant tenant = Utilities.getRequestTenant(request);
                    Subject currentSubject = AuthUtil.getCurrentSubject(request);
                    Subject userSubject = (Subject) request.getAttribute("com.obvefen.security.Subject");
                    SubjectInfo si = SecurityUtil.getSubjectInfo(userSubject);
                    // Propagates out of the handler as an IllegalStateException, so an unactivated
                    // user gets an error rather than a form.
                    if (si == null) {
                        throw new IllegalStateException("User not found. The user may not be activated. Click on Manage User to first activate.");
                    }
                    // without local user info the profile cannot be edited
                    boolean readOnly = (SecurityUtil.getUserInfo(userSubject)) == null;

                    // Set for every edit request; the role, enabled and size attributes below are
                    // added only when the caller is a tenant admin.
                    request.setAttribute("profileUserId", userSubject.getId());
                    if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                        // the POST of a tenant admin sets the roles (admin roles kept), the enabled flag
                        // and the maximum attachment size (none: the default)
                        String roleParam = makeRoleParam(tenant, userSubject.getId());
                        // Strips the two-character "!(" and "!)" markers from makeRoleParam's
                        // result, e.g. "!(Designer,Reviewer!)" becomes "Designer,Reviewer" and a
                        // user with no shown roles gives "!(!)" which becomes "".
                        request.setAttribute("profileRoles", roleParam.substring(2, roleParam.length() - 2));
                        request.setAttribute("profileEnabled", si.isEnabled());
                        // A size of zero or less means no per-user limit was stored, so no
                        // attribute is set.
                        if (si.getMaxAttachmentSize() > 0) {
                            request.setAttribute("profileMaxAttachmentSize", si.getMaxAttachmentSize());
                        }
                    }

                    String space = request.getParameter("space");
                    // Path suffix for the embedded form; in space mode the form is instead opened
                    // through query parameters and reached by a redirect further down.
                    String embedUrlComponent = "/embed?";
                    if ("true".equals(space)) {
                        embedUrlComponent = "?_method=post&embed=true&";
                    }
                    String profileFormUrl = null;
                    // Shared by all three branches below; empty when no preference is stored,
                    // otherwise the value wrapped in single quotes.
                    String taskNotificationPreference = si.getTaskNotification()!=null?",TaskNotificationPreference:\'" + si.getTaskNotification()+"\'":"";
                    // Administrator is tested before TenantAdmin, so a caller with both roles gets
                    // the administrator form with its license fields.
                    if (currentSubject.hasRole("obvefen.Administrator")) {
                        // SaaS fields, not in standalone mode
                        SaaSUserInfo sui=null;
                        if (!ApplicationContainer.isStandalone()) {
                            // For the default tenant the license row is the profile user's own;
                            // for any other tenant it is the one stored under the tenant's admin
                            // user id, so every user there shows the same plan.
                            sui= LicenseDBUtil.getSaaSUserInfo(tenant.getId(),
                                    UserUtil.getDefaultTenant().equals(tenant)?userSubject.getId():tenant.getAdminUserId());
                            if (sui != null) {
                                // default plan when none is set
                                if (sui.plan == null) sui.plan = "Trial";
                                request.setAttribute("slPlan", sui.plan);
                                // The stored edition "XML" is shown as "Professional"; any other
                                // edition is shown unchanged.
                                request.setAttribute("slEdition", "XML".equals(sui.edition)?"Professional":sui.edition);
                                // slEnd is set only when an end date is stored, after converting
                                // the database value to a Java date.
                                if (sui.endDate!= null)
                                    request.setAttribute("slEnd", DownloadPageResource.DATE_FORMAT.format(DBUtil.dbDate2JavaDate(sui.endDate)));
                            }
                        }

                        boolean checkLicense = false;
                        // Matches the condition under which the POST handler accepts license
                        // updates.
                        if (userSubject.getTenantId().equals("d") ||
                                userSubject.hasRole("obvefen.TenantAdmin")) {
                            // only the default tenant or tenant admins get the license check
                            checkLicense=true;
                        }

                        // Builds the form's _data value as "(Key:value,...)". Names are quoted
                        // with JSONObject.quote; the email is wrapped in plain double quotes.
                        // Example in standalone mode for user ann of tenant d with no size set and
                        // roles [Designer]:
                        // "(UserName:ann,MaxAttachmentSize:<default>,Enabled:true,Role:!(Designer!),Tenant:d...)"
                        // followed by the optional fields. Unlike the tenant admin branch, an
                        // unset size is filled with the application default, and CheckLicense:No
                        // is added when the license check does not apply.
                        String data = "(UserName:" + userSubject.getId() +
                                (si.getMaxAttachmentSize()>0?(",MaxAttachmentSize:" +
                                        si.getMaxAttachmentSize()):",MaxAttachmentSize:" +
                                                Utilities.getDefaultMaxAttachmentSize()) +
                                                (si.isEnabled()? ",Enabled:true":",Enabled:false") +
                                                ((sui != null && !ApplicationContainer.isStandalone())?",SaaSExpirationDate:" + sui.endDate:"") +
                                                ((sui != null && !ApplicationContainer.isStandalone())?",SaaSPlan:\'" + sui.plan + "\'":"") +
                                                ((sui != null && !ApplicationContainer.isStandalone())? ",SaaSEdition:" + sui.edition:"") +
                                                ((si.getActivationId() != null) && !ApplicationContainer.isStandalone()? ",ActivationId:" + si.getActivationId():"") +
                                                ",Role:" + makeRoleParam(tenant, userSubject.getId()) +
                                                ",Tenant:" + userSubject.getTenantId() +
                                                ((userSubject.getEmail() != null)? ",EmailAddress:\"" + userSubject.getEmail() + "\"":"") +
                                                ((sui != null && !ApplicationContainer.isStandalone())?",MaxPublicFormsFlows:" + sui.maxForms:"") +
                                                ((sui != null && !ApplicationContainer.isStandalone())?",MaxSubmissionsMonth:" + sui.maxSubmissions:"") +
                                                (!checkLicense?",CheckLicense:No":"") +
                                                ((si.getFirstName() != null)? ",FirstName:"+JSONObject.quote(si.getFirstName()):"") +
                                                ((si.getLastName() != null)? ",LastName:"+JSONObject.quote(si.getLastName()):"") +
                                                ((si.getReportsTo() != null)? ",ReportsTo:"+JSONObject.quote(si.getReportsTo()):"") +
                                                (ApplicationContainer.isEnableUserReportsTo()? ",enableReportTo:true":"") +
                                                taskNotificationPreference +
                                                ")";

                        // The form lives under tenant "d" and the global user's uuid; each branch
                        // differs only in the formtype id and its data. The data is URL-encoded as
                        // UTF-8 so its parentheses, colons and quotes arrive as one parameter
                        // value.
                        profileFormUrl = ApplicationContainer.generateUrl(request,
                                "/tn/" + "d" + "/u/" + globalUser.getUuid() +
                                "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_mSKlQA_rEd-h4KSCKTqz_w" +
                                embedUrlComponent + "container=true&_readonly=" + readOnly +
                                "&_formTz=Zulu&center=false&_data=" +
                                URLEncoder.encode(data, "utf-8"));

                    } else if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                        // Tenant admin data: no SaaS or license fields, MaxAttachmentSize only
                        // when a per-user value is stored, and no Role entry when the target
                        // belongs to tenant "d".
                        String data = "(UserName:" + userSubject.getId() + (si.getMaxAttachmentSize()>0?(",MaxAttachmentSize:" + si.getMaxAttachmentSize()):"") + (si.isEnabled()?",Enabled:true":",Enabled:false") +
                                (userSubject.getTenantId().equals("d")? "" : (",Role:" + makeRoleParam(tenant, userSubject.getId()))) +
                                ",Tenant:" + userSubject.getTenantId() + ((userSubject.getEmail() != null)? ",EmailAddress:\"" + userSubject.getEmail() + "\"":"") +
                                ((si.getFirstName() != null)? ",FirstName:"+JSONObject.quote(si.getFirstName()):"") +
                                ((si.getLastName() != null)? ",LastName:"+JSONObject.quote(si.getLastName()):"") +
                                ((si.getReportsTo() != null)? ",ReportsTo:"+JSONObject.quote(si.getReportsTo()):"") +
                                (ApplicationContainer.isEnableUserReportsTo()? ",enableReportTo:true":"") +
                                taskNotificationPreference +
                                ")";

                        profileFormUrl = ApplicationContainer.generateUrl(request,
                                "/tn/" + "d" + "/u/" + globalUser.getUuid() +
                                "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/__E5kAOaeEd2oXZVCd7Aa5w" +
                                embedUrlComponent + "container=true&_readonly=" + readOnly +
                                "&_formTz=Zulu&center=false&_data=" +
                                URLEncoder.encode(data, "utf-8"));
                    } else {
                        // Plain users get UserName and Tenant from the caller's own subject, while
                        // the email and names come from the target subject and its SubjectInfo.
                        String data = "(UserName:" + currentSubject.getId() + ",Tenant:" + currentSubject.getTenantId() +
                                ((userSubject.getEmail() != null)? ",EmailAddress:\"" + userSubject.getEmail() + "\"":"") +
                                ((si.getFirstName() != null)? ",FirstName:"+JSONObject.quote(si.getFirstName()):"") +
                                ((si.getLastName() != null)? ",LastName:"+JSONObject.quote(si.getLastName()):"") +
                                taskNotificationPreference +
                                ")";
                        profileFormUrl = ApplicationContainer.generateUrl(request,
                                "/tn/" + "d" + "/u/" + globalUser.getUuid() +
                                "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_SOgLkOZyEd2bK6Y0Z9NWNg" +
                                embedUrlComponent + "container=true&_readonly=" + readOnly +
                                "&_formTz=Zulu&center=false&_data=" +
                                URLEncoder.encode(data, "utf-8"));
                    }
                    // Passes the caller's _device parameter through to the form URL.
                    String device = request.getParameter("_device");
                    if (device != null) {
                        profileFormUrl += "&_device=" + device;
                    }

                    //need to add back url as well
                    String backUrl = request.getParameter("_backUrl");
                    if (null != backUrl && backUrl.length()>0) {
                        //need to encode url again because it is going in another parameter.
                        profileFormUrl += "&_backUrl=" + URLEncoder.encode(backUrl, "utf-8");
                        // In space mode the back URL also becomes the form's action URL, so the
                        // submitted form goes back there.
                        if ("true".equals(space))
                            profileFormUrl += "&_formActionUrl=" + URLEncoder.encode(backUrl, "utf-8");
                    }

                    // Space mode sends the browser straight to the form; otherwise profileFormPage
                    // renders the page and reads the URL from the profileFormUrl attribute.
                    if ("true".equals(space)) {
                        (new Redirector(profileFormUrl)).handle(path, request, response);
                    } else {
                        request.setAttribute("profileFormUrl", profileFormUrl);
                        profileFormPage.handle(path, request, response);
                    }
                } else {
                    // GET requests without edit=true get a bare 404 with no body.
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
                // Only used when the request is rejected, so the current user's subject can be
                // removed.
                User currentUser = (User) request.getAttribute(currentUserAttribute);
                Subject currentSubject = AuthUtil.getCurrentSubject(request);
                Subject userSubject = (Subject) request.getAttribute("com.obvefen.security.Subject");
                // Stays null unless a tenant admin submits roles or the target is itself a tenant
                // admin; null or empty decides between deleting and replacing roles after the user
                // update.
                List<String> roles = null;
                try {
                    InputStream is = null;
                    // The submitted form arrives as a multipart upload; the first file part
                    // carries the form XML and plain form fields are ignored.
                    List<FileItem> l = Utilities.parseRequest(request);
                    for (FileItem f : l) {
                        if (!f.isFormField()) {
                            is = f.getInputStream();
                            break;
                        }
                    }
                    // Thrown inside the try, so it reaches the caller wrapped in a
                    // ServletException.
                    if (is == null) {
                        throw new IllegalStateException("Profile update POST request is missing content");
                    }
                    XMLContentHandler x = Utilities.getXMLContentHandler(is);
                    // Form values are looked up by field name in the parsed XML's parameter map.
                    String userId = x.getParams().get("UserName");
                    if( userId == null || userId.length() == 0) {
                        blastImOuttaHere(currentUser, path, request, response);
                        return;
                    }

                    UserInfo ui = SecurityUtil.getUserInfo(userSubject);
                    // Allowed only when local user info exists and either the submitted UserName
                    // equals the target's id or the caller is a tenant admin. The submitted
                    // UserName, not the target id, is what the user and role updates below are
                    // keyed on.
                    if( ui == null || !( userId.equals(userSubject.getId()) || currentSubject.hasRole("obvefen.TenantAdmin") )) {
                        blastImOuttaHere(currentUser, path, request, response);
                        return;
                    }

                    String password = null;
                    String email = null;
                    String firstName = null;
                    String lastName = null;
                    String taskNotification = null;
                    String reportsTo = null;

                    // A non-empty P1 is hashed with a freshly generated salt; an empty or missing
                    // P1 keeps the stored hash, so a blank password field never changes the
                    // password.
                    String param = x.getParams().get("P1");
                    if( param != null && param.length() > 0 )
                        password = AuthenticationUtil.saltAndHash(param, AuthenticationUtil.generateSalt());
                    else password = ui.password;

                    // This and the following fields share one rule: a missing or empty value keeps
                    // the stored one, so none of them can be cleared through this form.
                    param = x.getParams().get("EmailAddress");
                    if( param != null && param.length() > 0 )
                        email = param;
                    else email = ui.email;


                    param = x.getParams().get("FirstName");
                    if( param != null && param.length() > 0 )
                        firstName = param;
                    else firstName = ui.firstName;

                    param = x.getParams().get("LastName");
                    if( param != null && param.length() > 0 )
                        lastName = param;
                    else lastName = ui.lastName;

                    param = x.getParams().get("TaskNotificationPreference");
                    if( param != null && param.length() > 0 )
                        taskNotification = param;
                    else taskNotification = ui.taskNotification;

                    param = x.getParams().get("ReportsTo");
                    if( param != null && param.length() > 0 )
                        reportsTo = param;
                    else reportsTo = ui.reportsTo;

                    // Defaults are the stored values; enabled is carried as the string "true" or
                    // null because that is what updateUser receives.
                    int maxAttachmentSize = ui.maxAttachmentSize;
                    String enabled = ui.enabled?"true":null;
                    // Remains null unless a tenant admin submits a non-empty ActivationId.
                    String activationId = null;
                    if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                        // only tenant admins may change the following fields
                        param = x.getParams().get("MaxAttachmentSize");
                        if( param != null && param.length() > 0 ) {
                            try {
                                // Caps the value at the application default when that default is
                                // positive, e.g. default 10 and submitted 50 gives 10; a default
                                // of zero or less means no cap. A non-numeric value throws before
                                // the assignment, so the stored size is kept.
                                maxAttachmentSize = Integer.valueOf(param);
                                if (Utilities.getDefaultMaxAttachmentSize() > 0) {
                                    if (Utilities.getDefaultMaxAttachmentSize() < maxAttachmentSize) {
                                        maxAttachmentSize = Utilities.getDefaultMaxAttachmentSize();
                                    }
                                }
                            } catch (Exception e) {
                                LOG.warn("Invalid MaxAttachmentSize value: " + param + ". Ignoring...");
                            }
                        } else {
                            // A missing or empty size stores -1, which the GET side treats as no
                            // per-user limit.
                            maxAttachmentSize = -1;
                        }

                        // Only a non-empty value replaces the stored flag; later anything other
                        // than "true" counts as disabled.
                        param = x.getParams().get("Enabled");
                        if( param != null && param.length() > 0 )
                            enabled = param;

                        param = x.getParams().get("ActivationId");
                        if( param != null && param.length() > 0 )
                            activationId = param;
                        // Runs whenever the field is present, so an empty ActivationId stores null
                        // and clears it, while an absent field leaves it alone; this write happens
                        // before the main user update.
                        if( param != null )
                            UserDBUtil.updateActivationId(userSubject.getTenantId(), userSubject.getId(), activationId);

                        param = x.getParams().get("Role");
                        if( param != null && param.length() > 0 ) {
                            // Roles arrive comma-separated without admin roles, because
                            // makeRoleParam hides them, so they are added back. Example for a
                            // tenant admin target: "Designer,Reviewer" becomes [Designer,
                            // Reviewer, obvefen.TenantAdmin], and Designer is not added a second
                            // time.
                            roles = new ArrayList<String>(1);
                            String rstr[]= param.split(",");
                            for (String r : rstr) roles.add(r);
                            if (userSubject.hasRole("obvefen.TenantAdmin")) {
                                // keep the tenant admin's own roles
                                roles.add("obvefen.TenantAdmin");
                                if (!roles.contains("obvefen.Designer")) roles.add("obvefen.Designer");
                            }
                            if (userSubject.hasRole("obvefen.Administrator")) {
                                roles.add("obvefen.Administrator");
                            }
                        } else {
                            // no roles given: keep only the admin roles
                            if (userSubject.hasRole("obvefen.TenantAdmin")) {
                                // With no roles submitted, a tenant admin target keeps
                                // TenantAdmin, Designer and, if held, Administrator; any other
                                // target leaves roles null, which later deletes all of its roles.
                                roles = new ArrayList<String>(2);
                                roles.add("obvefen.TenantAdmin");
                                roles.add("obvefen.Designer");
                                if (userSubject.hasRole("obvefen.Administrator")) {
                                    roles.add("obvefen.Administrator");
                                }
                            }
                        }
                        if (!ApplicationContainer.isStandalone()) {
                            // billing info
                            boolean updateLicense = true;
                            // License fields are written only for users of tenant "d" or tenant
                            // admin targets, the same set that the GET side leaves without
                            // CheckLicense:No.
                            if (!userSubject.getTenantId().equals("d") && (!userSubject.hasRole("obvefen.TenantAdmin"))) updateLicense=false;
                            if (updateLicense) {
                                param = x.getParams().get("SaaSExpirationDate");
                                String param2 = x.getParams().get("ClearTempUnexpired");
                                if( param != null && param.length() > 0 ) {
                                    // keep the existing start date
                                    SaaSUserInfo sui= LicenseDBUtil.getSaaSUserInfo(userSubject.getTenantId(), userSubject.getId());
                                    LicenseDBUtil.updateSaaSLicense(userSubject.getTenantId(), userSubject.getId(),
                                            sui.getStartDateAsDate(),
                                            DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL).parse(param),
                                            x.getParams().get("SaaSEdition"), x.getParams().get("SaaSPlan"),
                                            sui.getBillingData(), -1, -1, -1, -1,
                                            !Boolean.valueOf(param2),
                                            sui.trial);
                                }

                                // the default tenant can update max forms and max submissions
                                if ("d".equals(userSubject.getTenantId())) {
                                    param = x.getParams().get("MaxPublicFormsFlows");
                                    param2 = x.getParams().get("MaxSubmissionsMonth");
                                    // Both limits must be present; a non-numeric value throws
                                    // NumberFormatException, which becomes a ServletException
                                    // after the activation and license writes above have already
                                    // been made.
                                    if( param != null && param2 != null) {
                                        LicenseDBUtil.updateSaaSMaxFormsSubmissions(userSubject.getTenantId(), userSubject.getId(),
                                                Integer.parseInt(param), Integer.parseInt(param2));
                                    }
                                }
                            }
                            // update the license per instance License URL
                            param = x.getParams().get("LicenseFormURL");
                            if( param != null && param.length() > 0 ) {
                                // Stored only when a non-empty license form URL is submitted.
                                LicenseDBUtil.insertLicenseFormUrl(userSubject.getId(), userSubject.getTenantId(), param);
                            }
                        } // !ApplicationContainer.isStandalone()
                    }

                    // Keyed by the stored id and tenant and written with the merged values, so
                    // fields the caller may not change are rewritten with what was already stored.
                    UserDBUtil.updateUser(ui.id, ui.tenant, userId, firstName, lastName, password, email,
                            maxAttachmentSize, enabled, taskNotification, reportsTo);

                    // Non-empty roles replace the user's roles; null or empty roles delete them,
                    // but only when the caller is a tenant admin, so a plain user's save never
                    // touches roles.
                    if (roles != null && !roles.isEmpty()) {
                        UserDBUtil.updateRolesForUser(ui.tenant, userId, roles);
                        // designers also get a user record
                        if (roles.contains("obvefen.Designer")) {
                            // A Designer role also makes sure a User object exists for this tenant
                            // and user name.
                            Users.getInstance().getOrCreateUser(UserUtil.getTenant(ui.tenant), userId);
                        }
                    } else if (currentSubject.hasRole("obvefen.TenantAdmin")) {
                        UserDBUtil.deleteRolesForUser(ui.tenant, userId);
                    }

                    // update the cached user info
                    ui.password = password;
                    ui.email = email;
                    ui.firstName = firstName;
                    ui.lastName = lastName;
                    ui.taskNotification = taskNotification;
                    ui.reportsTo = reportsTo;
                    // Converts the string flag back to a boolean, so a null enabled becomes false.
                    ui.enabled = "true".equals(enabled);
                    ui.maxAttachmentSize = maxAttachmentSize;

                    Tenant t = UserUtil.getTenant(userSubject.getTenantId());
                    // Keeps the in-memory User's enabled flag in step with the database, then
                    // persists the tenant.
                    User u = ApplicationContainer.getUsers().getUser(t, userSubject.getId());
                    if (u != null) {
                        u.setEnabled(ui.enabled);
                    }
                    PersisterManager.getPersister().save(t);
                    return;
                } catch (Exception e) {
                    // Every failure, including the IllegalStateException for missing content, is
                    // rethrown as a ServletException.
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Lists the user's roles from the tenant's security manager, skipping obvefen.Administrator
     * and obvefen.TenantAdmin. The first flag puts commas only between kept roles, e.g.
     * [obvefen.TenantAdmin, Designer, Reviewer] gives "!(Designer,Reviewer!)" and no kept roles
     * give "!(!)".
     */
    private String makeRoleParam (Tenant tenant, String user) {
        List<String> roles = SecurityManagerFactory.getSecurityManager(tenant).getRolesForUser(tenant.getId(), user);

        String roleParam = "!(";
        boolean first = true;
        for (String s: roles) {
            // admin roles are not shown in the form
            if (s.equals("obvefen.Administrator") || s.equals("obvefen.TenantAdmin")) continue;
            if (!first) roleParam += ",";
            roleParam += s;
            first=false;
        }
        roleParam += "!)";
        return roleParam;
    }

    /**
     * Removes the current subject, records the requested URI as target-uri and an error message on
     * the request, then redirects to /web/login.
     */
    private void blastImOuttaHere(User currentUser, String path, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        NotPublicGuardFilter.killCurrentUserSubject(request, currentUser);
        request.setAttribute("target-uri", request.getRequestURI());
        request.setAttribute("message-error", "The requested resource is private. You must login as the owner to access it.");
        new Redirector("/web/login").handle(path, request, response);
    }

    /**
     * In standalone mode nothing is sent; otherwise a fixed HTML text goes to a fixed billing
     * recipient through the container.
     */
    protected void emailDownloadMessage(User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "Your Download Plan";
        String message = "<p>" + "Thank you for your interest in Formworks. "
        + "We have received your request to change your plan "
        + "and we will process it within 1 business day."
        + "<p>" + "You will receive a confirmation message. "
        + "If any further action is required, we will contact you.";
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }

    protected void emailProfileMessage(HttpServletRequest req, HttpServletResponse resp, User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "Profile Update";
        // The template reads actionDescription and user from the request, so both attributes must
        // be set before evaluateTemplate runs.
        req.setAttribute("actionDescription", MessageFormat.format("User {0} has updated his/her profile", new Object[] { u.getId() }));

        req.setAttribute("user", new EDocumentInfo(u, null, EcoreConfiguration.INSTANCE));
        String message = ((ApplicationContainer) getContainer()).evaluateTemplate(req, resp, "/WEB-INF/xsl/app/email/profileemail.xsl");
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }

    protected void emailSaaSChangeMessage(User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "User: " + u.getId() + " - SaaS plan change";
        // The body ends with the User's toString output after three line breaks; the following
        // helpers build their bodies the same way.
        String message = "<p>" + "User " + u.getId() + " has changed his/her SaaS plan.\n\n\n" + u.toString();
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }

    protected void emailSupportChangeMessage(User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "User: " + u.getId() + " - Support plan change";
        String message = "<p>" + "User " + u.getId() + " has changed his/her Support plan.\n\n\n" + u.toString();
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }

    protected void emailDownloadChangeMessage(User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "User: " + u.getId() + " - Download plan change";
        String message = "<p>" + "User " + u.getId() + " has changed his/her Download plan.\n\n\n" + u.toString();
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }

    protected void emailCancelMessage(User u) throws ServletException {
        if (ApplicationContainer.isStandalone()) return;
        String subject = "Cancellation";
        // Sent with the subject "Cancellation" and the same body text as
        // emailDownloadChangeMessage.
        String message = "<p>" + "User " + u.getId() + " has changed his/her Download plan.\n\n\n" + u.toString();
        ApplicationContainer container = (ApplicationContainer) getContainer();

        container.sendEmail(null, "billing@vendor.example", null, null, subject, message);
    }
}

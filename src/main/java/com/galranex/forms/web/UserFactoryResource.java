/*
 * Registers the HTTP handlers for listing users and adding a user, and supplies the static helpers
 * the add path relies on: inserting the user, and sending the activation and registration e-mails.
 * A GET either lists the tenant's users, filtered by a letter, or forwards to the add-user page
 * once the named-user limit and security-manager checks pass. A POST parses an uploaded XML
 * document into fields and chooses roles from the tenant and the AdminUser flag. It then calls
 * insertNewUser, notifies the tenant's security manager, saves the tenant list, registers designer
 * users and, for anonymous sign-ups, sends both e-mails. The shared SAX factory is set up once in
 * a static block before any request is parsed.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.SecurityManager;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;

public class UserFactoryResource extends Resource
{
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("com.obvefen.forms.web.UserFactory.Resource");
    private static final Calendar JUL_1_2007 = Calendar.getInstance();
    static
    {
        // Calendar months count from zero, so the month argument subtracts one; hours, minutes and
        // seconds are zeroed, but milliseconds keep whatever getInstance returned.
        JUL_1_2007.set(2007,7 - 1,1,0,0,0);
    }

    /**
     * One factory is shared by all requests, and each POST asks it for a new SAXParser, because a
     * SAXParser instance is not guaranteed to be thread-safe.
     */
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
    static
    {
        // uploaded XML must not resolve external entities or DTDs
        try
        {
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities",false);
            SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
        }
        catch(Exception e)
        {
            // All three setFeature calls share one try, so if the first one throws, the remaining
            // two are skipped as well, and the factory is used with whatever features were already
            // set.
            LOG.warn("Could not disable external entities for the SAX parser.",e);
        }
    }

    /**
     * listUrl is the list view; newUrl, if set, is the add form, and otherwise anonymousUrl is
     * used. A non-null anonymousUrl also turns on the security-manager restriction in the GET edit
     * path.
     */
    @SuppressWarnings("unchecked")
    public UserFactoryResource(final String listUrl,final String newUrl,final String anonymousUrl)
    {
        // GET without edit shows a page that lists the users, optionally filtered by letter.
        // GET with edit=true shows the page for adding a new user.
        handle("GET",new Handler() {
            public void handle(String path,HttpServletRequest request,HttpServletResponse response) throws
                                                                                                        ServletException,
                                                                                                        IOException
            {
                String edit = request.getParameter("edit");
                Tenant t = Utilities.getRequestTenant(request);
                if("true".equals(edit))
                {
                	// The named-user limit is checked only when the tenant uses the security
                	// manager that SecurityUtil.hasObvefenSecurityManager recognises; other
                	// managers skip this count.
                	if(SecurityUtil.hasObvefenSecurityManager(t)){
                		int numUsers = SecurityUtil.getNumUsers(t);
                		if(SecurityUtil.isMaxNamedUsersReached(t, numUsers)){
                			// When the limit is reached, the add form is never shown, and the
                			// browser goes back to the list filtered by the letter a.
                			response.sendRedirect("user?letter=a");
                			return;
                		}
                	}
                    if(anonymousUrl != null)
                    {
                    	SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
                    	// Self sign-up through anonymousUrl is refused for LDAP, container,
                    	// delegating and SAML security managers; the error text is looked up in
                    	// the localized string table by its numeric id.
                    	if(SecurityUtil.isLDAPSecurityManager(sm) || 
                    			SecurityUtil.isContainerSecurityManager(sm) || 
                    			SecurityUtil.isDelegatingSecurityManager(sm) || 
                    			(sm instanceof SAMLSecurityManager)){
                    		throw new ObvefenServletException(ObvefenStrings.get(16641));
                    	}
                    }

                    request.setAttribute("obvefen.enable.user.reports.to",ApplicationContainer.isEnableUserReportsTo());
                    String adminUser = request.getParameter("adminUser");
                    if("true".equals(adminUser))
                    {
                    	request.setAttribute("adminUser","Yes");
                    }
                    // newUrl takes precedence, so anonymousUrl is the target only when newUrl is
                    // null.
                    new Redirector(newUrl != null ? newUrl : anonymousUrl).forward().handle(
                        path,request,response);
                }
                else
                {
                	String letter = request.getParameter("letter");
                    // The letter is passed through unchanged; getUsersList hands it to the
                    // security manager, which does the filtering. It may be null or empty.
                    request.setAttribute("com.galranex.forms.user.Users",new ListIterator(getUsersList(t,letter)));
                    SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
                    // The counts and limit flags are published only for a subject-info-provider
                    // manager, so the list page must cope with these attributes being absent.
                    if(SecurityUtil.isObvefenSubjectInfoProvider(sm)) {
						request.setAttribute("obvefen.security.info.provider",true);
						int nUsers = SecurityUtil.getNumUsers(t);
						request.setAttribute("obvefen.num.users", nUsers);
						request.setAttribute("obvefen.max.users", t.getMaxNamedUsers());
						request.setAttribute("obvefen.max.users.reached", SecurityUtil.isMaxNamedUsersReached(t , nUsers));
                    }
                	if(letter != null && letter.length()>0){
						request.setAttribute("obvefen.in.letter", letter);
                	}
					request.setAttribute("tenant.admin.user",t.getAdminUserId());
					new Redirector(listUrl).forward().handle(path,request,response);
                }
            }
        });

        // POST with edit=true adds the user described by the uploaded XML.
        handle("POST",new Handler() {
            public void handle(String path,HttpServletRequest request,HttpServletResponse response) throws
                                                                                                         ServletException,
                                                                                                         IOException
            {
                String edit = request.getParameter("edit");
                // Both edit=true and a multipart body are required; any other POST gets a 404 with
                // a plain message.
                if("true".equals(edit) && request.getContentType().startsWith("multipart/form-data"))
                {
                    try
                    {
                        List<FileItem> items = Utilities.parseRequest(request,LOG);
                        XMLContentHandler c = new XMLContentHandler();
                        SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
                        // Only the first uploaded part is read, and it is taken to be the XML
                        // document describing the user.
                        org.xml.sax.InputSource xmlSource = new org.xml.sax.InputSource((items.get(0)).getInputStream());
                        saxParser.parse(xmlSource,c);

                        // The field values come from the parameter map that XMLContentHandler
                        // fills while parsing; a field missing from the upload comes back as null.
                        String u = c.getParams().get("U");
                        String p = c.getParams().get("P1");
                        String f = c.getParams().get("FN");
                        String l = c.getParams().get("LN");
                        String e = c.getParams().get("Email");
                        String r = c.getParams().get("Role");
                        String a = c.getParams().get("Anonymous");
                        String t = c.getParams().get("Tenant");
                        String rt = c.getParams().get("ReportsTo");
                        String au = c.getParams().get("AdminUser");
                        // An unknown or missing Tenant value falls back to the default tenant, not
                        // to an error.
                        Tenant tenant = UserUtil.getTenant(t);
                        if(tenant == null)
                        {
                            tenant = UserUtil.getDefaultTenant();
                        }
                        // The result is null when Role is missing or empty, so every branch below
                        // creates a list before adding to it.
                        List<String> roles = parseCommaSeparatedStringToList(r);
                        // AdminUser=Yes discards the requested roles. On the default tenant the
                        // user gets Administrator and TenantAdmin; on any other tenant, Designer
                        // and TenantAdmin.
                        if("Yes".equals(au))
                        {
                        	if(roles == null)
                        	{
                        		roles = new ArrayList<String>();
                        	}
                        	roles.clear();
                        	if(tenant.equals(UserUtil.getDefaultTenant()))
                        	{
                        		roles.add("obvefen.Administrator");
                        		roles.add("obvefen.TenantAdmin");
                        	}
                        	else
                        	{
                        		roles.add("obvefen.Designer");
                        		roles.add("obvefen.TenantAdmin");
                        	}
                        }
                        else if(tenant.equals(UserUtil.getDefaultTenant()))
                    	{
                        	if(roles == null)
                        	{
                        		roles = new ArrayList<String>();
                        	}
                        	roles.clear();
                    		roles.add("obvefen.Designer");
                    	}
                        String activationId = null;
                        // The presence of Anonymous, with any value including an empty one, marks
                        // a self sign-up that needs activation. No activation id is created
                        // otherwise.
                        if(a != null)
                        {
                            activationId = UUIDGenerator.generateUUID();
                        }
                        // The password is salted with a fresh salt and hashed before storage. For
                        // a sign-up (a != null), activationRequired is true, enabled becomes false
                        // through the shorter overload, and the tenant's anonymous roles replace
                        // the computed roles. Otherwise the user is enabled and gets the roles
                        // computed above.
                        if(!insertNewUser(tenant,u,f,l,AuthenticationUtil.saltAndHash(p,
                                                                                      AuthenticationUtil.generateSalt()),e,
                                          new Date(),a != null ? activationId : null,null,tenant.getAdminUserId(),(a !=
                                                                                                       null),a != null ?
                                                                                                             tenant.getAnonymousRoles() :
                                                                                                             roles,null,rt))
                        {
                            // A false result covers both an existing row and a caught failure
                            // inside insertNewUser; the message text does not tell them apart.
                            throw new ServletException(
                                "panic: Adding a user that already exists: " + u + "@" + tenant.getId());
                        }

                        // notify the tenant's security manager about the new user
	                     SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());

						 // The tenant list is saved only after the user row and the
						 // security-manager update, so a failure above leaves it untouched.
						 PersisterManager.getPersister().save(
                            UserUtil.getTenantList());

                        // This checks the computed roles, not the anonymous roles passed to
                        // insertNewUser. A default-tenant sign-up therefore gets a designer user
                        // here, because its roles were forced to Designer.
                        if(roles != null && roles.contains("obvefen.Designer"))
                        {
                            User user = Users.getInstance().addDesignerUser(tenant, u);
                            if(user == null){
                                throw new ServletException(
                                "panic: Internal error. Adding a user that already exists.");
                            }
                        }

                        if(a != null)
                        {
                        	if((roles == null || !roles.contains("obvefen.Designer")) && tenant.getAnonymousRoles() != null && tenant.getAnonymousRoles().contains("obvefen.Designer"))
                            {
                                User user = Users.getInstance().addDesignerUser(tenant, u);
                                if(user == null){
                                    throw new ServletException(
                                    "panic: Internal error. Adding a user that already exists.");
                                }
                            }
                            UserInfo ui = (
                                UserInfo) com.galranex.util.GenericBucketAdapter.get(
                                tenant).getValue("adminUserInfo");
                            if (ui == null) // nothing puts it in the tenant's bucket: the tenant admin's row
                                ui = UserDBUtil.getUserInfo(tenant.getId(), tenant.getAdminUserId());

                            // The activation mail goes to the new user from the tenant admin's
                            // address; the registration notice then goes to that admin, naming the
                            // new user and e-mail.
                            emailActivationMessage((ApplicationContainer) getContainer(),request,ui.email,
								tenant.getId(),u,e,activationId, null, false);
							emailRegistrationMessage((ApplicationContainer) getContainer(),
								tenant.getId(),u,e,ui.email);
                        }                                
						request.setAttribute("message","User " + u + " was successfully added.");
						// Success forwards to a message stylesheet in embedded mode, which shows
						// the message attribute set above.
						new Redirector("/WEB-INF/xsl/app/messageaction.xsl?embed=true").
							forward().handle(path,request,response);
					}
                    catch(Exception e)
                    {
                        // Every failure is wrapped in a ServletException, including those thrown
                        // inside this try, so those appear as the cause of another one.
                        throw new ServletException(e);
                    }
                }
                else
                {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND,
                                       "Only multipart/form-data allowed");
                }
            }
        });
    }

    /**
     * The security manager returns the matching user ids. Each is wrapped as a Saxon text fragment
     * with a null base URI, so the list page can iterate them as XPath values.
     */
    public static List<TextFragmentValue> getUsersList(Tenant t, String letter)
    {
        List<String> users = null;
        users = SecurityManagerFactory.getSecurityManager(t).getUsers(t.getId(),letter);

        List<TextFragmentValue> userList = new ArrayList<TextFragmentValue>();
        for(String u : users)
        {
            userList.add(new TextFragmentValue(u,null));
        }
        return userList;
    }

    /**
     * Returns null, not an empty list, for null or empty input. Empty entries are dropped, and
     * entries are not trimmed: "a,,b" gives [a, b], "a, b" gives ["a", " b"], and "," gives an
     * empty non-null list, because split drops trailing empty strings.
     */
    public static List<String> parseCommaSeparatedStringToList(String commaSeparated)
    {
        List<String> list = null;
        if(commaSeparated != null && commaSeparated.length()>0)
        {
            String[] array = commaSeparated.split(",");
            list = new ArrayList<String>(1);
            for(String entry : array)
            {
                if(entry != null && entry.length()>0)
                {
                    list.add(entry);
                }
            }
        }
        return list;
    }

    /**
     * Delegates with enabled set to the opposite of activationRequired, so an account awaiting
     * activation is stored disabled.
     */
    public static boolean insertNewUser(Tenant tenant, String userId, String firstName, String lastName,
                                        String password, String email, Date signupDate, String activationId, String optId, String tenantAdminUserId,
                                        boolean activationRequired, List<String> roles, String taskNotification, String reportsTo) throws
                                                                                                                                       ServletException
    {
        return insertNewUser(tenant, userId, firstName, lastName,
            password, email, signupDate, activationId, optId, tenantAdminUserId,
            activationRequired, roles, taskNotification, reportsTo, !activationRequired);
    }

    /**
     * With a writable security manager, this stores the user, its roles and, where it applies, a
     * license, and returns true only for a new row. With a read-only manager it writes nothing: it
     * only checks that the user already exists there with all the given roles. It throws when
     * either check fails and otherwise returns true.
     */
    public static boolean insertNewUser(Tenant tenant, String userId, String firstName, String lastName,
                                        String password, String email, Date signupDate, String activationId, String optId, String tenantAdminUserId,
                                        boolean activationRequired, List<String> roles, String taskNotification, String reportsTo,
                                        boolean enabled)
        throws ServletException
    {
        String tenantId = tenant.getId();

        SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
        if(!sm.isReadOnly())
        {
            // set the expiry for 1 month from signup.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH,1);

            try
            {
                // An existing row skips every write and falls through to the final return false.
                if(UserDBUtil.getUserInfo(tenantId,userId) == null)
                {
                    UserDBUtil.insertNewUser(tenantId,
                                             userId,
                                             password,
                                             email,
                                             firstName,
                                             lastName,
                                             signupDate,
                                             activationId,
                                             optId,
                                             taskNotification,
                                             enabled,
                                             true,
                                             reportsTo);
                    UserDBUtil.insertRolesForNewUser(tenantId,userId,roles);

                    // Licenses are inserted only for users who need no activation, and never in
                    // standalone mode.
                    if(!activationRequired)
                    {
                        // insert license information for the default tenant user or the tenant admin
                        if(!ApplicationContainer.isStandalone() && "d".equals(tenantId))
                        {
                            LicenseDBUtil.insertSaaSLicense(tenantId,
                                                            userId,
                                                            null,
                                                            null,
                                                            calendar.getTime(),
                                                            "XML",
                                                            null,
                                                            1,
                                                            0,
                                                            50,
                                                            250,
                                                            true);
                        }
                        else if(!ApplicationContainer.isStandalone() && userId.equals(tenantAdminUserId))
                        {
                            LicenseDBUtil.insertSaaSLicense(tenantId,
                                                            userId,
                                                            null,
                                                            null,
                                                            calendar.getTime(),
                                                            "FLOWS",
                                                            null,
                                                            5,
                                                            50,
                                                            50,
                                                            250,
                                                            true);

                        }
                    }
                    return true;
                }
            }
            catch(Exception ee)
            {
                // Any exception from the lookup or from any insert, not only a license one, is
                // logged and reported as false.
                LOG.error("Ouch! Internal error: Could not save user SaaS license.",ee);
                return false;
            }
        }
        else
        {
            // With a read-only manager, users are managed outside this code, so the user must
            // already be known to it; nothing is inserted.
            if (sm.getSubjectInfo(tenantId,userId) == null)
            {
                throw new ServletException("Tenant admin user "+userId+" does not exist!");
            }
            else
            {
                // This copies the list so the caller's list is not modified. Each role the user
                // already holds is removed, and anything left is missing. Example: roles
                // [Designer, TenantAdmin] against held [Designer] leaves [TenantAdmin], so the
                // method throws.
                List<String> rolesToCheck = roles != null ? new ArrayList<String>(roles) : new ArrayList<String>();
                for (String role : sm.getRolesForUser(tenantId,userId))
                {
                    rolesToCheck.remove(role);
                }
                if (rolesToCheck.size() > 0)
                {
                    throw new ServletException("Tenant admin user "+userId+" must have roles: "+roles);
                }
            }
            return true;
        }
        return false;
    }

    public static void emailRegistrationMessage(
        ApplicationContainer ac,
        String tenantId,
        String userId,
        String email,
        String toEmail) throws ServletException
    {
		String subject = "New registration";
		StringBuilder message = new StringBuilder(
			"<p>User ");
		message.append(userId+(("d".equals(tenantId))?"":"@"+tenantId));
        message.append(
			" has registered. Timestamp: ");
        message.append(new java.util.Date());
        message.append("\n\n\n");
        message.append("    &lt;person&gt;\n");
        message.append("        &lt;id&gt;");
        message.append(userId);
        message.append("&lt;/id&gt;\n");
        message.append("        &lt;address&gt;");
        message.append(email);
        message.append("&lt;/address&gt;\n");
        message.append("    &lt;/person&gt;\n");
        ApplicationContainer.sendEmail(null, toEmail, null,
            null, subject, message.toString());
	}

    /**
     * The activation link path uses /user/ for tenant "d" and /subject/ for other tenants, then
     * /activate/ and the activation id. generateUrl builds the link from the request. A fixed
     * blind-copy recipient is added only when bccObvefen is true.
     */
    public static void emailActivationMessage(ApplicationContainer ac,
        HttpServletRequest r,
		String fromEmail,
        String tenantId,
        String userId,
        String email,
        String activationId,
                                              String license,
                                              boolean bccObvefen) throws ServletException
    {
        String subject = "Activate your account";
        String message = "<p>Thank you for registering. Your username is: " +
                userId+(("d".equals(tenantId))?"":"@"+tenantId) +
                ". To activate your account, please click on the link below:" + "</p>" +
                "<a href=\"" +
                ApplicationContainer.generateUrl(r,
                   "/tn/"+tenantId+(("d".equals(tenantId))?
                       "/user/"+userId:
                       "/subject/"+userId) +
                        "/activate/" +
                        activationId) + "\">Activate my account</a>" +
                "<p>If you are unable to click the link, please copy and paste the URL into your browser's address or location.</p>" +
                "<p>After activation, please click <a href=\"http://docs.examplesoft.example/d/display/latest/Evaluating+Live+Forms\">Evaluating Examplesoft</a> for help with evaluating Live Forms.</p>" +
                "<p>When you activate, you may receive one or more e-mail messages from Examplesoft with information relevant to your use of the products/services. You will always have the option of unsubscribing.</p>";


        ApplicationContainer.sendEmail(fromEmail, email, null,
            bccObvefen ? "billing@examplesoft.example" : null, subject, message);
    }

}

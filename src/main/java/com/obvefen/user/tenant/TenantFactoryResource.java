/*
 * Serves HTTP requests on the tenant collection: GET forwards to an edit view or to a tenant
 * listing built by setTenantsAttribute, PUT reloads the tenant list, and POST with edit=true reads
 * an uploaded XML form into a parameter map and creates a tenant. The static parse helpers turn
 * that map into a Configuration in a fixed chain (security section, business calendar, HTTP
 * credentials, SharePoint connector), each taking and returning the configuration so a later step
 * can create it while it is still null. makeNewTenant then picks the security manager and writes
 * the tenant, its admin user and its roles to the database before passing the tenant to
 * UserUtil.addTenant. The SAX parser factory and the admin role list are static and shared by
 * every request.
 */
package com.obvefen.user.tenant;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.obvefen.DelegatingSecurityManager;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.BusinessCalendar;
import com.galranex.forms.user.Configuration;
import com.galranex.forms.user.Credentials;
import com.galranex.forms.user.IdentityProvider;
import com.galranex.forms.user.LDAPConfiguration;
import com.galranex.forms.user.SAMLConfiguration;
import com.galranex.forms.user.SecurityConfiguration;
import com.galranex.forms.user.ServiceProvider;
import com.galranex.forms.user.SharePointConfiguration;
import com.galranex.forms.user.TLSAuthType;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.impl.BusinessCalendarImpl;
import com.galranex.forms.user.impl.ConfigurationImpl;
import com.galranex.forms.user.impl.CredentialsImpl;
import com.galranex.forms.user.impl.IdentityProviderImpl;
import com.galranex.forms.user.impl.LDAPConfigurationImpl;
import com.galranex.forms.user.impl.SAMLConfigurationImpl;
import com.galranex.forms.user.impl.ServiceProviderImpl;
import com.galranex.forms.user.impl.SharePointConfigurationImpl;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.UserFactoryResource;
import com.galranex.forms.web.Users;
import com.galranex.util.ContentChangedAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class TenantFactoryResource extends ResourceBean {
  private static Logger LOG = LoggerFactory.getLogger(TenantFactoryResource.class.getName()); 

  /**
   * Shared by every instance and request; the static block below sets its features once, before
   * any parser is made from it.
   */
  public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

  // keep uploaded XML from resolving external entities or DTDs
  static {
    try {
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
      SAX_PARSER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAX_PARSER_FACTORY.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
      // A parser implementation that rejects a feature only produces this warning, so class
      // initialization still completes and the factory keeps its default for that feature.
      LOG.warn("Unable to disable external entities on SAX parser factory", e);
    }
  }

  /**
   * Registers one handler per HTTP method; the anonymous handlers capture listUrl (the listing
   * view) and newUrl (the edit view).
   */
  public TenantFactoryResource(final String listUrl, final String newUrl) {

    // used to list tenants
    handle("GET", new Handler() {
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        // Only the exact string "true" selects the edit view; a missing or other value falls
        // through to the listing.
        String edit = request.getParameter("edit");
        if ("true".equals(edit)) {
          new Redirector(newUrl).forward().handle(path, request, response);
        } else {
          // The attributes are set before the forward so the target view can read them within the
          // same request.
          setTenantsAttribute(request);
          request.setAttribute("default.tenant.users.transitioned", true);
          new Redirector(listUrl).forward().handle(path, request, response);
        }
      }
    });

    // used to reload tenants
    handle("PUT", new TransactedResourceHandler() {
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        UserUtil.reloadTenantList();
        // Uses a redirect rather than a forward, so the client ends on a GET of the listing and a
        // browser refresh does not repeat the reload.
        new Redirector("./tn").redirect().handle(path, request, response);
      }
    });

    // used to add tenants
    handle("POST", new TransactedResourceHandler() {
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        String edit = request.getParameter("edit");
        // Without edit=true this handler does nothing.
        if ("true".equals(edit)) {
          String contentType = request.getContentType();
          // startsWith also matches a content type carrying a boundary, e.g. "multipart/form-data;
          // boundary=x".
          if (contentType != null && contentType.startsWith("multipart/form-data")) {
            List <FileItem> items = Utilities.parseRequest(request, LOG);
            // Only the first uploaded part is parsed; parseXML runs before the try below, so its
            // RuntimeException is not turned into the 421 response.
            XMLContentHandler c = parseXML(items);
            // By their position in the makeNewTenant call: U is the admin user id, P1 the admin
            // password, T the tenant id, TN the name, TD the description, TU the maximum user
            // count, TE the ae argument and SMC the security manager choice.
            String u = c.getParams().get("U");
            String p = c.getParams().get("P1");
            String t = c.getParams().get("T");
            String tn = c.getParams().get("TN");
            String td = c.getParams().get("TD");
            String tu = c.getParams().get("TU");
            String te = c.getParams().get("TE");
            String smc = c.getParams().get("SMC");
            // The duplicate check runs before any configuration is built, so an existing id fails
            // with a ServletException and nothing is written.
            if (UserUtil.tenantExists(t)) {
              //if we get here something attempted to add an already
              //existing tenant.
              throw new ServletException("panic: Internal error. Adding tenant that already exists.");
            }
            Configuration configuration = null;
            // A missing SMC, or one that starts with none of LDAP, SAML or Azure, leaves
            // configuration null here; the later steps may still create one.
            if (smc != null) {
              if (smc.startsWith("LDAP")) {
                configuration = new ConfigurationImpl();
                configuration.setSecurity(TenantFactoryResource.parseLDAPFormSection(c.getParams()));
              } else if (smc.startsWith("SAML") || smc.startsWith("Azure")) {
                configuration = new ConfigurationImpl();
                configuration.setSecurity(TenantFactoryResource.parseSAMLFormSection(c.getParams()));
              }
			}
            // Each step receives the previous result; parseHttpCredentials always returns a
            // non-null configuration, so the SharePoint step never sees null here.
            configuration = TenantFactoryResource.parseBusinessCalendarSection(configuration, c.getParams());
            configuration = TenantFactoryResource.parseHttpCredentials(configuration, c.getParams());
            Revision <Configuration> updated = TenantFactoryResource.parseSharePointConfig(configuration, c.getParams());
            // For a new tenant only the value is used and the change flag is ignored.
            configuration = updated.value;

            Tenant tenant = null;
            try {
              // The nulls are the admin's first and last name, activation id, home page and
              // wizards; HTTPS and transition are false, and API access follows whether the
              // container is standalone.
              tenant = TenantFactoryResource.makeNewTenant(request,
                  u, null, null, p, t, tn, td, tu, te, smc, null, null, null, false, ApplicationContainer.isStandalone(), false, configuration);
              request.setAttribute("message",
                  tenant != null ? "Tenant " + t + " was successfully added."
                      : "Unable to create tenant " + t);
              new Redirector("/WEB-INF/xsl/app/messageaction.xsl?embed=true")
              .forward().handle(path, request, response);
            }
            catch (Exception e) {
              // Any failure during creation or the forward answers 421 with the exception message
              // as the body, or an empty body when the message is null.
              LOG.error("Tenant creation failed", e);
              response.setStatus(421);
              response.getWriter().write(StringUtils.defaultString(e.getMessage()));
            }
          } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                "Only multipart/form-data allowed");
          }
        }
      }

      private XMLContentHandler parseXML(List<FileItem> items) {
        // Values found in the XML are collected into the handler's parameter map, which the POST
        // handler reads by key.
        XMLContentHandler c = new XMLContentHandler();
        c.setHasComment("SMC");
        try {
          SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
          InputSource xmlSource =
              new InputSource(items.get(0).getInputStream());
          saxParser.parse(xmlSource, c);

          return c;
        } catch (Exception e) {
          // Parse and I/O errors, and an empty item list (items.get(0) throws), surface as an
          // unchecked RuntimeException.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Maps the form's choice to a security manager name for SecurityManagerFactory: null or
   * "Default" gives null, "Delegating" gives the DelegatingSecurityManager class name, and any
   * other value, e.g. "LDAP", passes through unchanged.
   */
  public static String translateSMC(String smc) {
    if (smc == null || "Default".equals(smc)) {
      return null;
    }
    if ("Delegating".equals(smc)) {
      return DelegatingSecurityManager.class.getName();
    }
    return smc;
  }

  static LDAPConfiguration parseLDAPFormSection(Map<String, String> params) {
    // Fills a fresh LDAPConfigurationImpl; the two-argument form can also refill an existing
    // configuration in place.
    return TenantFactoryResource.parseLDAPFormSection(new LDAPConfigurationImpl(), params);
  }

  static LDAPConfiguration parseLDAPFormSection(LDAPConfiguration ldap, Map<String, String> params) {
    ldap.setUrl(params.get("URL"));
    // Boolean.valueOf is true only for "true" in any case; otherwise the TLS setting is left as it
    // was, not reset.
    if (Boolean.valueOf(params.get("TLS"))) {
      ldap.setTlsAuth(TLSAuthType.SIMPLE);
    }
    ldap.setUsername(params.get("UserId"));
    ldap.setPassword(params.get("Password"));
    // The search bases become "" rather than null when absent.
    ldap.setUsersBase(StringUtils.defaultString(params.get("UsersBase")));
    ldap.setGroupsBase(StringUtils.defaultString(params.get("GroupsBase")));
    ldap.setNotifyParticipant(Boolean.valueOf(params.get("Notify")));
    ldap.setIgnoreCase(Boolean.valueOf(params.get("IgnoreCase")));
    ldap.setAllGroupsFilter(params.get("AllGroupsFilter"));
    ldap.setAllUsersFilter(params.get("AllUsersFilter"));
    ldap.setUserIdDisplayAttribute(params.get("UserIdDisplay"));
    ldap.setGroupIdDisplayAttribute(params.get("GroupIdDisplay"));
    // Properties arrive as two comma-separated lists paired by position, e.g. Name "a,b" with
    // Value "1,2" gives a=1 and b=2; clearing first makes a refill replace the map rather than
    // merge into it.
    ldap.getProperties().clear();
    String []names = StringUtils.split(params.get("Name"), ",");
    String []values = StringUtils.split(params.get("Value"), ",");
    if (names != null) {
      for (int i=0; i < names.length; i++) {
        ldap.getProperties().put(names[i], values[i]);
      }
    }
    ldap.setUserMemberOfAttribute(params.get("UserMemberOf"));
    ldap.setGroupMemberAttribute(params.get("GroupMember"));
    ldap.setFirstNameAttribute(params.get("FirstName"));
    ldap.setLastNameAttribute(params.get("LastName"));
    ldap.setEmailAttribute(params.get("eMail"));
    ldap.setManagerAttribute(params.get("Manager"));
    // The custom attribute list is cleared and refilled, so an absent Custom value leaves it
    // empty.
    String []attrs = StringUtils.split(params.get("Custom"), ',');
    ldap.getCustomAttribute().clear();
    if (attrs != null)
      ldap.getCustomAttribute().addAll(Arrays.asList(attrs));
    return ldap;
  }
  
  static SecurityConfiguration parseSAMLFormSection(Map<String, String> params) {
    return TenantFactoryResource.parseSAMLFormSection(new SAMLConfigurationImpl(), params);
  }
  
  /**
   * Reuses the existing service provider and the first identity provider when present and creates
   * each only when missing, so a refill updates them in place; identity providers after the first
   * are untouched.
   */
  static SecurityConfiguration parseSAMLFormSection(SAMLConfiguration saml, Map<String, String> params) {
    ServiceProvider sp = saml.getServiceProvider();
    if (sp == null) {
      sp = new ServiceProviderImpl();
      saml.setServiceProvider(sp);
    }
    sp.setMetadata(params.get("SpMetadata"));
    
    IdentityProvider idp = null;
    if (saml.getIdentityProvider().isEmpty()) {
      idp = new IdentityProviderImpl();
      saml.getIdentityProvider().add(idp);
    } else {
      idp = saml.getIdentityProvider().get(0);
    }
    
    idp.setMetadata(params.get("IdpMetadata"));
    idp.setMetadataUrl(params.get("IdpMetadataURL"));
    saml.setIgnoreCase(Boolean.valueOf(params.get("IgnoreCaseParam")));
    saml.setAuthenticationOnly(Boolean.valueOf(params.get("AuthenticationOnly")));
    
    
    
    // Each setter copies one form key; a key missing from the map sets null.
    saml.setId(params.get("UserIdAttr"));
    saml.setEmail(params.get("EmailAttr"));
    saml.setFirstName(params.get("FirstNameAttr"));
    saml.setLastName(params.get("LastNameAttr"));
    saml.setManager(params.get("ManagerUserIdAttr"));
    saml.setRoles(params.get("GroupsAttr"));

    String []attrs = StringUtils.split(params.get("CustomAttrs"), ',');
    saml.getCustomAttribute().clear();
    if (attrs != null)
      saml.getCustomAttribute().addAll(Arrays.asList(attrs));

    saml.setIdpTenantId(params.get("TenantId"));
    saml.setClientId(params.get("ClientId"));
    saml.setClientSecret(params.get("ClientSecret"));
    
    return saml;
  }

  
  
  /**
   * With no Timezone and no configuration, null is returned unchanged; with an existing
   * configuration the parsed calendar, possibly null, replaces the old one.
   */
  public static Configuration parseBusinessCalendarSection(Configuration configuration, Map<String, String> params) {
    BusinessCalendar calendar = parseBusinessCalendarSection(params);
    if (calendar != null && configuration == null) {
      configuration = new ConfigurationImpl();
    }

    if (configuration != null) {
      configuration.setBusinessCalendar(calendar);
    }
    
    return configuration;
  }

  /**
   * Timezone gates the whole section: without it the result is null, and with it StartHour and
   * EndHour must be numeric or Short.valueOf throws NumberFormatException.
   */
  public static BusinessCalendar parseBusinessCalendarSection(Map<String, String> params) {
    String timezone = params.get("Timezone");
    if (timezone == null) {
      return null;
    }
    BusinessCalendar calendar = new BusinessCalendarImpl();
    calendar.setTimezone(timezone);
    calendar.setStartHour(Short.valueOf(params.get("StartHour")));
    calendar.setEndHour(Short.valueOf(params.get("EndHour")));
    // Hours per day is derived as end minus start, e.g. StartHour 9 and EndHour 17 give 8.
    calendar.setHoursPerDay((short)(calendar.getEndHour() - calendar.getStartHour()));
    calendar.getWeekendDays().clear();
    // Weekend days are space-separated tokens that must each parse as an Integer; the list is
    // cleared first so it matches the form exactly.
    String []weekendDays = StringUtils.split(params.get("WeekendDays"), " ");
    if (weekendDays != null) {
      for (String weekendDay : weekendDays) {
        calendar.getWeekendDays().add(Integer.valueOf(weekendDay));
      }
    }
    calendar.getHolidays().clear();
    // Holidays are comma-separated lexical dates parsed by DatatypeConverter.parseDate and stored
    // as Date values.
    String []holidays = StringUtils.split(params.get("Holiday"), ",");
    if (holidays != null) {
      for (String holiday : holidays) {
        calendar.getHolidays().add(DatatypeConverter.parseDate(holiday).getTime());
      }
    }
    return calendar;
  }

  /**
   * Always returns a non-null configuration and always clears the existing credentials first, so a
   * missing HttpCredentialsJson leaves none.
   */
  public static Configuration parseHttpCredentials(Configuration configuration, Map<String, String> params) {
    if (configuration == null) {
      configuration = new ConfigurationImpl();
    }

    configuration.getCredentials().clear();
    String credentialsJson = params.get("HttpCredentialsJson");
    if (credentialsJson != null) {
      try {
        JSONArray jArr = new JSONArray(credentialsJson);
        for (int i = 0; i < jArr.length(); i++) {
          JSONObject jObj = jArr.getJSONObject(i);
          // JSONObject.get throws JSONException for a missing key, so every key must be present;
          // that exception ends the loop through the catch below, keeping the credentials added
          // before it.
          String scheme = (String) jObj.get("scheme");
          String userName = (String) jObj.get("userName");
          String password = (String) jObj.get("password");
          String host = (String) jObj.get("host");
          // The port must be a JSON integer so that the value is an Integer.
          Integer port = (Integer) jObj.get("port");
          String realm = (String) jObj.get("realm");
          String domain = (String) jObj.get("domain");
          // An entry with an empty scheme or user name is skipped; the warning logs the password's
          // length, never the password.
          if (scheme == null || scheme.length() <= 0 || userName == null || userName.length() <= 0) {
            LOG.warn("Invalid/Incomplete Http Credentials detected for edit/add tenant. "
                + "Scheme: " + scheme +
                " UserName: " + userName +
                " Password Length: " + (password == null ? 0 : password.length()) +
                " Host: " + host +
                " Port: " + port +
                " Realm: " + realm +
                " Domain: " + domain);
            continue;
          }

          Credentials credentials = new CredentialsImpl();
          credentials.setScheme(scheme);
          credentials.setUserName(userName);
          credentials.setPassword(password);
          credentials.setHost(host);
          credentials.setPort(port);
          credentials.setRealm(realm);
          credentials.setDomain(domain);
          configuration.getCredentials().add(credentials);
        }
      } catch (JSONException e) {
        // the JSON holds passwords, so it is not logged
        LOG.warn("JSONException parsing Http Credentials JSON for edit/add tenant.", e);
      }
    }

    return configuration;
  }
  
  /**
   * Returns the configuration with a change flag: no SPClientId removes an existing connector
   * (changed) or does nothing (unchanged, configuration may stay null); a client id creates a
   * connector (changed) or updates the existing one in place.
   */
  public static Revision<Configuration> parseSharePointConfig(Configuration configuration, Map<String, String> params) {
    boolean changes = false;
    SharePointConfiguration oldConfig = configuration == null ? null : configuration.getSharePointConnector();
    SharePointConfiguration spc = oldConfig;
    String clientId = params.get("SPClientId");
    if (clientId == null) {
      if (oldConfig != null) {
        changes = true;
        configuration.setSharePointConnector(null);
      }
    } else {
      ContentChangedAdapter cca = null;
      if (oldConfig == null) {
        spc = new SharePointConfigurationImpl();
        changes = true;
      } else {
        // The adapter is created before the setters below run and read after them, so an existing
        // connector reports a change only if their values differ from the old ones.
        cca = new ContentChangedAdapter((EObject) spc);
      }
      spc.setConnectorURL(params.get("SPConnectorURL"));
      spc.setClientId(clientId);
      spc.setClientSecret(params.get("SPClientSecret"));
      spc.setDomain(params.get("SPDomain"));
      spc.setRealm(params.get("SPRealm"));
      // For a new connector cca is null and changes stays true.
      if (cca != null) {
        changes = cca.isContentChanged();
      }
      
      if (configuration == null) {
        configuration = new ConfigurationImpl();
      }
      configuration.setSharePointConnector(spc);
    }
    
    return new Revision<Configuration>(configuration, changes);
  }

  /**
   * Roles given to every admin user created by makeNewTenant.
   */
  private static List<String> adminRoles;

  static {
    adminRoles = new ArrayList<String>(2);
    adminRoles.add("obvefen.TenantAdmin");
    adminRoles.add("obvefen.Designer");
  }

  public static Tenant makeNewTenant(HttpServletRequest request,
      String admUserId, String admUserFN, String admUserLN, String admUserPwd,
      String tnId, String tnName, String tnDescr, String tnMaxUsers, String ae,
      String smc, String activationId, String homePage, String wizards,
      boolean httpsRequired, boolean apiEnabled, boolean transition,
      Configuration configuration) throws ServletException {
    // A null result lets SecurityManagerFactory choose the manager itself.
    smc = translateSMC(smc);

    Tenant tenant = UserFactory.eINSTANCE.createTenant();
    tenant.setId(tnId);
    tenant.setName(tnName);
    tenant.setDescription(tnDescr);
    tenant.setTransition(transition);
    try {
      // Positive values set the limit, e.g. "50" gives 50; zero or negative give -1; null,
      // non-numeric or out-of-range text such as "40000" throws and leaves the limit unset.
      short nu = Short.parseShort(tnMaxUsers);
      if (nu > 0) {
        tenant.setMaxUsers(nu);
      } else {
        tenant.setMaxUsers((short) -1);
      }
    } catch (Exception e) {
      //just leave max users limit uninitialized if user did not enter a value
    }

    tenant.setConfiguration(configuration);

    // The class name of the manager actually returned is stored, not the requested name.
    com.obvefen.security.SecurityManager sm = SecurityManagerFactory.changeSecurityManager(tenant, smc);

    tenant.setSecurityManagerName(sm.getClass().getName());
    // A delegating security manager turns API access on even when apiEnabled is false.
    tenant.setApiEnabled(apiEnabled || SecurityUtil.isDelegatingSecurityManager(sm));
    tenant.setAdminUserId(admUserId);

    // The name fallback for the description only reaches the database row; the tenant object keeps
    // the null set above.
    if (tnDescr == null) {
      tnDescr = tnName;
    }
    // A null admin id is stored as "" in the tenant row.
    UserDBUtil.insertNewTenant(tnId, tnName, tnDescr,
        admUserId == null ? "" : admUserId, tenant.getMaxUsers(), false,
        sm.getClass().getName(), homePage, wizards, httpsRequired,
        tenant.isApiEnabled(), tenant.isTransition(), tenant.getConfiguration());
    // When the security manager is the obvefen subject-info provider, the admin user is saved
    // locally with a random UUID and a designer link, and its password is stored salted and
    // hashed; otherwise the user row gets empty name, password and ae fields.
    if (SecurityUtil.isObvefenSubjectInfoProvider(sm)) {
      User user = UserFactory.eINSTANCE.createUser();
      user.setId(admUserId);
      String uuid = UUIDGenerator.generateRandomUUID();
      user.setUuid(uuid);
      user.setTransient(false);
      user.setVersion(ApplicationContainer.getObvefenVersion());

      user.setTenant(tenant);
      String optId = null;
      // An opt id is generated only when an activation id is given, and the boolean argument below
      // uses the same condition.
      if (activationId != null) {
        optId = UUIDGenerator.generateUUID();
        user.setOptId(optId);
      }
      PersisterManager.getPersister().save(user);
      Users.getInstance().addDesignerUserLink(tenant, uuid, admUserId);
      UserFactoryResource.insertNewUser(tenant, admUserId, admUserFN,
          admUserLN,
          AuthenticationUtil.saltAndHash(admUserPwd, AuthenticationUtil.generateSalt()),
          ae, new Date(), activationId, optId, tenant
          .getAdminUserId(), activationId != null, adminRoles, null, null);
    } else {
      UserFactoryResource.insertNewUser(tenant, admUserId, "", "", "", "", new Date(),
          null, null, tenant.getAdminUserId(), false, adminRoles, null, null);
    }

    // The five built-in roles are inserted only for obvefen or SAML security managers, and the
    // manager then refreshes its roles for the tenant.
    if (SecurityUtil.isObvefenSecurityManager(sm) || sm instanceof SAMLSecurityManager) {
      UserDBUtil.insertNewRole(tnId, "obvefen.TenantAdmin",
          "Tenant Administrator");
      UserDBUtil.insertNewRole(tnId, "obvefen.Designer",
          "Can login and design obvefen forms");
      UserDBUtil.insertNewRole(tnId, "obvefen.Editor",
          "Can edit forms/flows belonging to other users");
      UserDBUtil.insertNewRole(tnId, "obvefen.Publisher",
          "Can publish applications to server");
      UserDBUtil.insertNewRole(tnId, "obvefen.ReadOnly",
          "Cannot login but forms/flows can be used");
      sm.updateRoles(tnId);
    }

    // Reached only after all inserts succeed; an exception earlier means the tenant is not passed
    // to UserUtil.addTenant.
    UserUtil.addTenant(tenant);
    return tenant;
  }

  /**
   * Reads tenant rows filtered by the optional "letter" parameter, each row holding the id first
   * and the name second, then builds three lists in the same order for the listing view: ids,
   * names and security manager names.
   */
  public static void setTenantsAttribute(HttpServletRequest request) {
    List<String> tenants = new ArrayList<String>();
    List<String> tenantNs = new ArrayList<String>();
    List<String[]> tl = UserDBUtil.getAllTenants(request
        .getParameter("letter"));
    for (String[] s : tl) {
      tenants.add(s[0]);
      tenantNs.add(s[1]);
    }
    List<TextFragmentValue> tenantIds = new ArrayList<TextFragmentValue>();
    List<TextFragmentValue> tenantNames = new ArrayList<TextFragmentValue>();
    List<TextFragmentValue> tenantSecurityManagers = new ArrayList<TextFragmentValue>();
    for (String r : tenants) {
      // A tenant row with no loaded Tenant shows "NULL tenant" for both its name and its security
      // manager, and a null manager name shows as "".
      com.galranex.forms.user.Tenant t = UserUtil.getTenant(r);
      tenantIds.add(new TextFragmentValue(r, null));
      tenantNames.add(t != null ? new TextFragmentValue(t.getName(), null)
          : new TextFragmentValue("NULL tenant", null));
      tenantSecurityManagers.add(t != null ? new TextFragmentValue(
          t.getSecurityManagerName() == null ? "" : t
              .getSecurityManagerName(), null) : new TextFragmentValue(
                  "NULL tenant", null));
    }

    // The lists are wrapped as Saxon ListIterator values under fixed attribute names, which the
    // listing view reads.
    request.setAttribute("com.galranex.forms.user.Tenants", new ListIterator(
        tenantIds));
    request.setAttribute("tenantNames",
        new ListIterator(tenantNames));
    request.setAttribute("tenantSecurityManagers", new ListIterator(
        tenantSecurityManagers));

  } 

}

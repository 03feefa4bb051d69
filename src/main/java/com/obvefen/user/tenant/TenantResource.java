/*
 * Serves one tenant's endpoint. GET shows either the embedded tenant edit form or a tenant details
 * page. POST applies an XML-encoded tenant edit, and DELETE removes the tenant and redirects to
 * the tenant list. Each handler acts only when its edit or docuri parameter is the string "true",
 * and reads the target tenant from a request attribute keyed by the Tenant class name. A POST
 * first swaps or edits the security configuration in memory, then merges calendar, credential and
 * SharePoint sections, writes tenant fields, database rows and, outside standalone mode, licence
 * limits in one transaction, and finally saves the tenant through the persister.
 */
package com.obvefen.user.tenant;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.oauth.SharePointOAuth2RestTemplateFactory;
import com.obvefen.security.util.SecurityUtil;
import com.obvefen.wizards.FormWizardsResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.BusinessCalendar;
import com.galranex.forms.user.Configuration;
import com.galranex.forms.user.Credentials;
import com.galranex.forms.user.LDAPConfiguration;
import com.galranex.forms.user.SAMLConfiguration;
import com.galranex.forms.user.SecurityConfiguration;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.impl.ConfigurationImpl;
import com.galranex.forms.user.impl.LDAPConfigurationImpl;
import com.galranex.forms.user.impl.SAMLConfigurationImpl;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ContentChangedAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.SAXParser;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.xml.sax.InputSource;

/*
 * Handlers for viewing, updating and deleting tenants.
 */
public class TenantResource extends ResourceBean {

    static final Logger LOG = LoggerFactory.getLogger(TenantResource.class.getName());

    /*
     * Pattern using specified delimiters to determine the Display Name and the Email Address From a user entered From address.
     * 
     * String example >>     Tenant 1<tenant1>
     * 
     * group 1 = display name = Tenant 1
     * group 2 = email address = tenant1
     * 
     * If the user entered From string does not contain the correct delimiters to determine a display name, then the From address
     * is taken to be the email address only, group 3.
     */
    private static final Pattern FROM_EMAIL_PATTERN = Pattern.compile("([^<]*)<([^>]+)>|(.*)");

    /**
     * Only argument index 2, the tenant, appears in this pattern, so the context path and servlet
     * path that getStaticUrl passes as arguments 0 and 1 never reach the result.
     */
    public
    static final String TENANT_STATIC_URL = "/tn/{2}/static/"; //$NON-NLS-1$

    /**
     * Builds the tenant's static URL from the generated base URL, the pattern and the suffix. For
     * tenant "acme" and suffix "logo.png", "/tn/acme/static/" is appended to the base and then
     * "logo.png".
     */
    public
    static String getStaticUrl(HttpServletRequest rq, String tenant, String suffix) {
    	String baseUrl = ApplicationContainer.generateUrl(rq, "");
    	String url = baseUrl + MessageFormat.format(TENANT_STATIC_URL, rq.getContextPath(), rq.getServletPath(), tenant);
    	if(!url.endsWith("/")) {
    		url = url + '/';
    	}
    	return url + suffix; 

    }

    /**
     * Holds cached SharePoint templates by tenant id. POST drops a tenant's entry when its
     * SharePoint settings change, and DELETE drops it after the tenant is removed.
     */
    @Autowired
    SharePointOAuth2RestTemplateFactory restTemplateFactory;

    /**
     * Registers one handler per HTTP method. editTenantPage renders the embedded edit form, and
     * tenantPage renders the details page from the "model-map" attribute.
     */
    public
    TenantResource(final Redirector editTenantPage, final Redirector tenantPage) {
        handle("GET", new Handler() { //$NON-NLS-1$
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                // edit is tested before docuri, so a request with both flags set takes the edit
                // path.
                String edit = request.getParameter("edit"); //$NON-NLS-1$
                String docuri = request.getParameter("docuri"); //$NON-NLS-1$
         		Tenant t = (Tenant) request.getAttribute(Tenant.class.getName());
           		User globalUser = ApplicationContainer.getGlobalUser();
				if("true".equals(edit)) { //$NON-NLS-1$
                    if(t == null) {
                        throw new ServletException("panic: Internal error. Cannot find tenant to edit."); //$NON-NLS-1$
                    }
                 	// For tenant id "acme" the form data is "(T:acme)", sent URL-encoded as
                 	// "%28T%3Aacme%29".
                 	String data = "(T:" + t.getId() + ")";
    				String formUrl = ApplicationContainer.generateUrl(request, "/tn/d/u/" + globalUser.getUuid() + 
    								 "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_ytx4UAuAEd-zW6oO2tC_MQ?_method=POST&embed=true&_data=" +
    								  URLEncoder.encode(data ,"utf-8"));
            		request.setAttribute("formUrl", formUrl); //$NON-NLS-1$
            		// The administrator role is checked first, so a subject with both roles gets
            		// "../tn". A subject with neither role gets no back-link attributes.
            		Subject subject = AuthUtil.getCurrentSubject(request);
                    if(subject.hasRole("obvefen.Administrator")) {
                		request.setAttribute("backLink", "../tn");
                    } else if(subject.hasRole("obvefen.TenantAdmin")) {
                    	String backlink = ApplicationContainer.generateUrl(request, "/tn/"+t.getId()+"/manage");
                		request.setAttribute("backLink", backlink);
            			request.setAttribute("backLinkText", "Back to Manage Tenant");
                    } 
                    editTenantPage.handle(path, request, response);
                } else 
                if("true".equals(docuri)) { //$NON-NLS-1$
                    // The details page reads everything from this map, which is built fresh on
                    // every request.
                    Map<String, Object> model = new HashMap<String, Object>();
                    model.put("tenant", t); //$NON-NLS-1$ 
                    if(!ApplicationContainer.isStandalone()) {
                    	// The default tenant's licence record is looked up with the global user's
                    	// id, and any other tenant's with its admin user id. A missing record
                    	// aborts the page with the activation hint.
                    	SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(t.getId(), UserUtil.getDefaultTenant().equals(t) ? globalUser.getId(): t.getAdminUserId());
                    	if(sui == null) {
                          	throw new IllegalStateException("Tenant admin user not found. The user may not be activated. " + 
                          			"Click on Manage User to first activate.");
                    	}
	                    model.put("sui", sui); //$NON-NLS-1$
                    }
                    model.put("unlimitedMaxForms",LoadTenantFilter.isUnlimitedMaxForms(t));
                    if(t.getConfiguration() != null) {
                		if(t.getConfiguration().getSecurity() != null) {
                			// At most one of "ldap" or "saml" is put in the model, depending on
                			// the security configuration's runtime type. Other types add neither
                			// key.
                			if(t.getConfiguration().getSecurity() instanceof LDAPConfiguration) {
                    			model.put("ldap", (LDAPConfiguration) t.getConfiguration().getSecurity()); //$NON-NLS-1$
                			} else if(t.getConfiguration().getSecurity() instanceof SAMLConfiguration) {
                				model.put("saml", (SAMLConfiguration) t.getConfiguration().getSecurity()); //$NON-NLS-1$
                			}
                		}

                		BusinessCalendar cal = t.getConfiguration().getBusinessCalendar();
                		if(cal != null) {
	                		// Each holiday becomes an XML Schema date string via printDate, kept
	                		// in the calendar's order. The conversion goes through a Calendar in
	                		// the default time zone.
	                		List<String> holidays = new ArrayList<String>(cal.getHolidays().size());
	                		for(Date holiday: cal.getHolidays()) {
	        					Calendar calendar = Calendar.getInstance();
	    						calendar.setTime(holiday);
	                    		holidays.add(DatatypeConverter.printDate(calendar));        						
	                		}
	                		model.put("holidays", holidays); //$NON-NLS-1$
                		}
                		List<Credentials> credentials = t.getConfiguration().getCredentials();
                		if(credentials != null) {
                			model.put("credentials",credentials);
                		}
                	}
                    
                	// Both keys are seeded with empty strings so the page always finds them, even
                	// when no From address is set.
                	model.put("FromEmailAddress", ""); //$NON-NLS-1$ //$NON-NLS-2$
    				model.put("FromDisplayName", ""); //$NON-NLS-1$ //$NON-NLS-2$
                	
                	if (t.getFromEmail() != null && t.getFromEmail().trim().length() > 0) {
                		model.put("FromEmailAddress", t.getFromEmail().trim()); //$NON-NLS-1$

                		// The trimmed whole address is already stored, and it is replaced only
                		// when the delimited form matches. "Sales <a@b>" gives display name
                		// "Sales" and address "a@b". A plain "a@b" matches the third group only,
                		// so the display name stays empty.
                		Matcher m = FROM_EMAIL_PATTERN.matcher(t.getFromEmail().trim());
                		if(m.matches()) {
                			if(m.group(1) != null) {
                				model.put("FromDisplayName", m.group(1).trim()); //$NON-NLS-1$
                			}
                			if(m.group(1) != null) {
                				model.put("FromEmailAddress", m.group(2).trim()); //$NON-NLS-1$
                			}
                		}
                	}
                    request.setAttribute("model-map", model); //$NON-NLS-1$
                    tenantPage.handle(path, request, response);
                }else{
        			// Neither flag set means no page is rendered and only a 404 status is
        			// returned.
        			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
            }
        });

        handle("POST", new Handler() { //$NON-NLS-1$
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                String edit = request.getParameter("edit"); //$NON-NLS-1$
                if("true".equals(edit)){ //$NON-NLS-1$
                	Tenant t = (Tenant) request.getAttribute(Tenant.class.getName());
                	if(t == null) {
                		throw new ServletException("panic: Internal error. Cannot find tenant to edit.");
                	}
                    // Only multipart bodies are processed. Any other content type leaves the
                    // response untouched.
                    if (request.getContentType().startsWith("multipart/form-data")) { //$NON-NLS-1$
                        try {
                            @SuppressWarnings("unchecked")
                            List<FileItem> items = Utilities.parseRequest(request,LOG);

                            XMLContentHandler c = new XMLContentHandler();

                            // parse the xml source
                            SAXParser saxParser = TenantFactoryResource.SAX_PARSER_FACTORY.newSAXParser();
                            try (InputStream is = items.get(0).getInputStream()) {
                                InputSource xmlSource = new InputSource(is);
                                saxParser.parse(xmlSource, c);
                            }

                            // A key absent from the XML yields null. updateTenant maps null to a
                            // default for each field, except the licence counts parsed outside
                            // standalone mode.
                            String tn = c.getParams().get("TN"); //$NON-NLS-1$
                            String td = c.getParams().get("TD"); //$NON-NLS-1$
                            String tu = c.getParams().get("TU"); //$NON-NLS-1$
                            String tnu = c.getParams().get("TNU"); //$NON-NLS-1$
                            String tp = c.getParams().get("TP"); //$NON-NLS-1$
                            String ts = c.getParams().get("TS"); //$NON-NLS-1$
                            String tcsu = c.getParams().get("TCSU"); //$NON-NLS-1$
                            String an = c.getParams().get("Anon"); //$NON-NLS-1$
                            String api = c.getParams().get("ApiEnabled"); //$NON-NLS-1$
                            String fdis = c.getParams().get("DisableFlows"); //$NON-NLS-1$
                            String stim = c.getParams().get("SessionTimeout"); //$NON-NLS-1$
                            String tdds = c.getParams().get("TDDS"); //$NON-NLS-1$

                            // The stored From value joins display name and address. "TFE"="a@b"
                            // with "TFD"="Sales" becomes "Sales <a@b>", which the GET pattern
                            // splits back. A blank TFE keeps TFE as sent, and TFD is then ignored.
                            String fromEmailAddress = c.getParams().get("TFE"); //$NON-NLS-1$
                            if(fromEmailAddress != null && fromEmailAddress.trim().length() > 0) {
                            	fromEmailAddress = fromEmailAddress.trim();
	                            String fromDisplayName = c.getParams().get("TFD"); //$NON-NLS-1$
	                            if(fromDisplayName != null && fromDisplayName.trim().length() > 0) {
	                            	fromDisplayName = fromDisplayName.trim();
	                            	fromEmailAddress = fromDisplayName + " <" + fromEmailAddress + ">";
	                            }
                            }

                            final String tfe = fromEmailAddress;

                            String smc = c.getParams().get("SMC"); //$NON-NLS-1$

       						String oldSmc = t.getSecurityManagerName();

       						// notEqual is null-safe, so two nulls count as the same manager and
       						// take the edit-in-place branch.
       						if(ObjectUtils.notEqual(oldSmc, smc)) {
           						changeSecurityManager(t, c, smc);
       						} else {
   								if(t.getConfiguration() != null) {
   									SecurityConfiguration securityConfiguration = t.getConfiguration().getSecurity();
   									if(securityConfiguration != null) {
   										// The edits go to a copy, so the live configuration
   										// changes only when the copy differs. If updating the
   										// security manager throws, the original is put back before
   										// rethrowing.
   										SecurityConfiguration cloneConfiguration =
   	   											EcoreUtil.copy(securityConfiguration);
   	    								ContentChangedAdapter cca = new ContentChangedAdapter(cloneConfiguration);
   										update(cloneConfiguration, c.getParams());
   										if(cca.isContentChanged()) {
   											t.getConfiguration().setSecurity(cloneConfiguration);
   											try {
   		   										SecurityManagerFactory.updateSecurityManager(t);
   		   									} catch(Exception e) {
   		   										t.getConfiguration().setSecurity(securityConfiguration);
   		   										throw e;
   		   									}
   										}
   									}
   								}
       						}

                            // These sections are parsed after the security step, so they merge
                            // into whichever configuration is current, including a fresh one from
                            // changeSecurityManager.
                            t.setConfiguration(TenantFactoryResource.parseBusinessCalendarSection(t.getConfiguration(),c.getParams()));
                            t.setConfiguration(TenantFactoryResource.parseHttpCredentials(t.getConfiguration(),c.getParams()));
                            // The tenant's HTTP client reference is cleared once the credentials
                            // have been reparsed.
                            t.setHttpClient(null);

                            // Revision carries the merged configuration and a changed flag. Only a
                            // change evicts the cached SharePoint template.
                            Revision<Configuration> config = 
                            		TenantFactoryResource.parseSharePointConfig(t.getConfiguration(),c.getParams());
                            
                            t.setConfiguration(config.value);
                            if(config.changed) {
                            	restTemplateFactory.remove(t.getId());
                            }
                            final JSONObject j = new JSONObject();
                            // The wizard JSON and flag are built before the transaction opens, so
                            // a JSON failure aborts before any database write.
                            final boolean customWizards = fillInWizardsFromParams(c, j);
                            
                            // The expiration date is passed as null, so updateTenant only updates
                            // the licence counts. The security manager class name is read after
                            // any manager change above.
                            ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                               @Override
                               protected void doInTransactionWithoutResult(TransactionStatus status) {
                            	   updateTenant(t, c, tn, td, tu, tnu, tp, ts, tcsu, an, api, fdis, stim, tdds, tfe, j, 
                                           customWizards, null, 
                                           t.getConfiguration(), 
                                           SecurityManagerFactory.getSecurityManager(t).getClass().getName());
                                   }
                            });
                            // the tenants come from the persister when the program starts
                            PersisterManager.getPersister().save(t);

                            // The success text is written only after both the transaction and the
                            // persister save finish without throwing.
                            response.setContentType("text/html"); //$NON-NLS-1$
                            response.getWriter().write("Your changes have been saved");
                        } catch (Exception e) {
                            LOG.error("Tenant update failed",e); //$NON-NLS-1$
                            // Every failure in parsing, the security change, the transaction or
                            // the save ends here with status 421. A null exception message yields
                            // an empty body.
                            response.setStatus(421);
            				response.getWriter().write(StringUtils.defaultString(e.getMessage()));

                         }
                    }
                }
            }

			// Replaces the tenant's security manager with a new configuration type built from the
			// submitted params. "SAML" and "Azure" both use a SAML configuration, and "LDAP" uses
			// an LDAP one.
			private void changeSecurityManager(Tenant t, XMLContentHandler c, String smc) throws Exception {
				SecurityConfiguration securityConfig = null;
           		if("SAML".equals(smc) || 
           		   "Azure".equals(smc)) {
           			securityConfig = new SAMLConfigurationImpl();
           		} else if("LDAP".equals(smc)) {
           			securityConfig = new LDAPConfigurationImpl();
           		} else {
           			// For any other name the method returns with no change, so the tenant keeps
           			// its old manager and manager name.
           			return;
           		}
   				Configuration old = t.getConfiguration();
   				// The tenant gets a fresh configuration holding only the new security section.
   				// Calendar, credentials and SharePoint settings are merged back in afterwards by
   				// the caller.
   				Configuration config = new ConfigurationImpl();
   				t.setConfiguration(config);
   				update(securityConfig, c.getParams());
   				config.setSecurity(securityConfig);
   				// If the switch fails, the previous configuration is restored and the exception is
   				// rethrown to the handler's catch.
   				try {
   					SecurityManagerFactory.changeSecurityManager(t,smc);
   				} catch(Exception e) {
   					t.setConfiguration(old);
   					throw e;
   				}
   				// The manager name is stored only after a successful switch, so a failed switch
   				// still compares against the old name on the next POST.
   				t.setSecurityManagerName(smc);
			}

			// Each of the eight wizard keys is processed independently, without short-circuiting.
			// The result is true when at least one key is present in the params, even with an
			// empty value.
			private boolean fillInWizardsFromParams(XMLContentHandler c, final JSONObject j) throws JSONException {
				boolean customWizards = false;
		        if(fillInWizardsJSONString(j, "fa", c.getParams().get("fa"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "ea", c.getParams().get("ea"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "da", c.getParams().get("da"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "ua", c.getParams().get("ua"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "ffa", c.getParams().get("ffa"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "efa", c.getParams().get("efa"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "dfa", c.getParams().get("dfa"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
		        if(fillInWizardsJSONString(j, "ufa", c.getParams().get("ufa"))) //$NON-NLS-1$ //$NON-NLS-2$
		        	customWizards = true;
				return customWizards;
			}

			// Writes submitted values to the in-memory tenant and then the database. It runs
			// inside the POST handler's transaction, so an exception thrown here propagates out of
			// execute.
			final void updateTenant(final Tenant t, final XMLContentHandler c, final String tn, final String td, final String tu,
					final String tnu, final String tp, final String ts, final String tcsu, final String an,
					final String api, final String fdis, final String stim, final String tdds, final String tfe, final JSONObject j,
					final boolean customWizards, Date saasExpirationDate, Configuration configuration, String smc) {

				// Cached wizards are cleared first. Then the tenant stores the JSON, or null when
				// no wizard key was sent.
				FormWizardsResource.clearWizards(t);
            	t.setWizards(customWizards ? j.toString() : null);

    			// A blank name or description leaves the in-memory value unchanged.
    			if(tn != null && tn.length() > 0)
    				t.setName(tn);
    			if(td != null && td.length() > 0)
    				t.setDescription(td);

    			try {
    				// A positive short is kept. Zero, negatives, null, text and values over 32767
    				// (for example "40000") all become -1.
    				short nu = Short.parseShort(tu);
    				if(nu > 0)
    					t.setMaxUsers(nu);
    				else
    					t.setMaxUsers((short) -1);
    			}catch(Exception e){
    				t.setMaxUsers((short) -1);
    			}

    			// The CF server URL is copied as sent, including null.
    			t.setCfServerUrl(tcsu);
    			
    			if(tdds != null && tdds.length() > 0)
    				t.setDefaultDeployState(tdds);
    			else
    				t.setDefaultDeployState(null);

    			boolean anonymousSignup = false;
    			// Only the exact value "Yes" enables anonymous signup. Either way the existing
    			// anonymous roles are cleared first.
    			if(an != null && "Yes".equals(an)){
    				t.setAnonymousSignup(true);
    				t.getAnonymousRoles().clear();
    				String r = c.getParams().get("Role");
    				String roles [] = null;
    				if( r != null && r.length() > 0) {
    					// Roles are split on commas without trimming: "a,b" gives [a, b], while
    					// "a, b" gives [a, " b"].
    					roles = r.split(","); //$NON-NLS-1$
    					for(String s : roles){
    						t.getAnonymousRoles().add(s);
    					}	
    				}
    				anonymousSignup = true;
    			} else {
    				t.setAnonymousSignup(false);
    				t.getAnonymousRoles().clear();
    			}
				
				boolean apiEnabled = false;
				// Without "Yes", the API stays enabled in standalone mode or when the tenant's
				// manager is a delegating one. Otherwise it is disabled.
				if(api != null && "Yes".equals(api)) {
	    			t.setApiEnabled(true);
					apiEnabled = true;
				} else {
	    			apiEnabled = ApplicationContainer.isStandalone() || 
	    					SecurityUtil.isDelegatingSecurityManager(SecurityManagerFactory.getSecurityManager(t));
	    			t.setApiEnabled(apiEnabled);
				}

				boolean disableFlows = false;
				// Only the exact value "Yes" disables flows. Anything else, including null,
				// enables them.
				if(fdis != null && "Yes".equals(fdis)) {
	    			t.setFlowsDisabled(true);
					disableFlows = true;
				} else {
	    			t.setFlowsDisabled(false);
				}
				
				try {
    				// A positive short is kept. Zero, negatives and unparsable input all give 0.
    				short st = Short.parseShort(stim);
    				if(st > 0)
    					t.setSessionTimeout(st);
    				else
    					t.setSessionTimeout((short) 0);
    			}catch(Exception e){
    				t.setSessionTimeout((short) 0);
    			}
					
    			// A null or empty From value is stored as null rather than an empty string.
    			if(tfe != null && tfe.length() > 0){
    				t.setFromEmail(tfe);
    			} else {
    				t.setFromEmail(null);
    			}

    			// The row is written from the values set above, so the database receives the same
    			// normalised limits, flags and From address as the tenant.
    			UserDBUtil.updateTenant(t.getId(),tn,td,t.getMaxUsers(),anonymousSignup,t.getWizards(), 
    			        t.getCfServerUrl(), apiEnabled, disableFlows, t.getSessionTimeout(), t.getDefaultDeployState(), 
    			        t.getFromEmail(), configuration, smc);
				
    			// Roles are replaced wholesale: every stored row is deleted, and rows are
    			// reinserted only when signup is on.
    			UserDBUtil.deleteAnonymousRolesForTenant(t.getId());
				if(anonymousSignup) {
					List<String> anonymousRoles = new ArrayList<String>(1);
					for(Object o: t.getAnonymousRoles()) {
						anonymousRoles.add((String) o);
					}
					UserDBUtil.insertAnonymousRolesForTenant(t.getId(), anonymousRoles);
				}

                if(!ApplicationContainer.isStandalone()) {
	                // Unlike the fields above, these counts are parsed without a fallback. A
	                // missing or non-numeric value throws and aborts the transaction. The licence
	                // also receives tu parsed as an int, not the -1 fallback.
	                short maxNamedUsers = Short.parseShort(tnu);
	                short maxForms = Short.parseShort(tp);
	                int maxSubmissions = Integer.parseInt(ts);				    	    		

	        		if(saasExpirationDate == null) {
	        			LicenseDBUtil.updateSaaSMaxUsersNamedUsersFormsSubmissions(t.getId(), t.getAdminUserId(), Integer.parseInt(tu), 
	        					maxNamedUsers, maxForms, maxSubmissions);
	        		} else {
	    				// With an expiration date, the licence is rewritten from the existing
	    				// record's start date and billing data, and then its counts are updated.
	    				SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(t.getId(), t.getAdminUserId());
	
	        			LicenseDBUtil.updateSaaSLicense(t.getId(), t.getAdminUserId(), 
	        					sui.getStartDateAsDate(), saasExpirationDate,
	        					"FLOWS","Department",sui.getBillingData(),
	        					Integer.parseInt(tu), maxNamedUsers, maxForms, maxSubmissions, 
	        					false, false);	
	
	        			LicenseDBUtil.updateSaaSMaxUsersNamedUsersFormsSubmissions(t.getId(), t.getAdminUserId(), 
	        					Integer.parseInt(tu), maxNamedUsers, maxForms, maxSubmissions); 
	        		}

	        		// The tenant's limits are set only after the licence writes succeed.
	        		t.setMaxNamedUsers(maxNamedUsers);
	                t.setMaxForms(maxForms);
	                t.setMaxSubmissions(maxSubmissions);
                }
			}
                
        });

        // Runs as a transacted handler. Without edit=true, no action is taken and nothing is
        // written to the response.
        handle("DELETE", new TransactedResourceHandler() { //$NON-NLS-1$
            @Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                String edit = request.getParameter("edit"); //$NON-NLS-1$
                if("true".equals(edit)){ //$NON-NLS-1$
                    Tenant t = (Tenant) request.getAttribute(Tenant.class.getName());
                    if(t == null) {
                        throw new ServletException("panic: Internal error. Cannot find tenant to delete."); //$NON-NLS-1$
                    }
                    // The tenant is removed first, and its cached SharePoint template is dropped
                    // only after deleteTenant returns without throwing.
                    deleteTenant(t,request);
                    restTemplateFactory.remove(t.getId());
                    response.sendRedirect("../tn"); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Submissions are removed unless submission is disabled for this request.
     */
    public
    static void deleteTenant(Tenant t, HttpServletRequest request) throws IOException {
    	deleteTenant(t, !ApplicationContainer.isSubmissionDisabled(request));
    }

    public
    static void deleteTenant(Tenant t, boolean removeSubmissions) throws IOException {
		
		// The null arguments select every submission type and form metadata type of the tenant.
		if(removeSubmissions) {
	    	FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
	    	service.removeSubmissionType(t.getId(), null, null, null);
	    	service.removeFormMetadataType(t.getId(), null, null, null);
		}

    	
    	// The manager is fetched before it is removed below, because updateUsers still needs it
    	// after the tenant is gone.
    	com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);

    	if(ApplicationContainer.isStandalone()) {
    		LoadTenantFilter.invalidateTenant(t);
    	} 

    	// The tenant is removed from the in-memory registry before the manager updates its users
    	// for that tenant id.
    	UserUtil.removeTenant(t);
		sm.updateUsers(t.getId());

		// Both the stored manager class name and the manager instance are dropped, so no cached
		// manager remains for this id.
		SecurityManagerFactory.removeSecurityManagerClassName(t.getId());
		SecurityManagerFactory.removeSecurityManager(t.getId());

    	// Database rows and spaces are deleted before the persister entry, which is removed last.
    	UserDBUtil.deleteTenant(t.getId(), ApplicationContainer.isStandalone());
    	UserDBUtil.deleteSpaces(null, t.getId());
		PersisterManager.getPersister().removeTenant(t.getId());
    }

    /**
     * Stores the space-separated wizard list under wType and returns whether a value was given.
     * wType "fa" with "x y" adds {"fa":{"w":["x","y"]}}, while null adds nothing and returns
     * false.
     */
    public
    static boolean fillInWizardsJSONString(JSONObject j, String wType, String wString) throws JSONException {
        boolean customWizards = false;
        if(wString != null){
            customWizards = true;
            JSONObject obj = new JSONObject();
            j.put(wType,obj);
            JSONArray ja = new JSONArray();
            obj.put("w",ja); //$NON-NLS-1$
            // Splitting on a single space keeps empty entries, so "" gives [""] and "x  y" gives
            // ["x","","y"].
            String fas [] = wString.split(" "); //$NON-NLS-1$
            for(String s : fas) {
                ja.put(s);
            }
        }
        return customWizards;
    }
    
   	/**
   	 * Applies the submitted params to the configuration in place, using the parser for its runtime
   	 * type. Configurations of any other type are left unchanged.
   	 */
   	final void update(SecurityConfiguration old, Map<String,String> changes) {
   		if(old instanceof LDAPConfiguration) {
   			TenantFactoryResource.parseLDAPFormSection((LDAPConfiguration) old, changes);
   		} else if(old instanceof SAMLConfiguration) {
   			TenantFactoryResource.parseSAMLFormSection((SAMLConfiguration) old, changes);
   		}
    }
    
 }

/*
 * Handles a POST that either issues a temporary license or registers a new tenant from an uploaded
 * XML document. With a non-empty DL parameter it asks a license-generator client for a license
 * running from today to one month later and writes it back as JSON. Otherwise it parses the first
 * uploaded file into parameters and, inside one persister callback, creates the tenant (by copying
 * a trial tenant when TT names one, or per the Plan request parameter), sets up the designer user,
 * emails a registration notice and stores an activation date and a SaaS trial license. A second
 * callback deletes the copied trial tenant, then users are reloaded and the request logs in as the
 * designer or the LAUID user, marking the session as a trial.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.license.LicenseConstants;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.security.http.client.LicenseGeneratorClient;
import com.obvefen.spaces.SpaceFactoryResource;
import com.obvefen.user.tenant.TenantCopyResource;
import com.obvefen.user.tenant.TenantFactoryResource;
import com.obvefen.user.tenant.TenantResource;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.service.UserLoader;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.InputSource;

/**
 * Web resource that creates a new tenant, tenant admin user, designer user
 * and a trial license, and logs in the newly created designer.
 * It also hands out temporary trial licenses when the "DL" parameter is given.
 *
 */
public class RegisterResource extends ResourceBean {

    /**
     * The logger is looked up by a fixed name string rather than by this class, so logging
     * configuration must target that exact name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.RegisterResource");

    /**
     * Shared by all requests; each request builds its own parser from it and sets the entity
     * features on that parser's reader.
     */
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();


    /**
     * Immutable one-element role list given to every designer inserted by
     * createTenantAndAdminAndDesignerUsers.
     */
    private static List<String> roles =
    		Collections.singletonList("obvefen.Designer");

    /**
     * Used only when installing templates for the designer.
     */
    @Autowired
    private FormsService formsService;

	/**
	 * Passed through to the tenant copy on the trial-tenant path.
	 */
	@Autowired
	private ConfigurationResource configResource;

	/**
	 * Every path looks this user up after creating the tenant, and it is the login-as target when
	 * LAUID is missing or empty.
	 */
	private static final String DEFAULT_DESIGNER_USER_ID = "designer";
	private static final String DEFAULT_NO_DESIGNER_PWD = "<DEFAULT_DESIGNER_PASSWORD>";
	/**
	 * Written as the designer's reports-to value by both update paths.
	 */
	private static final String DEFAULT_DESIGNER_REPORTS_TO = "robin";
    /**
     * Used as both the id and the name of the space created after templates are installed.
     */
    private static final String DEFAULT_SPACE_ID = "portal";
    /**
     * Compared with the Plan request parameter; the plan picks both the setup branch and the trial
     * length (Starter 7 days, Pro 15 days, anything else one month).
     */
    private static final String STARTER_PLAN = "Starter";
    private static final String PRO_PLAN = "Pro";
    /**
     * Passed to tenant creation and also set on the returned tenant, on the Pro path only.
     */
    private static final String PRO_PLAN_WIZARDS = "{'ffa':{'w':['0','1','2','3','4']},'efa':{'w':['100','101']},'fa':{'w':['0','1','2','3','4']},'ea':{'w':['100','101']},'da':{'w':['200','201','202']},'dfa':{'w':['200','201','202']}}";

    public RegisterResource() {

        // The handler is registered in the constructor, so every instance serves POST through it.
        handle("POST", new Handler() {

            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

                try {
            	    // Any non-empty DL value takes the license path and returns before the upload
            	    // is read.
            	    final String dl = request.getParameter("DL");
            	    if (dl != null && dl.length() > 0) {
            	    	final LicenseGeneratorClient licClient = new LicenseGeneratorClient(HttpClients.createDefault(), ((ApplicationContainer) getContainer()).getSecurityLicenseUrl());
            	    	// The version and editions are folded into one int starting from zero and
            	    	// sent as its decimal string.
            	    	int editionVersion = 0;
            	    	editionVersion = LicenseConstants.addVersion(editionVersion, "DL");
            	    	editionVersion = LicenseConstants.addEdition(editionVersion, "XML");
            	    	editionVersion = LicenseConstants.addEdition(editionVersion, "FLOWS");
            	    	// The same Calendar gives both dates; adding one month clamps the day, so
            	    	// the 31st of a month ends on the last day of a shorter next month.
            	    	final Calendar today = Calendar.getInstance();
            	    	final String startDate = DateFormats.getSimpleDateFormatForFormatting(DateFormats.MMSLAS_HDD_SLAS_HYYYY_LITERAL).format(today.getTime());
            	    	today.add(Calendar.MONTH, 1);
            	    	final String endDate = DateFormats.getSimpleDateFormatForFormatting(DateFormats.MMSLAS_HDD_SLAS_HYYYY_LITERAL).format(today.getTime());

            	    	// A fresh random UUID is the first argument, so each call sends a new id;
            	    	// the remaining values are positional.
            	    	String licenseStr =
        						licClient.generateLicense(
									UUID.randomUUID().toString(),
									"Vendor",
				 					"Temporary Trial License",
				 					String.valueOf(editionVersion),
				 					startDate,
				 					endDate,
				 					"0",
				 					"0",
				 					"0",
				 					"0",
				 					"0", "7");

            	    	assert licenseStr != null;
            	    	// The response body is a single-key JSON object holding the license
            	    	// string.
            	    	final JSONObject j = new JSONObject();
            	    	j.put("license", licenseStr);
            	    	response.getWriter().print(j.toString());
            	    	return;
            	    }

    				// Only the first non-form-field item is kept; plain form fields are skipped
    				// and later file items ignored.
    				List<FileItem> items = Utilities.parseRequest(request);
    		        FileItem item = null;
    		        for (FileItem fi : items) {
    		            if (!fi.isFormField()) {
    		                item = fi;
    		                break;
    		            }
    		        }

                    // The handler collects the document's values into the map that getParams
                    // returns below.
                    final XMLContentHandler contentHandler = new XMLContentHandler();
                    final SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
                    // do not resolve external entities or DTDs in the uploaded XML
                    saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxParser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    final InputSource xmlSource = new InputSource( item.getInputStream() );
                    saxParser.parse(xmlSource, contentHandler);

                    // T is the new tenant id; it drives the existence check, creation, and the
                    // activation and license lookups.
                    final String t = (String) contentHandler.getParams().get("T");
                    // The translated SMC value is passed only to new-tenant creation, not to the
                    // copy path.
                    final String smc = TenantFactoryResource.translateSMC((String) contentHandler.getParams().get("SMC"));

                    final String trialTenantId = (String) contentHandler.getParams().get("TT");
                    // A missing or empty TT means no trial tenant; it is resolved here, outside
                    // the callbacks, so the second callback can delete it later.
                    final Tenant trialTenant = ((trialTenantId != null) && (trialTenantId.length() > 0)) ? UserUtil.getTenant(trialTenantId) : null;
                    // EM is the fallback for the admin email AE.
                    final String em = (String) contentHandler.getParams().get("EM");

                    // Everything in call() runs inside this one doInTransaction call, and its
                    // return value is cast back to the Tenant used by the rest of the handler.
                    final Tenant tenant = (Tenant) PersisterManager.getPersister().doInTransaction(
                    		new Callable<Object>() {
								public Object call() throws Exception {
		                        	// An existing id is rejected before anything is created or
		                        	// copied.
		                        	if (UserUtil.tenantExists(t)) {
		                        		throw new ServletException("panic: Internal error. Adding tenant that already exists.");
		                        	}

		            				// Defaults cascade: with T="t1" and TN and TD both empty, tn
		            				// becomes "t1" and td becomes tn, so also "t1".
		            				final String tn = check((String) contentHandler.getParams().get("TN"), t);
		            				final String td = check((String) contentHandler.getParams().get("TD"), tn );
		            				Tenant tenant = null;

		            				// AU defaults to "admin"; AP, AF and AL have no default and
		            				// may be null.
		            				final String au = check((String) contentHandler.getParams().get("AU"), "admin");
		            				final String ap = (String) contentHandler.getParams().get("AP");
		            				final String ae = check((String) contentHandler.getParams().get("AE"), em);
		            				final String af = (String) contentHandler.getParams().get("AF");
		            				final String al = (String) contentHandler.getParams().get("AL");

		            				// Plan comes from the request parameters, not the uploaded
		            				// XML, and is reused below to pick the trial length.
		            				final String plan = request.getParameter("Plan");
		            				// A trial tenant takes precedence over Plan; in that case the
		            				// plan only affects the license expiry.
		            				if (trialTenant != null) {
		            					// Copy path: the trial tenant is copied under the new id
		            					// with the given admin user, password and email.
		            					tenant = TenantCopyResource.doCopyTenant(request, trialTenant, au, ap,
								                                    t, tn, td,
								                                    "5",
								                                    ae, null,
								                                    null,
								                                    configResource);

		            					// Only a case-insensitive "true" triggers the download;
		            					// missing or other values skip it.
		            					if ("true".equalsIgnoreCase((String)contentHandler.getParams().get("UploadDefaultUsers")))
		            						uploadDefaultUsers(tenant, ap, ae);

		                            	// The copied tenant must already contain the designer
		                            	// user, since its id is read from ui.
		                            	final UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), DEFAULT_DESIGNER_USER_ID);
		                            	// Unlike updateDesignerUser, this uses another updateUser
		                            	// overload and also passes the admin password ap.
		                            	UserDBUtil.updateUser(ui.id, tenant.getId(), DEFAULT_DESIGNER_USER_ID, af, al, ap, ae, -1, "true", null, DEFAULT_DESIGNER_REPORTS_TO);
		            				}
		            				else if (STARTER_PLAN.equals(plan)) {

	                                    // Starter creates the tenant with no wizard settings.
	                                    tenant = createTenantAndAdminAndDesignerUsers(request, t, smc, tn, td, au, ae, ap, af, al, null);

	                                    if ("true".equalsIgnoreCase((String)contentHandler.getParams().get("UploadDefaultUsers")))
	            							uploadDefaultUsers(tenant, ap, ae);

		                            	final UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), DEFAULT_DESIGNER_USER_ID);
		                                updateDesignerUser(ui.id, tenant.getId(), af, al, ae);

		            					// Templates is comma-separated and not trimmed, so "a, b"
		            					// yields the ids "a" and " b".
		            					final String templatesParam = (String) contentHandler.getParams().get("Templates");
		            					if (templatesParam != null && templatesParam.length() > 0) {
		            						String[] templates = ((String) contentHandler.getParams().get("Templates")).split(",");
		            						// The designer User object comes from the container's
		            						// user registry, not from the database row read above.
		            						installTemplatesAndCreateSpace(request, tenant, ApplicationContainer.getUsers().getUser(tenant, DEFAULT_DESIGNER_USER_ID), templates);
		            					}
		                            }
		            				else if (PRO_PLAN.equals(plan)) {

	                                    // Pro passes the wizard settings at creation and sets them
	                                    // again on the returned tenant object below.
	                                    tenant = createTenantAndAdminAndDesignerUsers(request, t, smc, tn, td, au, ae, ap, af, al, PRO_PLAN_WIZARDS);

	            						tenant.setWizards(PRO_PLAN_WIZARDS);

	                                    if ("true".equalsIgnoreCase((String)contentHandler.getParams().get("UploadDefaultUsers")))
	            							uploadDefaultUsers(tenant, ap, ae);

		                            	final UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), DEFAULT_DESIGNER_USER_ID);
		                                updateDesignerUser(ui.id, tenant.getId(), af, al, ae);

		            					final String templatesParam = (String) contentHandler.getParams().get("Templates");
		            					if (templatesParam != null && templatesParam.length() > 0) {
		            						String[] templates = ((String) contentHandler.getParams().get("Templates")).split(",");
		            						installTemplatesAndCreateSpace(request, tenant, ApplicationContainer.getUsers().getUser(tenant, DEFAULT_DESIGNER_USER_ID), templates);
		            					}
		                            }
		                            else {
	                                    // Any other Plan value, including a missing one, follows
	                                    // the same steps as Starter.
	                                    tenant = createTenantAndAdminAndDesignerUsers(request, t, smc, tn, td, au, ae, ap, af, al, null);

	                                    if ("true".equalsIgnoreCase((String)contentHandler.getParams().get("UploadDefaultUsers")))
	            							uploadDefaultUsers(tenant, ap, ae);

		                            	final UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), DEFAULT_DESIGNER_USER_ID);
		                            	updateDesignerUser(ui.id, tenant.getId(), af, al, ae);

		            					final String templatesParam = (String) contentHandler.getParams().get("Templates");
		            					if (templatesParam != null && templatesParam.length() > 0) {
		            						String[] templates = ((String) contentHandler.getParams().get("Templates")).split(",");
		            						installTemplatesAndCreateSpace(request, tenant, ApplicationContainer.getUsers().getUser(tenant, DEFAULT_DESIGNER_USER_ID), templates);
		            					}
		            				}

		                            // notify billing of the new registration.

		                            emailTenantRegistrationMessage(tenant, au, ae);

		                            // save the activation date.
		                            try {
		                            	// The activation date is keyed by tenant id and admin
		                            	// user; a failure is only logged and registration goes on.
		                            	final UserInfo ui = UserDBUtil.getUserInfo(t, au);
		    	            			UserDBUtil.updateActivationDate(ui.id, t, au, new Date());
		                            }
		                            catch (final Exception ex) {
		                            	LOG.error("Ouch! Internal error: Could not update user activation date in database.", ex);
		                            }

		                            // Any failure while replacing the license or setting limits is
		                            // logged and does not stop the tenant from being returned.
		                            try {
		                            	// expire/delete all other licenses including existing trial

		                            	LicenseDBUtil.removeCustomerLicenseInfoForVersion(t, au, "SAAS");

		                            	// The tenant is fetched again by id; the limits below are
		                            	// set on this object, not on the one returned.
		                            	final Tenant userTenant = UserUtil.getTenant(t);
		                            	// The expiry is counted from now; for Pro, now plus 15
		                            	// days.
		                            	final Calendar calendar = Calendar.getInstance();

		                            	// trial period depends on the plan
		                            	if (STARTER_PLAN.equals(plan)) {
			                            	// set the trial to 7 days
			                            	calendar.add(Calendar.DATE, 7);
			                            }
		                            	else if (PRO_PLAN.equals(plan)) {
			                            	// set the trial to 15 days
			                            	calendar.add(Calendar.DATE, 15);
			                            }
		                            	else {
		                            		// set the trial to 1 month
			                            	calendar.add(Calendar.MONTH, 1);
			                            }

		                            	final Date expires = calendar.getTime();

		                            	// Inserts a FLOWS trial license with the expiry computed
		                            	// above; the numeric limits and flag are positional.
		                            	LicenseDBUtil.insertSaaSLicense(
		                            			t, au,
		                            			null,
		                            			null,
		                            			expires,
		                            			"FLOWS",
		                            			"Trial",  // don't translate
		                            			5,
		                            			50,
		                            			50,
		                            			250,
		                            			true);

		                            	userTenant.setMaxUsers((short) 500);
		                            	userTenant.setMaxNamedUsers((short) 500);
		                            	userTenant.setMaxForms((short) 500);
		                            	userTenant.setMaxSubmissions(5000);
		                            }
		                            catch (final Exception e) {
		                            	LOG.error("Ouch! Internal error: Could not save user SaaS license.", e);
		                            }

		                            // This tenant object becomes the result of the first
		                            // doInTransaction call.
		                            return tenant;
								}

								// Installs the given templates for the designer, deploys their forms and flows
								// to production and creates the default space.
								private void installTemplatesAndCreateSpace(final HttpServletRequest request,
										final Tenant tenant, User designerUser, String[] templates) {
									// Each id is looked up; ids with no matching template are
									// skipped without error.
									for (String templateId : templates) {
										Application templateApp = ApplicationFactoryResource.findTemplate(templateId);
										if (templateApp != null) {
											// The template is installed for the designer under the
											// template's own name.
											Application app = ApplicationFactoryResource.installTemplate(tenant, formsService,
													designerUser, templateApp, templateApp.getName());
											FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();

											// Every installed form type and flow type is set to
											// PRODUCTION and its metadata updated through the
											// submission service.
											for (FormTypeWrapper ftw : app.getFormTypes()) {
												ftw.getFormType().setDeployState(DeployState.PRODUCTION);
												MiscResources.updateFormTypeMetadata(tenant, app, ftw.getFormType(), ss);
											}

											for (FlowTypeWrapper ftw : app.getFlowTypes()) {
												ftw.getFlowType().setDeployState(DeployState.PRODUCTION);
												MiscResources.updateFormTypeMetadata(tenant, app, ftw.getFlowType(), ss);
											}
										}
									}

									// The space is created once after the loop, even when no
									// template id matched.
									SpaceFactoryResource.makeAndInsertSpace(request, designerUser, DEFAULT_SPACE_ID, DEFAULT_SPACE_ID);
								}

								private Tenant createTenantAndAdminAndDesignerUsers(final HttpServletRequest request, final String t,
                                        final String smc, final String tn, final String td, final String au, final String ae,
                                        final String ap, final String af, final String al, String wizards) throws ServletException {

									// Creates the tenant together with its admin user au.
									Tenant tenant = TenantFactoryResource.makeNewTenant(request, au, af, al, ap, t, tn, td,
											"5",
                                            ae, smc,
                                            null,
                                            null,
                                            wizards,
                                            false, false, false, null);

									// insert the new user

									UserFactoryResource.insertNewUser(tenant, DEFAULT_DESIGNER_USER_ID, af, al,
						            		AuthenticationUtil.saltAndHash(ap, AuthenticationUtil.generateSalt()),
						            		ae, new Date(), null,
				                            null, tenant.getAdminUserId(), false, roles, null, null);

				                    // A null result means the designer already exists, which
				                    // aborts the callback with an exception.
				                    final User user = Users.getInstance().addDesignerUser(tenant, DEFAULT_DESIGNER_USER_ID);

				                    if (user == null) {
				                        throw new ServletException("panic: Internal error. Adding a user that already exists.");
				                    }
									return tenant;
								}

								// Sets the designer's names and email, reports-to and the "true"
								// flag, passing null instead of a password.
								private void updateDesignerUser(int id, final String tenantId, final String af, final String al,
																final String ae) {
					            	UserDBUtil.updateUser(id, tenantId, DEFAULT_DESIGNER_USER_ID, af, al, null, false,
		                            					  ae, -1, "true", null, DEFAULT_DESIGNER_REPORTS_TO);
								}
							});

                    // Runs only after the first callback has returned the new tenant, so the trial
                    // tenant is deleted after its copy; with no trial tenant it does nothing.
                    PersisterManager.getPersister().doInTransaction(
                    		new Callable<Object>() {
								public Object call() throws Exception {
			                        if (trialTenant != null) {
			                        	TenantResource.deleteTenant(trialTenant, true);
									}

				 					return null;
								}
							});

                    // reload the tenant's users.

                    SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());

                    // LAUID chooses whom to log in as; missing or empty falls back to the
                    // designer.
                    final String lauid = (String)contentHandler.getParams().get("LAUID");

                    final Subject subject = LoginAsResource.doLoginAs(request, tenant, ((lauid != null) && (lauid.length() > 0))
                    												   ? lauid : DEFAULT_DESIGNER_USER_ID,
                    												  (ApplicationContainer) getContainer(), true);

                    // On a failed login the tenant stays created; the request returns without
                    // setting the session flags.
                    if (subject == null) {
	                	LOG.warn("Tenant: " + tenant.getId() + " was created but automatic login-as designer user failed.");
                    	return;
                    }

					// mark this login session as SaaS trial.

                	request.getSession().setAttribute("saas_trial", true);
                	// Both flags are set only after a successful login-as.
                	request.getSession().setAttribute("first-trial-login", true);
                }
                catch (final Exception e) {
                    // Every failure, from parsing to either callback, reaches the container as a
                    // ServletException.
                    throw new ServletException(e);
                }
            }
       });
    }

   /**
    * Loads the default tenant users from a CSV file downloaded over HTTP.
    *
    * @param newTenant new tenant object. users get loaded into this tenant.
    * @param newAdminPwd default password for the loaded users.
    * @param newTenantAdminId default email for the loaded users.
    */
   private void uploadDefaultUsers(Tenant newTenant, String newAdminPwd, String newTenantAdminId) {
	   // The users CSV always comes from one fixed address, whatever the tenant.
	   final HttpGet get = HttpClientHolder.get().httpGet("http://static.vendor.example/templates/users72.csv");
	   try {
		 	// try-with-resources closes the response whether or not the load succeeds.
		 	try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(get)) {
				int status = response.getStatusLine().getStatusCode();
				InputStream is = null;

				if (status == HttpStatus.SC_OK) {
					is = new BufferedInputStream(response.getEntity().getContent());

				// Peeks one byte to detect an empty body; reset rewinds so the loader still reads
				// from the first byte.
				is.mark(1);
				if (is.read() < 0) {
					LOG.warn("Could not load default users. Input stream is empty");
					return;
				}
				is.reset();

				// Callers pass the admin email as newTenantAdminId, so loaded users get that
				// address and the admin password.
				UserLoader.OperationResults results = UserLoader.loadUsers(is, newTenant, newAdminPwd, newTenantAdminId);
				// Loader errors are only logged; the caller is not told.
				if (results.isError()) {
					LOG.warn(results.getStatusMsg());
				}
				}
		 		else {
					LOG.warn("Could not load default users. Got HTTP Status " + status);
				}
			}
	   }
	   catch (IOException ioe) {
		   // IO failures are logged, not rethrown, so registration goes on without default users.
		   LOG.warn("Could not load default users: ", ioe);
	   }
   }

    /**
     * Returns defVal only for null or empty; a string of spaces such as " " is returned unchanged.
     */
    private String check(final String s, final String defVal) {
        if ((s == null) || (s.length() == 0)) {
            return defVal;
        }
        return s;
    }

    /**
     * Builds an HTML body whose angle brackets are escaped, so the person block appears as literal
     * tag text in the mail.
     */
    protected void emailTenantRegistrationMessage(final Tenant t, final String userId, final String email) throws ServletException {
        final String subject = "New registration";

        final StringBuilder message = new StringBuilder("<p>Tenant ");

        message.append(t.getId());
        message.append(" has registered. Timestamp: ");
        // Date.toString renders the time in the server's default time zone.
        message.append(new Date());
        message.append("\n\n\n");

        message.append("    &lt;person&gt;\n");
        message.append("        &lt;id&gt;");
        message.append(userId);
        message.append("&lt;/id&gt;\n");
        message.append("        &lt;address&gt;");
        message.append(email);
        message.append("&lt;/address&gt;\n");
        message.append("    &lt;/person&gt;\n");

	    // Sent to the billing mailbox with the first and the two middle arguments left null.
	    ApplicationContainer.sendEmail(null, "billing@vendor.example", null, null, subject, message.toString());
    }

}

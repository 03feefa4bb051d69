/*
 * Handles a POST that provisions a throwaway quick-trial tenant from an uploaded XML file and
 * signs the visitor straight into it. The handler takes the first uploaded file part and
 * SAX-parses it into a parameter map. It then picks an unused random tenant id and, in one
 * persister transaction, creates the tenant with its admin, inserts a designer user and marks that
 * designer as a trial user. Afterwards it re-reads the tenant, flags both the tenant bucket and
 * the session as quick trial, reloads the security manager's users and logs in as the designer. A
 * missing tenant or a failed login ends with status 422 and a text message.
 */
package com.galranex.forms.web;

import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.Subject;
import com.obvefen.user.tenant.TenantFactoryResource;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.xml.sax.InputSource;

/**
 * Web resource that creates a new trial tenant, tenant admin user and
 * designer user, and logs in the newly created designer.
 *
 */
public class RegisterQuickTrialResource extends Resource  {

    /**
     * Shared by every request; each request creates its own parser from this factory rather than
     * reusing one.
     */
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

    /**
     * Role list given to insertNewUser for the designer; Collections.singletonList makes it
     * immutable.
     */
    private static List<String> roles =
    		Collections.singletonList("obvefen.Designer");

    public RegisterQuickTrialResource() {

        handle("POST", new Handler() {

            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

                // Everything below runs inside this try, so any failure leaves the handler as a
                // ServletException.
                try {
    				List<FileItem> items = Utilities.parseRequest(request);
    		        FileItem item = null;
    		        // Takes the first file part and skips plain form fields; that part's stream is
    		        // the XML parsed below.
    		        for (FileItem fi : items) {
    		            if (!fi.isFormField()) {
    		                item = fi;
    		                break;
    		            }
    		        }

                    // Collects the parsed XML into the map returned by getParams; this flow reads
                    // only the EM1, FN and LN keys from it.
                    final XMLContentHandler c = new XMLContentHandler();
                    final SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
                    // do not resolve external entities or DTDs in the uploaded XML
                    saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                    saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    saxParser.getXMLReader().setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    final InputSource xmlSource = new InputSource( item.getInputStream() );
                    saxParser.parse(xmlSource, c);

                    String tId = null;
                    // Draws again whenever getTenant finds the id, so a clash with an existing
                    // tenant never reaches creation; each candidate is the fixed prefix followed
                    // by a random UUID.
                    do {
                    	tId = "zzz_" + UUIDGenerator.generateRandomUUID();
                    }
                    while (UserUtil.getTenant(tId) != null);

                    final String em = (String) c.getParams().get("EM1");
                    // Copied into a final local so the transaction callable below can capture it.
                    final String tenantId = tId;
                    final String userId = "designer";

                    String param = (String) c.getParams().get("FN");
                    // One first name feeds both users: FN of Ana makes admin and designer both
                    // Ana, while a missing or empty FN gives Admin for the admin and Designer for
                    // the designer.
                    final String afn = ((param != null) && (param.length() > 0)) ? param : "Admin";
                    final String ufn = ((param != null) && (param.length() > 0)) ? param : "Designer";

                    param = (String) c.getParams().get("LN");
                    // The last name is shared as well: a missing or empty LN gives User for both
                    // admin and designer.
                    final String aln = ((param != null) && (param.length() > 0)) ? param : "User";
                    final String uln = aln;

                	// Tenant, designer and trial flag are created in a single doInTransaction
                	// call; its returned tenant is ignored and the tenant is looked up again by id
                	// afterwards.
                	PersisterManager.getPersister().doInTransaction(
                			new Callable<Object>() {
								public Object call() throws Exception {

	            					// Argument order matches the makeNewTenant call in
	            					// RegisterResource: admin id admin, the FN/LN names, a random
	            					// UUID in the password slot, the generated id, Trial as both
	            					// name and description, and EM1 as the email.
	            					final Tenant tenant = TenantFactoryResource.makeNewTenant(request, "admin", afn, aln,
	                                        UUIDGenerator.generateRandomUUID(), tenantId,
	                                        "Trial",    // don't translate
	                                        "Trial", //subscription desc
	                                        "5", em, null, null, null, null, false, false, false, null);

	            					// insert the new user

	                                UserFactoryResource.insertNewUser(tenant, userId, ufn, uln,
	                            		UUIDGenerator.generateRandomUUID(), em, new Date(), null,
	                            		null, tenant.getAdminUserId(), false, roles, null, null);

	                                // The designer was inserted above with a random UUID in the
	                                // credential slot and the tenant's admin id; a null from
	                                // addDesignerUser means it already exists and is thrown out of
	                                // the callable.
	                                final User user = Users.getInstance().addDesignerUser(tenant, em);

	                                if (user == null) {
	                                    throw new ServletException("panic: Internal error. Adding a user that already exists.");
	                                }

	                                // Marks this designer as a trial account.
	                                user.setTrial(true);

	            					return tenant;
								}
							});

                	// Reads the tenant back by id after the transaction; a null here means
                	// creation left no findable tenant, and the client gets 422 with that id.
                	final Tenant tenant = UserUtil.getTenant(tenantId);

                	if (tenant == null) {
                        response.setStatus(422);
                        response.getWriter().println("Tenant: " + tenantId + " creation failed.");
                        return;
                	}

            	    // mark tenant as Quick Trial tenant in the tenant's bucket.

            	    final GenericBucketAdapter gba = GenericBucketAdapter.get(tenant);
            	    // Stores the creating session's id beside the flag, tying the trial tenant to
            	    // the browser session that made it.
            	    gba.setValue("saas_quick_trial", true);
            	    gba.setValue("saas_quick_trial_session_id", request.getSession().getId());

                    // reload the tenant's users.

                    SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());

                    // Runs after the security manager has reloaded the tenant's users, so the
                    // login can see the designer just created.
                    final Subject subject = LoginAsResource.doLoginAs(request, tenant, userId, (ApplicationContainer) getContainer(), true);

                    if (subject == null) {
                        response.setStatus(422);
                        response.getWriter().println("Tenant: " + tenantId + " was created but login failed.");
                        return;
                    }

    	    	    // store quick trial state in the session.
                	
                	request.getSession().setAttribute("saas_quick_trial", true);

                }
                catch (final Exception e) {
                    // Parse errors, transaction failures and the ServletExceptions thrown above
                    // all leave wrapped in a new ServletException.
                    throw new ServletException(e);
                }
            }
        });
    }

}

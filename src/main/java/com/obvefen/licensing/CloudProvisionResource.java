/*
 * Serves a tenant-license provisioning page and accepts the changes submitted from it. GET checks
 * access through CloudLicenseUtil, puts the embedded provisioning form URL, a back link and the
 * tenant's current plan or trial end date on the request, then forwards to an XSL view. POST reads
 * the uploaded XML form data, checks access, confirms the submitted tenant is the request's own
 * tenant, merges billing details into JSON and stores the license through LicenseDBUtil. POST
 * replies with a plain-text message.
 */
package com.obvefen.licensing;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DownloadPageResource;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudProvisionResource extends Resource {
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.licensing.CloudProvisionResource");
	public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
	/**
	 * One forwarder is shared by every GET on this resource and renders the attributes set below.
	 */
	final Redirector goTo = new Redirector("/WEB-INF/xsl/webapp/licOnlineProvision.xsl").forward();
	/**
	 * MessageFormat fills {0} with the tenant id, so tenant "acme" yields an embed URL ending in
	 * "(Tenant:acme)".
	 */
	public static final String SAAS_PROVISION_FORM = "/tn/obvefen.com/user/designer/app/_EGlcYNLtEeS1raCvUyACXg/formtype/_vJsY0ORdEeSaR7IdQdvdHg/embed?_data=(Tenant:{0})";
	public CloudProvisionResource() {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, 
					HttpServletResponse response) 
					throws ServletException, IOException {
				// The response is passed in, so on denial the handler just returns and writes
				// nothing more.
				if (!CloudLicenseUtil.accessPermitted(path, request, response, (User) request.getAttribute("currentUser"),
						AuthUtil.getCurrentSubject(request))) {
					return;
				}
				Tenant tenant = Utilities.getRequestTenant(request);
				String theUserId = tenant.getAdminUserId();
				SaaSUserInfo sui = null;
				String saasUrl = ApplicationContainer.generateUrl(
						request, MessageFormat.format(SAAS_PROVISION_FORM, tenant.getId()));
				request.setAttribute("saaSProvisionForm", saasUrl);
				request.setAttribute("backLink", "../../manage");
				request.setAttribute("backLinkText", "Back to Manage Tenant");
				// Looked up by tenant and its admin user; when nothing is found, no plan or
				// end-date attribute is set.
				sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), theUserId);
				if(sui != null) {
					// A null plan counts as a trial, and the comparison ignores case, so "trial"
					// matches too.
					if (sui.plan == null || "Trial".equalsIgnoreCase(sui.plan)) {
						sui.edition = "FLOWS";
						if(sui.endDate != null) {
							request.setAttribute("slEnd", DownloadPageResource.DATE_FORMAT.format(DBUtil.dbDate2JavaDate(sui.endDate)));
						}
                    } else {
						request.setAttribute("slPlan", sui.plan);
                    }	
				}
				// Forwarding comes last so the view sees every attribute set above.
				goTo.handle(path, request, response);
			}
		});
		
		handle("POST", new Handler() {
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				InputStream is = null;
				try {
					// Only the first non-form-field part is read as the XML body, and later parts
					// are ignored.
					List<FileItem> l = Utilities.parseRequest(request);
					for (FileItem f : l) {
						if (!f.isFormField()) {
							is = f.getInputStream();
							break;
						}
					}
                    // This exception is caught below and rethrown wrapped in a ServletException.
                    if(is == null) {
    					throw new java.lang.IllegalStateException("Cloud Provision POST request is missing content"); 
                    }

					Tenant tenant = Utilities.getRequestTenant(request);
					User currentUser = (User) request.getAttribute("currentUser");
					Subject subject = AuthUtil.getCurrentSubject(request);
					if (!CloudLicenseUtil.accessPermitted(path, request, response, currentUser, subject)) {
						return;
					}
					String message = "The tenant license was successfully changed.";

					final XMLContentHandler x = Utilities.getXMLContentHandler(is);
					String tenantId = (String) x.getParams().get("Tenant");
					// A submission without a Tenant value is handed to CloudLicenseUtil and stops
					// here.
					if (tenantId == null) {
						CloudLicenseUtil.blastImOuttaHere(currentUser, path, request, response);
						return;
					}
					
				    // Only the tenant the request was made for may be changed, and any other id
				    // takes the same exit as a missing one.
				    if (tenantId.equals(tenant.getId())) {
						String theUserId = tenant.getAdminUserId();
						SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), theUserId);
						
						try {
							boolean eraseBillingData = "true".equalsIgnoreCase((String) x.getParams().get("EraseBillingData"));
							JSONObject bd = null;
							// Starting from the stored billing JSON keeps keys this request does
							// not touch.
							if(sui == null || sui.billingData == null) {
								bd = new JSONObject();
							} else {
								bd = new JSONObject(sui.billingData);
							}
							// annual plan details are kept in the billing data
							if(x.getParams().get("isAnnual") != null) {
								// The mere presence of isAnnual, whatever its value, marks the
								// plan annual.
								bd.put("annual", true);
								CloudLicenseUtil.updateDoubleValue(bd, "min", (String) x.getParams().get("AnnualSubscriptionTotal"));
								CloudLicenseUtil.updateIntValue(bd, "a1", (String) x.getParams().get("SubmissionsPerYear"));
								CloudLicenseUtil.updateDoubleValue(bd, "a2c", (String) x.getParams().get("Overage"));
								bd.put("item", x.getParams().get("Item"));
								bd.put("amount", x.getParams().get("Amount"));
							}
							String ssd = (String) x.getParams().get("SubscriptionStartDate");
							// Start date is optional, but a missing ExpirationDate or a
							// non-numeric MCU, MNU, MF or MS throws, reaches the outer catch and
							// becomes a ServletException. Edition is kept from the stored record,
							// or FLOWS if none exists. The final flag needs exactly "Trial",
							// case-sensitive, unlike the GET check.
							LicenseDBUtil.updateSaaSLicense(tenantId, theUserId, ssd != null ? 
									DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL).parse(ssd) : null, 
									DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL).parse((String) x.getParams().get("ExpirationDate")), 
									sui != null ? sui.edition : "FLOWS", 
									(String) x.getParams().get("SaaSPlan"), 
									eraseBillingData ? null : bd.toString(), 
									Integer.parseInt((String) x.getParams().get("MCU")), 
									Integer.parseInt((String) x.getParams().get("MNU")), 
									Integer.parseInt((String) x.getParams().get("MF")), 
									Integer.parseInt((String) x.getParams().get("MS")),
									false, "Trial".equals(x.getParams().get("SaaSPlan")));
						} catch (IllegalStateException ie) {
							// Only IllegalStateException is reported to the client as text. The
							// write then still answers normally.
							message = "Error: The license could not be created due to exception: " + ie.getMessage();
						}
						response.getWriter().println(message);
					} else {
						CloudLicenseUtil.blastImOuttaHere(currentUser, path, request, response);
						return;
					}
				} catch (Exception e) {
					// Any other failure, including parse errors, surfaces as a ServletException.
					throw new ServletException(e);
				} finally {
					// Runs on every exit, including the early returns, so the upload stream is
					// always closed once opened.
					if (is != null) {
						is.close();
					}
				}
			}
		});
	}

}

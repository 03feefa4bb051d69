/*
 * Serves a tenant's billing data as JSON and lets authorised billing staff rewrite it. GET loads
 * the SaaS user record for the request tenant's admin user and parses its stored billing JSON. It
 * then merges in current license facts through addCurrentLicenseInfo and writes the result. PUT
 * reads an XML document from a multipart upload and checks the caller with
 * CloudLicenseUtil.accessPermitted and the Tenant parameter. It then either clears the stored JSON
 * or updates its fields and saves it back with LicenseDBUtil.updateSaaSBillingData. Both handlers
 * find the record by the tenant id plus the tenant's admin user id.
 */
package com.obvefen.licensing;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.DownloadPageResource;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudBillingDataResource extends Resource {
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.licensing.CloudBillingDataResource");
	public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

	public CloudBillingDataResource() {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, 
					HttpServletResponse response) 
					throws ServletException, IOException {
				
				Tenant tenant = Utilities.getRequestTenant(request);
				String theUserId = tenant.getAdminUserId();
				User currentUser = (User) request.getAttribute("currentUser");
				Subject subject = AuthUtil.getCurrentSubject(request);
				// When accessPermitted refuses, it has already redirected to login, so the handler
				// only returns without writing anything.
				if (!CloudLicenseUtil.accessPermitted(path, request, response, currentUser, subject)) {
					return;
				}
				
				SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), theUserId);
				response.setContentType("text/json; charset=utf-8");
				// A tenant with no license record gets an empty JSON object rather than an error.
				if (sui == null) {
				   response.getOutputStream().write("{}".getBytes("utf-8"));
				} else {
					JSONObject bd = null;
					if(sui.billingData != null) {
						try {
							bd = new JSONObject(sui.billingData);
						} catch (JSONException je) {
					    	LOGGER.warn("Could not get billing data for tenant: " + sui.getTenantId() + ". Got exception: " + je);
							bd = new JSONObject();
						}
					} else {
						bd = new JSONObject();
					}
					// License fields overwrite any keys of the same name that are already in the
					// stored billing data.
					addCurrentLicenseInfo(sui, bd);
				    response.getOutputStream().write(bd.toString().getBytes("utf-8"));
				}
			}
		});
		

		handle("PUT", new Handler() {
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				try {
					InputStream is = null;
					List<FileItem> l = Utilities.parseRequest(request);
					// The XML payload is taken from the first non-form-field part, and any later
					// file parts are ignored. If there is no such part, an IllegalStateException
					// is thrown, and the outer catch wraps it in a ServletException.
					for (FileItem f : l) {
						if (!f.isFormField()) {
							is = f.getInputStream();
							break;
						}
					}
                    if(is == null) {
    					throw new java.lang.IllegalStateException("Cloud Billing Data PUT request is missing content"); 
                    }

					Tenant tenant = Utilities.getRequestTenant(request);
					User currentUser = (User) request.getAttribute("currentUser");
					Subject subject = AuthUtil.getCurrentSubject(request);
					if (!CloudLicenseUtil.accessPermitted(path, request, response, currentUser, subject)) {
						return;
					}
					String message = "Billing data successfully updated";

					final XMLContentHandler x = Utilities.getXMLContentHandler(is);
					String tenantId = (String) x.getParams().get("Tenant");
					// The Tenant parameter must match the tenant the request resolved to.
					// Otherwise the session is ended and the caller is redirected, with no data
					// written.
					if (tenantId == null || !tenantId.equals(tenant.getId())) {
						CloudLicenseUtil.blastImOuttaHere(currentUser, path, request, response);
						return;
					}
					
					String theUserId = tenant.getAdminUserId();
					SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), theUserId);

					// A ClearData value of true, in any case, stores null billing data and skips
					// all field updates.
					if("true".equalsIgnoreCase((String) x.getParams().get("ClearData"))) {
						LicenseDBUtil.updateSaaSBillingData(tenantId, theUserId, null);					
						message = "Billing data successfully cleared";
					} else {
						try {
							JSONObject bd = null;
							if(sui.billingData == null) {
								bd = new JSONObject();
							} else {
								bd = new JSONObject(sui.billingData);
							}
							// The update helpers store only positive values, so a missing, empty,
							// zero or negative parameter leaves the existing key unchanged. An
							// unparseable number throws NumberFormatException, which the
							// IllegalStateException handler does not catch, so it ends as a
							// ServletException.
							CloudLicenseUtil.updateIntValue(bd, "min", (String) x.getParams().get("MonthlySubscriptionTotal"));
							CloudLicenseUtil.updateDoubleValue(bd, "sfe", (String) x.getParams().get("FirstInvoiceTotal"));
							CloudLicenseUtil.updateDoubleValue(bd, "s1", (String) x.getParams()
									.get("SubmissionsPerMonth"));
							// s1 and tier are both taken from SubmissionsPerMonth.
							CloudLicenseUtil.updateDoubleValue(bd, "tier", (String) x.getParams()
									.get("SubmissionsPerMonth"));
							// s1c is min divided by s1 as a double, rounded half-up to two places.
							// For min 100 and s1 3, 33.333… becomes 33.33; for min 500 and s1
							// 1000, it becomes 0.5. Both keys must already exist, either from this
							// request or from the stored data, or getInt/getDouble throws
							// JSONException.
							BigDecimal bigD = new BigDecimal(bd.getInt("min")/bd.getDouble("s1"));
							bigD = bigD.setScale(2, RoundingMode.HALF_UP);
							bd.put("s1c", bigD.doubleValue()); 
							// s2 is set to 100.0 on every update, and s2c and s3c both take
							// PerExtraSubmission.
							CloudLicenseUtil.updateDoubleValue(bd, "s2", "100.0");
							CloudLicenseUtil.updateDoubleValue(bd, "s2c", (String) x.getParams().get("PerExtraSubmission"));
							CloudLicenseUtil.updateDoubleValue(bd, "s3c", (String) x.getParams().get("PerExtraSubmission"));
							// Unlike the update helpers, the discount helpers remove their key
							// when the parameter is missing, empty or not positive. Each save must
							// therefore resend every discount to keep it.
							CloudLicenseUtil.addDiscount(bd, "d", (String) x.getParams().get("d"));
							CloudLicenseUtil.addZeroDiscountAmount(bd, "pzda", (String) x.getParams().get("pzda"));
							CloudLicenseUtil.addDiscount(bd, "pd", (String) x.getParams().get("pd"));
							CloudLicenseUtil.addZeroDiscountAmount(bd, "npzda", (String) x.getParams().get("npzda"));
							CloudLicenseUtil.addDiscount(bd, "npd", (String) x.getParams().get("npd"));
							LicenseDBUtil.updateSaaSBillingData(tenantId, theUserId, bd.toString());
						} catch (IllegalStateException ie) {
							message = "Error: The license billing data could not be updated due to exception: " 
								+ ie.getMessage();
						}
					}
					// The outcome is written as plain text. A caught IllegalStateException still
					// produces a normal reply, carrying the error message.
					response.getWriter().println(message);

				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
		
	}
	
	/**
	 * Adds display-ready plan, limits, edition and dates to bd. A JSONException stops any further
	 * additions and is only logged, so the caller still sends whatever was added up to that point.
	 */
	private static void addCurrentLicenseInfo(SaaSUserInfo sui, JSONObject bd) {
		try {
			String plan = "Trial";
			if (sui.plan != null) {
				plan = sui.plan;
			} 
			bd.put("plan", plan);			
			// A limit of zero or less is reported as the string Unlimited instead of a number.
			bd.put("maxUsers", sui.maxUsers > 0 ? sui.maxUsers : "Unlimited");
			bd.put("maxNamedUsers", sui.maxNamedUsers > 0 ? sui.maxNamedUsers : "Unlimited");
			bd.put("maxForms", sui.maxForms > 0 ? sui.maxForms : "Unlimited");
			bd.put("maxSubmissions", sui.maxSubmissions > 0 ? sui.maxSubmissions : "Unlimited");
			
			String edition = "Standard";
			// Edition codes XML and FLOWS map to display names; any other value, including null,
			// is shown as Standard.
			if ("XML".equals(sui.edition)) {
				edition = "No Flows";
		    } else if ("FLOWS".equals(sui.edition)) {
		    	edition = "Flows";		    	
		    }
			bd.put("edition", edition);	
			
			// An Annual plan takes its end date from getEndDateAsDate. Trial or no plan uses the
			// raw endDate, and only when it is set. Any other plan is reported as Non-expiring.
			if(sui.plan != null && sui.plan.equals("Annual")) {
				bd.put("end", DownloadPageResource.DATE_FORMAT.format(sui.getEndDateAsDate()));
			} else if(sui.plan == null || sui.plan.equals("Trial")){
		    	if(sui.endDate != null) {
		    		bd.put("end", DownloadPageResource.DATE_FORMAT.format(DBUtil.dbDate2JavaDate(sui.endDate)));
				}
		    } else {
				bd.put("end", "Non-expiring");
		    }	
			if (sui.getStartDateAsDate() != null) {
				bd.put("start", DownloadPageResource.DATE_FORMAT.format(sui.getStartDateAsDate()));
			}
		    
		} catch (JSONException je) {
	    	LOGGER.warn("Could not get current plan for tenant: " + sui.getTenantId() + ". Got exception: " + je);
		}
	}

}

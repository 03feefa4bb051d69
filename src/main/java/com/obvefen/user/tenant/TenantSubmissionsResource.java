/*
 * Serves a tenant's submission counts for GET requests, either as an HTML page rendered by one of
 * two injected redirectors or as JSON written straight to the response. The handler needs the
 * tenant already stored as a request attribute, then calls accessPermitted, which itself redirects
 * to login and stops processing when access is denied. Tenants whose billing record has the
 * "Annual" plan get counts since the start of their current plan year; every other tenant gets a
 * month-by-month list. JSON is chosen when the Accept header equals exactly "application/json" or
 * the media-type parameter is "json".
 */
package com.obvefen.user.tenant;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DownloadPageResource;
import com.galranex.forms.web.UserResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantSubmissionsResource extends Resource {

	/**
	 * The two redirectors render the monthly and annual HTML views; the constructor only registers
	 * the GET handler, so all per-request work happens inside it.
	 */
	public TenantSubmissionsResource(
			final Redirector tenantMonthlySubmissionsPage,
			final Redirector tenantAnnualSubmissionsPage) {
		handle("GET", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				Tenant t = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
				if (t == null) {
					// The tenant attribute must be set by earlier request handling, so its absence
					// is treated as an internal error rather than as an access failure.
					throw new ServletException("panic: Internal error. Cannot find tenant.");
				}
				User currentUser = (User)request.getAttribute("currentUser");
				Subject subject = AuthUtil.getCurrentSubject(request);
				// When access is refused, accessPermitted has already sent the login redirect, so
				// nothing more may be written here.
				if (!accessPermitted(path, request, response, currentUser, subject, t)) {
					return;
				}
				FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();
				// A null record sends the request down the monthly path, where the JSON plan is
				// then reported as "Unknown".
				SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(t.getId(), t.getAdminUserId());
				if (sui != null && "Annual".equals(sui.getPlan())) {
					Date currentYearStartDate = sui.getStartDateAsDate();
					// Today is taken at midnight in the default time zone so that the anniversary
					// comparison below ignores the time of day.
					Calendar c = Calendar.getInstance();
					c.set(Calendar.HOUR_OF_DAY, 0); //12 AM
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					Date today = c.getTime();
					Date newStartDate;
					// advance the plan start date year by year to the start of the current plan year
					while (true) {
						c = Calendar.getInstance();
						c.setTime(currentYearStartDate);
						c.add(Calendar.YEAR, 1);
						newStartDate = c.getTime();
						// Example: a plan that started on March 10 two years ago, with today being
						// May 1, advances twice and stops at this year's March 10. An anniversary
						// falling exactly on today is not before today, so the previous year's
						// start is kept, and a start date still in the future is left unchanged.
						if (newStartDate.before(today)) {
							currentYearStartDate = newStartDate;
						} else {
							break;
						}
					}
					// Index 0 of the result becomes the count and index 1 the production count, in
					// both the HTML attributes and the JSON keys fsc and fscp.
					final Object[] submissions = fss.getSubmissionCountTenantAnnual(t, currentYearStartDate);

					String accept = request.getHeader("Accept");
					String mt = request.getParameter("media-type");
					// The comparison is exact, so an Accept header listing several types, such as
					// "application/json, text/plain", gets the HTML page.
					if (!"application/json".equals(accept) && !"json".equals(mt)) {
						//web (html page)
						request.setAttribute("obvefen.submissions.count", submissions[0]);
						request.setAttribute("obvefen.submissions.countProd", submissions[1]);

						// slStartDate is the original plan start; cyStartDate is the start of the
						// current plan year computed above.
						request.setAttribute("slStartDate", DownloadPageResource.DATE_FORMAT.format(sui.getStartDateAsDate()));
						request.setAttribute("cyStartDate", DownloadPageResource.DATE_FORMAT.format(currentYearStartDate));
						try {
							JSONObject bd = new JSONObject(sui.billingData);
							UserResource.setAnnualPlanAttributes(request, bd);
						} catch (JSONException e) {
							//invalid billing data: plan attributes are left unset
						}
						tenantAnnualSubmissionsPage.handle(path, request, response);
					} else {
						//json
						try {
							// The stored billing data becomes the response body, so its own fields
							// are sent along with the added keys, and put overwrites any existing
							// keys of the same name.
							JSONObject bd = new JSONObject(sui.billingData);
							bd.put("plan", "Annual");
							bd.put("fsc", submissions[0]);
							bd.put("fscp", submissions[1]);

							bd.put("slStartDate", DownloadPageResource.DATE_FORMAT.format(sui.getStartDateAsDate()));
							bd.put("cyStartDate", DownloadPageResource.DATE_FORMAT.format(currentYearStartDate));

							response.getOutputStream().write(bd.toString().getBytes("utf-8"));
						} catch (JSONException e) {
							// Billing data that cannot be parsed yields an empty JSON object
							// instead of an error page.
							response.getOutputStream().write("{}".getBytes("utf-8"));
						}
					}
					// Returning here keeps annual tenants out of the monthly path below.
					return;
				} 
				// Each element is an Object[] row holding count, production count, month and year
				// at indexes 0 to 3.
				List<Object> submissions = fss.getSubmissionCountTenantMonthly(t);
				String accept = request.getHeader("Accept");
				String mt = request.getParameter("media-type");
				if (!"application/json".equals(accept) && !"json".equals(mt)) {
					// The four lists are filled in step, so the same index in each describes the
					// same row.
					List<TextFragmentValue> subCount = new ArrayList<TextFragmentValue>(submissions.size());
					List<TextFragmentValue> subCountProd = new ArrayList<TextFragmentValue>(submissions.size());
					List<TextFragmentValue> subMonth = new ArrayList<TextFragmentValue>(submissions.size());
					List<TextFragmentValue> subYear = new ArrayList<TextFragmentValue>(submissions.size());
					for (Object o : submissions) {
						Object[] row = (Object[])o;
						// Values are converted with toString, so every one of the four row entries
						// must be non-null.
						subCount.add(new TextFragmentValue(row[0].toString(), null));
						subCountProd.add(new TextFragmentValue(row[1].toString(), null));
						subMonth.add(new TextFragmentValue(row[2].toString(), null));
						subYear.add(new TextFragmentValue(row[3].toString(), null));
					}
					long count = 111414;
					request.setAttribute("obvefen.submissions.count", count);

					// Each list is exposed to the page as a Saxon ListIterator over its text
					// values.
					request.setAttribute("obvefen.submissions.count", new ListIterator(subCount));
					request.setAttribute("obvefen.submissions.countProd", new ListIterator(subCountProd));
					request.setAttribute("obvefen.submissions.month", new ListIterator(subMonth));
					request.setAttribute("obvefen.submissions.year", new ListIterator(subYear));
					request.setAttribute("backLink", "../../tn");

					tenantMonthlySubmissionsPage.handle(path, request, response);
				} else {
					try {
						JSONObject bd = new JSONObject();

						// The arrays are put into the object before they are filled; org.json
						// keeps the array references, so the values added in the loop still appear
						// in the output.
						JSONArray subCount = new JSONArray();
						JSONArray subCountProd = new JSONArray();
						JSONArray subMonth = new JSONArray();
						JSONArray subYear = new JSONArray();

						bd.put("sc", subCount);
						bd.put("scp", subCountProd);
						bd.put("sm", subMonth);
						bd.put("sy", subYear);

						for (Object o : submissions) {
							Object[] row = (Object[])o;
							subCount.put(row[0].toString());
							subCountProd.put(row[1].toString());
							subMonth.put(row[2].toString());
							subYear.put(row[3].toString());
						}
						// The plan falls back to "Unknown" when there is no billing record or its
						// plan is null or empty.
						bd.put("plan", sui == null || sui.plan == null ||
								sui.plan.length() <= 0 ? "Unknown" : sui.plan);
						response.getOutputStream().write(bd.toString().getBytes("utf-8"));
					} catch (JSONException e) {
						response.getOutputStream().write("{}".getBytes("utf-8"));
					}
				} 
			}
		});
	}

	/**
	 * Returns true on the first matching role check; a null subject is always refused, and a
	 * refusal stores the requested URI and an error message for the login page, forwards there and
	 * returns false.
	 */
	private static boolean accessPermitted(String path,
			HttpServletRequest request, HttpServletResponse response,
			User currentUser, Subject subject, Tenant t) 
	throws ServletException, IOException {
		// Access is granted to an Administrator, to a tenant admin of this tenant, or
		// to a obvefen.com tenant user with BillingAccess
		if (subject != null) {
			if (subject.hasRole("obvefen.Administrator")) {
				return true;
			}
			if (subject.hasRole("obvefen.TenantAdmin") && 
					subject.getTenantId().equals(t.getId())) {
				return true;
			}
			if ("obvefen.com".equals(subject.getTenantId()) && 
					subject.hasRole("BillingAccess")) {
				return true;
			}
		}

		// not permitted: redirect to login.
		request.setAttribute("target-uri", request.getRequestURI());
		request.setAttribute("message-error", 
		"The requested resource is private. You must login as the owner to access it.");
		new Redirector("/web/login").handle(path,request, response);
		return false;
	}
}

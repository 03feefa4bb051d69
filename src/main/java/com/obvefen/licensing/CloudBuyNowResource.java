/*
 * Serves the cloud license purchase page and processes its submission. A GET reads the tenant
 * admin's SaaS record and sets plan, trial end date and back-link attributes. It also fills an
 * embedded purchase form URL with values from the stored billing JSON, then forwards to an XSL
 * view. A POST reads an uploaded XML document, checks its tenant against the request tenant, then
 * makes three billing-service calls in order: client, one-time setup profile, then monthly
 * profile, each needing the client id from the first. The resulting Kontent carries the ids and an
 * error code, which decide whether the license is updated, what status is returned and which HTML
 * email doInternalActions sends to the billing address.
 */
package com.obvefen.licensing;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ObvefenException;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.DownloadPageResource;
import com.galranex.forms.web.NotPublicGuardFilter;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * resource for the cloud license Buy Now page (GET) and its submission (POST)
 */
public class CloudBuyNowResource extends Resource {

    /**
     * Receives billing-stage errors and warnings about unparseable service responses.
     */
    public static final Logger LOGGER =
            LoggerFactory.getLogger(CloudBuyNowResource.class.getName());

    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

    /**
     * Used only by the GET handler, after it has set its request attributes, to forward to the XSL
     * view that renders the page.
     */
    final Redirector goTo = new Redirector("/WEB-INF/xsl/webapp/licOnlineBuyNow.xsl").forward();

    public static final String SAAS_BUY_NOW_FORMTYPE="/tn/obvefen.com/user/designer/app/_EGlcYNLtEeS1raCvUyACXg/formtype/_IPBRYNLtEeS1raCvUyACXg";

    /**
     * MessageFormat pattern: {0} is the tenant id, {1} to {7} are the billing JSON values for min,
     * s1, s1c, s2, s2c, s3c and sfe, and {8} is the plan name; the GET handler supplies them in
     * exactly this order.
     */
    private static final String SAAS_BUY_NOW_FORM_DATA="?_data=(Tenant:{0},MIN:{1},S1:{2},S1C:{3},S2:{4},S2C:{5},S3C:{6},SetupUnitCost:{7},SaaSPlan:{8})";

    /**
     * Complete pattern for the embedded form: the form type path, its embed suffix, then the _data
     * query; its placeholders are still raw and must be filled with MessageFormat before use.
     */
    public static final String SAAS_BUY_NOW_FORM_EMBED=SAAS_BUY_NOW_FORMTYPE + "/embed" + SAAS_BUY_NOW_FORM_DATA;

    /**
     * MessageFormat pattern whose placeholders {0} to {7} fill the keys Tenant, uid, uem, cem,
     * sfee, errcode, tier and ldap, in that order.
     */
    public static final String SAAS_PROVISION_FLOW="/tn/obvefen.com/user/designer/app/_EGlcYNLtEeS1raCvUyACXg/flowtype/_NQak4GX8EeWhdaYJRsLrdA?_method=post&embed=true&_data=(Tenant:{0},uid:{1},uem:{2},cem:{3},sfee:{4},errcode:{5},tier:{6},ldap:{7})";

    /**
     * Registers one handler for GET, which renders the page, and one for POST, which processes the
     * submitted purchase.
     */
    public CloudBuyNowResource() {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                Tenant tenant = Utilities.getRequestTenant(request);
                Subject subject = AuthUtil.getCurrentSubject(request);
                String theUserId = tenant.getAdminUserId();
                SaaSUserInfo sui = null;

                // Looks up the record of the tenant's admin user rather than the logged-in
                // subject, so every user of a tenant sees the same plan and billing values.
                sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), theUserId);
                if(sui != null) {
                    // A null plan counts as a trial, the same as the literal Trial in any letter
                    // case; only a paid plan sets slPlan.
                    if((sui.plan != null) && !"Trial".equalsIgnoreCase(sui.plan)) {
                        request.setAttribute("slPlan", sui.plan);
                    } else {
                        sui.edition = "FLOWS"; // override in trial mode
                        if (sui.endDate != null) {
                            request.setAttribute("slEnd",
                                    DownloadPageResource.DATE_FORMAT.format(DBUtil.dbDate2JavaDate(sui.endDate)));
                        }
                        // Tenant admins get a link back to tenant management; other users get a
                        // link back to their own account edit page, built from the subject id.
                        if(subject.hasRole("obvefen.TenantAdmin")) {
                            request.setAttribute("backLink", "../../manage");
                            request.setAttribute("backLinkText", "Back to Manage Tenant");
                        } else {
                            request.setAttribute("backLink", "../../../../subject/" + subject.getId() + "?edit=true");
                            request.setAttribute("backLinkText", "Back to My Account");
                        }
                    }

                    // Missing or malformed billing JSON becomes an empty object, so each getValue
                    // call below falls back to its default instead of failing the page.
                    JSONObject bd;
                    if (sui.billingData != null) {
                        try {
                            bd = new JSONObject(sui.billingData);
                        }catch(JSONException e) {
                            bd = new JSONObject();
                        }
                    } else {
                        bd = new JSONObject();
                    }
                    // Example: stored billing data {min: 5} with no plan gives MIN:5, '' for every
                    // other value and SaaSPlan:Trial in the _data query; the formatted path is
                    // then passed to generateUrl together with the request.
                    String saasUrl =
                            ApplicationContainer.generateUrl(request,
                                    MessageFormat.format(SAAS_BUY_NOW_FORM_EMBED,
                                            tenant.getId(),
                                            getValue(bd, "min"),
                                            getValue(bd, "s1"),
                                            getValue(bd, "s1c"),
                                            getValue(bd, "s2"),
                                            getValue(bd, "s2c"),
                                            getValue(bd, "s3c"),
                                            getValue(bd, "sfe"),
                                            sui.plan == null ? "Trial" : sui.plan));
                    request.setAttribute("saaSBuyNowForm", saasUrl);
                }
                // The view is forwarded even when no SaaS record exists; in that case none of the
                // attributes above are set.
                goTo.handle(path, request, response);
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                // Any exception in this handler, including a non-numeric Simulate value, is
                // wrapped in a ServletException by the catch at the end.
                try {
                    InputStream is = null;
                    // Only the first file part is read, as the XML document; plain form fields are
                    // skipped.
                    List<FileItem> l  = Utilities.parseRequest(request);
                    for (FileItem f : l) {
                        if (!f.isFormField()) {
                            is = f.getInputStream();
                            break;
                        }
                    }
                    if (is == null) {
                        throw new IllegalStateException("License Buy Now POST request is missing content");
                    }
                    Tenant tenant = Utilities.getRequestTenant(request);
                    User currentUser = (User) request.getAttribute("currentUser");
                    // Every later value (tenant, names, card data, costs) comes from this
                    // document's params, not from request parameters.
                    XMLContentHandler x = Utilities.getXMLContentHandler(is);
                    String simulate = (String ) x.getParams().get("Simulate");
                    // Simulate selects a test path: 1 to 3 fail the matching billing call, 4 fails
                    // the license update, and 5 skips billing and uses fixed ids. A missing, empty
                    // or out-of-range value means 0, a real run.
                    int simulateFailure = 0;
                    if (simulate == null || simulate.length() == 0) {
                        simulateFailure = 0;
                    } else {
                        simulateFailure = Integer.parseInt(simulate);
                        if (simulateFailure < 0 || simulateFailure > 5) {
                            simulateFailure = 0;
                        }
                    }
                    String tenantId = (String) x.getParams().get("Tenant");
                    // On a mismatch the current user's subject is ended and the user is sent to
                    // login before any billing call is made.
                    if (tenantId == null || !(tenantId.equals(tenant.getId()))) {
                        // the tenant in the submitted form must be the request tenant
                        blastImOuttaHere(currentUser, path, request, response);
                        return;
                    }
                    SaaSUserInfo sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(), tenant.getAdminUserId());
                    if (sui.billingData == null) {
                    }

                    // errCode 0 means all three billing calls succeeded; 3 means the client and
                    // setup fee succeeded but the monthly profile failed.
                    Kontent k = handleCloudBilling(request, tenant, x, simulateFailure);
                    if (k.errCode == 1 || k.errCode == 2) {
                        // either couldn't create a client in freshbooks or could not bill initial setup fee
                        // don't modify the license
                        doInternalActions(request, tenant,(String) x.getParams().get("ClientName"),
                                (String) x.getParams().get("Email"), k,
                                (String)x.getParams().get("SetupUnitCost"),
                                (String)x.getParams().get("BillingEmail"));
                        // 422 tells the caller that the submission was read but billing failed;
                        // the body carries Kontent's message.
                        response.setStatus(422);
                        //send the billing error message back to the caller.
                        response.getWriter().println(k.errorMessage);
                        return;
                    } else {
                        try {
                            // The license is updated for errCode 0 and also for 3, because by then
                            // the client exists and the setup fee profile was created.
                            if (simulateFailure == 4) {
                                throw new IllegalStateException("Simulating license gen failure");
                            }
                            // The stored billing JSON keeps its existing keys and gains the three
                            // billing ids plus fmon, so later GETs still read min, s1 and the
                            // other values from it.
                            JSONObject bd = new JSONObject(sui.billingData);
                            bd.put("cid", k.clientId);
                            bd.put("srid", k.setupRecurringId);
                            bd.put("mrid", k.monthlyRecurringId);
                            bd.put("fmon", true);
                            LicenseDBUtil.updateSaaSLicense(tenantId, tenant.getAdminUserId(), null,
                                    DateFormats.getSimpleDateFormatForParsing(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL).parse("2020-01-01"),
                                    "FLOWS", (String) x.getParams().get("SaaSPlan"), bd.toString(), 0, 0, 0, 0, false, false);
                        } catch (IllegalStateException ie) {
                            // Only IllegalStateException is mapped here: a license failure on top
                            // of a monthly-profile failure becomes 7, otherwise 4. Any other
                            // exception skips the email and reaches the outer catch.
                            if (k.errCode == 3) {
                                k.errCode = 7;
                                k.errorMessage = "Two Internal Errors: Could not create monthly fee invoice in Freshbooks" +
                                        " nor could I generate a license.";
                            } else {
                                k.errCode = 4;
                                k.errorMessage = "Internal Error: Unable to create license. " +
                                        "All Freshbooks Operations succeeded.";
                            }
                        }
                        // This email covers codes 0, 3, 4 and 7. It uses FirstName plus LastName
                        // and FirstInvoiceTotal, while the code 1 and 2 path uses ClientName and
                        // SetupUnitCost.
                        doInternalActions(request, tenant,(String) x.getParams().get("FirstName") + " " +
                                         (String) x.getParams().get("LastName"),
                                         (String) x.getParams().get("Email"), k,
                                         (String)x.getParams().get("FirstInvoiceTotal"),
                                         (String)x.getParams().get("BillingEmail"));
                        // 200 is sent for codes 0, 3, 4 and 7 alike; only the email tells them
                        // apart.
                        response.setStatus(200);
                    }
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Makes the three calls in order and stops at the first failure, so the ids of later stages
     * stay null. Each stage catches only ObvefenException, so a plain IOException or JSONException
     * propagates to the POST handler.
     */
    private Kontent handleCloudBilling(HttpServletRequest request, Tenant t, XMLContentHandler x, int simulateFailure) throws JSONException, IllegalArgumentException, IOException {
        Kontent kontent = new Kontent();
        // Simulate 5 skips every remote call and returns fixed ids with errCode 0, so the license
        // path can run without billing.
        if (simulateFailure == 5) {
            kontent.clientId = "12345";
            kontent.setupRecurringId = "67890";
            kontent.monthlyRecurringId = "45678";
            return kontent;
        }

        try {
            if (simulateFailure == 1) {
                throw new ObvefenException("Simulating client create failure");
            }
            // The id of the created client links both recurring profiles made below.
            kontent.clientId = performFreshbooksOperation(ConnectorsUtil.getFreshbooksServiceUri() + "/client",
                                  (makeClientJSON(x, t)).toString());
        } catch (ObvefenException e) {
            LOGGER.error(e.getMessage());
            kontent.errCode = 1;
            kontent.errorMessage = "Internal Error: Unable to create Client. The license was not upgraded.";
            return kontent;
        }

        try {
            if (simulateFailure == 2) {
                throw new ObvefenException("Simulating initial setup fee failure");
            }
            // Creates the one-time profile that charges the setup fee; it runs only after client
            // creation has succeeded.
            kontent.setupRecurringId = performFreshbooksOperation(ConnectorsUtil.getFreshbooksServiceUri() + "/recurring",
                    (makeSetupRecurringJSON(x, kontent.clientId)).toString());
        } catch (ObvefenException e) {
            LOGGER.error(e.getMessage());
            kontent.errCode = 2;
            kontent.errorMessage = "Internal Error: Unable to charge setup fee. " +
                    "The license was not upgraded. Please check the credit card.";
            return kontent;
        }

        try {
            if (simulateFailure == 3) {
                throw new ObvefenException("Simulating monthly fee failure");
            }
            // Creates the open-ended monthly profile; a failure here returns errCode 3 with the
            // client and setup ids already filled in.
            kontent.monthlyRecurringId = performFreshbooksOperation(ConnectorsUtil.getFreshbooksServiceUri() + "/recurring",
                    (makeMonthlyRecurringJSON(x, kontent.clientId)).toString());
        } catch (ObvefenException e) {
            LOGGER.error(e.getMessage());
            kontent.errCode = 3;
            kontent.errorMessage = "Internal Error: Unable to create monthly fee invoice.";
            return kontent;
        }

        return kontent;
    }

    /**
     * Outcome of a purchase attempt. errCode is 0 on success, 1 to 3 for the billing stage that
     * failed, and 4 or 7 when the POST handler later records a license failure; errorMessage is
     * set only together with a non-zero code.
     */
    public static class Kontent {
        public int errCode = 0;
        public String errorMessage;
        public String clientId;
        public String setupRecurringId;
        public String monthlyRecurringId;

        /**
         * Pricing fields that are copied by toJSONObject under keys of the same names.
         */
        public String f1;
        public String f1c;
        public String f2c;
        public String s1;
        public String s1c;
        public String s2;
        public String s2c;
        public String s3c;
        public String i1c;
        public String i2c;
        public String i3c;
        public String min;
        public String mdc;
        public String svc;
        public String tier;

        /**
         * Builds billing JSON from the three ids, fmon set to true, and every pricing field;
         * org.json's put removes a key whose value is null, so unset fields are left out.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject obj = new JSONObject();
            obj.put("cid", clientId);
            obj.put("srid", setupRecurringId);
            obj.put("mrid", monthlyRecurringId);
            obj.put("fmon", true);
            obj.put("tier", tier);
            obj.put("f1", f1);
            obj.put("f1c", f1c);
            obj.put("f2c", f2c);
            obj.put("s1", s1);
            obj.put("s1c", s1c);
            obj.put("s2", s2);
            obj.put("s2c", s2c);
            obj.put("s3c", s3c);
            obj.put("i1c", i1c);
            obj.put("i2c", i2c);
            obj.put("i3c", i3c);
            obj.put("min", min);
            obj.put("mdc", mdc);
            obj.put("svc", svc);
            return obj;
        }
    };

    /**
     * POSTs the JSON payload and returns the id the service reports. Success needs HTTP 200, an
     * rs_status of ok in any letter case, and a non-empty id; every other outcome throws
     * ObvefenException naming the URL and the reason. The try-with-resources closes the response
     * on every path.
     */
    private String performFreshbooksOperation(String url, String payload) throws IllegalArgumentException, IOException, JSONException {
        HttpPost pm = HttpClientHolder.get().httpPost(url, false, payload, null, true);
        String id;
        JSONObject response = null;
        try(CloseableHttpResponse result = HttpClientHolder.getHttpClient().execute(pm)){
            int status = result.getStatusLine().getStatusCode();
            if(status == 200){
                response = getResponse(result);
                // A response without rs_status makes getString throw a JSONException, which is not
                // converted to ObvefenException.
                if (!("ok".equalsIgnoreCase(response.getString("rs_status")))) {
                    throw new ObvefenException("Freshbooks operation for URL: " + url + " failed. Response was: " + response.getString("rs_error"));
                }
                // optString returns an empty string when id is absent, so the length check also
                // covers a missing id.
                id = response.optString("id");
                if (id == null || id.length() == 0) {
                    throw new ObvefenException("Freshbooks operation for URL: " + url + " failed. Expected id in response was empty");
                }
            } else {
                throw new ObvefenException("Freshbooks operation for URL: " + url + " failed. HTTP Status: " + status);
            }
        }
        return id;
    }

    /**
     * Maps form params to the client fields. The tenant id is appended to the organization, so
     * Shop with tenant t1 becomes Shop(tenant: t1).
     */
    private JSONObject makeClientJSON(XMLContentHandler x, Tenant t) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("first_name", x.getParams().get("FirstName"));
        obj.put("last_name", x.getParams().get("LastName"));
        obj.put("email", x.getParams().get("Email"));
        obj.put("organization", (String)(x.getParams().get("Organization")) + "(tenant: " + t.getId() + ")");
        obj.put("work_phone", x.getParams().get("WorkPhone"));
        obj.put("p_street1", x.getParams().get("AddressLine1"));
        obj.put("p_city", x.getParams().get("City"));
        obj.put("p_state", x.getParams().get("State"));
        obj.put("p_country", x.getParams().get("Country"));
        obj.put("p_code",x.getParams().get("PostalCode"));
        return obj;
    }

    /**
     * The setup fee profile has occurrences 1 and a single line of quantity 1, priced at
     * SetupUnitCost.
     */
    private JSONObject makeSetupRecurringJSON(XMLContentHandler x, String clientId) throws JSONException {
        JSONObject obj = makeCommonRecurringJSON(x, clientId);
        obj.put("occurrences", "1");
        JSONArray arr = new JSONArray();
        obj.put("lines", arr);
        JSONObject line = new JSONObject();
        arr.put(line);
        line.put("name", x.getParams().get("SetupName"));
        line.put("description", x.getParams().get("SetupDescription"));
        line.put("unit_cost", x.getParams().get("SetupUnitCost"));
        line.put("quantity", 1);
        return obj;
    }

    private JSONObject makeMonthlyRecurringJSON(XMLContentHandler x, String clientId) throws JSONException {
        JSONObject obj = makeCommonRecurringJSON(x, clientId);
        obj.put("occurrences", "0"); // bill indefinitely
        // The first monthly invoice is scheduled for the 7th of the next month and formatted with
        // the same date pattern the license update uses for parsing.
        obj.put("date", DateFormats.getSimpleDateFormatForFormatting(DateFormats.YYYY_DASHMMDAS_HDD_LITERAL).format(seventhDayOfNextMonth()));
        JSONArray arr = new JSONArray();
        obj.put("lines", arr);
        JSONObject line = new JSONObject();
        arr.put(line);
        line.put("name", x.getParams().get("MonthlyName"));
        line.put("description", x.getParams().get("MonthlyDescription"));
        line.put("unit_cost", x.getParams().get("MonthlyUnitCost"));
        line.put("quantity", 1);
        return obj;
    }

    /**
     * Holds the fields both profiles share: client link, monthly frequency and send_email 0. The
     * autobill block with card name, number and expiry is added only when CCNum is non-empty;
     * otherwise the profile has no autobill block.
     */
    private JSONObject makeCommonRecurringJSON(XMLContentHandler x, String clientId) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("client_id", clientId);
        obj.put("frequency", "monthly");
        obj.put("send_email", "0");

        if(x.getParams().get("CCNum") != null && ((String)x.getParams().get("CCNum")).length() > 0) {
            JSONObject ab = new JSONObject();
            obj.put("autobill", ab);
            ab.put("gateway_name", "Authorize.net");
            JSONObject card = new JSONObject();
            ab.put("card", card);
            card.put("name", x.getParams().get("CCName"));
            card.put("number", x.getParams().get("CCNum"));
            JSONObject exp = new JSONObject();
            card.put("expiration", exp);
            exp.put("month", x.getParams().get("ExpMM"));
            exp.put("year", x.getParams().get("ExpYY"));
        }

        return obj;
    }

    /**
     * Returns midnight, in the default time zone, on the 7th of the month after the current one;
     * clear() zeroes the time fields so only year, month and day carry over. In December MONTH is
     * 11, and 11 plus one is 12, which the default lenient Calendar rolls into January of the next
     * year, so the year needs no separate adjustment.
     */
    public static Date seventhDayOfNextMonth() {
        Calendar nowCal = Calendar.getInstance();
        int month = nowCal.get(Calendar.MONTH) + 1;
        int year = nowCal.get(Calendar.YEAR);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, 7);
        Date dueDate = new Date(cal.getTimeInMillis());
        return dueDate;
    }

    /**
     * Reads the whole entity as text and parses it; an I/O or JSON error is logged with the raw
     * body and returns null instead of throwing.
     */
    public static JSONObject getResponse(CloseableHttpResponse hm) {
        JSONObject obj;
        String response = null;
        try {
            response = EntityUtils.toString(hm.getEntity());
            obj = new JSONObject(response);
        } catch (IOException e) {
            LOGGER.warn("Could not parse response: " + response + ". Got exception: " + e);
            obj = null;
        } catch (JSONException e) {
            LOGGER.warn("Could not parse response: " + response + ". Got exception: " + e);
            obj = null;
        }
        return obj;
    }
    
    /**
     * Ends the current user's subject, stores the requested URI and an error message as request
     * attributes, then redirects to the login page.
     */
    public static void blastImOuttaHere(User currentUser, String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        NotPublicGuardFilter.killCurrentUserSubject(request, currentUser);
        request.setAttribute("target-uri", request.getRequestURI());
        request.setAttribute("message-error", "The requested resource is private. You must login as the owner to access it.");
        new Redirector("/web/login").handle(path, request, response);
    }

    /**
     * Builds an HTML notice whose subject and body depend on k.errCode and sends it to whoEmail,
     * the BillingEmail param. Codes 0, 1, 2, 3, 4 and 7 each have a text; any other code leaves
     * subject null and the body holding only the LDAP header.
     */
    private void doInternalActions(HttpServletRequest request, Tenant t, String clientName, String clientEmail, Kontent k, String setupFee, String whoEmail)
            throws IllegalArgumentException, IOException {
        String subject = null;
        StringBuilder sb = new StringBuilder();
        sb.append("<h3>LDAP Tenant FYI</h3>");
        sb.append("<h4>Irrespective of what it says below, any tenant LDAP SETUP (if required) MUST BE PERRORMED MANUALLY.</h4>");
        sb.append("<hr/>");

        // Code 0: all billing calls and the license update succeeded.
        if (k.errCode == 0) {
            subject = "[SUCCESS] Production upgrade for cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" has been upgraded to a production Cloud license. The purchase was made by  ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append(". The tenant has already been provisioned and is set to non-expiring.</p>");
            sb.append("<p>Freshbooks client with id: " + k.clientId + " and email address " + clientEmail + " was successfully created.");
            sb.append(" An initial setup fee of " + setupFee + " was successfully charged using the one-time recurring profile with id: " + k.setupRecurringId);
            sb.append(". A recurring profile with id: " + k.monthlyRecurringId + " was created for monthly invoicing and was setup for automatic billing.</p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        } else if (k.errCode == 1) {
            subject = "[ERROR] Failure upgrading cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" was not upgraded to a production Cloud license. The attempt was made by user ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append(". Freshbooks client creation failed.</p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        } else if (k.errCode == 2) {
            subject = "[ERROR] Failure upgrading cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" was not upgraded to a production Cloud license. The attempt was made by user ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append("<p>Freshbooks client with id: " + k.clientId + " and email address " + clientEmail + " was successfully created.");
            sb.append(". However, the initial setup fee could not be billed. " +
                       "This is likely due to an invalid credit card.</p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        } else if (k.errCode == 3) {
            subject = "[ERROR] Failure upgrading cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" has been upgraded to a production Cloud license. The purchase was made by user ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append(". The tenant has already been provisioned and is set to non-expiring.</p>");
            sb.append("<p>Freshbooks client with id: " + k.clientId + " and email address " + clientEmail + " was successfully created.");
            sb.append(". An initial setup fee of " + setupFee + " was successfully charged using the one-time recurring profile with id: " + k.setupRecurringId);
            sb.append(" <strong>However, a recurring profile could not be created for monthly invoicing.</strong></p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        } else if (k.errCode == 4) {
            subject = "[ERROR] Production upgrade for cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" has been upgraded to a production Cloud license. The purchase was made by user ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append(". <strong>The tenant could not be provisioned and the license was not updated to non-expiring.</strong></p>");
            sb.append("<p>Freshbooks client with id: " + k.clientId + " and email address " + clientEmail + " was successfully created.");
            sb.append("An initial setup fee of " + setupFee + " was successfully charged using the one-time recurring profile with id: " + k.setupRecurringId);
            sb.append(" A recurring profile with id: " + k.monthlyRecurringId + " was created for monthly invoicing and was setup for automatic billing.</p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        } else if (k.errCode == 7) {
            subject = "[ERRORS] Multiple failures upgrading cloud tenant " + t.getId();
            sb.append("<p>Tenant " + t.getId());
            sb.append(" has been upgraded to a production Cloud license. The purchase was made by user ");
            sb.append(clientName + " with email address " + clientEmail);
            sb.append(". <strong>The tenant could not be provisioned and the license was not updated to non-expiring.</strong></p>");
            sb.append("<p>Freshbooks client with id: " + k.clientId + " and email address " + clientEmail + " was successfully created.");
            sb.append(". An initial setup fee of " + setupFee + " was successfully charged using the one-time recurring profile with id: " + k.setupRecurringId);
            sb.append(" <strong>However, a recurring profile could not be created for monthly invoicing.</strong></p>");
            sb.append("<p>Billing information is in the attached PDF (hummm how to attach the PDF snapshot).</p>");
            sb.append("<p><strong>Neither Salesforce nor Customers.xls have been updated.</strong></p>");
        }

        // Sends the HTML built above to whoEmail, passing null for the other address arguments.
        ApplicationContainer.sendEmail(null, whoEmail, null, null, subject, sb.toString());
    }

    /**
     * optString returns an empty string for a missing key, so an absent or empty value becomes ''
     * (two quote characters) in the form data; for example, a missing s2 yields S2:''.
     */
    private String getValue(JSONObject bd, String name) {
        String s = bd.optString(name);
        return (s == null || s.length() == 0) ? "''" : s; //set some default if not set
    }

}

/*
 * Builds a monthly per-tenant usage and price report as XML on GET, and on PUT forwards an
 * uploaded XML document to a recurring-billing connector, then emails the outcome. GET either
 * queries licenses and usage counts for the month `interval` months back or, with simulate=1,
 * builds random rows. In both cases generateDocument turns each row into a customer element and
 * prices it with calculatePrice, using fixed plan constants or per-tenant billingData JSON. A GET
 * can also write to the database, because a set fmon flag is cleared when it is priced. PUT parses
 * the multipart body, requires a non-anonymous subject, sends the first file part and always tries
 * to email a status built by sendEmail.
 */
package com.obvefen.licensing;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.connectors.ConnectorsUtil;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ObvefenException;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Autobill - Servlet to support autobilling
 * across all SaaS tenants.
 */
public class CloudAutobillResource extends Resource {
    public static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory .getLogger("com.obvefen.licensing.CloudAutoBillResource");

    /**
     * Registers the two request handlers on the resource; all request work happens inside these
     * anonymous handlers and the private helpers below.
     */
    public CloudAutobillResource() {

        // GET handler: writes the generated XML document to the response, and writes the same
        // document to standard output.
        this.handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                // interval counts months back from the current date. With the default 1, a run in
                // March counts submissions whose submitteddate falls in February of that year, and
                // keeps licenses whose endDate is null or on or after February 1. A non-numeric
                // value makes parseInt throw here, outside the try block, so the failure is not
                // logged by LOGGER.
                int interval = 1;
                String intS = request.getParameter("interval");
                if (intS != null && intS.length() > 0) {
                    interval = Integer.parseInt(intS);
                }

                // 0 selects the database query and 1 selects the simulated rows built by
                // generateDocument(null).
                int behaviour = 0;
                String simulate = request.getParameter("simulate");
                if (simulate != null && simulate.length() > 0) {
                    behaviour = Integer.parseInt(simulate);
                }

                // @formatter:off
                String sql = "SELECT l.customerId, l.tenant as tenantId, l.plan, l.billingData"
                    + ", (select count(*) from formmetadatatype fmt where l.tenant=fmt.tenantid "
                    +      "and deploystate='PRODUCTION' and deleted is null ) as prodForms"
                    + ", (select count(*) from formsubmission fs  where l.tenant=fs.tenantid "
                    +      "and fs.production<>0 and fs.state='SUBMITTED' and MONTH(submitteddate)=MONTH(CURRENT_DATE() - INTERVAL " + interval + " MONTH) "
                    +      "and YEAR(submitteddate)=YEAR(CURRENT_DATE() - INTERVAL " + interval + " MONTH)) as 'prodSubs'"
                    + ", (select count(*) from formsubmission fs  where l.tenant=fs.tenantid "
                    +      "and fs.production<>0 and fs.state='SAVED' and MONTH(submitteddate)=MONTH(CURRENT_DATE() - INTERVAL " + interval + " MONTH) "
                    +      "and YEAR(submitteddate)=YEAR(CURRENT_DATE() - INTERVAL " + interval + " MONTH)) as 'savedSubs'"
                    + ", (select count(*) from formsubmission fs  where l.tenant=fs.tenantid "
                    +      "and fs.production<>0 and fs.state<>'SUBMITTED' and fs.state<>'SAVED' "
                    +      "and MONTH(submitteddate)=MONTH(CURRENT_DATE() - INTERVAL " + interval + " MONTH) "
                    +      "and YEAR(submitteddate)=YEAR(CURRENT_DATE() - INTERVAL " + interval + " MONTH)) as 'midSubs'"
                    + " from licenses l"
                    + " join tenants t on l.tenant=t.tenant"
                    + " where (l.endDate is null or l.endDate >= date(DATE_FORMAT(CURRENT_DATE() - INTERVAL " + interval + " MONTH, '%Y-%m-01')))"
                    + " and l.version = 'SAAS' and l.tenant != 'd'"
                    + " and (l.plan = 'P1' or l.plan = 'P2' or l.plan = 'P3' or l.plan = 'P4' or l.plan = 'P5' or l.plan = 'P6')"
                    + " group by l.tenant order by l.tenant";
                // @formatter:on

                Connection c = null;
                // The connection, statement and result set are declared outside the try so the
                // finally block can release them together.
                PreparedStatement s = null;
                ResultSet r = null;
                try {
                    // create output XML
                    Document document = null;

                    // Only the database branch opens a connection; the simulated branch touches no
                    // database.
                    if (behaviour == 0) {
                        // connect to DB
                        c = DBUtil.getDataSource().getConnection();
                        s = c.prepareStatement(sql);

                        // execute query
                        r = s.executeQuery();
                        // generateDocument iterates the result set to its end, so it must run
                        // before the finally block closes it.
                        document = generateDocument(r);

                    } else if (behaviour == 1) {
                        // simulated data
                        document = generateDocument(null);
                    }

                    // transform to xml
                    Transformer t = TransformerFactory.newInstance().newTransformer();
                    // Indentation is turned on for both outputs below, which serialize the same
                    // DOM tree twice.
                    t.setOutputProperty(OutputKeys.INDENT, "yes");
                    t.transform(new DOMSource(document), new StreamResult(response.getOutputStream()));
                    // Second serialization of the same document, sent to the process console
                    // instead of the client.
                    t.transform(new DOMSource(document), new StreamResult(System.out));

                } catch (Exception e) {
                    // Any failure in querying, building or writing is logged with its stack trace
                    // and rethrown wrapped as a ServletException.
                    LOGGER.warn("Autobill query failed with exception.", e);
                    throw new ServletException(e);
                } finally {
                    // Cleanup runs only when a result set was obtained, which happens only in the
                    // database branch after executeQuery returned.
                    if (r != null) {
                        DBUtil.close(r, s, c);
                    }
                }
            }
        });

        //---------------- PUT ------------------------
        // Basically proxy
        this.handle("PUT", new Handler() {
            // PUT handler: relays the uploaded XML to the connector's recurring endpoint and
            // reports the result by email.
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                            throws ServletException, IOException {
                // fbr stays null until the connector answers, and sendEmail treats a null fbr as a
                // complete failure.
                JSONObject fbr = null;
                // Fallback recipient: if reading or decoding the be parameter throws, the failure
                // email still goes to this address.
                String whoEmail = "billing@vendor.example";
                try {
                    // get email from URL
                    whoEmail = URLDecoder.decode(request.getParameter("be"), "utf-8");

                    // get real document
                    InputStream is = null;
                    // Only the first part that is not a plain form field is used as the document;
                    // any later file parts are ignored.
                    List<FileItem> l = Utilities.parseRequest(request);
                    for (FileItem f : l) {
                        if (!f.isFormField()) {
                            is = f.getInputStream();
                            break;
                        }
                    }

                    // A request carrying only form fields fails here, and the catch block below
                    // still sends a failure email.
                    if (is == null) {
                        throw new IllegalStateException("License Autobill PUT request is missing content");
                    }

                    // make sure user is authenticated
                    User currentUser = (User) request.getAttribute("currentUser");
                    // The upload is parsed before this check. Callers without a subject, or with
                    // an anonymous one, are passed to CloudBuyNowResource.blastImOuttaHere and the
                    // handler returns with no connector call and no email.
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    if (subject == null || subject.isAnonymous()) {
                        CloudBuyNowResource.blastImOuttaHere(currentUser, path, request, response);
                        return;
                    }

                    // make call to FreshBooks Connector
                    fbr = performFreshbooksRequest(ConnectorsUtil.getFreshbooksServiceUri() + "/recurring", is);
                    // Success path: the email lists the per-line results returned in fbr.
                    sendEmail(fbr, whoEmail, null);
                } catch (Exception e) {
                    // On any failure, an email is still attempted with the exception attached. A
                    // JSONException raised while building it is ignored, so the original exception
                    // is the one wrapped and rethrown.
                    try {
                        sendEmail(fbr, whoEmail, e);
                    } catch (JSONException e1) {
                    }
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Sends the XML stream as a multipart PUT with one part named cloudautobill.xml. A status
     * other than 200 throws ObvefenException naming the URL and status; otherwise
     * CloudBuyNowResource.getResponse turns the body into JSON. try-with-resources closes the HTTP
     * response on both paths.
     */
    private JSONObject performFreshbooksRequest(String url, InputStream is) throws IOException {
        HttpPut pm = HttpClientHolder.get().httpPut(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        // The part body reads from the caller's stream when the request executes, so the stream
        // must still be open at execute.
        builder.addBinaryBody("cloudautobill.xml", is, ContentType.TEXT_XML, "cloudautobill.xml");
        pm.setEntity(builder.build());
        try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(pm)) {
            final int status = response.getStatusLine().getStatusCode();
            if (status != HttpServletResponse.SC_OK) {
                throw new ObvefenException("Freshbooks operation for URL: " + url + " failed. HTTP Status: " + status);
            }
            // get responseStr
            return CloudBuyNowResource.getResponse(response);
        }
    }

    /**
     * Builds an HTML status body and mails it to whoEmail. A missing, unset or non-ok
     * overallstatus, or a null fbr, yields the failure text plus any exception details; otherwise
     * it yields two lists built from the result array.
     */
    private void sendEmail(JSONObject fbr, String whoEmail, Exception e) throws JSONException, IOException {

        String subject = null;
        StringBuilder sb = new StringBuilder();

        // The month label is the previous calendar month relative to now, independent of the GET
        // interval. A run during March labels Feb with the four-digit year, and Calendar.add rolls
        // a January run back to December of the prior year.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -1);
        String pmy = new SimpleDateFormat("MMM-yyyy").format(cal.getTime());

        subject = "[AUTOBILL] Status";
        sb.append("<p>Autobilling status for " + pmy + "</p>");

        // fbr is null when the connector call never completed, and isNull also covers a missing
        // overallstatus key.
        if (fbr == null || fbr.isNull("overallstatus") || !"ok".equals(fbr.getString("overallstatus"))) {
            sb.append("<p><strong>The DAMN thing failed completely. View LOG files and/or manually intervene unfortunately.");
            sb.append(" Maybe the Freshbooks Connector is down?</strong></p>");
            if (e != null) {
                sb.append("<p>Got Exception: " + e.getMessage() + "</p>");
                // The full stack trace is captured through a StringWriter and embedded as one
                // paragraph of the mail body.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                pw.close();
                sw.close();
                sb.append("<p>" + sw.toString() + "</p>");
            }

        } else {
            // getJSONArray throws JSONException if result is absent, and the caller's handling of
            // that exception decides what happens next.
            JSONArray arr = fbr.getJSONArray("result");

            sb.append("<h3>Monthly Price Set FAILURES</h3>");
            sb.append("<ul>");
            // Two passes over the same array: lines whose rs_status is fail come first, then lines
            // whose rs_status is ok. A line with any other status appears in neither list.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject line = arr.getJSONObject(i);
                if ("fail".equals(line.getString("rs_status"))) {
                    sb.append("<li>" + line.getString("description") + " for $" + line.getDouble("price")
                                    + " for recurring id " + line.getString("id") + "</li>");
                }
            }
            sb.append("</ul>");

            sb.append("<h3>Monthly Price Set SUCCESS</h3>");
            sb.append("<ul>");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject line = arr.getJSONObject(i);
                if ("ok".equals(line.getString("rs_status"))) {
                    sb.append("<li>" + line.getString("description") + " for $" + line.getDouble("price")
                                    + " for recurring id " + line.getString("id") + "</li>");
                }
            }
            sb.append("</ul>");
        }

        // Only the recipient, subject and HTML body are supplied; the remaining arguments are
        // passed as null.
        ApplicationContainer.sendEmail(null, whoEmail, null, null, subject, sb.toString());
    }

    /**
     * Builds the XML report: one customer element per tenant row under a namespaced root, or four
     * random customers when rs is null. For database rows it can also update stored billingData,
     * when a tenant's fmon flag is set.
     */
    private Document generateDocument(ResultSet rs)
            throws ParserConfigurationException, DOMException, SQLException, JSONException {

        String targetNamespace = "http://www.vendor.example/cloudautobill";

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        // The root element uses the p0 prefix in the target namespace, while customer and field
        // elements are created with no namespace.
        Element rootElement = document.createElementNS(targetNamespace, "p0:cloudautobill");
        document.appendChild(rootElement);

        if (rs == null) {
            // for development and testing, just return an arbitrary doc

            for (int i = 0; i < 4; i++) {
                Element row = document.createElementNS("", "customer");
                rootElement.appendChild(row);

                String tenantId = "tenant." + i;
                String plan = i < 2 ? "P1" : "P2";
                // pf ranges from 0 to 50 and ps from 0 to 300. Saved submissions equal ps and
                // mid-state submissions are three times ps, so in-process volume is four times the
                // published volume.
                int pf = (int) (Math.round(Math.random() * 50));
                int ps = (int) (Math.round((Math.random() * 300)));
                int ss = ps * 1;
                int ms = ps * 3;

                appendChild(document, row, "tenantId", tenantId);
                appendChild(document, row, "plan", plan);
                appendChild(document, row, "prodForms", "" + pf);
                appendChild(document, row, "prodSubs", "" + ps);
                appendChild(document, row, "savedSubs", "" + ss);
                appendChild(document, row, "midSubs", "" + ms);
                // With i running from 0 to 3, the NOT FOUND branch is never taken, giving
                // recurring ids 10670 to 10673.
                appendChild(document, row, "recurringId", i > 0 && i % 7 == 0 ? "NOT FOUND" : "1067" + i);

                double price = 0.0;
                if ("P1".equals(plan)) {

                    // f1, f1c, f2c, s1, sc1, s2, sc2, sc3
                    price = calculatePrice(pf, ps, ms, ss, 0.0, 10, 20, 0, 50, 1.0, 950, 0.10, 0.03, 0.0, 0.0, 0.0,
                                    50.0, 0.0, 0.0, 0.0, 0, 0.0, 0, 0.0);
                } else if ("P2".equals(plan)) {
                    // P2 constants: the first 12 forms cost 20 each and later forms cost 5. The
                    // first 200 submissions cost 1.0 each, the next 800 cost 0.15 and the rest
                    // cost 0.05, with a minimum of 50.0.
                    price = calculatePrice(pf, ps, ms, ss, 0.0, 12, 20, 5, 200, 1.0, 800, 0.15, 0.05, 0.0, 0.0, 0.0,
                                    50.0, 0.0, 0.0, 0.0, 0, 0.0, 0, 0.0);
                }

                appendChild(document, row, "price", "" + price);
                appendChild(document, row, "name", "LF-OL Monthly Subscription");
                appendChild(document, row, "desc", "Live Forms Monthly Fee for: " + tenantId);
            }
        } else {
            /**
             * Loop over all returned tenants and determine whatever pieces of
             * data to write to XML doc. The pieces of data are either literals
             * from the DB or some computed value from those literals.
             */
            while (rs.next()) {
                // Each returned tenant row becomes exactly one customer element, whether or not it
                // can be priced.
                Element row = document.createElementNS("", "customer");
                rootElement.appendChild(row);

                // literal fields from DB
                String tenantId = rs.getString("tenantId");
                String plan = rs.getString("plan");
                // Counts are read and written as strings exactly as returned; they are parsed to
                // int only when a price is computed.
                String pfs = rs.getString("prodForms");
                String pss = rs.getString("prodSubs");
                String sss = rs.getString("savedSubs");
                String mss = rs.getString("midSubs");
                String bds = rs.getString("billingData");

                // billingData fields may be missing
                boolean fmon = false;
                // bd stays null for tenants whose billingData is null or empty; those rows never
                // reach pricing.
                JSONObject bd = null;

                // populate values for 'tenantId'
                appendChild(document, row, "tenantId", tenantId);

                // populate values for 'plan'
                appendChild(document, row, "plan", plan);

                appendChild(document, row, "prodForms", pfs);
                appendChild(document, row, "prodSubs", pss);
                appendChild(document, row, "savedSubs", sss);
                appendChild(document, row, "midSubs", mss);

                // A row without billingData gets only recurringId NOT FOUND, with no price, name
                // or desc elements.
                if (bds != null && bds.length() > 0) {
                    bd = new JSONObject(rs.getString("billingData"));
                    // optString supplies NOT FOUND when mrid is absent.
                    appendChild(document, row, "recurringId", bd.optString("mrid", "NOT FOUND"));

                    // fmon defaults to false when the key is missing or holds JSON null.
                    if (!bd.isNull("fmon"))
                        fmon = bd.getBoolean("fmon");

                    // compute the price here
                    double price = 0.0;
                    // When fmon is set, the tenant is billed a flat 50.0 for this run and the flag
                    // is stored back as false at once, so later runs price this tenant by plan.
                    // This database write also happens during a GET.
                    if (fmon) {
                        price = 50.0;
                        String customerId = rs.getString("customerId");
                        bd.put("fmon", false);
                        LicenseDBUtil.updateSaaSBillingData(tenantId, customerId, bd.toString());

                    } else if ("P1".equals(plan)) {
                        // P1 constants: the first 10 forms cost 20 each and extra forms are free.
                        // The first 50 submissions cost 1.0 each, the next 950 cost 0.10 and the
                        // rest cost 0.03. In-process volume is free, and the minimum comes from
                        // p1p2Min.
                        price = calculatePrice(Integer.parseInt(pfs), Integer.parseInt(pss), Integer.parseInt(mss),
                                        Integer.parseInt(sss), 0.0, 10, 20, 0, 50, 1.0, 950, 0.10, 0.03, 0.0, 0.0,
                                        0.0, p1p2Min(bd), 0.0, 0.0, optDouble(bd, "d"), optInt(bd, "pzda"),
                                        optDouble(bd, "pd"), optInt(bd, "npzda"), optDouble(bd, "npd"));
                    } else if ("P2".equals(plan)) {
                        price = calculatePrice(Integer.parseInt(pfs), Integer.parseInt(pss), Integer.parseInt(mss),
                                        Integer.parseInt(sss), 0.0, 12, 20, 5, 200, 1.0, 800, 0.15, 0.05, 0.0, 0.0,
                                        0.0, p1p2Min(bd), 0.0, 0.0, optDouble(bd, "d"), optInt(bd, "pzda"),
                                        optDouble(bd, "pd"), optInt(bd, "npzda"), optDouble(bd, "npd"));
                    } else if ("P3".equals(plan) || "P4".equals(plan) || "P5".equals(plan) || "P6".equals(plan)) {
                        // P3 to P6 take every tier from billingData. s1, s1c, s2, s2c, s3c and min
                        // are required, so a missing key throws JSONException and aborts the whole
                        // GET. Any other plan leaves the price at 0.0.
                        price = calculatePrice(Integer.parseInt(pfs), Integer.parseInt(pss), Integer.parseInt(mss),
                                        Integer.parseInt(sss), 0.0, optInt(bd, "f1"), optInt(bd, "f1c"),
                                        optInt(bd, "f2c"), bd.getInt("s1"), bd.getDouble("s1c"), bd.getInt("s2"),
                                        bd.getDouble("s2c"), bd.getDouble("s3c"), optDouble(bd, "i1c"),
                                        optDouble(bd, "i2c"), optDouble(bd, "i3c"), bd.getDouble("min"),
                                        optDouble(bd, "mdc"), optDouble(bd, "svc"), optDouble(bd, "d"),
                                        optInt(bd, "pzda"), optDouble(bd, "pd"), optInt(bd, "npzda"),
                                        optDouble(bd, "npd"));
                    }
                    // The price is written through double-to-string concatenation, for example
                    // 115.0 or 62.5.
                    appendChild(document, row, "price", "" + price);

                    appendChild(document, row, "name", "LF-OL");
                    appendChild(document, row, "desc", "Live Forms Monthly Fee for: " + tenantId);
                } else {
                    appendChild(document, row, "recurringId", "NOT FOUND");
                }
            }
        }
        return document;
    }

    /**
     * Minimum for the P1 and P2 tiers: 50.0 unless billingData supplies its own min.
     */
    private double p1p2Min(JSONObject bd) throws JSONException {
        if (bd.isNull("min")) {
            return 50.0;
        } else {
            return bd.getDouble("min");
        }
    }

    /**
     * An absent or JSON-null key reads as 0.0, which makes the matching tier cost zero or turns
     * the matching discount off.
     */
    private double optDouble(JSONObject bd, String what) throws JSONException {
        if (bd.isNull(what)) {
            return 0.0;
        } else {
            return bd.getDouble(what);
        }
    }

    /**
     * An absent or JSON-null key reads as 0, so an unset form tier or discount threshold starts at
     * zero.
     */
    private int optInt(JSONObject bd, String what) throws JSONException {
        if (bd.isNull(what)) {
            return 0;
        } else {
            return bd.getInt(what);
        }
    }

    /**
     * Prices one month of usage: forms, published submissions and in-process submissions are each
     * charged through tiers, summed with b, raised to min, then discounted and rounded to cents.
     * For example, P1 with 3 forms, 100 published and 0 in-process gives 3*20=60 plus
     * 50*1.0+50*0.10=55, a total of 115.0, which is above the minimum of 50.
     */
    private double calculatePrice(int fv, int psv, int msv, int ssv,

                    // fixed component
                    double b,

                    // forms component
                    int f1, int f1c, int f2c,

                    // published submission component
                    int s1, double s1c, int s2, double s2c, double s3c,

                    // in-process submission component
                    double i1c, double i2c, double i3c,

                    // minimum
                    double min,

                    // mobile and VS components (not yet applied)
                    double mdc, double svc,

                    // cross-plan discount
                    double d,

                    // discount above a price threshold
                    int pzda, double pd,

                    // second discount above a price threshold
                    int npzda, double npd) {

        //
        // Must have at least one form
        //
        fv = Math.max(1, fv);

        //
        // Must have at least one published submission
        //
        psv = Math.max(1, psv);

        //
        // Calculate Form Price Component
        //
        double pfc = 0.0;
        // Two form tiers, with f1 as the size of the first tier. P2 with 15 forms gives 12*20 +
        // 3*5 = 255.
        if (fv <= f1) {
            pfc = fv * f1c;
        } else {
            pfc = (f1 * f1c) + (fv - f1) * f2c;
        }

        //
        // Calculate Published Submission Price Component
        //
        double psc = 0.0;
        // s2 is the width of the second tier, not its upper bound, so the tier boundaries are s1
        // and s1+s2. For P1 that means 50 and 1000.
        if (psv <= s1) {
            psc = psv * s1c;
        } else if (psv <= s2 + s1) {
            psc = (s1 * s1c) + (psv - s1) * s2c;
        } else {
            psc = (s1 * s1c) + (s2 * s2c) + (psv - s2 - s1) * s3c;
        }

        //
        // Calculate In-Process Submission Price Component
        //
        int isv = msv + ssv;
        // In-process volume is mid-state plus saved submissions. It uses the published-submission
        // boundaries s1 and s1+s2 but its own i1c to i3c costs, which are all zero for P1 and P2.
        double isc = 0.0;
        if (isv <= s1) {
            isc = isv * i1c;
        } else if (isv <= s2 + s1) {
            isc = (s1 * i1c) + (isv - s1) * i2c;
        } else {
            isc = (s1 * i1c) + (s2 * i2c) + (isv - s2 - s1) * i3c;
        }

        //
        // TODO - calculate mobile and VS components
        //

        //
        // Calculate the final price
        //
        double price = Math.max(min, b + pfc + psc + isc);

        //
        // apply cross-plan Discount
        //
        if (d > 0.0) {
            // The cross-plan discount is a fraction applied after the minimum, so d=0.1 turns
            // 115.0 into 103.5 and can bring the result below min.
            price = price * (1.0 - d);
        }

        //
        // apply product component discounts
        //
        if (pd > 0.0 && price > pzda) {
            // Only the amount above pzda is discounted. A price of 300 with pzda=200 and pd=0.2
            // becomes 200 + 100*0.8 = 280.
            price = pzda + (price - pzda) * (1.0 - pd);
        }

        // The second threshold discount applies to the result of the first, using the same
        // above-the-threshold rule.
        if (npd > 0.0 && price > npzda) {
            price = npzda + (price - npzda) * (1.0 - npd);
        }

        //
        // [Round price to 0.00]
        //
        price = Math.round(price * 100) / (double) 100;

        // The value has already been rounded to cents by Math.round(price*100)/100, so 115.456
        // becomes 115.46.
        return price;
    }

    /**
     * Appends a label element holding the text value to the row. A null value adds nothing, so SQL
     * NULL columns produce no element.
     */
    private void appendChild(Document document, Element row, String label, String value) {
        if (value != null) {
            Element col = document.createElement(label);
            col.appendChild(document.createTextNode(value));
            row.appendChild(col);
        }
    }
}

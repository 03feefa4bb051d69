/*
 * Serves one GET page showing account, plan or license details, then forwards to the given
 * Redirector. It picks whose data to show: on the default tenant, the managed user or the current
 * subject; elsewhere, the tenant admin. The version argument fixes the section. SAAS reads the
 * stored SaaS record, turns its limits, edition, end date and billing JSON into display
 * attributes, and picks a back link from the caller's roles. DL and CF load that license type's
 * views through DownloadPageResource and set back links and license-admin flags. The three private
 * setters turn numeric strings into formatted attributes, and each skips empty and non-positive
 * values.
 */
package com.galranex.forms.web;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.license.LicenseConstants;
import com.obvefen.license.LicenseHelper;
import com.obvefen.license.LicenseInfoView;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResource
    extends Resource
{
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();

    /**
     * userAttribute names the request attribute that may hold the managed User; version selects
     * the section. The same Redirector gets every request once its attributes are set.
     */
    public UserResource(final Redirector goTo,
                        final String userAttribute,
                        final String currentUserAttribute,
                        final String version)
    {
        // !user => manage tenant page (tenant admin or fr admin)
        // user => manage user page (fr admin) or my account page (user)
        handle("GET",new Handler()
        {
            public void handle(String path,HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
            {
                Tenant tenant = Utilities.getRequestTenant(request);
                Subject subject = AuthUtil.getCurrentSubject(request);
                User user = (User) request.getAttribute(userAttribute);

                // Example: on the default tenant with no managed user, the current subject's id is
                // used. On any other tenant the tenant admin's id is used even when a user
                // attribute is present, because plan and license data are looked up under that
                // admin.
                String theUserId = UserUtil.getDefaultTenant().equals(tenant) ?
                    		(user != null ? user.getId() : subject.getId()) :
                    		tenant.getAdminUserId();

                if("SAAS".equals(version))
                {
                    SaaSUserInfo sui = null;
                    String saasUrl;

                    // MessageFormat fills {0} with the tenant id; String arguments are inserted as
                    // given, not parsed as pattern text.
                    saasUrl = ApplicationContainer.generateUrl(request, MessageFormat.format("/tn/obvefen.com/user/designer/app/_EGlcYNLtEeS1raCvUyACXg/formtype/_IPBRYNLtEeS1raCvUyACXg/embed?_data=(Tenant:{0},MIN:{1},S1:{2},S1C:{3},S2:{4},S2C:{5},S3C:{6},SetupUnitCost:{7},SaaSPlan:{8})", tenant.getId(),
                            "''", "''", "''", "''", "''", "''", "''", "''")); // no figures: empty ('' in _data), as the buy-now page gives them
                    request.setAttribute("saaSBuyNowForm", saasUrl);

                    sui = LicenseDBUtil.getSaaSUserInfo(tenant.getId(),theUserId);
                    if(sui != null)
                    {
                        // A missing plan is shown as Trial, which also sends it down the end-date
                        // branch below.
                        if(sui.plan == null)
                        {
                            sui.plan = "Trial";
                        }
                        request.setAttribute("slPlan",sui.plan);
                        // Each limit shows as a number only when positive; zero or negative
                        // displays as "Unlimited".
                        request.setAttribute("slMaxUsers",
                                             sui.maxUsers > 0 ?
                                             Integer.valueOf(sui.maxUsers) :
                                             "Unlimited");
                        request.setAttribute("slMaxNamedUsers",
                                sui.maxNamedUsers > 0 ?
                                Integer.valueOf(sui.maxNamedUsers) :
                                "Unlimited");
                        request.setAttribute("slMaxForms",
                                             sui.maxForms > 0 ?
                                             Integer.valueOf(sui.maxForms) :
                                             "Unlimited");
                        request.setAttribute("slMaxSubmissions",
                                             sui.maxSubmissions > 0 ?
                                             Integer.valueOf(sui.maxSubmissions) :
                                             "Unlimited");
                        // Any edition other than XML or FLOWS, including null, is shown as
                        // Standard.
                        if("XML".equals(sui.edition))
                        {
                            request.setAttribute("slEdition",
                                                 "No Flows");
                        }
                        else if("FLOWS".equals(sui.edition))
                        {
                            request.setAttribute("slEdition",
                                                 "Flows");
                        }
                        else
                        {
                            request.setAttribute("slEdition",
                                                 "Standard");
                        }
                        // Every plan other than Trial and Free is shown as non-expiring. For those
                        // two, slEnd is set only when an end date is stored.
                        if(sui.plan != null &&
                            !sui.plan.equals("Trial") &&
                            !sui.plan.equals("Free"))
                        {
                            request.setAttribute("slEnd",
                                                 "Non-expiring");
                        }
                        else
                        {
                            if(sui.endDate != null)
                            {
                                request.setAttribute("slEnd",
                                                     DownloadPageResource.DATE_FORMAT.format(
                                                         DBUtil.dbDate2JavaDate(sui.endDate)));
                            }
                        }
                        // Only JSONException is caught, so attributes set before a JSON error stay
                        // on the request. A non-numeric figure makes the setters throw
                        // NumberFormatException, which is not caught here.
                        if(sui.billingData != null)
                        {
                            try
                            {
                                JSONObject bd = new JSONObject(sui.billingData);
                                // isNull is true both for a missing key and for an explicit JSON
                                // null, so either case takes the non-annual fields.
                                if(!bd.isNull("annual"))
                                {
                                    setAnnualPlanAttributes(request,bd);
                                }
                                else
                                {
                                    setIntegerAttribute(request,
                                                        "s1",
                                                        bd.optString("s1"));
                                    setCurrencyAttribute(request,
                                                         "s2c",
                                                         bd.optString("s2c"));
                                    setCurrencyAttribute(request,
                                                         "minAmount",
                                                         bd.optString("min"));
                                }
                                // The discount fields are read for both plan types; optString
                                // returns "" for missing keys, which the setters skip.
                                setPercentAttribute(request,
                                                    "gDiscount",
                                                    bd.optString("d"));
                                setCurrencyAttribute(request,
                                                     "pZeroDiscountAmount",
                                                     bd.optString("pzda"));
                                setPercentAttribute(request,
                                                    "pDiscount",
                                                    bd.optString("pd"));
                                setCurrencyAttribute(request,
                                                     "npZeroDiscountAmount",
                                                     bd.optString("npzda"));
                                setPercentAttribute(request,
                                                    "npDiscount",
                                                    bd.optString("npd"));
                            }
                            catch(JSONException e)
                            {
                            }
                        }

                        // This checks whether the currently logged in user is a fr admin or not,
                        // not whether the tenant's type is an administrator.
                        if(subject.hasRole("obvefen.Administrator"))
                        {
                            // With no managed user, the page was reached from tenant management,
                            // so the back link returns there instead of to a user page.
                            if(user == null)
                            {
                                request.setAttribute("backLink",
                                                     "../manage");
                                request.setAttribute("backLinkText",
                                                     "Back to Manage Tenant");
                            }
                            else
                            {
                                // Back to the Manage User page
                                request.setAttribute("backLink",
                                                     "../../../subject/" + theUserId + "?edit=true");
                                request.setAttribute("backLinkText",
                                                     "Back to Manage User: " + theUserId);
                            }
                        }
                        else if(subject.hasRole("obvefen.TenantAdmin"))
                        {
                            request.setAttribute("backLink",
                                                 "../manage");
                            // The link target is the same for tenant admins either way; only its
                            // text depends on the edition.
                            if(Utilities.isFlowsEdition())
                            {
                                request.setAttribute("backLinkText",
                                                     "Back to Manage Tenant");
                            }
                            else
                            {
                                request.setAttribute("backLinkText",
                                                     "Back to Manage Users/Roles");
                            }
                        }
                        else
                        {
                            // Back to subject component in My Account form
                            request.setAttribute("backLink",
                                                 "../../../subject/" + subject.getId() + "?edit=true");
                            request.setAttribute("backLinkText",
                                                 "Back to My Account");
                        }
                    }
                }
                else if("DL".equals(version))
                {
                    String licenseVersion = request.getParameter("LicenseVersion");
                    List<LicenseInfoView> licenses = LicenseHelper.getCustomerLicenseViews(
                        tenant.getId(),
                        theUserId,
                        "DL",
                        licenseVersion != null ? LicenseConstants.getLicenseVersion(licenseVersion) : -1);
                    DownloadPageResource.setLicensesRequestAttribute(request,licenses);
                    DownloadPageResource.processCustomerLicenses(request,theUserId,"DL",licenseVersion != null ? LicenseConstants.getLicenseVersion(licenseVersion) : -1);
                    request.setAttribute("licenseDescription","Live Forms In-house");
                }
                else if("CF".equals(version))
                {
                    String licenseVersion = request.getParameter("LicenseVersion");
                    List<LicenseInfoView> licenses = LicenseHelper.getCustomerLicenseViews(
                        tenant.getId(),
                        theUserId,
                        "CF",
                        licenseVersion != null ? LicenseConstants.getLicenseVersion(licenseVersion) : -1);
                    DownloadPageResource.setLicensesRequestAttribute(request,licenses);
                    DownloadPageResource.processCustomerLicenses(request,theUserId,"CF",licenseVersion != null ? LicenseConstants.getLicenseVersion(licenseVersion) : -1);
                    request.setAttribute("licenseDescription",
                                         "Live Forms for Confluence");
                }
                // These back links follow the same rule as the SAAS section, minus the
                // tenant-admin case: administrators return to the managed user, everyone else to
                // their own account.
                if("DL".equals(version) || "CF".equals(version))
                {
                    request.setAttribute("licenseForWhat",version);
                    if(subject.hasRole("obvefen.Administrator"))
                    {
                        // Back to the Manage User page
                        request.setAttribute("backLink",
                                             "../../../subject/" + theUserId + "?edit=true");
                        request.setAttribute("backLinkText",
                                             "Back to Manage User: " + theUserId);
                    }
                    else
                    {
                        // Back to subject component in My Account form
                        request.setAttribute("backLink",
                                             "../../../subject/"+subject.getId()+"?edit=true");
                        request.setAttribute("backLinkText",
                                             "Back to My Account");
                    }
                    // The flag is set for either role, but the form URL below is looked up only
                    // for LicenseAdmin, so an administrator without that role sees no form link.
                    if(subject.hasRole("obvefen.Administrator") ||
                        subject.hasRole("obvefen.LicenseAdmin"))
                    {
                        request.setAttribute("obvefen.LicenseAdmin",
                                             true);
                    }
                    if(subject.hasRole("obvefen.LicenseAdmin"))
                    {
                        String formURL = LicenseDBUtil.getLicenseFormUrl(theUserId,tenant.getId());
                        if(formURL != null && formURL.length()>0)
                        {
                            request.setAttribute("licenseFormURL",formURL);
                        }
                    }
                }
                // Forwarding happens for every version value, including unknown ones and SAAS with
                // no stored record; the page then has only the attributes set above.
                goTo.handle(path,request,response);
            }
        });
    }

    public static void setAnnualPlanAttributes(
        HttpServletRequest request,JSONObject bd)
    {
        setIntegerAttribute(request,"a1",
                            bd.optString("a1"));
        setCurrencyAttribute(request,"a2c",
                             bd.optString("a2c"));
        setCurrencyAttribute(request,"minAmount",
                             bd.optString("min"));
    }

    /**
     * NumberFormat's percent instance multiplies by 100 and uses the default locale: "0.15"
     * becomes "15.00%". Zero or negative values and empty strings leave the attribute unset.
     */
    private static void setPercentAttribute(
        HttpServletRequest request,final String name,final String discount)
    {
        if(discount != null && discount.length()>0)
        {
            double d = Double.parseDouble(discount);
            if(d>0)
            {
                NumberFormat nf = NumberFormat.getPercentInstance();
                nf.setMinimumFractionDigits(2);
                request.setAttribute(name,nf.format(d));
            }
        }
    }
    
    /**
     * Formatting uses the default locale's currency, with at least two decimals; in a US locale
     * "1234.5" becomes "$1,234.50". Non-positive values are skipped.
     */
    private static void setCurrencyAttribute(
        HttpServletRequest request,final String name,final String value)
    {
        if(value != null && value.length()>0)
        {
            double d = Double.parseDouble(value);
            if(d>0)
            {
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                nf.setMinimumFractionDigits(2);
                request.setAttribute(name,nf.format(d));
            }
        }
    }

    /**
     * parseInt accepts only whole numbers, so "12" gives 12 but "12.0" throws
     * NumberFormatException. Values of zero or less are not set.
     */
    private static void setIntegerAttribute(
        HttpServletRequest request,final String name,final String amount)
    {
        if(amount != null && amount.length()>0)
        {
            int i = Integer.parseInt(amount);
            if(i>0)
            {
                request.setAttribute(name,i);
            }
        }
    }

}

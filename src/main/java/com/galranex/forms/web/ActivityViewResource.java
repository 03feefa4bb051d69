/*
 * Lets a user open or create an activity view editor, which is a form instance of a fixed
 * generated form type inside a fixed admin application of the target user. GET looks up the form
 * named by the formId parameter in the collection cache. If it is found, GET builds an absolute,
 * embedded URL to it and returns that URL as JSON, forwards straight to it on phones and tablets,
 * or renders the editor XSL page with the URL attached. If there is no formId or no cached form,
 * GET redirects to a creation request that carries the device, output, readonly and embed
 * parameters. POST creates the form, sets its initial state and locales, and redirects back with
 * the new formId, so a create cycle ends in the GET editor branch. Both handlers resolve
 * LocaleInfo once per request and keep it in the "localeInfo" attribute.
 */
package com.galranex.forms.web;

import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.galranex.cache.FormHolder;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.InitialState;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.service.FormInstanceService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Resources related to activity view creation
 */
public class ActivityViewResource extends ResourceBean {
	
	/**
	 * Used by the POST handler to record failures while creating the form.
	 */
	public final static Logger LOGGER = LoggerFactory.getLogger("com.galranex.forms.web.ActivityViewResource");

	/**
	 * Identifier of the application fetched from the target user in both handlers; the form type
	 * below is looked up inside it.
	 */
	private static final String ADMIN_APP_ID = "_bDd4YX76EduXFsA4l9RQeQ";
	private static final String ACTIVITY_VIEW_FORMTYPE_ID = "_mNVsUFVwEeWrD_Lvseg4xg";
	
	/**
	 * Parameter names that both handlers copy into their redirects, so the values survive the
	 * GET-to-POST-to-GET round trip.
	 */
	private static final String OUTPUT_TYPE_PARAM = "outputType";
	private static final String READONLY_PARAM = "readonly";
	
	private final Redirector activityViewEditorPage = 
    	new Redirector("/WEB-INF/xsl/app/activityquery/activity-view-edit.xsl").forward();

	@SuppressWarnings("unused")
	private final Redirector activityViewEditPage_Device = 
    	new Redirector("/WEB-INF/xsl/app/activityquery/activity-view-edit-device.xsl").forward();

	/**
	 * Injected by Spring and handed to FormInstanceService.createForm in the POST handler.
	 */
	@Autowired
	@Qualifier("formSubmissionService")
	private FormSubmissionService fss;	
		
	/**
	 * Placeholders are tenant {0}, user {1}, app {2}, form type {3}, form id {4}, locale {5} and
	 * embed {6}. For example, tenant t1, user u1, app a1, type ft, form f1, locale en and embed
	 * true give "/tn/t1/user/u1/app/a1/form/f1?typeId=ft&locale=en&embed=true".
	 */
	private final static String FORM_URL_TEMPLATE = "/tn/{0}/user/{1}/app/{2}/form/{4}?typeId={3}&locale={5}&embed={6}";
	
    public ActivityViewResource(final String currentUserAttribute, 
    		final String obvefenUserAttribute, 
    		final Redirector errorRedirector) {

        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {                
                
            	// current subject
            	Subject subject = AuthUtil.getCurrentSubject(request);

                // target user
            	User obvefenUser = (User) request.getAttribute(obvefenUserAttribute);

                String locale = request.getParameter("locale");
        		LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
        		if (localeInfo==null) {
        			localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
        			request.setAttribute("localeInfo", localeInfo);
        		}
        		locale = localeInfo.getLocalePrefString();
        		
        		// output type (JSON or HTML)
        		String output = request.getParameter(OUTPUT_TYPE_PARAM);
        		// Only the exact lowercase value "json" selects JSON; "JSON", any other value or
        		// no parameter at all gives HTML.
        		boolean returnJson = "json".equals(output);

                // readonly parameter
        		String readonlyParam = request.getParameter(READONLY_PARAM);
        		// Case-insensitive, so "TRUE" and "True" set readonly, while "1" or "yes" do not.
        		boolean readonly = readonlyParam != null && readonlyParam.toLowerCase().equals("true");

        		// form id
                String formId = request.getParameter("formId");
                
                // Kept raw so it can be passed on unchanged to the form URL or to the creation
                // redirect.
                String device = request.getParameter("_device");
                // A missing or empty formId skips the cache lookup and falls through to the
                // creation redirect.
                if (formId!=null && formId.length()>0) {
                    // go to editor
                	FormHolder holder = (FormHolder)CollectionManager.get().get(
                			subject, 
                			FormHolder.class, 
                			UserUtil.getDefaultTenant().getId(), 
                			formId);
                	
                	// A null holder, meaning the id is unknown or no longer cached, also falls
                	// through to the creation redirect.
                	if (holder!=null) {
                        Application adminApp = obvefenUser
                        	.getApplication(ActivityViewResource.ADMIN_APP_ID);
                        // The cached holder yields the form instance as seen from the admin
                        // application.
                        Form form = holder.getValue(adminApp);
                        // get generated form type
                        FormType activityViewFormType = FormsService.getFormType(
                                adminApp, ActivityViewResource.ACTIVITY_VIEW_FORMTYPE_ID);
                        // The URL is absolute and built with embed=true; tenant comes from the
                        // default tenant, not from the request.
                        String formUrl = getFormUrl(
                        		request, 
                        		UserUtil.getDefaultTenant().getId(), 
                        		obvefenUser.getId(), 
                        		adminApp.getId(), 
                        		form.getId(), 
                        		form.getType().getId(), 
                        		locale,
                        		true);
                        // Readonly mode is passed to the form as a query flag rather than through
                        // the template.
                        if (readonly) {
                        	// set runmode of the form to 'readonly'
                            formUrl = formUrl + "&_readonly=true";
                        }

                        // Every editor URL is marked frameless, whatever the client type.
                        formUrl = formUrl + 
                        	"&embed=true" +
                        	"&_frameless=true";
                        
                        // is device?
                        boolean isDevice = UserAgents.isPhone(null,request)
                        	|| UserAgents.isTablet(null,request);
                        // Phones and tablets get the form URL directly, as JSON or by forwarding
                        // to it. Desktop clients get JSON or the editor page, which wraps the URL.
                        if (isDevice) {
                        	// Only devices carry the _device value into the form URL.
                        	if (device!=null && device.length()>0)
                        		formUrl = formUrl + "&_device="+device;
                        	if (returnJson)
                            	streamFormUrlJson(formUrl, response);
                        	else
                            	new Redirector(formUrl).forward().handle(path, request, response);
                        }
                        else if (returnJson) {
                        	streamFormUrlJson(formUrl, response);
                        }
                        else {
                            // The editor page receives the form URL through this request attribute
                            // instead of through the request path.
                            request.setAttribute("com.obvefen.activityViewEdit.formUrl", formUrl);
                        	activityViewEditorPage.handle(path, request, response);
                        }
                        // Ending here keeps the creation redirect below from running after a
                        // response has already been produced.
                        return;
                	}
                }
            	
                // no form found; redirect to form creation
                String redirect = "activityView?_method=post";
                // Each incoming option is copied onto the creation request so the POST handler
                // sees the same device, output, readonly and embed values.
                if (device!=null && device.length()>0)
                	redirect += "&_device="+device;
                if (output!=null)
                	redirect += "&"+OUTPUT_TYPE_PARAM+"="+output;
                if (readonlyParam!=null)
                	redirect += "&"+READONLY_PARAM+"="+readonlyParam;
                String embed = request.getParameter("embed");
                if (embed!=null)
                	redirect += "&embed="+embed;
                
                // add backUrl and cancelUrl: both go to the activity query of this tenant and
                // subject (LoadSubjectFilter's userSubject)
                Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                // For example, context "/ctx", tenant t1 and userSubject s1 give
                // "/ctx/web/tn/t1/subject/s1/activityQuery". A tenant attribute must already be
                // present on the request.
                String activityQuery = request.getContextPath() + "/web/tn/" + tenant.getId() + "/subject/"
                		+ request.getAttribute("userSubject") + "/activityQuery";
                redirect += "&_backUrl=" + activityQuery;
                redirect += "&_cancelUrl=" + activityQuery;
                
                // Relative redirect, so it resolves against the current request URL; the query
                // string carries all collected options.
                response.sendRedirect(redirect);
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {                

            	// current application
            	Application restoredApp = (Application)request.getAttribute("com.galranex.forms.user.Application.original");
            	// The application stored under the ".original" attribute takes precedence; the
            	// current application is used only when that attribute is absent.
            	if (restoredApp==null)
            		restoredApp = (Application)request.getAttribute("com.galranex.forms.user.Application");
                Tenant tenant = (Tenant) request.getAttribute(
                		"com.galranex.forms.user.Tenant");
            	// current subject
            	AuthUtil.getCurrentSubject(request);
                
                // current user
            	User currentUser = (User) request.getAttribute(currentUserAttribute);

                // target user
            	User obvefenUser = (User) request.getAttribute(obvefenUserAttribute);                

                String locale = request.getParameter("locale");
        		LocaleInfo localeInfo = (LocaleInfo)request.getAttribute("localeInfo");
        		if (localeInfo==null) {
        			localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
        			request.setAttribute("localeInfo", localeInfo);
        		}
        		locale = localeInfo.getLocalePrefString();
        		// Resolved locale handed to createForm and later set as the form's browser locale.
        		Locale browserLocale = localeInfo.getResolvedLocale();

        		// output type (JSON or HTML)
        		String output = request.getParameter(OUTPUT_TYPE_PARAM);
                
        		// readonly parameter
        		String readonlyParam = request.getParameter(READONLY_PARAM);
        		boolean readonly = readonlyParam != null && readonlyParam.toLowerCase().equals("true");

        		// create form
        		try {
                    // create a new form based on the activityViewEdit generated form type
                    Application adminApp = obvefenUser
                    	.getApplication(ActivityViewResource.ADMIN_APP_ID);
                    // Despite the variable name, this is the activity view form type that GET also
                    // resolves.
                    FormType reportSubmissionsFilterFormType = FormsService.getFormType(
                            adminApp, ActivityViewResource.ACTIVITY_VIEW_FORMTYPE_ID);
                    
                    // Extra request parameters passed to the new form; the map stays empty unless
                    // readonly or embed is set.
                    Map<String, String[]> params = new HashMap<String, String[]>();
                    String roString = null;
                    // Readonly mode is signalled twice: as _readonly and _data parameters, and as
                    // the roString argument, which stays null otherwise.
                    if(readonly) {
                        roString = "true";
                        params.put("_readonly", new String[] {"true"});
                        params.put("_data", new String[] {"(roDisplayMode:'true')"});
                    }
                    
                    String embed = request.getParameter("embed");
                    if (embed!=null)
                    	params.put("embed", new String[] { embed });
                    
                    // Creates the form under the admin application with the current user, a base
                    // URL ending in '/', the shared HTTP client, the catalog resolver and both
                    // locales.
                    Form form = FormInstanceService.createForm(
                            adminApp,
                            adminApp,
                            reportSubmissionsFilterFormType, 
                            null, 
                            null,
                            null,
                            null, 
                            params, 
                            null,
                            ApplicationContainer.getBaseUrl(request)+'/', 
                            HttpClientHolder.getHttpClient(),
                            ApplicationContainer.getCatalogResolver(),
                            fss,
                            currentUser,
                            roString,
                            false,
                            false,
                            false,
                            null,
                            request,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            locale,
                            browserLocale,
                            true
                    );


                    // get previous value
                    InitialState initialState = form.getInitialState();
                    // A form without initial state gets a fresh, empty one. An existing state is
                    // marked as not generated unless it reports an error.
                    if(initialState==null) {
                        // build empty record
                        form.setInitialState(FormFactory.eINSTANCE.createInitialState());

                    } else {
                        if (!initialState.isError()) {
                            form.getInitialState().setGenerated(false);
                        }
                    }

        			// An empty locale string is stored as null, so "" and a missing locale behave
        			// the same.
        			if (locale != null && locale.length() > 0) {
	        			FormLocaleResolver.get(form).setLocale(locale);
	        		}
	        		else {
	        			FormLocaleResolver.get(form).setLocale(null);
	        		}
      	
                    // set browser locale
                    FormLocaleResolver.get(form).setBrowserLocale(localeInfo.getResolvedLocale());

                    // redirect to new form
                    String device = request.getParameter("_device");
                    // Sends the client back to GET with the new id so it reaches the editor
                    // branch. For example, form f9 with device "phone" and output "json" gives
                    // "activityView?formId=f9&_device=phone&outputType=json". The embed value is
                    // not carried back.
                    String redirect = "activityView?formId=" + form.getId();
                    if (device!=null && device.length()>0)
                    	redirect += "&_device="+device;
                    if (output!=null)
                    	redirect += "&"+OUTPUT_TYPE_PARAM+"="+output;
                    if (readonlyParam!=null)
                    	redirect += "&"+READONLY_PARAM+"="+readonlyParam;
                    response.sendRedirect(redirect);
                    
                } catch (Exception ex) {
                    // Any failure from lookup, creation or redirect ends here: the title and
                    // message attributes are set, then the shared error redirector handles the
                    // request.
                    LOGGER.error("Error creating activity view form", ex);
                    request.setAttribute("obvefen.app.error.title", "Error");
                    request.setAttribute("obvefen.app.error.message", 
                    	"Unable to create activity view form. Got: "+ex.getMessage());
                    errorRedirector.handle(path, request, response);
                    return;
                }
            }
        });
	}

    /**
     * Writes {"formUrl": ...} as UTF-8 with content type text/json. If building the JSON fails, it
     * writes a fixed error body with the same content type.
     */
    private void streamFormUrlJson(String formUrl, HttpServletResponse response) 
		throws UnsupportedEncodingException, IOException 
    {
    	try {
			JSONObject json = new JSONObject();
			json.put("formUrl", formUrl);
	        response.setContentType("text/json; charset=utf-8");
	        response.getOutputStream().write(json.toString().getBytes("utf-8"));
		} catch (JSONException e) {
			e.printStackTrace();
	        response.setContentType("text/json; charset=utf-8");
	        response.getOutputStream().write(
	        		"{error: 'Could not get URL for activity view edit form'}"
	        		.getBytes("utf-8"));
		}
    }

    /**
     * Joins the absolute base URL from ApplicationContainer.generateUrl(rq, "") with the filled-in
     * template; a null locale becomes an empty locale parameter.
     */
    public static String getFormUrl(HttpServletRequest rq, String tenantId, String userId, String appId,
    		String formId, 
    		String formTypeId,
    		String locale,
    		boolean embed) throws UnsupportedEncodingException {
    	String formUrl = ApplicationContainer.generateUrl(rq, ""); // absolute URL
    	formUrl += MessageFormat.format(FORM_URL_TEMPLATE, 
    			tenantId, 
    			userId, 
    			appId,
    			formTypeId, 
    			formId,
    			locale!=null?locale:"",
    			embed);
    	return formUrl;
    }
}

/*
 * Holds process-wide UI settings in static fields that configure fills from servlet context
 * parameters at startup, and that later requests read through the getters and setupUI. setupUI
 * copies the palette, data source flags and toolbar button lists into request attributes for the
 * page templates. The error methods pick mobile or desktop attribute names and then dispatch to an
 * XSL error page through a Redirector. setupBackUrl works out the mobile back link, first from a
 * checked _backUrl and otherwise from a task list URL built for the signed-in subject. All state
 * is static and shared across requests, so configure is expected to run before any request reads
 * it.
 */
package com.galranex.forms.ui.util;

import com.obvefen.gallery.TemplatesUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.ConfigurationAdapter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI settings read from the servlet context parameters (data sources, palette,
 * asset types and sizes, toolbar buttons, default theme) and error page handling.
 */
public class UiUtil {
	/**
	 * defaults to true
	 */
	private static boolean showAddDataSources = true;
	public static boolean isShowAddDataSources() {
		return showAddDataSources;
	}
	
	private static boolean addDataSourcesTop = false;
	public static boolean isAddDataSourcesTop() {
		return addDataSourcesTop;
	}
	
	/**
	 * an empty list accepts any content type
	 */
	private static String[] assetImageTypes = new String[0]; 
	public static String[] getAssetImageTypes() { return assetImageTypes; }
	/**
	 * Content types are matched exactly and case-sensitively after parameters are removed. For
	 * example, with the list holding image/png, the value "image/png; charset=x" becomes
	 * "image/png" and matches, while "image/PNG" does not. A null or empty value is rejected even
	 * when the list is empty.
	 */
	public static boolean isValidAssetImageType(String contentType) {
		if (contentType == null || contentType.length() == 0) 
			return false;
		if (assetImageTypes.length == 0) 
			return true;
		// strip parameters such as the character set after ';'
		contentType = contentType.replaceAll(";.*","").trim();
		for (String validExt : assetImageTypes) {
			if (validExt != null && validExt.equals(contentType))
				return true;
		}
		return false;
	}
	
    /**
     * an empty list accepts any content type
     */
    private static String[] assetVideoTypes = new String[0]; 
    public static String[] getAssetVideoTypes() { return assetVideoTypes; }
    /**
     * Works the same way as the image check, but against assetVideoTypes.
     */
    public static boolean isValidAssetVideoTypes(String contentType) {
        if (contentType == null || contentType.length() == 0) 
            return false;
        if (assetVideoTypes.length == 0) 
            return true;
        // strip parameters such as the character set after ';'
        contentType = contentType.replaceAll(";.*","").trim();
        for (String validExt : assetVideoTypes) {
            if (validExt != null && validExt.equals(contentType))
                return true;
        }
        return false;
    }
    
	/**
	 * defaults 1 MB if not set
	 */
	private static long assetMaxSize = 1048576; 
	/**
	 * Only configure changes this value, and it does no range check, so any value that
	 * Long.valueOf accepts is stored as it is.
	 */
	public static long getAssetMaxSize() { return assetMaxSize; }
	
	/**
	 * Form container toolbar 
	 */
	private static List<TextFragmentValue> btnIds = new ArrayList<TextFragmentValue>();
	/**
	 * btnIds, btnCls and btnTtl are parallel: entry i of each list describes the same toolbar
	 * button, so the three must stay the same length and in the same order.
	 */
	private static List<TextFragmentValue> btnCls = new ArrayList<TextFragmentValue>();
	private static List<TextFragmentValue> btnTtl = new ArrayList<TextFragmentValue>();
	// Show Add Data Sources (true or false)
	public static final String PARAMETER_UI_SHOW_ADD_XSD = "obvefen.data.sources.add";
	// Show Add Data Sources at top (true or false)
	public static final String PARAMETER_UI_ADD_XSD_TOP = "obvefen.data.sources.top";
	// Override default palette
	public static final String PARAMETER_PALETTE_CONTROLS = "obvefen.palette.controls";
	// Override default datavis palette
	public static final String PARAMETER_PALETTE_DATAVIS_CONTROLS = "obvefen.palette.datavis.controls";
	// Asset service image types (space separated list of content types)
	public static final String PARAMETER_ASSET_IMAGE_EXTENSIONS = "obvefen.asset.image-types";
	// Asset service video types (space separated list of content types)
	public static final String PARAMETER_ASSET_VIDEO_EXTENSIONS = "obvefen.asset.video-types";
	// Asset service max number of bytes
	public static final String PARAMETER_ASSET_MAX_SIZE = "obvefen.asset.maxsize";
	// customize left side toolbar buttons in Form Edit Mode
	public static final String PARAMETER_FORM_TOOLBAR_BTNS = "obvefen.form.edit.toolbar.buttons";
    // obvefen default theme 
    public static final String PARAMETER_OBVEFEN_DEFAULT_THEME = "obvefen.default.theme";
	
	/**
	 * Each setting changes only when its parameter is present. The two booleans can only move away
	 * from their defaults, so a later call with the parameter absent leaves the earlier value in
	 * place.
	 */
	@SuppressWarnings("unchecked")
	public static void configure(ServletContext context) throws ServletException {
		String s = ApplicationContainer.getContextParam(context, PARAMETER_UI_SHOW_ADD_XSD);
		if ("false".equals(s)) {
			showAddDataSources = false;
		}
		
		s = ApplicationContainer.getContextParam(context, PARAMETER_UI_ADD_XSD_TOP);
		if ("true".equals(s)) {
			addDataSourcesTop = true;
		}
		
		s = ApplicationContainer.getContextParam(context, PARAMETER_PALETTE_CONTROLS, null);
		if (s != null) {
			ControlPalette.initialize(s);
		}
		
		s = ApplicationContainer.getContextParam(context, PARAMETER_PALETTE_DATAVIS_CONTROLS, null);
		if (s != null) {
			ControlPalette.initializeDatavis(s);
		}
		
		s = ApplicationContainer.getContextParam(context, PARAMETER_ASSET_IMAGE_EXTENSIONS, null);
		if (s != null) {
			// Runs of whitespace are first collapsed to one space and then split, so "image/png
			// image/jpeg" gives two entries. A blank parameter gives a one-element array holding
			// "", which ends the accept-any behaviour of an empty list.
			assetImageTypes = s.trim().replaceAll("\\s+"," ").split("\\s");
		}
		
        s = ApplicationContainer.getContextParam(context, PARAMETER_ASSET_VIDEO_EXTENSIONS, null);
        if (s != null) {
            assetVideoTypes = s.trim().replaceAll("\\s+"," ").split("\\s");
        }
        
		s = ApplicationContainer.getContextParam(context, PARAMETER_ASSET_MAX_SIZE, null);
		if (s != null) {
			// A value that is not a decimal long throws NumberFormatException, which leaves
			// configure without reading the theme or the toolbar buttons.
			assetMaxSize = Long.valueOf(s);
		}
		
        s = ApplicationContainer.getContextParam(context, PARAMETER_OBVEFEN_DEFAULT_THEME, null);
        if (s != null) {
            setDEFAULT_THEME(s);
        } 
		
		//Esp. Form Container edit mode.
		//Configure toolbar buttons
		s = ApplicationContainer.getContextParam(context, PARAMETER_FORM_TOOLBAR_BTNS);
		// A missing "buttons" array leaves jarr null, so the loop does nothing. Each button needs
		// an "id", because getString throws when it is absent, while optString gives "" for a
		// missing class or title. New buttons are appended to whatever the lists already hold.
		if (s != null) {
			try {
				JSONObject obj = Utilities.toJSONObject(s);
				JSONArray jarr = obj.optJSONArray("buttons");
				for (int i=0; jarr != null && i<jarr.length(); i++) {
					JSONObject btn = jarr.getJSONObject(i);
					btnIds.add(new TextFragmentValue(btn.getString("id"), null)); 
					btnCls.add(new TextFragmentValue(btn.optString("class"), null));
					btnTtl.add(new TextFragmentValue(btn.optString("title"), null)); 
				}
			} catch (JSONException e) {
				// Clearing all three lists keeps them the same length even when the error happens
				// partway through a button. It also drops any buttons added before the failure.
				btnIds.clear();
				btnCls.clear();
				btnTtl.clear();
				throw new ServletException(e);
			}
		}
	}
	
	/**
	 * The palette and obvefen.ds attributes are set only when the instance has a
	 * ConfigurationAdapter. Custom control templates are initialized only when both ts and user
	 * are given, and before the user's templates are read.
	 */
	public static void setupUI(HttpServletRequest request, Instance target, TemplatesService ts, User user) {
	    ConfigurationAdapter ca = ConfigurationAdapter.get(target);
	    if (ca != null) {
		    if (ca.isShowPalette()) {
				request.setAttribute("palette", ControlPalette.getPalette());
				request.setAttribute("palette2", ControlPalette.getPalette2());
				request.setAttribute("paletteDatavis", ControlPalette.getPaletteDatavis());
				request.setAttribute("paletteDatavis2", ControlPalette.getPaletteDatavis2());
				if (ts != null && user != null) {
				    TemplatesUtil.initializeCustomControlTemplates(ts, user);
				}
				if (user != null) {
				    request.setAttribute("userPalette", user.getCustomControlTemplates());
				}
		    }
		    
            // When a ConfigurationAdapter exists, obvefen.ds is always set explicitly to TRUE or
            // FALSE. When there is none, the attribute is not set at all.
            if (ca.isShowDS()) {
                request.setAttribute("obvefen.ds", Boolean.TRUE);
            }
            else {
                request.setAttribute("obvefen.ds", Boolean.FALSE);
            }
	    }
		if (!isShowAddDataSources()) {
			// hide add data sources when disabled in the context parameters
			request.setAttribute("obvefen.data.sources.add", Boolean.FALSE);
		}
		// Only btnIds is checked for emptiness, and the other two lists are wrapped without any
		// check. The iterators let the XSL templates walk the three lists side by side by index.
		if (!getBtnIds().isEmpty()) {
			request.setAttribute("toolbarBtnIds", new ListIterator(getBtnIds()));
			request.setAttribute("toolbarBtnCls", new ListIterator(getBtnCls()));
			request.setAttribute("toolbarBtnTtl", new ListIterator(getBtnTtl()));
		}
	}
	
	public static List<TextFragmentValue> getBtnIds() {
		return btnIds;
	}
	
	/**
	 * The list is replaced rather than copied. A caller that replaces one list has to keep it the
	 * same length as the other two.
	 */
	public static void setBtnIds(List<TextFragmentValue> btnIds) {
		UiUtil.btnIds = btnIds;
	}
	
	public static List<TextFragmentValue> getBtnCls() {
		return btnCls;
	}
	
	public static void setBtnCls(List<TextFragmentValue> btnCls) {
		UiUtil.btnCls = btnCls;
	}

	public static List<TextFragmentValue> getBtnTtl() {
		return btnTtl;
	}

	public static void setBtnTtl(List<TextFragmentValue> btnTtl) {
		UiUtil.btnTtl = btnTtl;
	}
	
	public static String getDEFAULT_THEME() {
		return DEFAULT_THEME;
	}

	/**
	 * The value is stored without any check, so null puts the theme back into its unset state.
	 */
	public static void setDEFAULT_THEME(String dEFAULT_THEME) {
		DEFAULT_THEME = dEFAULT_THEME;
	}

    public static void handleError(String path,HttpServletRequest request,HttpServletResponse response, String error, String locale) throws ServletException,IOException
    {
        // These two overloads only fill in defaults: first a null errorDetail, then the title
        // "Error", which is passed through translation.
        handleError(path, request, response, error, null, locale);
    }
    public static void handleError(String path,HttpServletRequest request,HttpServletResponse response, String error, String errorDetail, String locale) throws ServletException,IOException
    {
        handleError (path, request, response, error, errorDetail, "Error", locale);
    }

    /**
     * Mobile and desktop pages read different attribute names, so each branch fills only its own
     * set. On desktop the error text is also sent as the obvefen.app.error.message response header.
     * errorDetail never goes into a header.
     */
    public static void handleError(String path,HttpServletRequest request,HttpServletResponse response, String error, String errorDetail, String title, String locale) throws ServletException,IOException
    {
        if (UserAgents.isTablet(null, request) || UserAgents.isPhone(null, request)) {
            request.setAttribute("error", true);
            request.setAttribute("title", ObvefenLocaleResolver.translate(locale, title));
            request.setAttribute("obvefen.back.label",ObvefenLocaleResolver.translate(locale, "Back"));
            request.setAttribute("message", error);
            if (errorDetail != null) {
                request.setAttribute("message-detail", errorDetail);
            }
        }
        else {
            request.setAttribute("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, title));
            request.setAttribute("obvefen.app.error.message", error);
            // The value is placed in the header exactly as given, with no encoding.
            response.setHeader("obvefen.app.error.message", error);
            if (errorDetail != null) {
                request.setAttribute("obvefen.app.error.message.detail", errorDetail);
            }
            if ("true".equals(request.getParameter("_task"))) {
                request.setAttribute("tasklistMsg", true);
            }
        }
        // Because errorRedirector_d and errorRedirector_m are Redirectors, this resolves to the
        // dispatching overload. selectedTask is passed as null, so any task list back URL is built
        // without a selected task.
        handleError(path,request,response,errorRedirector_d,errorRedirector_m,null,locale);
    }
    
    /**
     * Renders an ajax error; sets tasklistMsg when the request has _task=true.
     */
    public static void handleAjaxError(String path,HttpServletRequest request,HttpServletResponse response, String error, String errorDetail, String title, String locale) throws ServletException,IOException
    {
        // On desktop, unlike handleError, the title and message use the plain "title" and
        // "message" names, and no response header is sent.
        if (UserAgents.isTablet(null, request) || UserAgents.isPhone(null, request)) {
            request.setAttribute("error", true);
            request.setAttribute("title", ObvefenLocaleResolver.translate(locale, title));
            request.setAttribute("obvefen.back.label",ObvefenLocaleResolver.translate(locale, "Back"));
            request.setAttribute("message", error);
            if (errorDetail != null) {
                request.setAttribute("message-detail", errorDetail);
            }
        }
        else {
            request.setAttribute("title", ObvefenLocaleResolver.translate(locale, title));
            request.setAttribute("message", error);
            if ("true".equals(request.getParameter("_task"))) {
                request.setAttribute("tasklistMsg", true);
            }
        }
        // errorRedirector_a takes the place of the desktop redirector, while mobile still uses the
        // shared message page.
        handleError(path,request,response,errorRedirector_a,errorRedirector_m,null,locale);
    }

    public static void handleError(String path,HttpServletRequest request,HttpServletResponse response, 
            Redirector errorRedirector_d, Redirector errorRedirector_m, String selectedTask, String locale)
    throws ServletException,IOException 
    {
        // Tablet is checked before phone, so a request that matches both gets tablet=true in its
        // back URL. Desktop requests get no back URL at all.
        if (UserAgents.isTablet(null, request)) {
            setupBackUrl(request, selectedTask, locale, true, request.getParameter("_styleId"));
            errorRedirector_m.handle(path, request, response);
        }
        else if (UserAgents.isPhone(null, request)) {
            setupBackUrl(request, selectedTask, locale, false, request.getParameter("_styleId"));
            errorRedirector_m.handle(path, request, response);
        }
        else {
            errorRedirector_d.handle(path, request, response);
        }
    }

    /**
     * The back URL is picked in this order: the _backUrl parameter if it passes isWebUrl, then the
     * _backUrl request attribute, then a task list URL for a signed-in, non-anonymous subject. It
     * returns null and sets no obvefen.back.url when there is no tenant attribute or no such
     * subject.
     */
    public static String setupBackUrl(HttpServletRequest request, String selectedTask, String locale, boolean tablet, String colorScheme) {
        String backUrl =
            request.getParameter("_backUrl");
        // A _backUrl parameter that fails isWebUrl is dropped, and the _backUrl request attribute
        // is used in its place; that attribute is not checked.
        if (backUrl != null && !isWebUrl(backUrl)) {
            backUrl = null;
        }
        
        if (backUrl == null || backUrl.length() == 0) {
            backUrl = (String) request.getAttribute("_backUrl");
        }
        
        if (backUrl != null && backUrl.length() > 0) {
            request.setAttribute("obvefen.back.url", backUrl);
            return backUrl;
        }
                
        Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
        if (tenant == null) {
            return null;
        }

        Subject subject = AuthUtil.getCurrentSubject(request);
        if (subject != null && ! subject.isAnonymous()) {
            String tenantId = tenant.getId();
            // A tenant id that differs from the subject's is kept, unless it is "d". For example,
            // a tenant "d" and a subject of tenant "acme" gives the URL tenant "acme".
            if (! subject.getTenantId().equals(tenantId)) {
                if ("d".equals(tenantId)) {
                    tenantId = subject.getTenantId();
                }
            }
            // For example, tenant "acme", subject "u1", a null locale, a tablet request and no
            // style or task give
            // /tn/acme/subject/u1/tasks?embed=true&locale=&_device=tablet&_styleId=. The sixth
            // argument is ignored when the pattern without a task is chosen.
            backUrl = ApplicationContainer.generateUrl(
                    request,
                    MessageFormat.format(selectedTask != null && selectedTask.length() > 0 ? TASK_LIST_URL_TASK
                            : TASK_LIST_URL_NO_TASK, tenantId, subject.getId(), locale != null && locale.length() > 0 ? locale : "",
                            tablet ? "tablet" : "phone", colorScheme != null && colorScheme.length() > 0 ? colorScheme : "", selectedTask));
            request.setAttribute("obvefen.back.url", backUrl);
            return backUrl;
        }
        return null;
    }

    private static boolean isWebUrl(String url) {
        // Control characters and spaces are removed before the scheme is found, so a value such as
        // " javascript:x" is judged by its real prefix.
        String s = url.replaceAll("[\\x00-\\x20]", "");
        int colon = s.indexOf(':');
        // A value with no colon cannot name a scheme, so it is treated as a relative URL.
        if (colon < 0) {
            return true;
        }
        String prefix = s.substring(0, colon);
        // A '/', '?' or '#' before the first colon means the colon lies in the path, query or
        // fragment, as in "/page?t=1:2", so the value is treated as relative.
        if (prefix.indexOf('/') >= 0 || prefix.indexOf('?') >= 0 || prefix.indexOf('#') >= 0) {
            return true;
        }
        return "http".equalsIgnoreCase(prefix) || "https".equalsIgnoreCase(prefix);
    }

    /**
     * The three redirectors are shared by all requests: the ajax error page, the desktop error
     * page and the mobile message page, in that order.
     */
    static public final Redirector errorRedirector_a =
    	    new Redirector("/WEB-INF/xsl/app/ajaxAppError.xsl").forward();
    static public final Redirector errorRedirector_d =
    	    new Redirector("/WEB-INF/xsl/app/appError.xsl").forward();
    static public final Redirector errorRedirector_m =
        new Redirector("/WEB-INF/xsl/mobile/message.xsl").forward();
    /**
     * The placeholders are, in order: the tenant id, the subject id, the locale, the device
     * ("tablet" or "phone"), the style id and the selected task. Values are inserted by
     * MessageFormat without URL encoding.
     */
    private static final String TASK_LIST_URL_TASK =
        "/tn/{0}/subject/{1}/tasks?embed=true&locale={2}&_device={3}&_styleId={4}&selectedTask={5}";
    private static final String TASK_LIST_URL_NO_TASK =
        "/tn/{0}/subject/{1}/tasks?embed=true&locale={2}&_device={3}&_styleId={4}";
	
	/**
	 * This stays null until obvefen.default.theme is configured or setDEFAULT_THEME is called.
	 */
	private static String DEFAULT_THEME;
}

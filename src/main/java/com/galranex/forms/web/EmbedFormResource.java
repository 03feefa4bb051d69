/*
 * Builds the JavaScript that a host page loads to embed a form, either as the inherited iframe
 * markup from generateEmbed or as a plain link for phones, tablets or a forced link. Earlier
 * request handling leaves the user, application, form type, form and flow as request attributes,
 * and request parameters supply the embed options. getResourceUrl combines both into the target
 * URL. The overridden getParameter backs every lookup, so an option missing from the request can
 * still come from the form's configuration or from the form type's style. encodeForEmbed escapes
 * each value written into the generated script.
 */
package com.galranex.forms.web;

import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.StyleType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.UUIDGenerator;

import java.lang.reflect.Method;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EmbedFormResource
 */
public class EmbedFormResource extends EmbedResource {
	/** print parameter */
	public static final String PRINT_PARAMETER = "print";
	/** readonly parameter */
	public static final String READONLY_PARAMETER = "_readonly";
	/** edit parameter */
	public static final String EDIT_PARAMETER = "edit";
	/** preview parameter */
	public static final String PREVIEW_PARAMETER = "preview";
        /** apikey parameter **/
        public static final String APIKEY_PARAMETER = "apikey";
	/** user data parameter */
	public static final String DATA_PARAMETER = "_data";
	/** external id parameter */
	public static final String EXTID_PARAMETER = "_extId";
	/** form action url parameter */
	public static final String FORMACTIONURL_PARAMETER = "_formActionUrl";
	/** form action target parameter */
	public static final String FORMACTIONTARGET_PARAMETER = "_formActionTarget";
	/** form action method parameter */
	public static final String FORMACTIONMETHOD_PARAMETER = "_formActionMethod";
	/** form error action url parameter */
	public static final String ERRORACTIONURL_PARAMETER = "_errorActionUrl";
	/** form error action target parameter */
	public static final String ERRORACTIONTARGET_PARAMETER = "_errorActionTarget";
	/** form error action method parameter */
	public static final String ERRORACTIONMETHOD_PARAMETER = "_errorActionMethod";
    /** docaction url parameter */
    public static final String DOCACTION_URL_PARAMETER = "_docActionUrl";
    /** docaction sync parameter */
    public static final String DOCACTION_SYNC_PARAMETER = "_docActionSync";
	/// back URL parameter
	public static final String BACK_URL_PARAMETER = "obvefen.back.url";
	/** unsaved warning parameter */
	public static final String UNSAVED_WARNING_PARAMETER = "_unsavedWarning";

	/** {@inheritDoc} */
	 public String getParameter(HttpServletRequest rq, String name, String defaultValue, boolean emptyIsNull) {
		// Asks the base lookup with a null default so that a missing value can still be resolved
		// from the form or form type below; any value found in the request wins outright.
		String value = super.getParameter(rq, name, null, emptyIsNull);
		if (value != null) {
			return value;
		}
		Form form = (Form) rq.getAttribute("form");
		if (form != null) {
			ConfigurationAdapter fc = ConfigurationAdapter.get(form);
			// Builds a getter name by dropping one leading underscore and capitalising the next
			// letter, so "_formActionUrl" becomes "getFormActionUrl" and "width" becomes
			// "getWidth".
			String methodName = "get" + (name.charAt(0) == '_' ? Character.toUpperCase(name.charAt(1)) + name.substring(2) : Character.toUpperCase(name.charAt(0)) + name.substring(1));
			try {
				// getMethod finds only public no-argument methods. A missing getter or a failing
				// invoke is caught and yields the default, and a non-String result falls through
				// to the default at the end.
				Method method = fc.getClass().getMethod(methodName);
				Object result = method.invoke(fc);
				if (result != null && result instanceof String) {
					return (String) result;
				}
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			// Without a form instance only "width" and "height" are resolved, and only from the
			// form type's style; every other name gets the default.
			FormType ft = (FormType) rq.getAttribute("com.galranex.forms.form.type.FormType");
			if (ft != null) {
				StyleType style = ft.getStyle();
				if (style != null) {
					if ("width".equals(name)) {
						// The phone check runs before the tablet check, and both fixed widths
						// replace the style's own width. The device test happens only when a style
						// exists.
						if (UserAgents.isPhone(null, rq)) {
							return "360px";
						} else if (UserAgents.isTablet(null, rq)) {
							return "750px";
						}
						return style.getWidth() != null ? style.getWidth() : defaultValue;
					}
					if ("height".equals(name)) {
						return style.getHeight() != null ? style.getHeight() : defaultValue;
					}
				}
			}
		}
		return defaultValue;
	}


	/**
	 * getBaseResourceUrl
	 * @param rq
	 * @return
	 * @throws Exception
	 */
	protected String getBaseResourceUrl(HttpServletRequest rq) throws Exception {
  		// The original application, when that attribute is set, is preferred over the current one
  		// when the form type URL is built.
  		User user = (User) rq.getAttribute("com.galranex.forms.user.User");
		Application app = (Application) rq.getAttribute("com.galranex.forms.user.Application");
		Application oapp = (Application) rq.getAttribute("com.galranex.forms.user.Application.original");
		FormType ft = (FormType) rq.getAttribute("com.galranex.forms.form.type.FormType");
		String onInitFn = getParameter(rq, "onInit", null);
		String onSubmitFn = getParameter(rq, "onSubmit", null);

		// Only the exact string "true" turns on edit mode; "TRUE" or "yes" leave it off.
		boolean edit = "true".equals(getParameter(rq, EDIT_PARAMETER, "false"));

		return FormTypeResource.getFormTypeUrl(rq, user, oapp == null ? app : oapp, ft, edit, true, onInitFn != null || onSubmitFn != null);
	}

	/** {@inheritDoc} */
	protected String getResourceUrl(HttpServletRequest rq) throws Exception {
		User user = (User) rq.getAttribute("com.galranex.forms.user.User");
		Application app = (Application) rq.getAttribute("com.galranex.forms.user.Application");
		Form form = (Form) rq.getAttribute("form");
		Flow flow = (Flow) rq.getAttribute("flow");

		String resize = getParameter(rq, "resize", "true");
		// Readonly has three states: null when the parameter is absent, so nothing is forwarded,
		// otherwise true only for exactly "true".
		Boolean readonly = getParameter(rq, READONLY_PARAMETER, null) != null ? Boolean.valueOf("true".equals(getParameter(rq, READONLY_PARAMETER, "false"))) : null;
		boolean preview = "true".equals(getParameter(rq, PREVIEW_PARAMETER, "false"));
		String locale = getParameter(rq, "locale", null);
                String apikey = getParameter(rq, APIKEY_PARAMETER, null);
		boolean print = "true".equals(getParameter(rq, PRINT_PARAMETER, "false"));
		String format = getParameter(rq, "format", null);
        String trackingCode = getParameter(rq, "trackingCode", null);

		String iframeUrl = null;
		if (form != null) {
      Application oapp = (Application) rq.getAttribute("com.galranex.forms.user.Application.original");
			// For an existing form the URL is built from ids. While the form is being edited the
			// form type id is passed in place of the form id, and the locale comes from the form
			// rather than the request.
			iframeUrl = FormTypeResource.getFormUrl(rq, user.getTenant().getId(), user.getUuid(), oapp == null ? app.getId() : oapp.getId(), flow != null ? flow.getId() : null, FormsUtil.isEditing(form) ? form.getType().getId() : form.getId(), form.getType().getId(), FormLocaleResolver.get(form).getLocale(), true, false);
		} else {
			// Without a form instance each present option is forwarded by appending it to the base
			// form type URL as a URL-encoded query parameter.
			String data = getParameter(rq, DATA_PARAMETER, null);
			String extId = getParameter(rq, EXTID_PARAMETER, null);
			// The form action URL and cancel URL are read with emptyIsNull set to false, unlike
			// the other options here.
			String formActionUrl = getParameter(rq, FORMACTIONURL_PARAMETER, null, false);
			String formActionTarget = getParameter(rq, FORMACTIONTARGET_PARAMETER, null);
			String formActionMethod = getParameter(rq, FORMACTIONMETHOD_PARAMETER, null);
			String cancelUrl = getParameter(rq, "_cancelUrl", null, false);
			String cancelTarget = getParameter(rq, "_cancelTarget", null);
			String cancelMsg = getParameter(rq, "_cancelMsg", null);
			String errorActionUrl = getParameter(rq, ERRORACTIONURL_PARAMETER, null);
			String errorActionTarget = getParameter(rq, ERRORACTIONTARGET_PARAMETER, null);
			String errorActionMethod = getParameter(rq, ERRORACTIONMETHOD_PARAMETER, null);
            String submission = getParameter(rq, "_submission", null);
            String subFormId = getParameter(rq, "_fid", null);
            String override = getParameter(rq, "_override", null);
            String formTz = getParameter(rq, "_formTz", null);
            String formTest = getParameter(rq, "_test", null);
            String device = getParameter(rq, "_device", null);
			String backUrl = getParameter(rq, BACK_URL_PARAMETER, null);
            String unsavedWarning = getParameter(rq, UNSAVED_WARNING_PARAMETER, null);
            String _notify = getParameter(rq, "_notify", null);

            String docActionUrl = getParameter(rq, DOCACTION_URL_PARAMETER, null);
            // The sync flag defaults to "true" and is forwarded only when it is anything other
            // than "true".
            boolean docActionSync = "true".equals(getParameter(rq, DOCACTION_SYNC_PARAMETER, "true"));
            String taskPerformUrl = getParameter(rq, "_taskPerformUrl", null);
            String themeId = getParameter(rq, "_themeId", null);
            String styleId = getParameter(rq, "_styleId", null);

			String formTypeUrl = getBaseResourceUrl(rq);
            if (data != null) {
				formTypeUrl += "&_data=" + URLEncoder.encode(data, "utf-8");
            }
			if (extId != null) {
				formTypeUrl +=  "&_extId=" + URLEncoder.encode(extId, "utf-8");
			}
			if (formActionUrl != null) {
				formTypeUrl +=  "&_formActionUrl=" + URLEncoder.encode(formActionUrl, "utf-8");
			}
			if (formActionTarget != null) {
				formTypeUrl += "&_formActionTarget=" + URLEncoder.encode(formActionTarget, "utf-8");
			}
			if (formActionMethod != null) {
				formTypeUrl += "&_formActionMethod=" + URLEncoder.encode(formActionMethod, "utf-8");
			}
			if (errorActionUrl != null) {
				formTypeUrl +=  "&_errorActionUrl=" + URLEncoder.encode(errorActionUrl, "utf-8");
			}
			if (errorActionTarget != null) {
				formTypeUrl += "&_errorActionTarget=" + URLEncoder.encode(errorActionTarget, "utf-8");
			}
			if (errorActionMethod != null) {
				formTypeUrl += "&_errorActionMethod=" + URLEncoder.encode(errorActionMethod, "utf-8");
			}
            if (docActionUrl != null) {
                formTypeUrl += "&_docActionUrl=" + URLEncoder.encode(docActionUrl, "utf-8");
            }
            if (!docActionSync) {
                formTypeUrl += "&_docActionSync=false";
            }
			if (cancelUrl != null) {
				formTypeUrl += "&_cancelUrl=" + URLEncoder.encode(cancelUrl, "utf-8");
			}
			if (cancelMsg != null) {
				formTypeUrl += "&_cancelMsg=" + URLEncoder.encode(cancelMsg, "utf-8");
			}
			if (cancelTarget != null) {
				formTypeUrl += "&_cancelTarget=" + URLEncoder.encode(cancelTarget, "utf-8");
			}
			if (taskPerformUrl != null) {
				formTypeUrl += "&_taskPerformUrl=" + URLEncoder.encode(taskPerformUrl, "utf-8");
			}
            if (themeId != null) {
                formTypeUrl += "&_themeId=" + URLEncoder.encode(themeId, "utf-8");
            }
            if (styleId != null) {
                formTypeUrl += "&_styleId=" + URLEncoder.encode(styleId, "utf-8");
            }
			// Here resize is forwarded only when it differs from "true". With the default "true"
			// nothing is added, and the check after this branch then appends "&_resize=true", so
			// the parameter ends up in the URL either way.
			if (resize != null && !"true".equals(resize)) {
				formTypeUrl += "&_resize=" + URLEncoder.encode(resize, "utf-8");
			}
			if (readonly != null) {
				formTypeUrl += "&" + READONLY_PARAMETER  + "=" + readonly;
			}
			if (formTz != null) {
				formTypeUrl += "&_formTz=" + URLEncoder.encode(formTz, "utf-8");
			}
			if (formTest != null) {
				formTypeUrl += "&_test=" + URLEncoder.encode(formTest, "utf-8");
			}
			if (device != null) {
				formTypeUrl += "&_device=" + URLEncoder.encode(device, "utf-8");
			}
			if (backUrl != null) {
				formTypeUrl += "&" + BACK_URL_PARAMETER + "=" + URLEncoder.encode(backUrl, "utf-8");
			}
			if (unsavedWarning != null) {
				formTypeUrl += "&_unsavedWarning=" + URLEncoder.encode(unsavedWarning, "utf-8");
			}
			if (submission != null) {
                formTypeUrl += "&_submission=" + URLEncoder.encode(submission, "utf-8");
            }
			if (subFormId != null) {
                formTypeUrl += "&_fid=" + URLEncoder.encode(subFormId, "utf-8");
            }
			if (override != null) {
                formTypeUrl += "&_override=" + URLEncoder.encode(override, "utf-8");
            }
			if (_notify != null) {
                formTypeUrl += "&_notify=" + URLEncoder.encode(_notify, "utf-8");
            }

			iframeUrl = formTypeUrl;
		}
		// The contains checks are plain substring tests, so "_resize=" already in the URL counts
		// as present. For example, resize "false" is added in the branch above, and this step then
		// skips it.
		if (resize != null && !iframeUrl.contains("resize=")) {
			iframeUrl += "&_resize=" + URLEncoder.encode(resize, "utf-8");
		}

		if (print && !iframeUrl.contains(PRINT_PARAMETER + "=")) {
			iframeUrl += "&" + PRINT_PARAMETER  + "=" + "true";
		}

		if (preview && !iframeUrl.contains(PREVIEW_PARAMETER + "=")) {
			iframeUrl += "&" + PREVIEW_PARAMETER  + "=" + "true";
		}

                if (apikey != null && !iframeUrl.contains(APIKEY_PARAMETER + "=")){
                        iframeUrl += "&" + APIKEY_PARAMETER + "=" + URLEncoder.encode(apikey, "utf-8");
                }
		if (locale != null && !iframeUrl.contains("locale=")) {
			iframeUrl += "&locale=" +  URLEncoder.encode(locale, "utf-8");
		}

		// The embed flag is added unless some "embed=" text is already in the URL.
		if (!iframeUrl.contains("embed=")) {
			iframeUrl += "&embed=true";
		}

		// Any non-null format value, whatever it says, produces "format=pdf". Likewise any
		// tracking code only sets "trackingCode=true".
		if (format != null) {
		    iframeUrl += "&format=pdf";
		}

                if (trackingCode != null) {
                    iframeUrl += "&trackingCode=true";
                }

		return iframeUrl;
	}

	/** {@inheritDoc} */
	protected void embedJavascriptResource(HttpServletRequest rq, HttpServletResponse rs) throws Exception {
		// A link is used only when showLink is given and is not "false". "true" forces a link on
		// every device, and another value such as "auto" gives a link only on phones and tablets.
		// A missing showLink always gives the frame.
		boolean phone = UserAgents.isPhone(null, rq);
		boolean tablet = UserAgents.isTablet(null, rq);
		String showLink = getParameter(rq, "showLink", null);
		boolean forceLink = showLink != null && "true".equalsIgnoreCase(showLink);
		boolean forceFrame = showLink == null || "false".equalsIgnoreCase(showLink);

		// The response is JavaScript because the host page includes it through a script tag and
		// the script writes the markup itself.
		rs.setContentType("text/javascript");
		String embed;
		if ((phone || tablet || forceLink) && !forceFrame) {
			embed = generateEmbedMobile(rq, rs);
		} else {
			embed = generateEmbed(rq, rs);
		}

		rs.getWriter().write(embed);
	}

	/**
	 * getResourceTypeName
	 * @param rq
	 * @return
	 */
	protected String getResourceTypeName(HttpServletRequest rq) {
		// Returns an empty string when no form type attribute is set, so the link title and label
		// can be blank.
		String n = "";
		FormType ft = (FormType) rq.getAttribute("com.galranex.forms.form.type.FormType");
		if (ft != null) {
			n = ft.getName();
		}
		return n;
	}


	/**
	 * generateEmbedMobile
	 * @param rq
	 * @param rs
	 * @return
	 */
	protected String generateEmbedMobile(HttpServletRequest rq, HttpServletResponse rs) throws Exception {
  		User user = (User) rq.getAttribute("com.galranex.forms.user.User");
		Application app = (Application) rq.getAttribute("com.galranex.forms.user.Application");

		// Each call without a linkId gets a fresh generated UUID, so the element id differs
		// between loads.
		String id = getParameter(rq, "linkId", UUIDGenerator.generateUUID());
		String cls = getParameter(rq, "linkClass", "");
		String target = getParameter(rq, "linkTarget", null);
		boolean showThumbnail = getParameter(rq, "linkThumbnail", "false").equalsIgnoreCase("true");

		String title = getResourceTypeName(rq);
		String label = title;
	    // Title and label both default to the form type name and can be overridden separately.
	    title = getParameter(rq, "linkTitle", title);
	    label = getParameter(rq, "linkLabel", label);

		StringBuilder sb = new StringBuilder();
	 	sb.append("(function(){");
	 	// This runs in the host page, capturing that page's own address, encoded, for use as the
	 	// back link.
	 	sb.append("var backUrl = encodeURIComponent(document.location.href); ");
		// All markup goes inside one double-quoted JavaScript string passed to document.write,
		// which is why every inserted value passes through encodeForEmbed.
		sb.append("document.write(\"");
		sb.append("<a id='").append(encodeForEmbed(id)).append("' class='").append(encodeForEmbed(cls)).append("' title='").append(encodeForEmbed(title)).append("'");

		if (target != null && target.length() > 0) {
			sb.append(" target='").append(encodeForEmbed(target)).append("'");
		}

		sb.append(" href='").append(encodeForEmbed(getResourceUrl(rq)));
		// When the link opens in the same window and no back URL was supplied, the written script
		// splices the captured page address into the href at run time by closing and reopening the
		// JavaScript string around backUrl.
		if (target == null || target.length() == 0) {
		  	String backUrl = getParameter(rq, BACK_URL_PARAMETER, null);
			 if (backUrl == null) {
	  			 sb.append("&" + BACK_URL_PARAMETER + "=\" + backUrl + \"");
			 }
		}
		sb.append("'");

        sb.append(">");

		if (showThumbnail) {
			String url = getBaseResourceUrl(rq);
			// The query is cut only when "?" is past position 0, then the download path is added.
			// For example "/forms/abc?x=1" becomes "/forms/abc/thumbnail/download".
			if (url.indexOf("?") > 0) {
				url = url.substring(0, url.indexOf("?"));
			}
			if (url.endsWith("/")) {
				url += "thumbnail/download";
			} else {
			    url += "/thumbnail/download";
			}			
			
			sb.append("<img src='").append(encodeForEmbed(url))
			.append("' alt='").append(encodeForEmbed(label)).append("'");
	
			String width = getParameter(rq, "imgWidth", null);
			String height = getParameter(rq, "imgHeight", null);
			if (width != null) {
				sb.append(" width='").append(encodeForEmbed(width)).append("'");
			}
			if (height != null) {
				sb.append(" height='").append(encodeForEmbed(height)).append("'");
			}
			sb.append("/>");
		} else {
			sb.append(encodeForEmbed(label));
		}

		sb.append("</a>");

		sb.append("\");");

		sb.append("})();");
		return sb.toString();
	}

	// Encodes text for an HTML attribute or element written from a double-quoted JavaScript string
	private static String encodeForEmbed(String s) {
		// String.valueOf turns a null argument into the text "null" instead of throwing.
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			// Each character is handled once, so the "&" of an entity that was just produced is
			// never escaped again. Markup characters and both quote kinds become HTML entities,
			// while backslash, CR, LF and U+2028/U+2029 are escaped for the enclosing JavaScript
			// string. For example, a"b becomes a&quot;b.
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\u2028': b.append("\\u2028"); break;
				case '\u2029': b.append("\\u2029"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}

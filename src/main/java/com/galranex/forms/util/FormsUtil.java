package com.galranex.forms.util;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.adapter.FormPropertiesAdapter;
import com.galranex.util.UUIDGenerator;
import com.galranex.util.ValueResolver;

/**
 * Helpers on forms and the texts they show: template resolution of URLs and messages, names
 * made from labels, HTML and XSS clean-up, and the dirty state of a form being edited.
 */
public class FormsUtil {

	/** Parses the XHTML of labels and help texts (not validating, namespace aware). */
	public static final SAXParserFactory SAX_PARSER_FACTORY;
	static {
		SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
		SAX_PARSER_FACTORY.setNamespaceAware(true);
		SAX_PARSER_FACTORY.setValidating(false);
	}

	/** A template parameter: {name}, the name without braces or white space. */
	private static final Pattern TEMPLATE = Pattern.compile("\\{([^{}\\s]+)\\}");

	private static final Pattern XML_TAG = Pattern.compile("<[^<>]*>");

	private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\b.*?(</script\\s*>|$)");

	private static final Pattern EVENT_ATTRIBUTE = Pattern.compile("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

	private static final Pattern JS_URL = Pattern.compile("(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:");

	private static final String DIRTY = "_dirty";
	private static final String DIRTY_TIMESTAMP = "_dirtyTimestamp";

	private static boolean cleanXss = true;
	private static boolean cleanXssInLabels = true;

	protected FormsUtil() {
	}

	public static void setCleanXss(boolean clean) {
		cleanXss = clean;
	}

	public static void setCleanXssInLabels(boolean clean) {
		cleanXssInLabels = clean;
	}

	public static String generateUUID() {
		return UUIDGenerator.generateUUID();
	}

	// ---- templates ----------------------------------------------------------------------

	/** @return whether the text holds a template parameter ({name}) */
	public static boolean isTemplatized(String s) {
		return s != null && TEMPLATE.matcher(s).find();
	}

	/**
	 * @return the text with its template parameters replaced by their values; a parameter the
	 *         resolver cannot resolve (or every parameter, with a null resolver) is left as it is
	 */
	public static String resolveTemplate(String s, ValueResolver resolver) {
		return resolve(s, resolver, false, true);
	}

	/**
	 * @return the URL with its template parameters replaced by their URL-encoded values; a
	 *         parameter that cannot be resolved becomes empty
	 */
	public static String resolveUrl(String url, ValueResolver resolver) {
		return resolve(url, resolver, true, false);
	}

	/** @param encode whether the values are URL-encoded (UTF-8) */
	public static String resolveUrl(String url, ValueResolver resolver, boolean encode) {
		return resolve(url, resolver, encode, false);
	}

	/**
	 * @param keepUnresolved whether a parameter that cannot be resolved is left as it is
	 *            (rather than made empty)
	 */
	public static String resolveUrl(String url, ValueResolver resolver, boolean encode, boolean keepUnresolved) {
		return resolve(url, resolver, encode, keepUnresolved);
	}

	private static String resolve(String s, ValueResolver resolver, boolean encode, boolean keepUnresolved) {
		if (s == null || s.indexOf('{') < 0) {
			return s;
		}
		Matcher m = TEMPLATE.matcher(s);
		StringBuffer sb = new StringBuffer(s.length());
		while (m.find()) {
			String name = m.group(1);
			String value = resolver != null && resolver.canResolve(name) ? resolver.resolve(name) : null;
			String replacement;
			if (value == null) {
				replacement = keepUnresolved ? m.group() : "";
			} else if (encode) {
				try {
					replacement = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			} else {
				replacement = value;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @param base the application's base URL for relative URLs, may be null or empty
	 * @param serverBase the server's base URL, used for relative URLs without an application base
	 * @return the URL made absolute: an absolute URL as it is, a relative one after the base
	 */
	public static String getUrl(String url, String base, String serverBase) {
		if (url == null) {
			return null;
		}
		if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return url;
		}
		String b = base != null && base.length() > 0 ? base : serverBase;
		if (b == null || b.length() == 0) {
			return url;
		}
		if (b.endsWith("/") && url.startsWith("/")) {
			return b + url.substring(1);
		}
		if (!b.endsWith("/") && !url.startsWith("/")) {
			return b + "/" + url;
		}
		return b + url;
	}

	// ---- names --------------------------------------------------------------------------

	/**
	 * @return a valid XML name (NCName) made from the text: other characters become '_', and a
	 *         name not starting with a letter or '_' gets a '_' in front; null for null
	 */
	public static String toValidQName(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 1);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
			sb.append(ok ? c : '_');
		}
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')) {
			sb.insert(0, '_');
		}
		return sb.toString();
	}

	/** @return the text with its accents taken off and the other non-ASCII characters removed */
	public static String convertUnicodeToAsciiEquivalent(String s) {
		if (s == null) {
			return null;
		}
		String d = Normalizer.normalize(s, Normalizer.Form.NFD);
		StringBuilder sb = new StringBuilder(d.length());
		for (int i = 0; i < d.length(); i++) {
			char c = d.charAt(i);
			if (c < 128) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @return the ASCII equivalent of the text, or the default when nothing of it is left */
	public static String convertUnicodeToAsciiEquivalent(String s, String dflt) {
		String r = convertUnicodeToAsciiEquivalent(s);
		return r == null || r.trim().length() == 0 ? dflt : r;
	}

	/** @return the file name without the characters file systems do not allow */
	public static String removeInvalidFileNameChars(String s) {
		return s == null ? null : s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "");
	}

	/** @return the text without the characters that may not appear in HTML (control characters) */
	public static String removeInvalidHTMLChars(String s) {
		return s == null ? null : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
	}

	/** @return the text without its XML (HTML) tags */
	public static String removeXMLTags(String s) {
		return s == null ? null : XML_TAG.matcher(s).replaceAll("");
	}

	// ---- escaping and XSS ---------------------------------------------------------------

	/** @return the text with the HTML special characters as entities */
	public static String encodeForHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#x27;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** @return the entities of {@link #encodeForHtml(String)} (and &amp;#39;) back as characters */
	public static String unescapeText(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#x27;", "'")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	/** @return the text escaped to stand inside a JSON string (without the quotes) */
	public static String escapeJsonValue(String s) {
		if (s == null) {
			return null;
		}
		String q = org.json.JSONObject.quote(s);
		return q.substring(1, q.length() - 1);
	}

	/** @return the text without the characters that would break a JSON string: quotes, backslashes and line breaks */
	public static String stripForJSON(String s) {
		return s == null ? null : s.replaceAll("[\"\\\\\\r\\n\\t]", "");
	}

	/** @return whether the text holds no markup that could run script (no '<' or '>') */
	public static boolean isXSSSafeString(String s) {
		return s == null || (s.indexOf('<') < 0 && s.indexOf('>') < 0);
	}

	/**
	 * @param keepTags whether tags stay (only scripts, event handlers and javascript: URLs go)
	 *            rather than every '<' and '>' being escaped
	 * @return the text that cannot run script in a page; as it is when XSS cleaning is off
	 */
	public static String makeXSSSafeString(String s, boolean keepTags) {
		if (s == null || !cleanXss) {
			return s;
		}
		if (keepTags) {
			return makeXSSSafeHtml(s);
		}
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * @return the HTML (of a label, help or hint) without scripts, event handler attributes and
	 *         javascript: URLs; as it is when XSS cleaning of labels is off
	 */
	public static String makeXSSSafeHtml(String s) {
		if (s == null || !cleanXssInLabels) {
			return s;
		}
		String r = SCRIPT.matcher(s).replaceAll("");
		r = EVENT_ATTRIBUTE.matcher(r).replaceAll("");
		r = JS_URL.matcher(r).replaceAll("$1=$2");
		return r;
	}

	/**
	 * Parses the XML text (a label wrapped in an element) to check it is well formed.
	 *
	 * @throws SAXException when it is not
	 */
	public static void parseString(String s) throws SAXException {
		try {
			SAX_PARSER_FACTORY.newSAXParser().parse(new InputSource(new StringReader(s)), new DefaultHandler());
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	// ---- types --------------------------------------------------------------------------

	/** @return the application the type is stored in (through its wrapper), or null */
	public static Application getApplication(Type type) {
		EObject o = type;
		while (o != null && !(o instanceof Application)) {
			o = o.eContainer();
		}
		return (Application) o;
	}

	public static Application getApplication(FormType type) {
		return getApplication((Type) type);
	}

	public static Application getApplication(FlowType type) {
		return getApplication((Type) type);
	}

	/** @return the flow type the form type belongs to (a form of a flow), or null */
	public static FlowType getFlowType(FormType type) {
		EObject o = type == null ? null : type.eContainer();
		while (o != null && !(o instanceof FlowType) && !(o instanceof Application)) {
			o = o.eContainer();
		}
		return o instanceof FlowType ? (FlowType) o : null;
	}

	// ---- the form being edited ----------------------------------------------------------

	/** @return whether the form is being edited in the designer */
	public static boolean isEditing(Form form) {
		return form != null && form.isEditing();
	}

	/**
	 * Marks the form changed from now on: every change of the form (or inside it) makes it dirty
	 * until {@link #stopChangeTracking(Form)}.
	 */
	public static void startChangeTracking(Form form) {
		if (!isChangeTracking(form)) {
			form.eAdapters().add(new ChangeTracker());
		}
	}

	public static void stopChangeTracking(Form form) {
		ChangeTracker t = (ChangeTracker) org.eclipse.emf.ecore.util.EcoreUtil.getExistingAdapter(form, ChangeTracker.class);
		if (t != null) {
			form.eAdapters().remove(t);
		}
	}

	public static boolean isChangeTracking(Form form) {
		return org.eclipse.emf.ecore.util.EcoreUtil.getExistingAdapter(form, ChangeTracker.class) != null;
	}

	/** Marks the form changed, at the current time. */
	public static void setDirty(Form form) {
		setDirtyTimestamp(form, System.currentTimeMillis());
	}

	public static boolean isDirty(Form form) {
		return Boolean.TRUE.equals(FormPropertiesAdapter.get(form).getProperty(DIRTY));
	}

	public static void clearDirty(Form form) {
		FormPropertiesAdapter.get(form).setProperty(DIRTY, null);
		FormPropertiesAdapter.get(form).setProperty(DIRTY_TIMESTAMP, null);
	}

	/** @return when the form was last changed; 0 when it is not dirty */
	public static long getDirtyTimestamp(Form form) {
		Object t = FormPropertiesAdapter.get(form).getProperty(DIRTY_TIMESTAMP);
		return t instanceof Long ? (Long) t : 0L;
	}

	/** Marks the form changed at the time. */
	public static void setDirtyTimestamp(Form form, long time) {
		FormPropertiesAdapter.get(form).setProperty(DIRTY, Boolean.TRUE);
		FormPropertiesAdapter.get(form).setProperty(DIRTY_TIMESTAMP, time);
	}

	/** @return whether the form was changed since it was last saved */
	public static boolean hasUnsavedChanges(Form form) {
		return isDirty(form);
	}

	public static void clearUnsavedChanges(Form form) {
		clearDirty(form);
	}

	/** Makes the form it is on dirty on every change of it or its contents. */
	static class ChangeTracker extends EContentAdapter {

		@Override
		public void notifyChanged(Notification n) {
			super.notifyChanged(n);
			if (n.isTouch() || n.getEventType() == Notification.REMOVING_ADAPTER
					|| n.getEventType() == Notification.RESOLVE) {
				return;
			}
			Object t = getTarget();
			EObject o = n.getNotifier() instanceof EObject ? (EObject) n.getNotifier() : null;
			while (o != null && !(o instanceof Form)) {
				o = o.eContainer();
			}
			if (o instanceof Form) {
				setDirty((Form) o);
			} else if (t instanceof Form) {
				setDirty((Form) t);
			}
		}

		@Override
		public boolean isAdapterForType(Object type) {
			return type == ChangeTracker.class;
		}
	}
}

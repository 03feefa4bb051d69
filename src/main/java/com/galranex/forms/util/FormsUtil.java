package com.galranex.forms.util;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDNodeType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.instance.VirtualControl;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TableHeaderControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.adapter.FormPropertiesAdapter;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.ParameterResolver;
import com.galranex.util.UUIDGenerator;
import com.galranex.util.ValueResolver;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.forms.database.UserDBUtil;
import java.util.Collections;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.util.BindingSetter;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormTypePackage;
import com.galranex.forms.form.type.GroupDisplayTypes;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.Select1ControlType;
import com.galranex.forms.form.type.util.ControlTypeCreator;
import com.galranex.forms.form.type.util.FormTypeGenerator;
import org.eclipse.xsd.XSDSimpleTypeDefinition;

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

	/** An empty element: &lt;name attributes/&gt;. */
	private static final Pattern EMPTY_TAG = Pattern.compile("<([a-zA-Z][a-zA-Z0-9:_-]*)((?:\\s+[^<>]*?)?)\\s*/>");

	/** The request parameter holding the initial data of an instance. */
	private static final String DATA_PARAMETER = "_data";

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

	/**
	 * @param escapeHtml whether the values are HTML-escaped, for a template that is HTML (the
	 *            message of an e-mail); unresolved parameters are kept as with
	 *            {@link #resolveTemplate(String, ValueResolver)}
	 */
	public static String resolveTemplate(String s, ValueResolver resolver, boolean escapeHtml) {
		if (!escapeHtml) {
			return resolveTemplate(s, resolver);
		}
		return resolve(s, resolver == null ? null : new HtmlEscapingResolver(resolver), false, true);
	}

	/** Gives the values of another resolver HTML-escaped. */
	private static class HtmlEscapingResolver implements ValueResolver {
		private final ValueResolver resolver;

		HtmlEscapingResolver(ValueResolver resolver) {
			this.resolver = resolver;
		}

		public String resolve(String name) {
			return encodeForHtml(resolver.resolve(name));
		}

		public String resolve(String name, String separator) {
			return encodeForHtml(resolver.resolve(name, separator));
		}

		public boolean canResolve(String name) {
			return resolver.canResolve(name);
		}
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

	/** The scheme of URLs of this server given by their path (callers write "obvefen:/obvefen/web/..."). */
	public static final String OBVEFEN_SCHEME = "obvefen:";

	/**
	 * @param base the application's base URL for relative URLs, may be null or empty
	 * @param serverBase the server's base URL, used for relative URLs without an application base
	 * @return the URL made absolute: an absolute URL as it is, a relative one (or one of the
	 *         obvefen: scheme, on the server base) after the base
	 */
	public static String getUrl(String url, String base, String serverBase) {
		if (url == null) {
			return null;
		}
		if (url.startsWith(OBVEFEN_SCHEME) && serverBase != null) {
			// a URL of this server: "obvefen:/obvefen/web/..." (or obvefen://...) is the path on the
			// server base
			url = "/" + url.substring(OBVEFEN_SCHEME.length()).replaceFirst("^/+", "");
			base = null;
		} else if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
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

	/**
	 * @return the flow type the form type belongs to (a form of a flow), or null: the one that
	 *         contains it, else the one stored with its wrapper (a step's form type wrapper is a
	 *         root of its flow type's resource)
	 */
	public static FlowType getFlowType(FormType type) {
		EObject o = type == null ? null : type.eContainer();
		while (o != null && !(o instanceof FlowType) && !(o instanceof Application)) {
			o = o.eContainer();
		}
		if (o == null && type != null && type.getWrapper() != null && type.getWrapper().eResource() != null) {
			for (EObject root : type.getWrapper().eResource().getContents()) {
				if (root instanceof FlowType) {
					return (FlowType) root;
				}
			}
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
		ChangeTracker t = (ChangeTracker) EcoreUtil.getExistingAdapter(form, ChangeTracker.class);
		if (t != null) {
			form.eAdapters().remove(t);
		}
	}

	public static boolean isChangeTracking(Form form) {
		return EcoreUtil.getExistingAdapter(form, ChangeTracker.class) != null;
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

	// ---- settings -----------------------------------------------------------------------

	/**
	 * Whether the HTTP calls of doc URIs and actions carry the context of the instance (its id
	 * and type id) as headers; the context parameter http.includecontextheaders.
	 */
	public static boolean httpIncludeContextHeaders = false;

	/** The deploy state new and copied form and flow types get. */
	private static DeployState DEFAULT_DEPLOY_STATE = DeployState.PRODUCTION;

	/** The print view preference (context parameter obvefen.print.view.preference). */
	private static String printPreference;

	public static DeployState getDEFAULT_DEPLOY_STATE() {
		return DEFAULT_DEPLOY_STATE;
	}

	/** A null state (an unknown name) keeps the current one. */
	public static void setDEFAULT_DEPLOY_STATE(DeployState state) {
		if (state != null) {
			DEFAULT_DEPLOY_STATE = state;
		}
	}

	public static String getPrintPreference() {
		return printPreference;
	}

	public static void setPrintPreference(String preference) {
		printPreference = preference;
	}

	// ---- request data -------------------------------------------------------------------

	/**
	 * @param params request parameters; the _data parameter holds the initial data of the
	 *            instance, as Rison or JSON, its templates resolved against the resolver
	 * @return the data, or null when there is no _data parameter (or it is empty)
	 * @throws JSONException when the data cannot be parsed
	 */
	public static JSONObject resolveParameterData(ParameterResolver resolver, Map<String, String[]> params)
			throws JSONException {
		if (params == null) {
			return null;
		}
		String[] values = params.get(DATA_PARAMETER);
		if (values == null || values.length == 0 || values[0] == null || values[0].trim().length() == 0) {
			return null;
		}
		String data = values[0].trim();
		if (resolver != null && isTemplatized(data)) {
			data = resolveTemplate(data, new JsonEscapingResolver(resolver));
		}
		return new JSONObject(Rison2JSON(data));
	}

	/** Gives the values of another resolver escaped for a JSON or Rison string. */
	private static class JsonEscapingResolver implements ValueResolver {
		private final ValueResolver resolver;

		JsonEscapingResolver(ValueResolver resolver) {
			this.resolver = resolver;
		}

		public String resolve(String name) {
			return escape(resolver.resolve(name));
		}

		public String resolve(String name, String separator) {
			return escape(resolver.resolve(name, separator));
		}

		private static String escape(String v) {
			String e = escapeJsonValue(v);
			return e == null ? null : e.replace("'", "\\'");
		}

		public boolean canResolve(String name) {
			return resolver.canResolve(name);
		}
	}

	/**
	 * Converts Rison (the URL-friendly JSON of the _data and state parameters: (a:1,b:'x y'),
	 * !(1,2), !t, !f, !n, ! escaping ' and !) to JSON text. White space between values is
	 * allowed and a backslash may escape a quote too; as callers write them, "!)" may end a list
	 * (!('a','b'!)) and a value may be a JSON string in double quotes. JSON text (starting with '{' or '[') is
	 * returned as it is.
	 *
	 * @return the JSON text, null for null
	 * @throws IllegalArgumentException when the text is not Rison
	 */
	public static String Rison2JSON(String rison) {
		if (rison == null) {
			return null;
		}
		String s = rison.trim();
		if (s.startsWith("{") || s.startsWith("[")) {
			return s;
		}
		RisonParser p = new RisonParser(s);
		StringBuilder sb = new StringBuilder(s.length() + 16);
		p.value(sb);
		p.skipSpace();
		if (p.pos < s.length()) {
			throw new IllegalArgumentException("Unexpected '" + s.charAt(p.pos) + "' at " + p.pos + " in Rison: " + s);
		}
		return sb.toString();
	}

	private static class RisonParser {
		/** Characters that end an unquoted Rison id. */
		private static final String NOT_ID = " '!:(),*@$\t\r\n";

		private final String s;
		int pos;

		RisonParser(String s) {
			this.s = s;
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + pos + " in Rison: " + s);
		}

		void value(StringBuilder sb) {
			skipSpace();
			if (pos >= s.length()) {
				throw error("Missing value");
			}
			char c = s.charAt(pos);
			if (c == '(') {
				pos++;
				object(sb);
			} else if (c == '!') {
				if (pos + 1 >= s.length()) {
					throw error("Bad ! value");
				}
				char n = s.charAt(pos + 1);
				pos += 2;
				switch (n) {
				case '(': array(sb); break;
				case 't': sb.append("true"); break;
				case 'f': sb.append("false"); break;
				case 'n': sb.append("null"); break;
				default: throw error("Bad ! value");
				}
			} else if (c == '\'') {
				pos++;
				sb.append(org.json.JSONObject.quote(quoted()));
			} else if (c == '"') {
				// a JSON string, as callers write values of JSONObject.quote (e.g. "(FirstName:\"Ann\")")
				int start = pos;
				pos = endOfJsonString(start);
				sb.append(s, start, pos);
			} else {
				String id = id();
				if (id.length() == 0) {
					throw error("Unexpected '" + c + "'");
				}
				if (id.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?")) {
					sb.append(id);
				} else {
					sb.append(org.json.JSONObject.quote(id));
				}
			}
		}

		private void object(StringBuilder sb) {
			sb.append('{');
			skipSpace();
			boolean first = true;
			while (true) {
				skipSpace();
				if (pos >= s.length()) {
					throw error("Unterminated object");
				}
				if (s.charAt(pos) == ')') {
					pos++;
					break;
				}
				if (!first) {
					if (s.charAt(pos) != ',') {
						throw error("Missing ','");
					}
					pos++;
					skipSpace();
				}
				first = false;
				String key;
				if (pos < s.length() && s.charAt(pos) == '\'') {
					pos++;
					key = quoted();
				} else {
					key = id();
				}
				skipSpace();
				if (pos >= s.length() || s.charAt(pos) != ':') {
					throw error("Missing ':'");
				}
				pos++;
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '{') {
					sb.append(',');
				}
				sb.append(org.json.JSONObject.quote(key)).append(':');
				value(sb);
			}
			sb.append('}');
		}

		private void array(StringBuilder sb) {
			sb.append('[');
			boolean first = true;
			while (true) {
				skipSpace();
				if (pos >= s.length()) {
					throw error("Unterminated array");
				}
				if (s.charAt(pos) == ')') {
					pos++;
					break;
				}
				// "!)" ends an array too, as callers write lists: !('a','b'!)
				if (s.startsWith("!)", pos)) {
					pos += 2;
					break;
				}
				if (!first) {
					if (s.charAt(pos) != ',') {
						throw error("Missing ','");
					}
					pos++;
					sb.append(',');
				}
				first = false;
				value(sb);
			}
			sb.append(']');
		}

		/** The position after the JSON string starting at start (its opening double quote). */
		private int endOfJsonString(int start) {
			for (int i = start + 1; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					return i + 1;
				}
			}
			throw error("Unterminated string");
		}

		/** The rest of a quoted string (after the opening quote). */
		private String quoted() {
			StringBuilder v = new StringBuilder();
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c == '\'') {
					return v.toString();
				}
				if ((c == '!' || c == '\\') && pos < s.length()
						&& (s.charAt(pos) == '\'' || s.charAt(pos) == c || (c == '\\' && s.charAt(pos) == '"'))) {
					v.append(s.charAt(pos++));
				} else {
					v.append(c);
				}
			}
			throw error("Unterminated string");
		}

		private String id() {
			int start = pos;
			while (pos < s.length() && NOT_ID.indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			return s.substring(start, pos);
		}
	}

	// ---- HTTP ---------------------------------------------------------------------------

	/**
	 * @return the headers of the doc URI and action calls of the instance (a new, modifiable
	 *         map): when {@link #httpIncludeContextHeaders} is set, the ids of the form (or flow)
	 *         and its type, under the names of its parameters
	 */
	public static Map<String, String> constructHttpHeaders(Instance instance) {
		Map<String, String> headers = new HashMap<String, String>();
		if (!httpIncludeContextHeaders || instance == null) {
			return headers;
		}
		String typeId = instance.getType() != null ? instance.getType().getId() : null;
		if (instance instanceof Flow) {
			put(headers, FlowParameterResolver.FLOW_ID, instance.getId());
			put(headers, FlowParameterResolver.FLOW_TYPE_ID, typeId);
		} else {
			put(headers, FormParameterResolver.FORM_ID, instance.getId());
			put(headers, FormParameterResolver.TYPE_ID, typeId);
		}
		return headers;
	}

	private static void put(Map<String, String> m, String name, String value) {
		if (value != null) {
			m.put(name, value);
		}
	}

	// ---- users and locales --------------------------------------------------------------

	/**
	 * @return the first and last name of the user of the tenant; the user id when the user has
	 *         no name or is not known (null for null)
	 */
	public static String getUserFullName(Tenant tenant, String userId) {
		if (tenant == null || userId == null || userId.length() == 0) {
			return userId;
		}
		UserInfo ui = UserDBUtil.getUserInfo(tenant.getId(), userId);
		if (ui == null) {
			return userId;
		}
		StringBuilder sb = new StringBuilder();
		if (ui.firstName != null && ui.firstName.trim().length() > 0) {
			sb.append(ui.firstName.trim());
		}
		if (ui.lastName != null && ui.lastName.trim().length() > 0) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(ui.lastName.trim());
		}
		if (sb.length() == 0 && ui.name != null && ui.name.trim().length() > 0) {
			sb.append(ui.name.trim());
		}
		return sb.length() > 0 ? sb.toString() : userId;
	}

	/** @return the locale the form is shown in, or null */
	public static String getLocale(Form form) {
		FormLocaleResolver r = FormLocaleResolver.get(form);
		return r == null ? null : r.getLocale();
	}

	/** @return the text in the form's language; as it is without a translation (null for null) */
	public static String translate(Form form, String text) {
		if (text == null || form == null) {
			return text;
		}
		FormLocaleResolver r = FormLocaleResolver.get(form);
		return r == null ? text : r.getString(text);
	}

	// ---- form options -------------------------------------------------------------------

	private static FormType formType(Form form) {
		return form != null && form.getType() instanceof FormType ? form.getType() : null;
	}

	/** @return whether the form's controls get decorators (icons before inputs) */
	public static boolean isDecorated(Form form) {
		FormType ft = formType(form);
		return ft != null && ft.isDecorated();
	}

	/** @return whether the form is made for enhanced accessibility */
	public static boolean isAccessible(Form form) {
		FormType ft = formType(form);
		return ft != null && ft.isEnhancedAccessibility();
	}

	/** @return whether the form was opened on a phone or a tablet (its device option) */
	public static boolean isPhoneOrTablet(Form form) {
		if (form == null) {
			return false;
		}
		ConfigurationAdapter ca = (ConfigurationAdapter) EcoreUtil.getExistingAdapter(form, ConfigurationAdapter.class);
		return ca != null && (ca.isPhone() || ca.isTablet());
	}

	/**
	 * @return whether leaving the form with unsaved changes warns the user (its unsavedWarning
	 *         option); never in the designer
	 */
	public static boolean isUnsavedChangesWarningEnabled(Form form) {
		if (form == null || isEditing(form)) {
			return false;
		}
		ConfigurationAdapter ca = (ConfigurationAdapter) EcoreUtil.getExistingAdapter(form, ConfigurationAdapter.class);
		return ca != null && ca.isUnsavedWarning();
	}

	/** @return the accumulator of the initial state registered on the form, or null */
	public static InitialStateAccumulator getInitialStateAccumulator(Form form) {
		return AdapterUtil.getEObjectAdapter(form).getAdapter(InitialStateAccumulator.class);
	}

	// ---- documents ----------------------------------------------------------------------

	/**
	 * @return whether the document type is the one made from the controls of the form (or flow)
	 *         type, i.e. not generated from a schema
	 */
	public static boolean isFromScratchDocumentType(DocumentType dt) {
		return dt != null && !(dt instanceof XSDDocumentType);
	}

	/**
	 * @return the from-scratch document type of the form or flow type: the first of its set that
	 *         is not generated from a schema; null when there is none
	 */
	public static DocumentType findFromScratchDocumentType(DocumentTypeContainer dtc) {
		if (dtc == null || dtc.getDocumentTypeSet() == null) {
			return null;
		}
		for (DocumentType dt : dtc.getDocumentTypeSet().getDocumentTypes()) {
			if (isFromScratchDocumentType(dt)) {
				return dt;
			}
		}
		return null;
	}

	/**
	 * @return the from-schema document type of the set with the target namespace and root
	 *         element name; null when there is none
	 */
	public static DocumentType findDocumentType(DocumentTypeContainer dtc, String targetNamespace, String rootElementName) {
		if (dtc == null || dtc.getDocumentTypeSet() == null) {
			return null;
		}
		for (DocumentType dt : dtc.getDocumentTypeSet().getDocumentTypes()) {
			if (isFromScratchDocumentType(dt) || dt.getRootElementType() == null) {
				continue;
			}
			if (equal(targetNamespace, dt.getTargetNamespace())
					&& equal(rootElementName, dt.getRootElementType().getName())) {
				return dt;
			}
		}
		return null;
	}

	private static boolean equal(String a, String b) {
		if (a == null || a.length() == 0) {
			return b == null || b.length() == 0;
		}
		return a.equals(b);
	}

	/** @return the document of the type in the form's (flow's) document set, or null */
	public static Document findDocumentInstance(DocumentContainer dc, DocumentType dt) {
		if (dc == null || dt == null || dc.getDocumentSet() == null) {
			return null;
		}
		for (Document d : dc.getDocumentSet().getDocuments()) {
			if (d.getType() == dt) {
				return d;
			}
		}
		return null;
	}

	/** @return the node type of the document type with the id, or null */
	public static NodeType findNodeType(DocumentType dt, String id) {
		if (dt == null || id == null || dt.getRootElementType() == null) {
			return null;
		}
		if (id.equals(dt.getRootElementType().getId())) {
			return dt.getRootElementType();
		}
		for (Iterator<EObject> it = dt.getRootElementType().eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof NodeType && id.equals(((NodeType) o).getId())) {
				return (NodeType) o;
			}
		}
		return null;
	}

	/** @return the form type's document binding type of the document type, or null */
	public static DocumentBindingType findDocumentBindingType(FormType ft, DocumentType dt) {
		if (ft == null || dt == null) {
			return null;
		}
		for (DocumentBindingType dbt : ft.getDocumentBindingType()) {
			if (dbt.getDocumentType() == dt) {
				return dbt;
			}
		}
		return null;
	}

	/**
	 * @return the document binding type of the form type's from-scratch document type (a flow
	 *         step's form type has none of its own: the one of the flow's), or null
	 */
	public static DocumentBindingType findFromScratchDocumentBindingType(FormType ft) {
		DocumentBindingType found = findDocumentBindingType(ft, findFromScratchDocumentType(ft));
		for (int i = 0; found == null && ft != null && i < ft.getDocumentBindingType().size(); i++) {
			if (isFromScratchDocumentType(ft.getDocumentBindingType().get(i).getDocumentType())) {
				found = ft.getDocumentBindingType().get(i);
			}
		}
		return found;
	}

	/** @return the form's document binding of the type, or null */
	public static DocumentBinding findDocumentBinding(Form form, DocumentBindingType dbt) {
		if (form == null || dbt == null) {
			return null;
		}
		for (DocumentBinding db : form.getDocumentBinding()) {
			if (db.getType() == dbt) {
				return db;
			}
		}
		return null;
	}

	/** @return the form's document binding bound to the document, or null */
	public static DocumentBinding findDocumentBinding(Form form, Document doc) {
		if (form == null || doc == null) {
			return null;
		}
		for (DocumentBinding db : form.getDocumentBinding()) {
			if (db.getDocument() == doc) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Detaches the form type's document binding types from their root node types (the
	 * analysis of the controls binds them again).
	 */
	public static void unsetAllDocumentBindingTypes(FormType ft) {
		if (ft == null) {
			return;
		}
		for (DocumentBindingType dbt : ft.getDocumentBindingType()) {
			dbt.setNodeType(null);
		}
	}

	/** Detaches the form's document bindings from their root elements. */
	public static void unsetAllDocumentBindings(Form form) {
		if (form == null) {
			return;
		}
		for (DocumentBinding db : form.getDocumentBinding()) {
			db.unsetNodes();
		}
	}

	// ---- control types ------------------------------------------------------------------

	/** @return the control type with the id, the root or one below it; null when there is none */
	public static ControlType getControlTypeForId(ControlType root, String id) {
		if (root == null || id == null) {
			return null;
		}
		if (id.equals(root.getId())) {
			return root;
		}
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof ControlType && id.equals(((ControlType) o).getId())) {
				return (ControlType) o;
			}
		}
		return null;
	}

	/**
	 * @return for a label of a table header, the control type of its column (the item at its
	 *         index in the table's row); for another label, the label type itself
	 */
	public static ControlType getControlTypeForLabelType(LabelControlType lct) {
		if (lct == null || !(lct.eContainer() instanceof TableHeaderControlType)) {
			return lct;
		}
		TableHeaderControlType thct = (TableHeaderControlType) lct.eContainer();
		if (!(thct.eContainer() instanceof TableControlType)) {
			return lct;
		}
		TableControlType tct = (TableControlType) thct.eContainer();
		int index = thct.getControlTypes().indexOf(lct);
		if (tct.getControlTypes().isEmpty() || !(tct.getControlTypes().get(0) instanceof GroupControlType)) {
			return lct;
		}
		GroupControlType repeat = (GroupControlType) tct.getControlTypes().get(0);
		if (repeat.getControlTypes().isEmpty() || !(repeat.getControlTypes().get(0) instanceof GroupControlType)) {
			return lct;
		}
		GroupControlType row = (GroupControlType) repeat.getControlTypes().get(0);
		return index >= 0 && index < row.getControlTypes().size() ? row.getControlTypes().get(index) : lct;
	}

	/**
	 * @return the labels of the groups holding the control type, outermost first (the form's
	 *         root left out), separated by " > "; empty at the top level
	 */
	public static String getFormCrumbsForControlType(ControlType ct) {
		LinkedList<String> crumbs = new LinkedList<String>();
		EObject o = ct == null ? null : ct.eContainer();
		while (o instanceof ControlType && o.eContainer() instanceof ControlType) {
			String label = ((ControlType) o).getLabel();
			if (label == null || label.length() == 0) {
				label = ((ControlType) o).getExtId();
			}
			if (label != null && label.length() > 0) {
				crumbs.addFirst(label);
			}
			o = o.eContainer();
		}
		StringBuilder sb = new StringBuilder();
		for (String c : crumbs) {
			if (sb.length() > 0) {
				sb.append(" > ");
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** @return whether the control type is bound to a node of a document type made from a schema */
	public static boolean isControlFromSchema(ControlType ct) {
		if (ct == null || ct.getBindingType() == null) {
			return false;
		}
		Object nt = ct.getBindingType().getNodeType();
		return nt instanceof XSDNodeType
				|| (nt instanceof NodeType && ((NodeType) nt).getDocumentType() instanceof XSDDocumentType);
	}

	/**
	 * @return the icon shown before a control of the type when it is decorated by default, from
	 *         its display type
	 */
	public static String getDefaultPrepend(ControlType ct) {
		String dt = ct == null ? null : ct.getDisplayType();
		if (TextDisplayTypes.EMAIL_LITERAL.toString().equals(dt)) {
			return "icon-envelope";
		} else if (TextDisplayTypes.PHONE_LITERAL.toString().equals(dt)) {
			return "icon-phone";
		} else if (TextDisplayTypes.MONEY_LITERAL.toString().equals(dt)) {
			return "icon-money";
		} else if (TextDisplayTypes.NUMBER_LITERAL.toString().equals(dt)
				|| TextDisplayTypes.QUANTITY_LITERAL.toString().equals(dt)) {
			return "icon-sort-by-order";
		} else if (TextDisplayTypes.DATE_LITERAL.toString().equals(dt)
				|| TextDisplayTypes.DATE_TIME_LITERAL.toString().equals(dt)) {
			return "icon-calendar";
		} else if (TextDisplayTypes.TIME_LITERAL.toString().equals(dt)) {
			return "icon-time";
		} else if (SelectDisplayTypes.DROPDOWN_LITERAL.toString().equals(dt)) {
			return "icon-reorder";
		}
		return "icon-pencil";
	}


	// ---- controls from schema nodes -------------------------------------------------------

	/**
	 * Makes the controls for a node type of a document type of the form type (a schema node
	 * dragged into the form) and adds them, with their control types, to the root of the form
	 * (before its first submit control): a section for a complex element holding a control for
	 * each of its attributes and child elements (in schema order, model groups flattened), a
	 * repeat (of one section) for a repeating element, a dropdown for a simple element or
	 * attribute with allowed values, a text area, date/time or input control for the others
	 * (the display type of the element type, else the default of its XSD type). Each control
	 * type is bound to its node type (the binding types hang under the form type's document
	 * binding type of the document type, made when missing), and the controls are bound to the
	 * nodes of the document (made, with the elements above them, when the document has none),
	 * a repeat getting one item per node, and take their values.
	 *
	 * @param document the form's document of the node type's document type; null to find (or
	 *            make) it
	 * @param expanded whether the groups made start expanded
	 * @return the control made at the top (one)
	 * @throws IllegalGenerationException when the node type has no control representation (a
	 *             model group or value type) or lies inside a repeating element (the repeating
	 *             element is to be added instead)
	 */
	public static List<Control> makeControlsForNodeType(NodeType nodeType, Form form, FormType formType, Document document,
			boolean expanded) {
		if (nodeType == null || nodeType instanceof ModelGroupType || nodeType instanceof ValueType) {
			throw new IllegalGenerationException("No controls can be made for "
					+ (nodeType == null ? "no node" : "the node '" + nodeType.getName() + "'") + ".");
		}
		DocumentType dt = nodeType.getDocumentType();
		if (dt == null) {
			throw new IllegalGenerationException("The node '" + nodeType.getName() + "' belongs to no document type.");
		}
		ElementType repeating = repeatingAncestor(nodeType);
		if (repeating != null) {
			throw new IllegalGenerationException("The node '" + nodeType.getName() + "' is inside the repeating element '"
					+ repeating.getName() + "': add '" + repeating.getName() + "' instead.");
		}
		GroupControlType rootType = formType.getRootControlType();
		GroupControl root = form.getRootControl();
		if (rootType == null || root == null) {
			throw new IllegalGenerationException("The form has no root control.");
		}

		DocumentBindingType dbt = findDocumentBindingType(formType, dt);
		if (dbt == null) {
			dbt = FormTypeFactory.eINSTANCE.createDocumentBindingType();
			dbt.setId(UUIDGenerator.generateUUID());
			dbt.setDocumentType(dt);
			dbt.setPath("/");
			formType.getDocumentBindingType().add(dbt);
		}
		if (!formType.getBindingDocumentTypes().contains(dt)) {
			formType.getBindingDocumentTypes().add(dt);
		}
		if (document == null) {
			document = findDocumentInstance(form, dt);
		}
		if (document == null) {
			document = DocumentInstantiator.newInstance(dt);
			if (form.getDocumentSet() == null) {
				form.setDocumentSet(DocumentFactory.eINSTANCE.createDocumentSet());
				form.getDocumentSet().setId(UUIDGenerator.generateUUID());
			}
			form.getDocumentSet().getDocuments().add(document);
		}
		if (!form.getBindingDocuments().contains(document)) {
			form.getBindingDocuments().add(document);
		}
		DocumentBinding db = findDocumentBinding(form, dbt);
		if (db == null) {
			db = FormFactory.eINSTANCE.createDocumentBinding();
			db.setId(UUIDGenerator.generateUUID());
			db.setType(dbt);
			db.setName(dt.getName());
			db.setDocument(document);
			form.getDocumentBinding().add(db);
		}
		ensureNode(document, nodeType);
		if (db.getNodes().isEmpty() && document.getRootElement() != null) {
			db.getNodes().add(document.getRootElement());
		}

		ControlType ct = makeControlType(dbt, nodeType);
		int index = root.getControls().size();
		int typeIndex = rootType.getControlTypes().size();
		for (int i = 0; i < root.getControls().size(); i++) {
			Control c = root.getControls().get(i);
			if (c instanceof SubmitControl) {
				index = i;
				int ti = rootType.getControlTypes().indexOf(c.getType());
				if (ti >= 0) {
					typeIndex = ti;
				}
				break;
			}
		}
		rootType.getControlTypes().add(typeIndex, ct);
		Control control = (Control) FormInstantiator.DEFAULT.create(ct).get(0);
		root.getControls().add(index, control);

		BindingSetter.setAllBindings(form);
		syncRepeats(form, control);
		setExpanded(control, expanded);
		new ETraversor<Object>(new FormInstantiator.RefreshControlVisitor(Collections.singletonList(document)),
				ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(control, null);

		List<Control> controls = new ArrayList<Control>(1);
		controls.add(control);
		return controls;
	}

	/** @return the nearest element type holding the node type that repeats, or null */
	private static ElementType repeatingAncestor(NodeType nt) {
		for (NodeType p = nt.getParentNodeType(); p != null; p = p.getParentNodeType()) {
			if (p instanceof ElementType && repeats(p)) {
				return (ElementType) p;
			}
		}
		return null;
	}

	private static boolean repeats(NodeType nt) {
		return nt.getMaxOccurs() > 1 || nt.getMaxOccurs() == -1;
	}

	private static ControlType makeControlType(DocumentBindingType dbt, NodeType nt) {
		ControlType ct;
		if (nt instanceof ComplexElementType) {
			SectionControlType section = FormTypeFactory.eINSTANCE.createSectionControlType();
			ControlTypeCreator.initControlType(section);
			section.setLabel(nt.getName());
			ComplexElementType cet = (ComplexElementType) nt;
			for (AttributeType at : cet.getAttributeTypes()) {
				section.getControlTypes().add(makeControlType(dbt, at));
			}
			if (cet.getModelGroupType() != null) {
				addParticleControlTypes(dbt, section, cet.getModelGroupType());
			}
			ct = section;
		} else {
			ct = makeValueControlType(nt);
			if (repeats(nt)) {
				// the item of the repeat holds the control, bound to the node of the item
				ct.setBindingType(bindingType(dbt, nt));
				if (ct instanceof SelectControlType) {
					FormTypeGenerator.setupSelectItemBindings((SelectControlType) ct, ct.getBindingType());
				}
				SectionControlType item = FormTypeFactory.eINSTANCE.createSectionControlType();
				ControlTypeCreator.initControlType(item);
				item.getControlTypes().add(ct);
				ct = item;
			}
		}
		if (repeats(nt)) {
			RepeatControlType repeat = FormTypeFactory.eINSTANCE.createRepeatControlType();
			ControlTypeCreator.initControlType(repeat);
			repeat.setLabel(nt.getName());
			repeat.getControlTypes().add(ct);
			ct = repeat;
		}
		ct.setExtId(toValidQName(nt.getName()));
		ct.setBindingType(bindingType(dbt, nt));
		if (ct instanceof SelectControlType) {
			FormTypeGenerator.setupSelectItemBindings((SelectControlType) ct, ct.getBindingType());
		}
		return ct;
	}

	private static void addParticleControlTypes(DocumentBindingType dbt, GroupControlType group, ModelGroupType mgt) {
		for (ParticleType pt : mgt.getParticleTypes()) {
			if (pt instanceof ModelGroupType) {
				addParticleControlTypes(dbt, group, (ModelGroupType) pt);
			} else {
				group.getControlTypes().add(makeControlType(dbt, pt));
			}
		}
	}

	/** The control type for the value of a simple element or attribute. */
	private static ControlType makeValueControlType(NodeType nt) {
		ValueType vt = nt instanceof SimpleElementType ? ((SimpleElementType) nt).getValueType()
				: nt instanceof AttributeType ? ((AttributeType) nt).getValueType() : null;
		String display = nt instanceof ElementType ? ((ElementType) nt).getDisplayType() : null;
		ControlType ct;
		if (vt != null && !vt.getAllowedValues().isEmpty()) {
			ct = FormTypeFactory.eINSTANCE.createSelect1ControlType();
			ct.setDisplayType(SelectDisplayTypes.get(display) != null ? display : SelectDisplayTypes.DROPDOWN_LITERAL.toString());
		} else {
			if (TextDisplayTypes.get(display) == null) {
				display = nt instanceof SimpleElementType
						&& ((SimpleElementType) nt).getTypeDefinition() instanceof XSDSimpleTypeDefinition
						? ControlTypeCreator.getDefaultDisplayType((XSDSimpleTypeDefinition) ((SimpleElementType) nt).getTypeDefinition())
						: TextDisplayTypes.TEXT_LITERAL.toString();
			}
			if (TextDisplayTypes.TEXT_AREA_LITERAL.toString().equals(display)) {
				ct = (ControlType) FormTypeFactory.eINSTANCE.create(FormTypePackage.eINSTANCE.getTextareaControlType());
			} else if (TextDisplayTypes.DATE_LITERAL.toString().equals(display)
					|| TextDisplayTypes.TIME_LITERAL.toString().equals(display)
					|| TextDisplayTypes.DATE_TIME_LITERAL.toString().equals(display)) {
				ct = FormTypeFactory.eINSTANCE.createDateTimeControlType();
			} else {
				ct = FormTypeFactory.eINSTANCE.createInputControlType();
			}
			ct.setDisplayType(display);
		}
		ControlTypeCreator.initControlType(ct);
		ct.setLabel(nt.getName());
		return ct;
	}

	/**
	 * A new binding type bound to the node type, under the document binding type: the path of
	 * the node type and, for a simple element, its XSD type definition.
	 */
	private static BindingType bindingType(DocumentBindingType dbt, NodeType nt) {
		if (nt.getId() == null) {
			nt.setId(UUIDGenerator.generateUUID());
		}
		BindingType bt = FormTypeFactory.eINSTANCE.createBindingType();
		bt.setId(UUIDGenerator.generateUUID());
		bt.setNodeType(nt);
		bt.setSavedNodeTypeId(nt.getId());
		StringBuilder path = new StringBuilder();
		for (EObject o = nt; o instanceof NodeType; o = o.eContainer()) {
			if (o instanceof ElementType || o instanceof AttributeType) {
				path.insert(0, (o instanceof AttributeType ? "/@" : "/") + ((NodeType) o).getName());
			}
		}
		bt.setPath(path.toString());
		if (nt instanceof SimpleElementType && ((SimpleElementType) nt).getTypeDefinition() != null) {
			bt.setTyped(true);
			bt.setTypeDefinition(((SimpleElementType) nt).getTypeDefinition());
		}
		dbt.getBindingTypes().add(bt);
		return bt;
	}

	/**
	 * @return the first node of the type in the document; when there is none one is made (with
	 *         the elements above it that are missing), in schema order among its siblings
	 */
	private static Node ensureNode(Document document, NodeType nt) {
		String ns = document.getType() != null ? document.getType().getTargetNamespace() : null;
		NodeType parentType = nt.getParentNodeType();
		while (parentType != null && !(parentType instanceof ElementType)) {
			parentType = parentType.getParentNodeType();
		}
		if (parentType == null) {
			// the root element type
			if (document.getRootElement() == null && nt instanceof ElementType) {
				document.setRootElement(DocumentInstantiator.newElement((ElementType) nt, ns));
			}
			return document.getRootElement();
		}
		Node found = firstNode(document.getRootElement(), nt);
		if (found != null) {
			return found;
		}
		Node parent = ensureNode(document, parentType);
		if (nt instanceof AttributeType && parent instanceof Element) {
			Attribute a = DocumentInstantiator.newAttribute((AttributeType) nt);
			((Element) parent).getAttributes().add(a);
			return a;
		}
		if (!(nt instanceof ElementType) || !(parent instanceof ComplexElement)) {
			return null;
		}
		Element e = DocumentInstantiator.newElement((ElementType) nt, ns);
		List<NodeType> order = new ArrayList<NodeType>();
		if (((ComplexElementType) parentType).getModelGroupType() != null) {
			particleOrder(((ComplexElementType) parentType).getModelGroupType(), order);
		}
		int pos = order.indexOf(nt);
		List<Element> children = ((ComplexElement) parent).getChildElements();
		int at = children.size();
		for (int i = 0; pos >= 0 && i < children.size(); i++) {
			if (order.indexOf(children.get(i).getType()) > pos) {
				at = i;
				break;
			}
		}
		children.add(at, e);
		return e;
	}

	private static void particleOrder(ModelGroupType mgt, List<NodeType> order) {
		for (ParticleType pt : mgt.getParticleTypes()) {
			if (pt instanceof ModelGroupType) {
				particleOrder((ModelGroupType) pt, order);
			} else {
				order.add(pt);
			}
		}
	}

	private static Node firstNode(Node n, NodeType nt) {
		if (n == null) {
			return null;
		}
		if (n.getType() == nt) {
			return n;
		}
		for (Iterator<EObject> it = n.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Node && ((Node) o).getType() == nt) {
				return (Node) o;
			}
		}
		return null;
	}

	/**
	 * Gives each bound repeat in the control one item per node it is bound to: new items are
	 * copies of the first one with new ids, no values and unbound bindings, then bound.
	 */
	private static void syncRepeats(Form form, Control c) {
		if (c instanceof RepeatControl && c.getBinding() != null && !((RepeatControl) c).getControls().isEmpty()) {
			RepeatControl rc = (RepeatControl) c;
			int nodes = rc.getBinding().getNodes().size();
			if (rc.getControls().size() < nodes) {
				while (rc.getControls().size() < nodes) {
					Control item = EcoreUtil.copy(rc.getControls().get(0));
					List<EObject> all = new ArrayList<EObject>();
					all.add(item);
					for (Iterator<EObject> it = item.eAllContents(); it.hasNext();) {
						all.add(it.next());
					}
					for (EObject o : all) {
						if (o instanceof BaseNode) {
							((BaseNode) o).setId(UUIDGenerator.generateUUID());
						}
						if (o instanceof Binding) {
							((Binding) o).unsetNodes();
						}
						if (o instanceof Control) {
							((Control) o).getValues().clear();
						}
					}
					rc.getControls().add(item);
				}
				BindingSetter.setAllBindings(form);
			}
		}
		if (c instanceof GroupControl) {
			for (Control child : new ArrayList<Control>(((GroupControl) c).getControls())) {
				syncRepeats(form, child);
			}
		}
	}

	private static void setExpanded(Control c, boolean expanded) {
		if (c instanceof GroupControl) {
			((GroupControl) c).setExpanded(expanded);
		}
		for (Iterator<EObject> it = c.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof GroupControl) {
				((GroupControl) o).setExpanded(expanded);
			}
		}
	}

	// ---- controls -----------------------------------------------------------------------

	/** @return the control holding the control (a group, or a table holding its header), or null */
	private static Control parentOf(Control c) {
		return c != null && c.eContainer() instanceof Control ? (Control) c.eContainer() : null;
	}

	/** @return whether a control holding the control is disabled (for good or for now) */
	public static boolean hasDisabledAscendentParents(Control control) {
		for (Control p = parentOf(control); p != null; p = parentOf(p)) {
			if (!p.isEnabled() || p.isTransientDisabled()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the control, or the control holding it, that sits directly in the root control;
	 *         null for the root itself (or a control in no tree)
	 */
	public static Control getHighestNonRootAscendent(Control control) {
		if (parentOf(control) == null) {
			return null;
		}
		Control c = control;
		while (parentOf(parentOf(c)) != null) {
			c = parentOf(c);
		}
		return c;
	}

	/**
	 * @return whether the visible controls of the group (and the controls below them) are all
	 *         valid, the number of items of repeats checked too; hidden controls do not count
	 */
	public static boolean computeParentControlValid(Iterable<Control> controls, Form form) {
		FormRepeatsUtil.RepeatsInGroupAnalyzer analyzer = new FormRepeatsUtil().new RepeatsInGroupAnalyzer();
		boolean valid = true;
		for (Control c : controls) {
			if (!analyzer.analyzeGroupControl(c) && c.isVisible()) {
				valid = false;
			}
		}
		return valid;
	}

	/** @return whether the control is an item of a repeat */
	public static boolean isRepeatItem(Control control) {
		return control != null && control.getParentControl() instanceof RepeatControl;
	}

	/** @return the repeat item that is or holds the control, or null */
	public static Control getRepeatItemForControl(Control control) {
		for (Control c = control; c != null; c = parentOf(c)) {
			if (isRepeatItem(c)) {
				return c;
			}
		}
		return null;
	}

	/** Removes the control from the control holding it. */
	public static void removeControl(Control control) {
		if (control != null && control.eContainer() != null) {
			EcoreUtil.remove(control);
		}
	}

	/** @return the control and the controls below it whose type has the id, in document order */
	public static List<Control> getControlsforControlType(Control root, String controlTypeId) {
		List<Control> found = new ArrayList<Control>();
		if (root == null || controlTypeId == null) {
			return found;
		}
		for (Control c : allControls(root)) {
			if (c.getType() != null && controlTypeId.equals(c.getType().getId())) {
				found.add(c);
			}
		}
		return found;
	}

	/**
	 * @return the control and the controls below it bound to an element of the name (the name
	 *         of their binding), in document order
	 */
	public static List<Control> getControlsforElementName(Control root, String name) {
		List<Control> found = new ArrayList<Control>();
		if (root == null || name == null) {
			return found;
		}
		for (Control c : allControls(root)) {
			if (c.getBinding() != null && name.equals(c.getBinding().getName())) {
				found.add(c);
			}
		}
		return found;
	}

	private static List<Control> allControls(Control root) {
		List<Control> all = new ArrayList<Control>();
		all.add(root);
		for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof Control) {
				all.add((Control) o);
			}
		}
		return all;
	}

	/** @return the virtual control standing for the control in the (phone or tablet) layout, or null */
	public static VirtualControl getVirtualControlforControl(Control control, GroupControl layoutRoot) {
		if (control == null || layoutRoot == null) {
			return null;
		}
		for (Control c : allControls(layoutRoot)) {
			if (c instanceof VirtualControl && ((VirtualControl) c).getControl() == control) {
				return (VirtualControl) c;
			}
		}
		return null;
	}

	/**
	 * @return the name the client scripts know the kind of control by: its class name without
	 *         "Control", in lower case ("input", "select1", "repeat", ...)
	 */
	public static String getObvefenLiteral(Control control) {
		if (control == null) {
			return null;
		}
		String n = control.eClass().getName();
		if (n.endsWith("Control") && n.length() > "Control".length()) {
			n = n.substring(0, n.length() - "Control".length());
		}
		return n.toLowerCase();
	}

	// ---- tables -------------------------------------------------------------------------
	// A table holds a repeat whose items (sections) are its rows; its header (a label for each
	// column, at the index of the column's item in a row) hangs on the table itself.

	/** @return the header holding the label, or null when it is not in a table header */
	public static TableHeaderControl getTableHeaderForLabel(LabelControl label) {
		return label != null && label.eContainer() instanceof TableHeaderControl ? (TableHeaderControl) label.eContainer() : null;
	}

	/** @return the table of the header, or null */
	public static TableControl getTableForTableHeader(TableHeaderControl header) {
		return header != null && header.eContainer() instanceof TableControl ? (TableControl) header.eContainer() : null;
	}

	/** @return the header of the table holding the control, or null when it is in no table */
	public static TableHeaderControl getTableHeaderForControl(Control control) {
		for (Control c = parentOf(control); c != null; c = parentOf(c)) {
			if (c instanceof TableControl) {
				return ((TableControl) c).getTableHeader();
			}
		}
		return null;
	}

	/** @return the repeat of the table's rows, or null */
	public static RepeatControl getRepeatInTable(TableControl table) {
		if (table == null) {
			return null;
		}
		for (Control c : table.getControls()) {
			if (c instanceof RepeatControl) {
				return (RepeatControl) c;
			}
		}
		return null;
	}

	/** @return the row of the table at the index, or null when there is none */
	public static SectionControl getRowInTable(TableControl table, int index) {
		RepeatControl rc = getRepeatInTable(table);
		if (rc == null || index < 0) {
			return null;
		}
		int i = 0;
		for (Control c : rc.getControls()) {
			if (c instanceof SectionControl) {
				if (i == index) {
					return (SectionControl) c;
				}
				i++;
			}
		}
		return null;
	}

	/** Lets the table take the width of its columns again (after a column was added or removed). */
	public static void unsetTableWidth(TableControl table) {
		if (table != null && table.getType() instanceof ControlType && table.getType().getStyle() != null) {
			table.getType().getStyle().setWidth(null);
		}
	}

	// ---- selects ------------------------------------------------------------------------

	/**
	 * Adds an item to the select from a line "value" or "value=label" (the label unescaped), and
	 * its value to the allowed values of the select's binding. Empty lines and values already
	 * in processed are left out.
	 *
	 * @param processed the values added so far; the value is added to it
	 * @return the new item, or null when none was added
	 */
	public static SelectItem makeSelectItem(List<String> processed, String valueAndLabel, SelectControl control) {
		if (valueAndLabel == null) {
			return null;
		}
		String value;
		String label;
		int eq = valueAndLabel.indexOf('=');
		if (eq >= 0) {
			value = valueAndLabel.substring(0, eq).trim();
			label = unescapeText(valueAndLabel.substring(eq + 1).trim());
		} else {
			value = valueAndLabel.trim();
			label = value;
		}
		if (value.length() == 0 || processed.contains(value)) {
			return null;
		}
		processed.add(value);
		SelectItem item = FormFactory.eINSTANCE.createSelectItem();
		item.setValue(value);
		item.setLabel(label.length() > 0 ? label : value);
		if (control.getType() instanceof SelectControlType) {
			item.setType(((SelectControlType) control.getType()).getSelectItemType());
		}
		control.getSelectItems().add(item);
		if (control.getBinding() != null) {
			control.getBinding().getAllowedValues().add(value);
		}
		return item;
	}

	/**
	 * Sets the labels of the select's items, the first (empty) item left out: the label at
	 * index i goes to item i + 1; an item without a label (or an empty one) shows its value.
	 */
	public static void setSelectItemLabels(SelectControl control, String[] labels) {
		List<SelectItem> items = control.getSelectItems();
		for (int i = 1; i < items.size(); i++) {
			SelectItem item = items.get(i);
			String label = labels != null && i - 1 < labels.length ? labels[i - 1] : null;
			item.setLabel(label != null && label.trim().length() > 0 ? label.trim() : item.getValue());
		}
	}

	/**
	 * Sets the values of a boolean checkbox that was unchecked: a required one takes its second
	 * allowed value (its "no"), "false" when it has only one; another one stays without value.
	 */
	public static void setBooleanCheckboxValue(Control control, ControlType ct, List<String> values) {
		values.clear();
		if (!control.isRequired()) {
			return;
		}
		List<String> av = control.getBinding() != null ? control.getBinding().getAllowedValues()
				: java.util.Collections.<String>emptyList();
		values.add(av.size() > 1 ? av.get(1) : "false");
	}

	/**
	 * @param noExpand the tags left empty (such as br)
	 * @return the HTML with its empty elements (&lt;p/&gt;) written with an end tag
	 *         (&lt;p&gt;&lt;/p&gt;), which browsers need for all but the void elements
	 */
	public static String expandEmptyHtmlTags(String html, String[] noExpand) {
		if (html == null || html.indexOf("/>") < 0) {
			return html;
		}
		Matcher m = EMPTY_TAG.matcher(html);
		StringBuffer sb = new StringBuffer(html.length() + 16);
		while (m.find()) {
			String name = m.group(1);
			boolean keep = false;
			if (noExpand != null) {
				for (String n : noExpand) {
					if (n.equalsIgnoreCase(name)) {
						keep = true;
					}
				}
			}
			String r = keep ? m.group() : "<" + name + m.group(2) + "></" + name + ">";
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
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

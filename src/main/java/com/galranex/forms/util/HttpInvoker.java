package com.galranex.forms.util;

import java.util.Map;

/**
 * The HTTP calls a rule script can make (exposed to the script as "http"). Relative URLs are
 * resolved against the form's parameters and server base URL; every call is synchronous and
 * returns the response body, or null on error. Payloads and headers may be script objects
 * (stringified as JSON) or strings.
 */
public interface HttpInvoker {

	/** @return the executor of the rule set this invoker belongs to */
	RuleObserver.ControlRuleExecutor getExecutor();

	String get(String url);

	String get(String url, Object headers);

	String get(String url, Object headers, boolean encodeUrl);

	String post(String url);

	String post(String url, Object payload);

	String post(String url, Object payload, Object headers);

	String post(String url, Object payload, Object headers, boolean multipart);

	String post(String url, Object payload, Object headers, boolean multipart, boolean encodeUrl);

	String put(String url);

	String put(String url, Object payload);

	String put(String url, Object payload, Object headers);

	String put(String url, Object payload, Object headers, boolean multipart);

	String put(String url, Object payload, Object headers, boolean multipart, boolean encodeUrl);

	String delete(String url);

	String delete(String url, Object headers);

	String delete(String url, Object headers, boolean encodeUrl);

	/** Headers added to every call of the rule set. */
	void setCustomHeaders(Map<String, String> customHeaders);

	/** Context (subject id, type id, ...) handed to the custom header provider. */
	void setCustomHeaderProviderContextParms(Map<String, String> customHeaderProviderContextParms);
}

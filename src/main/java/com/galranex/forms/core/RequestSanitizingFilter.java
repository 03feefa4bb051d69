package com.galranex.forms.core;

import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter which validates incoming parameters from the request and accumulates a Map of
 * safe parameters which have been sanitized.  If any parameter was unsafe, the
 * {@code SafeRequest} contained in this class is passed along to the next resource in
 * the chain instead of the original request.
 */
public class RequestSanitizingFilter extends Filter {
	public static final Logger LOGGER = LoggerFactory
			.getLogger("com.galranex.forms.core.RequestSanitizingFilter");

	/**
	 * Set by attach. When any value is scrubbed, the wrapped request goes straight to this baselet
	 * instead of through super.handle.
	 */
	private Baselet nextBaselet;

	@Override
	public Filter attach(Baselet baselet) {
		nextBaselet = baselet;
		return super.attach(baselet);
	}

	/**
	 * Shared by all instances. Parameters named here are never checked or scrubbed.
	 */
	private static Set<String> exemptParameters = new HashSet<String>();

	static {
		Collections.addAll(exemptParameters, new String[] { "state", "_data",
				"dsl" });

	}

	/**
	 * Allow the addition of free format parameter names which will be exempt
	 * from checking.
	 *
	 * @param additionalExemptParameters
	 */
	public static void addExemptParameters(String[] additionalExemptParameters) {
		// Adds to the shared set, so every instance exempts these names from then on. Duplicate
		// names are ignored by the set.
		Collections.addAll(exemptParameters, additionalExemptParameters);
	}

	/**
	 * Return a hash set of exemption parameter names.
	 *
	 * @return parameter exemption list
	 */
	public static Set<String> getExemptParameters() {
		// Returns the live set, so adding or removing through it changes which parameters are
		// checked.
		return exemptParameters;
	}

	@Override
	protected void handle(String path, HttpServletRequest request,
			HttpServletResponse response) throws javax.servlet.ServletException,
			java.io.IOException {
		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		boolean foundUnsafeParameters = false;

		@SuppressWarnings("unchecked")
		Enumeration<String> paramEnum = request.getParameterNames();

		while (paramEnum.hasMoreElements()) {
			String parameterName = paramEnum.nextElement();

			// Every value of a non-exempt parameter is checked and scrubbed if unsafe.
			if (!exemptParameters.contains(parameterName)) {
				String[] paramValues = request.getParameterValues(parameterName);
				// A parameter with no values gets no entry in the scrubbed map.
				if (paramValues == null || paramValues.length <= 0) {
					continue;
				}

				// Same length as the original array, so scrubbed value i stands in for original
				// value i.
				String[] scrubbedParamValues = new String[paramValues.length];				
				int i = 0;
				for (String paramValue:paramValues) {
					if (!FormsUtil.isXSSSafeString(paramValue)) {
						foundUnsafeParameters = true;
						LOGGER.warn("Found unsafe request parameter.  Param: "
								+ parameterName + " Value: " + paramValue);
						scrubbedParamValues[i++] = FormsUtil.makeXSSSafeString(paramValue, false);
					} else {
						scrubbedParamValues[i++] = paramValue;
					}
				}
				
				parameterMap.put(parameterName, scrubbedParamValues);				
			} else {
				// exempt: passed on as they came
				parameterMap.put(parameterName, request.getParameterValues(parameterName));
			}
		}

		// If nothing was unsafe, the original request goes on and the map built above is
		// discarded.
		if (!foundUnsafeParameters) {
			super.handle(path, request, response);
		} else {
			/**
			 * Request wrapper that serves the scrubbed parameter values
			 * instead of the original ones.
			 */

			class SafeRequest extends HttpServletRequestWrapper {
				Map<String, String[]> parameterMap;

				public SafeRequest(HttpServletRequest request,
						Map<String, String[]> parameterMap) {
					super(request);
					this.parameterMap = parameterMap;
				}

				/**
				 * Since the parameters which are unsafe (by our definition)
				 * have been already sanitized, the SafeRequest
				 * getParameter(String) just returns the first value in the
				 * array containing the scrubbed values. All the parameters
				 * are scanned up front (in the outer method) and the
				 * parameters's values are scrubbed for later use.
				 */

				@Override
				public String getParameter(String name) {
					String[] values = parameterMap.get(name);

					if (values == null || values.length <= 0) {
						return null;
					}

					// Follows the servlet rule that getParameter returns the first of several
					// values.
					return values[0];
				}

				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public Map getParameterMap() {
					// Read-only view, so later resources cannot change the scrubbed values through
					// the map.
					return Collections.unmodifiableMap(parameterMap);
				}

				@SuppressWarnings({ "unchecked", "rawtypes" })
				@Override
				public Enumeration getParameterNames() {
					return Collections.enumeration(parameterMap.keySet());
				}

				@Override
				public String[] getParameterValues(String name) {
					return parameterMap.get(name);
				}
			}

			SafeRequest safeRequest = new SafeRequest(request, parameterMap);

			if (nextBaselet != null) {
				nextBaselet.handle(path, safeRequest, response);
			}
		}
	}
}

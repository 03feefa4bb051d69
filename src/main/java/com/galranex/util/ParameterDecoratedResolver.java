package com.galranex.util;

import java.util.Collections;
import java.util.Map;

/**
 * Decorates a resolver with extra named values, e.g. _obvefen_root_cause_msg for error
 * templates. The extra values are looked up first, then the decorated resolver.
 */
public class ParameterDecoratedResolver implements ValueResolver {

	private final ValueResolver resolver;
	private final Map<String, String> parameters;

	/**
	 * @param resolver the decorated resolver, may be null
	 * @param parameters the extra values, may be null
	 */
	public ParameterDecoratedResolver(ValueResolver resolver, Map<String, String> parameters) {
		this.resolver = resolver;
		this.parameters = parameters != null ? parameters : Collections.<String, String>emptyMap();
	}

	public String resolve(String name) {
		if (parameters.containsKey(name))
			return parameters.get(name);
		return resolver != null ? resolver.resolve(name) : null;
	}

	public String resolve(String name, String separator) {
		if (parameters.containsKey(name))
			return parameters.get(name);
		return resolver != null ? resolver.resolve(name, separator) : null;
	}

	public boolean canResolve(String name) {
		return parameters.containsKey(name) || (resolver != null && resolver.canResolve(name));
	}
}

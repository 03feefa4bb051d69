package com.galranex.util;

/**
 * Resolves named values, e.g. the parameters of URL and message templates.
 */
public interface ValueResolver {

	/**
	 * @return the value of the name, or null when it cannot be resolved
	 */
	String resolve(String name);

	/**
	 * @param separator joins the items of a many-valued parameter
	 * @return the value of the name, or null when it cannot be resolved
	 */
	String resolve(String name, String separator);

	boolean canResolve(String name);
}

package com.galranex.util;

/**
 * System wide flags, set once at startup from the obvefen.standalone and obvefen.development
 * properties.
 */
public class SystemUtil {

	private static volatile boolean standalone = true;
	private static volatile boolean development = false;

	public static boolean isStandalone() {
		return standalone;
	}

	/**
	 * A null value leaves the flag unchanged.
	 */
	public static void setStandalone(Boolean value) {
		if (value != null)
			standalone = value.booleanValue();
	}

	/**
	 * In development mode caches of stylesheets, scripts and themes are not kept.
	 */
	public static boolean isDevelopment() {
		return development;
	}

	/**
	 * A null value leaves the flag unchanged.
	 */
	public static void setDevelopment(Boolean value) {
		if (value != null)
			development = value.booleanValue();
	}
}

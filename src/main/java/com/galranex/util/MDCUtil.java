package com.galranex.util;

import org.slf4j.MDC;

/**
 * Static helpers over the slf4j MDC of the current thread.
 */
public class MDCUtil {

	public static String get(String key) {
		return MDC.get(key);
	}

	/**
	 * Sets a value and returns the previous one, so that a caller can restore it with
	 * {@link #reset(String, String)}. A null value removes the key.
	 */
	public static String set(String key, String value) {
		String old = MDC.get(key);
		if (value == null) {
			MDC.remove(key);
		} else {
			MDC.put(key, value);
		}
		return old;
	}

	/**
	 * Restores a value returned by {@link #set(String, String)}; null removes the key.
	 */
	public static void reset(String key, String oldValue) {
		set(key, oldValue);
	}

	public static void remove(String key) {
		MDC.remove(key);
	}

	public static void clear() {
		MDC.clear();
	}
}

package com.galranex.util;

/**
 * Global constants and settings. The non-final fields are overridden from the context
 * parameters at startup (ApplicationContainer.configure).
 */
public class Constants {

	/** Charset name for reading and writing UTF-8 language files. */
	public static final String UTF8_CHARSET = "UTF-8";

	/**
	 * Id of the tenant used for a login that names no tenant (obvefen.default.login.tenant.id).
	 * Null when none is configured.
	 */
	public static String DEFAULT_LOGIN_TENANT_ID = null;

	/** Value of a newly added link control (obvefen.link.default.url). */
	public static String LINK_DEFAULT_VALUE = "http://www.example.com";
}

package com.galranex.forms.storage.util;

import static com.galranex.forms.storage.util.PersisterUtil.path;

/**
 * Store paths (keys) of the persisted resources. Everything of a tenant lives under
 * "tenants/{tenantId}/", everything of a user under its "users/{userId}/" folder, and so on down
 * to applications, form and flow types and their assets.
 */
public class PersisterIds {

	public static final String TENANTS = "tenants";
	public static final String USERS = "users";
	public static final String APPLICATIONS = "applications";
	public static final String FORMTYPES = "formtypes";
	public static final String FLOWTYPES = "flowtypes";
	public static final String ACTIVITIES = "activities";
	public static final String MAPPINGS = "mappings";
	public static final String SCHEMAS = "schemas";
	public static final String ASSETS = "assets";
	public static final String LOCALES = "locales";
	public static final String THEMES = "themes";
	public static final String STATIC = "static";
	public static final String SYSTEM = "system";

	/**
	 * Extensions of language files: UTF-8 text, or Latin-1 with unicode escapes.
	 */
	public static final String UNICODE_LOCALE_EXTENSION = ".utf8.properties";
	public static final String LOCALE_EXTENSION = ".properties";

	/**
	 * Shared (not per tenant) resources: the supported locales, their writing directions and
	 * mappings, the XML catalog, the licence and its ping counter.
	 */
	public static final String LOCALE_NAMES_KEY = "locales/locales.properties";
	public static final String LOCALE_DIRECTIONS_KEY = "locales/directions.properties";
	public static final String LOCALE_MAPPINGS_KEY = "locales/locale.mappings";
	public static final String CATALOG_KEY = "catalog.xml";
	public static final String LICENSE_KEY = "system/license.txt";
	public static final String PINGS_KEY = "system/pings.txt";

	public static final String TENANT_FILE = "tenant.xml";
	public static final String USER_FILE = "user.xml";
	public static final String APPLICATION_FILE = "application.xml";
	public static final String FORMTYPE_FILE = "formtype.xml";
	public static final String FLOWTYPE_FILE = "flowtype.xml";
	public static final String FORM_SCHEMA_FILE = "customtypes.xsd";

	public static String getTenantFolder(String tenantId) {
		return path(TENANTS, tenantId) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getTenantKey(String tenantId) {
		return path(getTenantFolder(tenantId), TENANT_FILE);
	}

	public static String getUserFolder(String tenantId, String userId) {
		return path(getTenantFolder(tenantId), USERS, userId) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getUserKey(String tenantId, String userId) {
		return path(getUserFolder(tenantId, userId), USER_FILE);
	}

	public static String getApplicationFolder(String tenantId, String userId, String appId) {
		return path(getUserFolder(tenantId, userId), APPLICATIONS, appId) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getApplicationKey(String tenantId, String userId, String appId) {
		return path(getApplicationFolder(tenantId, userId, appId), APPLICATION_FILE);
	}

	public static String getFormFolder(String tenantId, String userId, String appId, String formTypeId) {
		return path(getApplicationFolder(tenantId, userId, appId), FORMTYPES, formTypeId) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getFormKey(String tenantId, String userId, String appId, String formTypeId) {
		return path(getFormFolder(tenantId, userId, appId, formTypeId), FORMTYPE_FILE);
	}

	/**
	 * Ends with ".xsd": readers tell the custom types entry apart by that extension.
	 */
	public static String getFormSchemaKey(String tenantId, String userId, String appId, String formTypeId) {
		return path(getFormFolder(tenantId, userId, appId, formTypeId), FORM_SCHEMA_FILE);
	}

	public static String getFormAssetKey(String tenantId, String userId, String appId, String formTypeId,
			String assetName) {
		return path(getFormFolder(tenantId, userId, appId, formTypeId), ASSETS, assetName);
	}

	public static String getFlowFolder(String tenantId, String userId, String appId, String flowTypeId) {
		return path(getApplicationFolder(tenantId, userId, appId), FLOWTYPES, flowTypeId) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getFlowKey(String tenantId, String userId, String appId, String flowTypeId) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), FLOWTYPE_FILE);
	}

	/**
	 * Asset of a form type that is an activity of a flow type.
	 */
	public static String getFlowAssetKey(String tenantId, String userId, String appId, String flowTypeId,
			String formTypeId, String assetName) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), FORMTYPES, formTypeId, ASSETS, assetName);
	}

	/**
	 * Asset (a template) of a form generation mapping of a flow activity.
	 */
	public static String getFlowActivityAssetKey(String tenantId, String userId, String appId, String flowTypeId,
			String activityTypeId, String mappingId, String assetName) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), ACTIVITIES, activityTypeId, MAPPINGS,
				mappingId, assetName);
	}

	/**
	 * A schema of a schema wrapper of the application, by its schema type id (as the user's
	 * global schemas are kept, getGlobalSchemaKey).
	 */
	public static String getApplicationSchemaKey(String tenantId, String userId, String appId, String schemaTypeId) {
		return path(getApplicationFolder(tenantId, userId, appId), SCHEMAS, schemaTypeId + ".xsd");
	}

	public static String getGlobalSchemaKey(String tenantId, String userId, String schemaTypeId) {
		return path(getUserFolder(tenantId, userId), SCHEMAS, schemaTypeId + ".xsd");
	}

	public static String getFlowSchemaKey(String tenantId, String userId, String appId, String flowTypeId) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), FORM_SCHEMA_FILE);
	}

	/**
	 * Asset of the flow type itself (e.g. its thumbnail).
	 */
	public static String getFlowTypeAssetKey(String tenantId, String userId, String appId, String flowTypeId,
			String assetName) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), ASSETS, assetName);
	}

	public static String getFormLocaleFolder(String tenantId, String userId, String appId, String formTypeId) {
		return path(getFormFolder(tenantId, userId, appId, formTypeId), LOCALES) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getFlowLocaleFolder(String tenantId, String userId, String appId, String flowTypeId) {
		return path(getFlowFolder(tenantId, userId, appId, flowTypeId), LOCALES) + PersisterUtil.PATH_SEPARATOR;
	}

	/**
	 * Folder of the files of a theme of a user, or of an application when appId is given.
	 */
	public static String getThemeFolder(String tenantId, String userId, String appId, String themeId) {
		String owner = appId != null ? getApplicationFolder(tenantId, userId, appId) : getUserFolder(tenantId, userId);
		return path(owner, THEMES, themeId) + PersisterUtil.PATH_SEPARATOR;
	}

	/**
	 * Static files of a tenant (e.g. header and footer).
	 */
	public static String getTenantStaticFolder(String tenantId) {
		return path(getTenantFolder(tenantId), STATIC) + PersisterUtil.PATH_SEPARATOR;
	}

	public static String getTenantAssetsFolder(String tenantId) {
		return path(getTenantFolder(tenantId), ASSETS) + PersisterUtil.PATH_SEPARATOR;
	}
}

package com.galranex.forms.storage;

import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.TenantList;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.eclipse.emf.common.util.URI;

/**
 * Saves and loads the model resources (tenants, users with their applications) as XML through
 * the persister URI handler.
 */
public interface Persister {

	/**
	 * Told about every user reloaded by reloadInvalidResources.
	 */
	interface ReloadCallback {
		void onReloaded(Tenant t, User user) throws IOException;
	}

	URI getURI(String path);

	/**
	 * Starts a transaction for the current thread. Returns true when this call started it (the
	 * caller is the master and must commit or roll back), false when one is already running.
	 */
	boolean beginTransaction();

	void commitTransaction();

	/**
	 * Does nothing when no transaction is running, e.g. after commitTransaction.
	 */
	void rollbackTransaction();

	/**
	 * Runs the callable inside a transaction, committing when it returns. Any exception rolls the
	 * transaction back; a checked one reaches the caller in a WrappedException, an unchecked one
	 * as it is.
	 */
	<T> T doInTransaction(Callable<T> callable);

	/**
	 * IOException when the tenant could not be stored.
	 */
	void save(Tenant tenant) throws IOException;

	/**
	 * Saves every tenant of the list (each is the root of a stored resource of its own).
	 */
	void save(TenantList tenants);

	/**
	 * Loads the types the stored resources are made of: registers every model package, so that
	 * resources of any package can be read, and reads the built-in XML schema types. Called once
	 * at start-up.
	 */
	void loadTypes();

	/**
	 * Saves the user together with its applications.
	 */
	void save(User user);

	/**
	 * The user already loaded in memory, or null.
	 */
	User getUser(String tenantId, String userId) throws IOException;

	/**
	 * Loads the user from the store; null when it is not stored. A loaded user is returned by
	 * getUser afterwards.
	 */
	User load(String tenantId, String userId, User globalUser) throws IOException;

	/**
	 * Ids of the users stored for the tenant.
	 */
	Iterator<String> getUsers(String tenantId) throws IOException;

	boolean removeUser(String tenantId, String userId) throws IOException;

	boolean removeTenant(String tenantId) throws IOException;

	/**
	 * Every stored tenant, loaded.
	 */
	Iterator<Tenant> loadTenantList() throws IOException;

	/**
	 * Loads the user like load(tenantId, userId, globalUser); with initialize, its applications
	 * are resolved (and so initialized) now instead of when first used.
	 */
	User load(String tenantId, String userId, User globalUser, boolean initialize) throws IOException;

	/**
	 * Saves the application with its form and flow types.
	 */
	void save(Application app);

	/**
	 * Saves the schema wrapper by saving its container (an application or a user).
	 */
	void save(SchemaContainer sc, SchemaWrapper sw);

	/**
	 * Exports stored form types, flow types, applications, users and languages as archives.
	 */
	com.galranex.forms.storage.util.Downloader getDownloader();

	/**
	 * Imports archives written by the downloader, and stores uploaded languages and themes.
	 */
	com.galranex.forms.storage.util.Uploader getUploader();

	// ---- form and flow types

	/**
	 * Stores a form type of the application (new, copied or changed), with its custom types.
	 */
	void onNewFormType(Application app, FormType ft);

	void onNewFlowType(Application app, FlowType flt);

	// ---- assets (uploaded files of form and flow types)

	void onNewAsset(Application app, FormType ft, String name, InputStream is) throws IOException;

	/**
	 * An asset of the flow type itself (e.g. its thumbnail).
	 */
	void onNewAsset(Application app, FlowType flt, String name, InputStream is) throws IOException;

	/**
	 * An asset of the form type ft that is an activity of the flow type flt.
	 */
	void onNewAsset(Application app, FlowType flt, FormType ft, String name, InputStream is) throws IOException;

	/**
	 * Copies the asset to os; false when it is not stored.
	 */
	boolean loadAsset(Application app, FormType ft, String name, OutputStream os) throws IOException;

	/**
	 * An asset of the flow type itself (e.g. its thumbnail).
	 */
	boolean loadAsset(Application app, FlowType flt, String name, OutputStream os) throws IOException;

	boolean loadAsset(Application app, FlowType flt, String formTypeId, String name, OutputStream os)
			throws IOException;

	/**
	 * The asset stored at a key of PersisterIds.
	 */
	boolean loadAsset(String key, OutputStream os) throws IOException;

	boolean onRemoveAsset(Application app, FormType ft, String name) throws IOException;

	/**
	 * Removes the asset stored at a key of PersisterIds; false when none was stored there.
	 */
	boolean removeAsset(String key) throws IOException;

	/**
	 * Removes a template of a form generation mapping of a flow activity.
	 */
	boolean onRemoveAsset(Application app, User owner, FlowType flt, ActivityType at, FormGenerationMapping fgm,
			String name) throws IOException;

	// ---- language files of form and flow types

	LocaleIterator getLocaleNames(User owner, Application app, FormType ft) throws IOException;

	LocaleIterator getLocaleNames(User owner, Application app, FlowType flt) throws IOException;

	void removeLanguage(Application app, FormType ft, String locale) throws IOException;

	void removeLanguage(Application app, FlowType flt, String locale) throws IOException;

	void removeAllLanguages(User owner, Application app, FormType ft) throws IOException;

	// ---- themes (files uploaded as a zip)

	void saveTheme(Application app, Theme theme, InputStream zip) throws IOException;

	void saveTheme(User user, Theme theme, InputStream zip) throws IOException;

	/**
	 * Copies one file of the theme to out; false when the theme has no such file.
	 */
	boolean loadThemeResource(Application app, Theme theme, String resource, OutputStream out) throws IOException;

	boolean loadThemeResource(User user, Theme theme, String resource, OutputStream out) throws IOException;

	/**
	 * Removes the theme's files; the caller removes the theme from its owner when this is true.
	 */
	boolean removeTheme(Application app, Theme theme) throws IOException;

	boolean removeTheme(User user, Theme theme) throws IOException;

	// ---- tenants and users

	void copyStaticFiles(Tenant from, Tenant to) throws IOException;

	void copyAssets(Tenant from, Tenant to) throws IOException;

	/**
	 * Drops the in-memory changes of a transient user.
	 */
	void cleanApplications(User user) throws IOException;

	// ---- shared resources

	/**
	 * Friendly locale names to IETF codes; FileNotFoundException when not stored.
	 */
	void loadLocaleNames(Properties names2Codes) throws IOException;

	void loadLocaleDirections(Properties codes2RTL) throws IOException;

	void loadLocaleMappings(Properties mappings) throws IOException;

	/**
	 * Copies the XML catalog to os.
	 */
	void loadCatalog(OutputStream os) throws IOException;

	/**
	 * The stored licence, or null.
	 */
	String readLicense() throws IOException;

	void writeLicense(String license) throws IOException;

	/**
	 * When the licence was last stored; -1 when there is none.
	 */
	long getLicenseTimestamp() throws IOException;

	/**
	 * The stored count of licence-server pings, or null.
	 */
	Integer readPings() throws IOException;

	void updatePings(int pings) throws IOException;

	void deletePings() throws IOException;
}

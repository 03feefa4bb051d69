package com.galranex.forms.user.util;

import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.TenantList;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.util.Constants;
import com.galranex.util.UUIDGenerator;
import com.obvefen.security.SecurityManagerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tenants of the server, kept in memory, and helpers for users.
 * <p>
 * The tenants come from the persister (Persister.loadTenantList, handed over with
 * {@link #setTenants(Iterator)}); the list is saved with save(UserUtil.getTenantList()).
 * Tenants created or deleted at run time join and leave the list through addTenant and
 * removeTenant. The default tenant "d" holds the global user.
 */
public class UserUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserUtil.class);

	/** Id of the default tenant, the one of the global user. */
	public static final String DEFAULT_TENANT_ID = "d";

	/**
	 * Id of the tenant the users of the default tenant were moved to by a tenant copy
	 * (TenantCopyResource). Requests for those users in the default tenant are redirected there;
	 * "d" while no transition happened.
	 */
	public static String TRANSITION_TENANT_ID = DEFAULT_TENANT_ID;

	private static final TenantList tenantList = UserFactory.eINSTANCE.createTenantList();

	private static boolean standalone;

	/** Milliseconds after which a lookup of an unknown tenant reloads the list; 0 never. */
	private static long tenantRefreshPeriod;

	private static long lastLoad;

	/**
	 * Replaces the tenants of the list, e.g. with the ones the persister has loaded.
	 */
	public static synchronized void setTenants(Iterator<Tenant> tenants) {
		List<Tenant> list = new ArrayList<Tenant>();
		while (tenants != null && tenants.hasNext()) {
			Tenant t = tenants.next();
			if (t != null)
				list.add(t);
		}
		tenantList.getTenants().clear();
		tenantList.getTenants().addAll(list);
		lastLoad = System.currentTimeMillis();
	}

	public static synchronized TenantList getTenantList() {
		return tenantList;
	}

	/**
	 * @return a copy of the loaded tenants
	 */
	public static synchronized Collection<Tenant> getTenants() {
		return Collections.unmodifiableList(new ArrayList<Tenant>(tenantList.getTenants()));
	}

	/**
	 * Reloads the tenant list from storage.
	 */
	public static void reloadTenantList() {
		try {
			setTenants(PersisterManager.getPersister().loadTenantList());
		} catch (IOException e) {
			LOGGER.error("Could not reload the tenant list", e);
			synchronized (UserUtil.class) {
				// no new attempt before the refresh period has passed again
				lastLoad = System.currentTimeMillis();
			}
		}
	}

	/**
	 * The tenant with the given id. An unknown id reloads the list first when the refresh period
	 * (obvefen.tenant.reload.time) has passed since the last load, so that tenants created on
	 * another server are found.
	 *
	 * @return the tenant, or null for a null or unknown id
	 */
	public static Tenant getTenant(String id) {
		if (id == null)
			return null;
		Tenant t = findTenant(id);
		if (t == null && isRefreshDue()) {
			reloadTenantList();
			t = findTenant(id);
		}
		return t;
	}

	private static synchronized Tenant findTenant(String id) {
		for (Tenant t : tenantList.getTenants()) {
			if (id.equals(t.getId()))
				return t;
		}
		return null;
	}

	/**
	 * Due before the first load (the first lookup, e.g. of the default tenant when the Users are
	 * created at start, loads the list), then after each refresh period.
	 */
	private static synchronized boolean isRefreshDue() {
		if (lastLoad == 0) {
			return PersisterManager.isInitialized();
		}
		return tenantRefreshPeriod > 0 && System.currentTimeMillis() - lastLoad >= tenantRefreshPeriod;
	}

	public static boolean tenantExists(String id) {
		return getTenant(id) != null;
	}

	/**
	 * Adds the tenant to the list; a tenant with the same id is replaced.
	 */
	public static synchronized void addTenant(Tenant tenant) {
		if (tenant == null)
			return;
		Tenant old = tenant.getId() == null ? null : findTenant(tenant.getId());
		if (old == tenant)
			return;
		if (old != null)
			tenantList.getTenants().set(tenantList.getTenants().indexOf(old), tenant);
		else
			tenantList.getTenants().add(tenant);
	}

	/**
	 * Removes the tenant, or the tenant with its id, from the list.
	 */
	public static synchronized void removeTenant(Tenant tenant) {
		if (tenant == null)
			return;
		if (!tenantList.getTenants().remove(tenant)) {
			Tenant old = tenant.getId() == null ? null : findTenant(tenant.getId());
			if (old != null)
				tenantList.getTenants().remove(old);
		}
	}

	/**
	 * @return the default tenant ("d"), the tenant of the global user
	 */
	public static Tenant getDefaultTenant() {
		return getTenant(DEFAULT_TENANT_ID);
	}

	/**
	 * The tenant of a login that names no tenant: the configured one
	 * (obvefen.default.login.tenant.id); without one, a standalone server uses the tenant its
	 * users were moved to (the default tenant until a transition), and a multi-tenant server has
	 * none.
	 *
	 * @return the tenant, or null
	 */
	public static Tenant getDefaultLoginTenant() {
		String id = Constants.DEFAULT_LOGIN_TENANT_ID;
		if (id != null && id.length() > 0)
			return getTenant(id);
		return isStandalone() ? getTenant(TRANSITION_TENANT_ID) : null;
	}

	public static synchronized void setStandalone(boolean value) {
		standalone = value;
	}

	private static synchronized boolean isStandalone() {
		return standalone;
	}

	/**
	 * @param period milliseconds; null or not positive turns the reload off
	 */
	public static synchronized void setTenantRefreshPeriod(Long period) {
		tenantRefreshPeriod = period == null || period.longValue() <= 0 ? 0 : period.longValue();
	}

	/**
	 * @return whether the tenant's security manager knows the role
	 */
	public static boolean roleExists(Tenant tenant, String role) {
		if (tenant == null || role == null)
			return false;
		List<String> roles = SecurityManagerFactory.getSecurityManager(tenant).getRoles(tenant.getId());
		return roles != null && roles.contains(role);
	}

	/**
	 * The next number of the user's counter (1, 2, ...), used for default names ("Form 3",
	 * "Flow 4") and name prefixes ("C7"). The counter is kept on the user and saved with it.
	 */
	public static int getUniqueCounter(User user) {
		synchronized (user) {
			int next = user.getUniqueCounter() + 1;
			user.setUniqueCounter(next);
			return next;
		}
	}

	/**
	 * Creates an empty application with a new id and a default name, owned by the user.
	 */
	public static Application createApplication(User user) {
		Application application = UserFactory.eINSTANCE.createApplication();
		application.setId(UUIDGenerator.generateUUID());
		application.setName("Application " + getUniqueCounter(user));
		application.setDescription("");
		application.setFormActionBaseURL("");
		application.setDocActionBaseURL("");
		synchronized (user.getApplications()) {
			user.getApplications().add(application);
		}
		return application;
	}
}

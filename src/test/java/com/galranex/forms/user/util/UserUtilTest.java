package com.galranex.forms.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.space.Space;
import com.galranex.forms.space.SpaceFactory;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.impl.ThemeImpl;
import com.galranex.util.Constants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class UserUtilTest {

	@After
	public void reset() {
		UserUtil.setTenants(null);
		UserUtil.setStandalone(false);
		UserUtil.TRANSITION_TENANT_ID = UserUtil.DEFAULT_TENANT_ID;
		Constants.DEFAULT_LOGIN_TENANT_ID = null;
	}

	private static Tenant tenant(String id) {
		Tenant t = UserFactory.eINSTANCE.createTenant();
		t.setId(id);
		return t;
	}

	/** The tenant list: lookup by id, replace by id on add, remove, and the list handed in. */
	@Test
	public void tenantListKeepsOneTenantPerId() {
		Tenant d = tenant("d");
		Tenant acme = tenant("acme");
		UserUtil.setTenants(Arrays.asList(d, acme).iterator());
		assertSame(d, UserUtil.getDefaultTenant());
		assertSame(acme, UserUtil.getTenant("acme"));
		assertNull(UserUtil.getTenant("other"));
		assertNull(UserUtil.getTenant(null));
		assertFalse(UserUtil.tenantExists("other"));

		Tenant acme2 = tenant("acme");
		UserUtil.addTenant(acme2);
		assertSame(acme2, UserUtil.getTenant("acme"));
		assertEquals(2, UserUtil.getTenants().size());
		assertEquals(2, UserUtil.getTenantList().getTenants().size());

		// a tenant object of the same id removes the listed one
		UserUtil.removeTenant(tenant("acme"));
		assertFalse(UserUtil.tenantExists("acme"));
		assertEquals(Arrays.asList(d), UserUtil.getTenants());
	}

	/** A login without tenant: the configured tenant, else the transition tenant when standalone. */
	@Test
	public void defaultLoginTenant() {
		Tenant d = tenant("d");
		Tenant acme = tenant("acme");
		Tenant moved = tenant("moved");
		UserUtil.setTenants(Arrays.asList(d, acme, moved).iterator());

		assertNull(UserUtil.getDefaultLoginTenant());
		UserUtil.setStandalone(true);
		assertSame(d, UserUtil.getDefaultLoginTenant());
		UserUtil.TRANSITION_TENANT_ID = "moved";
		assertSame(moved, UserUtil.getDefaultLoginTenant());
		Constants.DEFAULT_LOGIN_TENANT_ID = "acme";
		assertSame(acme, UserUtil.getDefaultLoginTenant());
		UserUtil.setStandalone(false);
		assertSame(acme, UserUtil.getDefaultLoginTenant());
	}

	/** The counter goes up by one per call, is kept on the user, and names new applications. */
	@Test
	public void uniqueCounterAndNewApplications() {
		User u = UserFactory.eINSTANCE.createUser();
		assertEquals(1, UserUtil.getUniqueCounter(u));
		assertEquals(2, UserUtil.getUniqueCounter(u));
		assertEquals(2, u.getUniqueCounter());

		Application a = UserUtil.createApplication(u);
		Application b = UserUtil.createApplication(u);
		assertEquals("Application 3", a.getName());
		assertNotNull(a.getId());
		assertFalse(a.getId().equals(b.getId()));
		assertSame(u, a.getOwner());
		assertEquals(Arrays.asList(a, b), u.getApplications());
	}

	/** A space gets the user's theme of the given id; an unknown id leaves it unchanged. */
	@Test
	public void setThemeByIdOfUsersThemes() {
		User u = UserFactory.eINSTANCE.createUser();
		Theme blue = new ThemeImpl();
		blue.setId("blue");
		blue.setName("Blue");
		u.getThemes().add(blue);
		Space space = SpaceFactory.eINSTANCE.createSpace();

		assertFalse(ThemeUtil.setTheme(u, space, "Blue"));
		assertFalse(ThemeUtil.setTheme(null, space, "blue"));
		assertNull(space.getTheme());
		assertTrue(ThemeUtil.setTheme(u, space, "blue"));
		assertSame(blue, space.getTheme());
	}
}

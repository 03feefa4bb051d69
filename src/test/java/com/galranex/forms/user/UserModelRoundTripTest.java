/*
 * Saves a tenant and a user, each as the root of its own XML resource, into byte arrays, then
 * loads both into a second resource set under the same URIs. The test then checks attributes,
 * containment and the reference from the user to the tenant across the two resources.
 * newResourceSet registers the XML resource factory for the "xml" extension, so createResource on
 * the .xml URIs yields XML resources. The save helper writes UTF-8 into memory, so the "mem:" URIs
 * only identify resources and are never opened.
 */
package com.galranex.forms.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.core.Asset;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.user.impl.BusinessCalendarImpl;
import com.galranex.forms.user.impl.ConfigurationImpl;
import com.galranex.forms.user.impl.ThemeImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.junit.Test;

/**
 * A tenant and a user with an application and its assets are saved as XML resources (as the
 * persister stores them) and loaded again into a new resource set.
 */
public class UserModelRoundTripTest {

	@Test
	public void tenantUserApplicationAndAssetsSurviveSaveAndLoad() throws Exception {
		UserFactory f = UserFactory.eINSTANCE;
		// A fixed millisecond value, so the date read back can be compared for exact equality.
		Date start = new Date(1500000000000L);

		Tenant tenant = f.createTenant();
		tenant.setId("acme");
		tenant.setName("Acme");
		tenant.setMaxUsers((short) 25);
		tenant.setApiEnabled(true);
		tenant.setStartDate(start);
		tenant.getAnonymousRoles().addAll(Arrays.asList("r1", "r2"));
		Configuration configuration = new ConfigurationImpl();
		LDAPConfiguration ldap = f.createLDAPConfiguration();
		ldap.setUrl("ldap://ldap.example:389");
		ldap.setTlsAuth(TLSAuthType.SIMPLE);
		configuration.setSecurity(ldap);
		BusinessCalendar calendar = new BusinessCalendarImpl();
		calendar.getWeekendDays().addAll(Arrays.asList(1, 7));
		configuration.setBusinessCalendar(calendar);
		tenant.setConfiguration(configuration);

		User user = f.createUser();
		user.setId("jo");
		user.setUuid("u-1");
		// The tenant lives in another resource, so the user's tenant is saved as a reference into
		// that resource rather than as a copy.
		user.setTenant(tenant);
		user.setEnabled(false);
		user.setUniqueCounter(7);
		Application app = f.createApplication();
		app.setId("app1");
		app.setName("Expenses");
		user.getApplications().add(app);
		Asset logo = CoreFactory.eINSTANCE.createAsset();
		logo.setName("logo.png");
		Asset icon = CoreFactory.eINSTANCE.createAsset();
		icon.setName("icon.png");
		// The icon is contained by the logo, so it is saved nested in the logo and must come back
		// with the logo as its parent.
		logo.getChildren().add(icon);
		app.getAssets().add(logo);
		Theme theme = new ThemeImpl();
		theme.setId("th1");
		app.getThemes().add(theme);
		// The theme is contained in the application's themes and also referenced as its current
		// theme, so it must resolve to that same contained object after loading.
		app.setTheme(theme);

		ResourceSet out = newResourceSet();
		Resource tr = out.createResource(URI.createURI("mem:/tenants/acme.xml"));
		tr.getContents().add(tenant);
		Resource ur = out.createResource(URI.createURI("mem:/tenants/acme/jo.xml"));
		ur.getContents().add(user);
		// The tenant resource and the user resource are saved separately, each into its own byte
		// array.
		byte[] tenantXml = save(tr);
		byte[] userXml = save(ur);

		ResourceSet in = newResourceSet();
		// The URIs must match those used for saving, so that the user's reference into the tenant
		// resource resolves within this resource set.
		Resource tr2 = in.createResource(URI.createURI("mem:/tenants/acme.xml"));
		tr2.load(new ByteArrayInputStream(tenantXml), null);
		Resource ur2 = in.createResource(URI.createURI("mem:/tenants/acme/jo.xml"));
		ur2.load(new ByteArrayInputStream(userXml), null);

		Tenant t2 = (Tenant) tr2.getContents().get(0);
		assertEquals("acme", t2.getId());
		assertEquals("Acme", t2.getName());
		assertEquals(25, t2.getMaxUsers());
		assertTrue(t2.isApiEnabled());
		assertEquals(start, t2.getStartDate());
		assertEquals(Arrays.asList("r1", "r2"), t2.getAnonymousRoles());
		LDAPConfiguration ldap2 = (LDAPConfiguration) t2.getConfiguration().getSecurity();
		assertEquals("ldap://ldap.example:389", ldap2.getUrl());
		assertSame(TLSAuthType.SIMPLE, ldap2.getTlsAuth());
		assertEquals(Arrays.asList(1, 7), t2.getCalendar().getWeekendDays());

		User u2 = (User) ur2.getContents().get(0);
		assertEquals("jo", u2.getId());
		assertFalse(u2.isEnabled());
		assertEquals(7, u2.getUniqueCounter());
		// the reference to the tenant resolves to the tenant of the other resource
		assertSame(t2, u2.getTenant());
		Application app2 = u2.getApplication("app1");
		assertNotNull(app2);
		assertSame(u2, app2.getOwner());
		assertEquals("Expenses", app2.getName());
		Asset logo2 = app2.getAssets().get(0);
		assertEquals("logo.png", logo2.getName());
		// The logo is a top-level asset of the application, so it has no parent asset.
		assertNull(logo2.getParent());
		Asset icon2 = logo2.getChildren().get(0);
		assertEquals("icon.png", icon2.getName());
		assertSame(logo2, icon2.getParent());
		assertSame(app2.getThemes().get(0), app2.getTheme());
		assertEquals("th1", app2.getTheme().getId());
	}

	private static ResourceSet newResourceSet() {
		ResourceSet rs = new ResourceSetImpl();
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new XMLResourceFactoryImpl());
		return rs;
	}

	private static byte[] save(Resource r) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		r.save(bos, java.util.Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"));
		return bos.toByteArray();
	}
}

/*
 * Stores a user with application a1, whose form type ft1 carries custom XSD types and a logo
 * asset, through DatabasePersister on a fresh in-memory HSQLDB database. It checks the resource
 * paths written, then loads the user through a second persister. On that second persister it
 * resolves the application and form type, reads the asset back and exports the form type as a zip.
 * It imports the zip as a second form type and finally removes the original asset.
 */
package com.galranex.forms.storage.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.StorageFactory;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.hibernate.dialect.HSQLDialect;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Before;
import org.junit.Test;

/**
 * A form type saved with its user is stored apart from the user (its own resource, its custom
 * types and assets beside it) and comes back whole when the application and the form type are
 * first used after a load.
 */
public class DatabasePersisterTypesTest {

	/**
	 * Set up afresh for each test on its own randomly named in-memory database, with the Liquibase
	 * schema applied.
	 */
	private JdbcResourceDAO dao;

	@Before
	public void setUp() throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		ds.setUrl("jdbc:hsqldb:mem:" + UUID.randomUUID());
		ds.setUser("SA");
		ds.setPassword("");
		Connection cn = ds.getConnection();
		try {
			new Liquibase("com/obvefen/sql-saas/db_changelog.xml", new ClassLoaderResourceAccessor(),
					new JdbcConnection(cn)).update("");
		} finally {
			cn.close();
		}
		dao = new JdbcResourceDAO(ds, new HSQLDialect());
	}

	/**
	 * Declaring prefix "xsd" as the schema-for-schema prefix lets "string" resolve against the
	 * built-in XSD types; the schema holds one simple type, zipCode in namespace urn:test, derived
	 * from string.
	 */
	private static XSDSchema customTypes() {
		XSDFactory f = XSDFactory.eINSTANCE;
		XSDSchema schema = f.createXSDSchema();
		schema.setTargetNamespace("urn:test");
		schema.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
		schema.setSchemaForSchemaQNamePrefix("xsd");
		XSDSimpleTypeDefinition zip = f.createXSDSimpleTypeDefinition();
		zip.setName("zipCode");
		zip.setBaseTypeDefinition(schema.getSchemaForSchema().resolveSimpleTypeDefinition("string"));
		schema.getContents().add(zip);
		return schema;
	}

	@Test
	public void formTypeSavedWithItsAssetsIsReadBack() throws Exception {
		Tenant tenant = UserFactory.eINSTANCE.createTenant();
		tenant.setId("t1");
		User user = UserFactory.eINSTANCE.createUser();
		user.setId("u1");
		user.setTenant(tenant);
		Application app = UserFactory.eINSTANCE.createApplication();
		app.setId("a1");
		user.getApplications().add(app);
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setId("ft1");
		ft.setName("Order");
		ft.setCustomTypes(customTypes());
		FormTypeWrapper w = StorageFactory.eINSTANCE.createFormTypeWrapper();
		w.setFormType(ft);
		app.getFormTypes().add(w);

		DatabasePersister persister = new DatabasePersister(null, null, dao);
		persister.save(user);
		byte[] logo = new byte[] { 1, 2, 3, 4 };
		// The asset is stored under the application and form type it is given; the same pair is
		// needed to read it back or remove it.
		persister.onNewAsset(app, ft, "logo.png", new ByteArrayInputStream(logo));

		// The layout is tenants/t1/users/u1/applications/a1/ with each form type under
		// formtypes/<id>/; the application, the form type and its custom types each get a resource
		// of their own.
		String folder = "tenants/t1/users/u1/applications/a1/";
		assertTrue(dao.exists(folder + "application.xml"));
		assertTrue(dao.exists(folder + "formtypes/ft1/formtype.xml"));
		assertTrue(dao.exists(folder + "formtypes/ft1/customtypes.xsd"));

		// a fresh persister: the application and the form type are read when first used
		DatabasePersister other = new DatabasePersister(null, null, dao);
		User loaded = other.load("t1", "u1", null);
		Application loadedApp = loaded.getApplication("a1");
		assertNotNull(loadedApp);
		// eIsProxy is false once the application has been reached through the loaded user, and its
		// owner is that same loaded user instance.
		assertFalse(loadedApp.eIsProxy());
		assertTrue(loadedApp.getOwner() == loaded);
		FormType loadedFt = loadedApp.getFormTypes().get(0).getFormType();
		assertFalse(loadedFt.eIsProxy());
		assertEquals("Order", loadedFt.getName());
		assertNotNull("custom types are read with the form type", loadedFt.getCustomTypes());
		// A non-null container shows that zipCode was found inside the loaded schema; a definition
		// that cannot be resolved is not contained in it.
		assertNotNull(loadedFt.getCustomTypes().resolveSimpleTypeDefinition("urn:test", "zipCode").getContainer());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// loadAsset writes the stored bytes to the stream and returns true when the asset exists.
		assertTrue(other.loadAsset(loadedApp, loadedFt, "logo.png", out));
		assertArrayEquals(logo, out.toByteArray());

		// the export carries the form type, its custom types and its assets
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		other.getDownloader().downloadFormType(loadedApp, loadedFt, zip);
		// Entry names go into a set, so the check does not depend on the order the zip writes them
		// in.
		Set<String> names = new HashSet<String>();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
			names.add(e.getName());
		}
		// Exactly three entries: the form type, its custom types, and the asset under assets/.
		assertEquals(new HashSet<String>(Arrays.asList("formtype.xml", "customtypes.xsd", "assets/logo.png")), names);

		// imported back, the archive gives a second form type with its own id and files
		FormType imported = other.getUploader().uploadFormType(null, loadedApp, new ByteArrayInputStream(zip.toByteArray()), true);
		assertEquals(2, loadedApp.getFormTypes().size());
		assertFalse("ft1".equals(imported.getId()));
		assertEquals("Order", imported.getName());
		assertNotNull(imported.getCustomTypes());
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		assertTrue(other.loadAsset(loadedApp, imported, "logo.png", copied));
		assertArrayEquals(logo, copied.toByteArray());

		// After removal, loadAsset returns false for the same application, form type and name.
		assertTrue(other.onRemoveAsset(loadedApp, loadedFt, "logo.png"));
		assertFalse(other.loadAsset(loadedApp, loadedFt, "logo.png", new ByteArrayOutputStream()));
	}
}

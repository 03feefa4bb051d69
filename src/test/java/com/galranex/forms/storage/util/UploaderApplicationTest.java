/*
 * Runs two checks against an ArquivoPersister over a temporary directory. First, its URI handler
 * rejects a relative path that leaves the store. Second, an application downloaded as an archive
 * can be uploaded back. The round trip shares one persister and one archive: after saving a user
 * with one application, form type, custom XSD type and asset, the same bytes are uploaded three
 * times, with no option, as a copy and as a replacement.
 */
package com.galranex.forms.storage.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.util.XSDConstants;
import org.junit.After;
import org.junit.Test;

/**
 * An application archive (the _app.zip of "Manage applications") imported back into its user:
 * refused when the application exists and neither replacing nor copying is asked for; as a copy,
 * a new application with the same types, custom types and assets; replacing, the types the
 * archive lacks are reported removed.
 */
public class UploaderApplicationTest {

	/**
	 * Kept in a field so tearDown can delete whatever store the test created, even when an
	 * assertion failed.
	 */
	private ArquivoPersister persister;

	@After
	public void tearDown() {
		if (persister != null) {
			persister.delete();
		}
	}

	private static FormType formType(String id, String name) {
		FormType ft = FormTypeFactory.eINSTANCE.createFormType();
		ft.setId(id);
		ft.setName(name);
		return ft;
	}

	private static void add(Application app, FormType ft) {
		FormTypeWrapper w = StorageFactory.eINSTANCE.createFormTypeWrapper();
		w.setFormType(ft);
		app.getFormTypes().add(w);
	}

	@Test
	public void aStorePathIntoASiblingFolderIsRefused() throws Exception {
		java.io.File dir = Files.createTempDirectory("e3").toFile();
		// The store is a subfolder of a temp folder, so "../store-old" would resolve to a sibling
		// folder beside it.
		assertTrue(new java.io.File(dir, "store").mkdir());
		persister = new ArquivoPersister(new java.io.File(dir, "store"));
		try {
			((ArquivoURIHandler) persister.getURIHandler()).doSaveResource("../store-old/f.xml",
					new ByteArrayInputStream(new byte[] { 1 }));
			fail("a file outside the store was written");
		} catch (java.io.IOException expected) {
		}
		// Besides the exception, nothing may have been written in the sibling folder.
		assertFalse(new java.io.File(dir, "store-old/f.xml").exists());
	}

	@Test
	public void applicationArchiveRoundTrip() throws Exception {
		persister = new ArquivoPersister(Files.createTempDirectory("e3").toFile());
		Tenant tenant = UserFactory.eINSTANCE.createTenant();
		tenant.setId("t1");
		User user = UserFactory.eINSTANCE.createUser();
		user.setId("u1");
		user.setTenant(tenant);
		Application app = UserFactory.eINSTANCE.createApplication();
		app.setId("a1");
		app.setName("Orders");
		user.getApplications().add(app);
		FormType ft = formType("ft1", "Order");
		XSDSchema types = XSDFactory.eINSTANCE.createXSDSchema();
		types.setTargetNamespace("urn:test");
		// A schema in namespace urn:test with one simple type, zipCode, derived from xsd:string,
		// lets the test check that custom types travel in the archive.
		types.getQNamePrefixToNamespaceMap().put("xsd", XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001);
		types.setSchemaForSchemaQNamePrefix("xsd");
		XSDSimpleTypeDefinition zip = XSDFactory.eINSTANCE.createXSDSimpleTypeDefinition();
		zip.setName("zipCode");
		zip.setBaseTypeDefinition(types.getSchemaForSchema().resolveSimpleTypeDefinition("string"));
		types.getContents().add(zip);
		ft.setCustomTypes(types);
		add(app, ft);
		persister.save(user);
		byte[] logo = { 7, 8, 9 };
		persister.onNewAsset(app, ft, "logo.png", new ByteArrayInputStream(logo));

		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		persister.getDownloader().downloadApplication(app, archive);
		// The same archive bytes are reused for every upload below, so later changes to the
		// application are not in it.
		byte[] bytes = archive.toByteArray();

		// the application exists: the caller must choose
		try {
			// Of the two boolean arguments after the stream, the first asks to replace and the
			// second to copy, as the calls below show.
			persister.getUploader().uploadApplication(null, user, null, new ByteArrayInputStream(bytes), false, false,
					null, false);
			fail("uploading an existing application without override or copy must be refused");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(1, user.getApplications().size());

		// a copy: new id, same types with their custom types and assets, stored
		Application copy = persister.getUploader().uploadApplication(null, user, null,
				new ByteArrayInputStream(bytes), false, true, null, false);
		assertEquals(2, user.getApplications().size());
		// The copy gets a new application id, but its form type keeps ft1.
		assertFalse("a1".equals(copy.getId()));
		assertEquals("Orders", copy.getName());
		FormType copied = copy.getFormTypes().get(0).getFormType();
		assertEquals("ft1", copied.getId());
		// XSD resolution returns a definition even for names it cannot find; a non-null container
		// shows zipCode is really in the copied schema.
		assertNotNull(copied.getCustomTypes().resolveSimpleTypeDefinition("urn:test", "zipCode").getContainer());
		ByteArrayOutputStream asset = new ByteArrayOutputStream();
		assertTrue(persister.loadAsset(copy, copied, "logo.png", asset));
		assertArrayEquals(logo, asset.toByteArray());

		// A second persister on the same root reads from disk, which shows the copy was stored and
		// not only kept in memory.
		ArquivoPersister reader = new ArquivoPersister(((ArquivoURIHandler) persister.getURIHandler()).getRoot());
		User loaded = reader.load("t1", "u1", null);
		Application loadedCopy = loaded.getApplication(copy.getId());
		assertNotNull("the copy is stored with the user", loadedCopy);
		assertEquals("Order", loadedCopy.getFormTypes().get(0).getFormType().getName());
		assertNotNull(loadedCopy.getFormTypes().get(0).getFormType().getCustomTypes());

		// replacing: a type added since the download is reported removed, and its files go
		FormType later = formType("ft2", "Invoice");
		add(app, later);
		persister.save(app);
		persister.onNewAsset(app, later, "x.png", new ByteArrayInputStream(logo));
		Set<String> removed = new HashSet<String>();
		Application replaced = persister.getUploader().uploadApplication(null, user, null,
				new ByteArrayInputStream(bytes), true, false, removed, false);
		assertEquals("a1", replaced.getId());
		// Replacing keeps the id a1 and puts the result in the user's list in place of the old
		// application, so the count stays at two.
		assertEquals(2, user.getApplications().size());
		assertTrue(user.getApplication("a1") == replaced);
		assertEquals(1, replaced.getFormTypes().size());
		assertEquals(java.util.Collections.singleton("ft2"), removed);
		// The removed type's asset is gone, while the archived logo.png is available again.
		assertFalse(persister.loadAsset(replaced, later, "x.png", new ByteArrayOutputStream()));
		assertTrue(persister.loadAsset(replaced, replaced.getFormTypes().get(0).getFormType(), "logo.png",
				new ByteArrayOutputStream()));
	}
}

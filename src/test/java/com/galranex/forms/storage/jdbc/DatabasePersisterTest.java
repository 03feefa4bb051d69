/*
 * Runs DatabasePersister on a JdbcResourceDAO over an in-memory HSQLDB whose schema Liquibase
 * creates before every test. One test saves a user and checks the stored paths, reading it back
 * through a fresh persister, listing and removal. The other checks that a failing transaction
 * stores nothing and that a later successful one does.
 */
package com.galranex.forms.storage.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;

import java.sql.Connection;
import java.util.Iterator;
import java.util.UUID;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.hibernate.dialect.HSQLDialect;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Before;
import org.junit.Test;

public class DatabasePersisterTest {

	private JdbcResourceDAO dao;

	@Before
	public void setUp() throws Exception {
		JDBCDataSource ds = new JDBCDataSource();
		// A random database name gives each test its own empty in-memory database.
		ds.setUrl("jdbc:hsqldb:mem:" + UUID.randomUUID());
		ds.setUser("SA");
		ds.setPassword("");
		Connection cn = ds.getConnection();
		try {
			new Liquibase("com/obvefen/sql-saas/db_changelog.xml", new ClassLoaderResourceAccessor(),
					new JdbcConnection(cn)).update("");
		} finally {
			// The connection only serves the schema update; the DAO gets the data source and opens
			// its own connections.
			cn.close();
		}
		dao = new JdbcResourceDAO(ds, new HSQLDialect());
	}

	@Test
	public void userSavedThroughPersisterIsReadBackFromDatabase() throws Exception {
		Tenant tenant = UserFactory.eINSTANCE.createTenant();
		tenant.setId("t1");
		tenant.setAdminUserId("admin");
		User user = UserFactory.eINSTANCE.createUser();
		user.setId("u1");
		user.setUuid("uuid-1");
		user.setTenant(tenant);
		Application app = UserFactory.eINSTANCE.createApplication();
		app.setId("a1");
		app.setName("My App");
		user.getApplications().add(app);

		new DatabasePersister(null, null, dao).save(user);
		// Saving a user also writes its tenant, as tenants/<tenant>/tenant.xml beside
		// tenants/<tenant>/users/<user>/user.xml.
		assertTrue(dao.exists("tenants/t1/users/u1/user.xml"));
		assertTrue(dao.exists("tenants/t1/tenant.xml"));

		// a fresh persister has nothing in memory: the user comes from the database
		DatabasePersister other = new DatabasePersister(null, null, dao);
		// getUser only looks at users already in memory, so it returns null until load reads the
		// database, and afterwards returns that same object.
		assertNull(other.getUser("t1", "u1"));
		User loaded = other.load("t1", "u1", null);
		assertNotNull(loaded);
		assertNotSame(user, loaded);
		assertEquals("uuid-1", loaded.getUuid());
		assertEquals("My App", loaded.getApplication("a1").getName());
		assertEquals("admin", loaded.getTenant().getAdminUserId());
		assertTrue(loaded == other.getUser("t1", "u1"));

		Iterator<String> users = other.getUsers("t1");
		assertEquals("u1", users.next());
		assertFalse(users.hasNext());
		assertEquals("t1", other.loadTenantList().next().getId());

		assertTrue(other.removeUser("t1", "u1"));
		// After removal, even a new persister finds nothing to load.
		assertNull(new DatabasePersister(null, null, dao).load("t1", "u1", null));
	}

	@Test
	public void rolledBackTransactionLeavesNothingStored() throws Exception {
		final DatabasePersister persister = new DatabasePersister(null, null, dao);
		final Tenant tenant = UserFactory.eINSTANCE.createTenant();
		tenant.setId("t2");
		try {
			persister.doInTransaction(new java.util.concurrent.Callable<Void>() {
				public Void call() throws Exception {
					persister.save(tenant);
					// Because call() throws, the save inside the transaction is undone; the
					// exception is expected to come out as is.
					throw new IllegalArgumentException("boom");
				}
			});
		} catch (IllegalArgumentException e) { // unchecked exceptions pass through unwrapped
			assertEquals("boom", e.getMessage());
		}
		assertFalse(dao.exists("tenants/t2/tenant.xml"));
		// The persister leaves transaction mode after the rollback, so the next doInTransaction
		// starts a new transaction and commits when call() returns.
		assertFalse(persister.isInTransaction());

		persister.doInTransaction(new java.util.concurrent.Callable<Void>() {
			public Void call() throws Exception {
				persister.save(tenant);
				return null;
			}
		});
		assertTrue(dao.exists("tenants/t2/tenant.xml"));
	}
}

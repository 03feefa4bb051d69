/*
 * Opens one connection from the data source and reads the database product name from its metadata.
 * That name picks one of the program's own dialects, and any other product goes to Hibernate's
 * standard resolver; every failure surfaces as an IllegalStateException.
 */
package com.obvefen.billing.database;

import com.obvefen.hibernate.ObvefenMySQL5InnoDBDialect;
import com.obvefen.hibernate.ObvefenPostgreSQLDialect;
import com.obvefen.hibernate.ObvefenSQLServerDialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.hibernate.dialect.Dialect;
import org.hibernate.service.jdbc.dialect.internal.StandardDialectResolver;

/**
 * The Hibernate dialect of a data source, read from its connection's metadata: the program's own
 * dialects for MySQL/MariaDB, PostgreSQL and SQL Server, Hibernate's choice for the others.
 */
public class DBDialectResolver {
    public static Dialect resolve(DataSource ds) {
        // The connection is needed only for its metadata, and try-with-resources closes it on each
        // return and on any exception.
        try (Connection c = ds.getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            // Matching uses lowercase substrings, so "PostgreSQL" becomes "postgresql" and meets
            // the "postgres" test.
            String p = md.getDatabaseProductName().toLowerCase();
            if (p.contains("mysql") || p.contains("mariadb"))
                return new ObvefenMySQL5InnoDBDialect();
            if (p.contains("postgres"))
                return new ObvefenPostgreSQLDialect();
            if (p.contains("microsoft") || p.contains("sql server"))
                return new ObvefenSQLServerDialect();
            Dialect d = new StandardDialectResolver().resolveDialect(md);
            // A null from Hibernate's resolver becomes an exception that names the product, rather
            // than a null dialect.
            if (d == null)
                throw new IllegalStateException("No Hibernate dialect for the database " + md.getDatabaseProductName());
            return d;
        } catch (SQLException e) {
            // Both a failed connection and unreadable metadata end here, with the SQLException
            // kept as the cause.
            throw new IllegalStateException("Cannot read the database product of the data source", e);
        }
    }
}

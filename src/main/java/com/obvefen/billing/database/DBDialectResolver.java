package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Names the database of a data source: "mysql", "postgresql", "sqlserver", "oracle", "hsqldb",
 * "h2", "derby", or the product name in lower case.
 */
public class DBDialectResolver {
    public static String resolve(DataSource ds) {
        try (Connection c = ds.getConnection()) {
            String p = c.getMetaData().getDatabaseProductName().toLowerCase();
            if (p.contains("mysql") || p.contains("mariadb")) return "mysql";
            if (p.contains("postgres")) return "postgresql";
            if (p.contains("microsoft") || p.contains("sql server")) return "sqlserver";
            if (p.contains("oracle")) return "oracle";
            if (p.contains("hsql")) return "hsqldb";
            if (p.equals("h2")) return "h2";
            if (p.contains("derby")) return "derby";
            return p;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the database product of the data source", e);
        }
    }
}

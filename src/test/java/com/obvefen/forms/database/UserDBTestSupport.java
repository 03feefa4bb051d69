/*
 * Creates an in-memory HSQLDB whose name is made unique by a nanoTime suffix, runs the users
 * changelog on it through Liquibase, and sets it as UserDBUtil's static data source. Each call
 * therefore replaces the database that later UserDBUtil calls use.
 */
package com.obvefen.forms.database;

import java.sql.Connection;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.hsqldb.jdbc.JDBCDataSource;

/**
 * A fresh in-process HSQLDB with the user tables of the program's changelog.
 */
public class UserDBTestSupport {
    public static JDBCDataSource newDatabase(String name) throws Exception {
        JDBCDataSource ds = new JDBCDataSource();
        ds.setUrl("jdbc:hsqldb:mem:" + name + System.nanoTime());
        ds.setUser("SA");
        ds.setPassword("");
        Connection c = ds.getConnection();
        new Liquibase("com/obvefen/sql-saas/users_changelog.xml", new ClassLoaderResourceAccessor(),
            new JdbcConnection(c)).update("");
        UserDBUtil.setDataSource(ds);
        return ds;
    }
}

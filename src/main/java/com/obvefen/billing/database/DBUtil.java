package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data source of the program's own tables (users, roles, tenants, licences) and JDBC helpers.
 */
public class DBUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBUtil.class);
    /** How dates are kept in text columns (such as a licence's end date). */
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd";

    private static DataSource dataSource;

    public static void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    public static Connection getConnection() throws SQLException {
        if (dataSource == null)
            throw new SQLException("No data source for the user database");
        return dataSource.getConnection();
    }

    /** Closes whichever of the three is not null, logging failures. */
    public static void close(ResultSet r, PreparedStatement s, Connection c) {
        try {
            if (r != null) r.close();
        } catch (SQLException e) {
            LOGGER.warn("Could not close result set", e);
        }
        try {
            if (s != null) s.close();
        } catch (SQLException e) {
            LOGGER.warn("Could not close statement", e);
        }
        try {
            if (c != null) c.close();
        } catch (SQLException e) {
            LOGGER.warn("Could not close connection", e);
        }
    }

    /** @return the date of a "yyyy-MM-dd" text (time parts after it ignored), or null */
    public static Date dbDate2JavaDate(String s) {
        if (s == null || s.length() < 10)
            return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat(DB_DATE_FORMAT);
            f.setLenient(false);
            return f.parse(s.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    public static String javaDate2DbDate(Date d) {
        return d == null ? null : new SimpleDateFormat(DB_DATE_FORMAT).format(d);
    }
}

package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licences kept in the program's tables: the plan of hosted (SaaS) tenants and users (licenses)
 * and the licences issued to customers (customerlicenses). Values are passed as parameters.
 */
public class LicenseDBUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseDBUtil.class);
    /** The version of hosted licences in the licenses table. */
    private static final String SAAS = "SAAS";

    /** @return the plan of the tenant's user (or of the tenant, for a null user), or null */
    public static SaaSUserInfo getSaaSUserInfo(String tenant, String userId) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("SELECT tenant, customerid, email, plan, edition, startdate, enddate, billingdata, wizards, "
                + "maxusers, maxnamedusers, maxforms, maxsubmissions, trial, tempunexpired FROM licenses "
                + "WHERE tenant = ? AND " + (userId == null ? "customerid IS NULL" : "customerid = ?"));
            s.setString(1, tenant);
            if (userId != null)
                s.setString(2, userId);
            r = s.executeQuery();
            if (!r.next())
                return null;
            SaaSUserInfo sui = new SaaSUserInfo();
            sui.tenantId = r.getString(1);
            sui.userId = r.getString(2);
            sui.email = r.getString(3);
            sui.plan = r.getString(4);
            sui.edition = r.getString(5);
            sui.startDate = r.getString(6);
            sui.endDate = r.getString(7);
            sui.billingData = r.getString(8);
            sui.wizards = r.getString(9);
            sui.maxUsers = r.getInt(10);
            sui.maxNamedUsers = r.getInt(11);
            sui.maxForms = r.getInt(12);
            sui.maxSubmissions = r.getInt(13);
            sui.trial = r.getBoolean(14);
            sui.tempUnexpired = r.getBoolean(15);
            return sui;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the licence of " + tenant + "/" + userId, e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /** @return [licenseId, licence text] of the customer's licences of that version (DL, CF) */
    public static List<String[]> getCustomerLicenses(String tenant, String userId, String version) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("SELECT licenseid, license FROM customerlicenses WHERE tenant = ? AND userid = ? AND version = ? ORDER BY id");
            s.setString(1, tenant);
            s.setString(2, userId);
            s.setString(3, version);
            r = s.executeQuery();
            List<String[]> l = new ArrayList<String[]>();
            while (r.next())
                l.add(new String[] { r.getString(1), r.getString(2) });
            return l;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the licences of " + tenant + "/" + userId, e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /**
     * Removes the customer's licences of that version: the issued ones (DL, CF) and, for "SAAS",
     * the hosted licence too (before a new one is inserted).
     */
    public static void removeCustomerLicenseInfoForVersion(String tenant, String userId, String version) {
        update("DELETE FROM customerlicenses WHERE tenant = ? AND userid = ? AND version = ?", tenant, userId, version);
        update("DELETE FROM licenses WHERE tenant = ? AND customerid = ? AND version = ?", tenant, userId, version);
    }

    /**
     * Gives the tenant's user a hosted (SaaS) licence, replacing the one it has.
     *
     * @param startDate null for today
     * @param endDate   when the licence expires; required
     * @param plan      the plan name (e.g. "Trial"), or null
     */
    public static void insertSaaSLicense(String tenant, String userId, String email, Date startDate, Date endDate,
                                         String edition, String plan, int maxUsers, int maxNamedUsers, int maxForms,
                                         int maxSubmissions, boolean trial) {
        if (endDate == null)
            throw new IllegalArgumentException("A hosted licence needs an end date");
        update("DELETE FROM licenses WHERE tenant = ? AND customerid = ?", tenant, userId);
        update("INSERT INTO licenses (tenant, customerid, email, version, plan, edition, startdate, enddate, maxusers, "
                + "maxnamedusers, maxforms, maxsubmissions, trial, tempunexpired) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            tenant, userId, email, SAAS, plan, edition, DBUtil.javaDate2DbDate(startDate != null ? startDate : new Date()),
            DBUtil.javaDate2DbDate(endDate), maxUsers, maxNamedUsers, maxForms, maxSubmissions, trial, false);
    }

    /**
     * Sets the hosted licence of the tenant's user, adding it when there is none. Null start or
     * end dates, edition and plan keep the stored ones (a new licence starts today, is a FLOWS
     * edition and needs an end date); a negative limit keeps the stored one (0 for a new licence).
     * The billing data is written as given (null erases it).
     *
     * @param tempUnexpired treat the licence as not expired for now (e.g. while a payment is processed)
     */
    public static void updateSaaSLicense(String tenant, String userId, Date startDate, Date endDate, String edition,
                                         String plan, String billingData, int maxUsers, int maxNamedUsers,
                                         int maxForms, int maxSubmissions, boolean tempUnexpired, boolean trial) {
        SaaSUserInfo sui = getSaaSUserInfo(tenant, userId);
        if (sui == null) {
            if (endDate == null)
                throw new IllegalStateException("No licence of " + tenant + "/" + userId + " and no end date for a new one");
            insertSaaSLicense(tenant, userId, null, startDate, endDate, edition != null ? edition : "FLOWS", plan,
                Math.max(maxUsers, 0), Math.max(maxNamedUsers, 0), Math.max(maxForms, 0), Math.max(maxSubmissions, 0), trial);
            updateSaaSBillingData(tenant, userId, billingData);
            if (tempUnexpired)
                update("UPDATE licenses SET tempunexpired = ? WHERE tenant = ? AND customerid = ?", true, tenant, userId);
            return;
        }
        update("UPDATE licenses SET startdate = ?, enddate = ?, edition = ?, plan = ?, billingdata = ?, maxusers = ?, "
                + "maxnamedusers = ?, maxforms = ?, maxsubmissions = ?, tempunexpired = ?, trial = ? WHERE tenant = ? AND "
                + (userId == null ? "customerid IS NULL" : "customerid = ?"),
            with(userId, startDate != null ? DBUtil.javaDate2DbDate(startDate) : sui.startDate,
                endDate != null ? DBUtil.javaDate2DbDate(endDate) : sui.endDate,
                edition != null ? edition : sui.edition, plan != null ? plan : sui.plan, billingData,
                maxUsers >= 0 ? maxUsers : sui.maxUsers, maxNamedUsers >= 0 ? maxNamedUsers : sui.maxNamedUsers,
                maxForms >= 0 ? maxForms : sui.maxForms, maxSubmissions >= 0 ? maxSubmissions : sui.maxSubmissions,
                tempUnexpired, trial, tenant));
    }

    /** Sets (null clears) the billing data of the hosted licence of the tenant's user. */
    public static void updateSaaSBillingData(String tenant, String userId, String billingData) {
        updateColumns("billingdata = ?", tenant, userId, billingData);
    }

    /** Sets (null clears) the custom wizards (JSON) of the hosted licence of the tenant's user. */
    public static void updateSaaSWizards(String tenant, String userId, String wizards) {
        updateColumns("wizards = ?", tenant, userId, wizards);
    }

    public static void updateSaaSMaxFormsSubmissions(String tenant, String userId, int maxForms, int maxSubmissions) {
        updateColumns("maxforms = ?, maxsubmissions = ?", tenant, userId, maxForms, maxSubmissions);
    }

    public static void updateSaaSMaxUsersNamedUsersFormsSubmissions(String tenant, String userId, int maxUsers,
                                                                    int maxNamedUsers, int maxForms, int maxSubmissions) {
        updateColumns("maxusers = ?, maxnamedusers = ?, maxforms = ?, maxsubmissions = ?", tenant, userId, maxUsers,
            maxNamedUsers, maxForms, maxSubmissions);
    }

    /** @return the URL of the licence form the licence administrator uses, or null */
    public static String getLicenseFormUrl(String userId, String tenant) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("SELECT url FROM licenseformurls WHERE tenant = ? AND userid = ?");
            s.setString(1, tenant);
            s.setString(2, userId);
            r = s.executeQuery();
            return r.next() ? r.getString(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not read the licence form URL of " + tenant + "/" + userId, e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /** Sets the URL of the licence form the licence administrator uses, replacing the one kept. */
    public static void insertLicenseFormUrl(String userId, String tenant, String url) {
        update("DELETE FROM licenseformurls WHERE tenant = ? AND userid = ?", tenant, userId);
        update("INSERT INTO licenseformurls (tenant, userid, url) VALUES (?, ?, ?)", tenant, userId, url);
    }

    private static void updateColumns(String set, String tenant, String userId, Object... values) {
        Object[] params = new Object[values.length + 1];
        System.arraycopy(values, 0, params, 0, values.length);
        params[values.length] = tenant;
        int n = update("UPDATE licenses SET " + set + " WHERE tenant = ? AND "
            + (userId == null ? "customerid IS NULL" : "customerid = ?"), with(userId, params));
        if (n == 0)
            LOGGER.warn("No hosted licence of " + tenant + "/" + userId + " to update");
    }

    /** @return params followed by userId when it is not null */
    private static Object[] with(String userId, Object... params) {
        if (userId == null)
            return params;
        Object[] p = new Object[params.length + 1];
        System.arraycopy(params, 0, p, 0, params.length);
        p[params.length] = userId;
        return p;
    }

    private static int update(String sql, Object... params) {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement(sql);
            for (int i = 0; i < params.length; i++)
                s.setObject(i + 1, params[i]);
            return s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Licence database update failed: " + sql, e);
        } finally {
            DBUtil.close(null, s, c);
        }
    }
}

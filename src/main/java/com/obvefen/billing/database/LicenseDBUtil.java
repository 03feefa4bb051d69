package com.obvefen.billing.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Licences kept in the program's tables: the plan of hosted (SaaS) tenants and users (licenses)
 * and the licences issued to customers (customerlicenses). Values are passed as parameters.
 */
public class LicenseDBUtil {

    /** @return the plan of the tenant's user (or of the tenant, for a null user), or null */
    public static SaaSUserInfo getSaaSUserInfo(String tenant, String userId) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("SELECT tenant, userid, email, plan, edition, startdate, enddate, billingdata, wizards, "
                + "maxusers, maxnamedusers, maxforms, maxsubmissions, trial, tempunexpired FROM licenses "
                + "WHERE tenant = ? AND " + (userId == null ? "userid IS NULL" : "userid = ?"));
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

    public static void removeCustomerLicenseInfoForVersion(String tenant, String userId, String version) {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement("DELETE FROM customerlicenses WHERE tenant = ? AND userid = ? AND version = ?");
            s.setString(1, tenant);
            s.setString(2, userId);
            s.setString(3, version);
            s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not remove the licences of " + tenant + "/" + userId, e);
        } finally {
            DBUtil.close(null, s, c);
        }
    }
}

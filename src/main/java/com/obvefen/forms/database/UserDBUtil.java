package com.obvefen.forms.database;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.billing.database.UserSignature;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's own users, roles, tenants, signatures and template categories, in the tables of
 * com/obvefen/sql-saas/obvefen-users.xml. All values are passed as statement parameters. User
 * and role ids are kept as given and looked up without regard to case.
 */
public class UserDBUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserDBUtil.class);

    private static final String USER_COLUMNS = "id, tenant, userid, password, email, firstname, lastname, signupdate, "
        + "activationid, enabled, maxattachmentsize, tasknotification, reportsto, optid, logincount, lastlogindate";

    public static void setDataSource(DataSource ds) {
        DBUtil.setDataSource(ds);
    }

    private interface Binder {
        void bind(PreparedStatement s) throws SQLException;
    }

    private interface RowReader<T> {
        T read(ResultSet r) throws SQLException;
    }

    private static int update(String sql, Object... params) {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement(sql);
            bind(s, params);
            return s.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("User database update failed: " + sql, e);
        } finally {
            DBUtil.close(null, s, c);
        }
    }

    private static <T> List<T> query(String sql, RowReader<T> reader, Object... params) {
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            s = c.prepareStatement(sql);
            bind(s, params);
            r = s.executeQuery();
            List<T> l = new ArrayList<T>();
            while (r.next())
                l.add(reader.read(r));
            return l;
        } catch (SQLException e) {
            throw new IllegalStateException("User database query failed: " + sql, e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    private static void bind(PreparedStatement s, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof Date && !(p instanceof Timestamp))
                p = new Timestamp(((Date) p).getTime());
            if (p instanceof byte[])
                s.setBinaryStream(i + 1, new ByteArrayInputStream((byte[]) p), ((byte[]) p).length);
            else
                s.setObject(i + 1, p);
        }
    }

    private static final RowReader<String> FIRST_STRING = new RowReader<String>() {
        public String read(ResultSet r) throws SQLException {
            return r.getString(1);
        }
    };

    private static final RowReader<UserInfo> USER = new RowReader<UserInfo>() {
        public UserInfo read(ResultSet r) throws SQLException {
            UserInfo ui = new UserInfo();
            ui.id = r.getInt("id");
            ui.tenant = r.getString("tenant");
            ui.userId = r.getString("userid");
            ui.name = ui.userId;
            ui.password = r.getString("password");
            ui.email = r.getString("email");
            ui.firstName = r.getString("firstname");
            ui.lastName = r.getString("lastname");
            ui.signupDate = r.getTimestamp("signupdate");
            ui.activationId = r.getString("activationid");
            ui.enabled = r.getBoolean("enabled");
            ui.maxAttachmentSize = r.getInt("maxattachmentsize");
            ui.taskNotification = r.getString("tasknotification");
            ui.reportsTo = r.getString("reportsto");
            ui.optId = r.getString("optid");
            ui.loginCount = r.getInt("logincount");
            ui.lastLoginDate = r.getTimestamp("lastlogindate");
            return ui;
        }
    };

    /** @return true when the user tables can be read */
    public static boolean checkUserDB() {
        try {
            query("SELECT COUNT(*) FROM users", FIRST_STRING);
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("The user database cannot be read", e);
            return false;
        }
    }

    /** @return true when a text with characters outside Latin-1 comes back from the database unchanged */
    public static boolean checkUserDBUtf8() {
        String probe = "\u00e9\u4e2d\u0416";
        Connection c = null;
        PreparedStatement s = null;
        ResultSet r = null;
        try {
            c = DBUtil.getConnection();
            boolean ac = c.getAutoCommit();
            c.setAutoCommit(false);
            try {
                s = c.prepareStatement("INSERT INTO roles (tenant, roleid, description) VALUES (?, ?, ?)");
                bind(s, "__utf8check__", "__utf8check__", probe);
                s.executeUpdate();
                s.close();
                s = c.prepareStatement("SELECT description FROM roles WHERE tenant = ? AND roleid = ?");
                bind(s, "__utf8check__", "__utf8check__");
                r = s.executeQuery();
                return r.next() && probe.equals(r.getString(1));
            } finally {
                c.rollback();
                c.setAutoCommit(ac);
            }
        } catch (SQLException e) {
            LOGGER.error("Could not check the character set of the user database", e);
            return false;
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    // ---- users

    /** @return the user, or null when the tenant has none of that id */
    public static UserInfo getUserInfo(String tenant, String userId) {
        if (tenant == null || userId == null)
            return null;
        List<UserInfo> l = query("SELECT " + USER_COLUMNS + " FROM users WHERE tenant = ? AND LOWER(userid) = LOWER(?)",
            USER, tenant, userId);
        return l.isEmpty() ? null : l.get(0);
    }

    public static List<UserInfo> getUserInfos(String tenant) {
        return query("SELECT " + USER_COLUMNS + " FROM users WHERE tenant = ? ORDER BY userid", USER, tenant);
    }

    public static List<String> getAllUserIds(String tenant) {
        return getAllUserIds(tenant, null);
    }

    /** @param start only ids starting with it (any case), or null for all */
    public static List<String> getAllUserIds(String tenant, String start) {
        if (start == null || start.length() == 0)
            return query("SELECT userid FROM users WHERE tenant = ? ORDER BY userid", FIRST_STRING, tenant);
        return query("SELECT userid FROM users WHERE tenant = ? AND LOWER(userid) LIKE ? ESCAPE '!' ORDER BY userid", FIRST_STRING,
            tenant, likePrefix(start));
    }

    private static String likePrefix(String start) {
        return start.toLowerCase().replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    public static boolean insertNewUser(String tenant, String userId, String password, String email, String firstName,
                                        String lastName, Date signupDate, String activationId, String optId,
                                        String taskNotification, boolean enabled, String reportsTo) {
        return insertNewUser(tenant, userId, password, email, firstName, lastName, signupDate, activationId, optId,
            taskNotification, enabled, enabled, reportsTo);
    }

    /**
     * @param activated whether the activation date is the signup date (a user that needs no activation)
     * @return false when the tenant already has a user of that id
     */
    public static boolean insertNewUser(String tenant, String userId, String password, String email, String firstName,
                                        String lastName, Date signupDate, String activationId, String optId,
                                        String taskNotification, boolean enabled, boolean activated, String reportsTo) {
        if (getUserInfo(tenant, userId) != null)
            return false;
        update("INSERT INTO users (tenant, userid, password, email, firstname, lastname, signupdate, activationid, "
                + "activationdate, optid, tasknotification, enabled, reportsto, maxattachmentsize, logincount) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, -1, 0)",
            tenant, userId, password, email, firstName, lastName, signupDate, activationId,
            activated ? signupDate : null, optId, taskNotification, enabled, reportsTo);
        return true;
    }

    /**
     * Updates a user's details; a null password keeps the stored one.
     *
     * @param enabled "true" to enable, anything else disables
     */
    public static void updateUser(int id, String tenant, String userId, String firstName, String lastName,
                                  String password, String email, int maxAttachmentSize, String enabled,
                                  String taskNotification, String reportsTo) {
        updateUser(id, tenant, userId, firstName, lastName, password, password != null, email, maxAttachmentSize,
            enabled, taskNotification, reportsTo);
    }

    public static void updateUser(int id, String tenant, String userId, String firstName, String lastName,
                                  String password, boolean updatePassword, String email, int maxAttachmentSize,
                                  String enabled, String taskNotification, String reportsTo) {
        boolean en = "true".equals(enabled);
        if (updatePassword && password != null)
            update("UPDATE users SET firstname = ?, lastname = ?, password = ?, email = ?, maxattachmentsize = ?, "
                    + "enabled = ?, tasknotification = ?, reportsto = ? WHERE id = ? AND tenant = ?",
                firstName, lastName, password, email, maxAttachmentSize, en, taskNotification, reportsTo, id, tenant);
        else
            update("UPDATE users SET firstname = ?, lastname = ?, email = ?, maxattachmentsize = ?, "
                    + "enabled = ?, tasknotification = ?, reportsto = ? WHERE id = ? AND tenant = ?",
                firstName, lastName, email, maxAttachmentSize, en, taskNotification, reportsTo, id, tenant);
    }

    /** Sets a new password (already salted and hashed). */
    public static void updateUser(UserInfo ui, String password) {
        update("UPDATE users SET password = ? WHERE id = ? AND tenant = ?", password, ui.id, ui.tenant);
        ui.password = password;
    }

    public static void updateUserLogin(int id, String tenant, String userId, int loginCount, Date lastLoginDate) {
        update("UPDATE users SET logincount = ?, lastlogindate = ? WHERE id = ? AND tenant = ?", loginCount,
            lastLoginDate, id, tenant);
    }

    /** Deletes the user with its roles and signature. */
    public static void deleteUser(String tenant, String userId, boolean standalone) {
        update("DELETE FROM userroles WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tenant, userId);
        update("DELETE FROM usersignatures WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tenant, userId);
        update("DELETE FROM users WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tenant, userId);
    }

    public static void updateActivationId(String tenant, String userId, String activationId) {
        update("UPDATE users SET activationid = ? WHERE tenant = ? AND LOWER(userid) = LOWER(?)", activationId, tenant,
            userId);
    }

    public static void clearActivationId(int id, String tenant, String userId) {
        update("UPDATE users SET activationid = NULL WHERE id = ? AND tenant = ?", id, tenant);
    }

    /** Activates the user: enabled, activation date set, activation id cleared. */
    public static void updateActivationDate(int id, String tenant, String userId, Date date) {
        update("UPDATE users SET activationdate = ?, activationid = NULL, enabled = ? WHERE id = ? AND tenant = ?", date,
            true, id, tenant);
    }

    // ---- roles

    public static List<String> getAllRoles(String tenant, String start) {
        if (start == null || start.length() == 0)
            return query("SELECT roleid FROM roles WHERE tenant = ? ORDER BY roleid", FIRST_STRING, tenant);
        return query("SELECT roleid FROM roles WHERE tenant = ? AND LOWER(roleid) LIKE ? ESCAPE '!' ORDER BY roleid", FIRST_STRING,
            tenant, likePrefix(start));
    }

    /** @return false when the tenant already has the role */
    public static boolean insertNewRole(String tenant, String roleId, String description) {
        if (!query("SELECT roleid FROM roles WHERE tenant = ? AND LOWER(roleid) = LOWER(?)", FIRST_STRING, tenant, roleId).isEmpty())
            return false;
        update("INSERT INTO roles (tenant, roleid, description) VALUES (?, ?, ?)", tenant, roleId, description);
        return true;
    }

    /** Deletes the role and takes it from every user. */
    public static void deleteRole(String tenant, String roleId) {
        deleteUserRolesForTenant(tenant, roleId);
        update("DELETE FROM roles WHERE tenant = ? AND roleid = ?", tenant, roleId);
    }

    public static void deleteUserRolesForTenant(String tenant, String roleId) {
        update("DELETE FROM userroles WHERE tenant = ? AND roleid = ?", tenant, roleId);
    }

    public static List<String> getRolesForUser(String tenant, String userId) {
        return query("SELECT roleid FROM userroles WHERE tenant = ? AND LOWER(userid) = LOWER(?) ORDER BY roleid",
            FIRST_STRING, tenant, userId);
    }

    public static List<String> getUsersForRole(String tenant, String roleId, String start) {
        if (start == null || start.length() == 0)
            return query("SELECT userid FROM userroles WHERE tenant = ? AND roleid = ? ORDER BY userid", FIRST_STRING,
                tenant, roleId);
        return query("SELECT userid FROM userroles WHERE tenant = ? AND roleid = ? AND LOWER(userid) LIKE ? ESCAPE '!' ORDER BY userid",
            FIRST_STRING, tenant, roleId, likePrefix(start));
    }

    /** Gives the user the roles the tenant has; others are skipped. */
    public static void insertRolesForNewUser(String tenant, String userId, List<String> roles) {
        if (roles == null)
            return;
        List<String> known = getAllRoles(tenant, null);
        List<String> have = getRolesForUser(tenant, userId);
        for (String role : roles) {
            if (known.contains(role) && !have.contains(role)) {
                update("INSERT INTO userroles (tenant, userid, roleid) VALUES (?, ?, ?)", tenant, userId, role);
                have.add(role);
            }
        }
    }

    /** Replaces the user's roles. */
    public static void updateRolesForUser(String tenant, String userId, List<String> roles) {
        deleteRolesForUser(tenant, userId);
        insertRolesForNewUser(tenant, userId, roles);
    }

    public static void deleteRolesForUser(String tenant, String userId) {
        update("DELETE FROM userroles WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tenant, userId);
    }

    // ---- signatures

    public static UserSignature getUserSignature(String tenant, String userId) {
        List<UserSignature> l = query("SELECT signature, contenttype FROM usersignatures WHERE tenant = ? AND LOWER(userid) = LOWER(?)",
            new RowReader<UserSignature>() {
                public UserSignature read(ResultSet r) throws SQLException {
                    UserSignature us = new UserSignature();
                    byte[] b = r.getBytes(1);
                    us.signature = b != null ? new ByteArrayInputStream(b) : null;
                    us.contentType = r.getString(2);
                    return us;
                }
            }, tenant, userId);
        return l.isEmpty() ? null : l.get(0);
    }

    public static void updateUserSignature(String tenant, String userId, byte[] signature, String contentType) {
        deleteUserSignature(tenant, userId);
        update("INSERT INTO usersignatures (tenant, userid, signature, contenttype) VALUES (?, ?, ?, ?)", tenant, userId,
            signature, contentType);
    }

    public static void deleteUserSignature(String tenant, String userId) {
        update("DELETE FROM usersignatures WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tenant, userId);
    }

    // ---- tenants

    /** @return [id, name] of the tenants whose id starts with start (any case), or of all for null */
    public static List<String[]> getAllTenants(String start) {
        RowReader<String[]> rr = new RowReader<String[]>() {
            public String[] read(ResultSet r) throws SQLException {
                return new String[] { r.getString(1), r.getString(2) };
            }
        };
        if (start == null || start.length() == 0)
            return query("SELECT tenant, name FROM tenants ORDER BY tenant", rr);
        return query("SELECT tenant, name FROM tenants WHERE LOWER(tenant) LIKE ? ESCAPE '!' ORDER BY tenant", rr, likePrefix(start));
    }

    /** Deletes the tenant's row, users, roles and signatures. */
    public static void deleteTenant(String tenant, boolean standalone) {
        update("DELETE FROM userroles WHERE tenant = ?", tenant);
        update("DELETE FROM usersignatures WHERE tenant = ?", tenant);
        update("DELETE FROM users WHERE tenant = ?", tenant);
        update("DELETE FROM roles WHERE tenant = ?", tenant);
        update("DELETE FROM anonymousroles WHERE tenant = ?", tenant);
        update("DELETE FROM categories WHERE tenant = ?", tenant);
        update("DELETE FROM tenants WHERE tenant = ?", tenant);
    }

    public static void insertAnonymousRolesForTenant(String tenant, List<String> roles) {
        if (roles == null)
            return;
        for (String role : roles)
            update("INSERT INTO anonymousroles (tenant, roleid) VALUES (?, ?)", tenant, role);
    }

    public static void deleteAnonymousRolesForTenant(String tenant) {
        update("DELETE FROM anonymousroles WHERE tenant = ?", tenant);
    }

    // ---- template categories ("FT" form templates, "CT" control templates)

    public static List<String> getCategoriesForTenant(String tenant, String discriminator) {
        return query("SELECT category FROM categories WHERE tenant = ? AND discriminator = ? ORDER BY position",
            FIRST_STRING, tenant, discriminator);
    }

    /** Replaces the tenant's categories of that kind, keeping their order. */
    public static void updateCategoriesForTenant(String tenant, List<String> categories, String discriminator) {
        update("DELETE FROM categories WHERE tenant = ? AND discriminator = ?", tenant, discriminator);
        if (categories == null)
            return;
        int i = 0;
        for (String c : categories)
            update("INSERT INTO categories (tenant, discriminator, category, position) VALUES (?, ?, ?, ?)", tenant,
                discriminator, c, i++);
    }
}

package com.obvefen.forms.database;

import com.obvefen.billing.database.DBUtil;
import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.SaaSUserInfo;
import com.obvefen.billing.database.SpaceLogo;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.billing.database.UserSignature;

import com.galranex.forms.user.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's own users, roles, tenants, signatures and template categories, in the tables of
 * com/obvefen/sql-saas/users_changelog.xml. All values are passed as statement parameters. User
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
            if (r.wasNull())
                ui.enabled = Boolean.TRUE;
            ui.maxAttachmentSize = r.getInt("maxattachmentsize");
            ui.taskNotification = r.getString("tasknotification");
            ui.reportsTo = r.getString("reportsto");
            ui.optId = r.getString("optid");
            ui.loginCount = r.getInt("logincount");
            ui.lastLoginDate = r.getTimestamp("lastlogindate");
            return ui;
        }
    };

    /** @return null when the user tables can be read, else why not */
    public static Exception checkUserDB() {
        try {
            for (String table : new String[] { "tenants", "users", "roles", "userroles", "spaces", "licenses" })
                query("SELECT COUNT(*) FROM " + table, FIRST_STRING);
            return null;
        } catch (RuntimeException e) {
            LOGGER.error("The user database cannot be read", e);
            return new Exception("The user database cannot be read: "
                + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
        }
    }

    /**
     * Stores a text with characters outside Latin-1 and reads it back, in a transaction that is
     * rolled back.
     *
     * @return null when the text comes back unchanged, else why not
     */
    public static Exception checkUserDBUtf8() {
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
                String back = r.next() ? r.getString(1) : null;
                if (probe.equals(back))
                    return null;
                return new Exception("The user database does not keep characters outside Latin-1 (UTF-8 text \""
                    + probe + "\" came back as \"" + back + "\"): its tables need a UTF-8 character set.");
            } finally {
                c.rollback();
                c.setAutoCommit(ac);
            }
        } catch (SQLException e) {
            LOGGER.error("Could not check the character set of the user database", e);
            return new Exception("Could not check the character set of the user database: " + e.getMessage(), e);
        } finally {
            DBUtil.close(r, s, c);
        }
    }

    /** The hosted licence of the tenant's user; see {@link LicenseDBUtil#getSaaSUserInfo}. */
    public static SaaSUserInfo getSaaSUserInfo(String tenant, String userId) {
        return LicenseDBUtil.getSaaSUserInfo(tenant, userId);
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

    /** @return the tenant's user ids, as a set that matches ids without regard to case */
    public static Set<String> getAllUserIds(String tenant) {
        Set<String> ids = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        ids.addAll(getAllUserIds(tenant, null));
        return ids;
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

    /**
     * Gives the user the roles; ones the user has are skipped. The role rows need not exist yet:
     * TenantFactoryResource.makeNewTenant gives the tenant admin its roles before it adds them.
     */
    public static void insertRolesForNewUser(String tenant, String userId, List<String> roles) {
        if (roles == null)
            return;
        List<String> have = getRolesForUser(tenant, userId);
        for (String role : roles) {
            if (!have.contains(role)) {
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

    // ---- spaces (a user's portal space: the model keeps its id, name, owner and tenant, the
    // table its detail, see LoadSpaceFilter.loadSpaceDetail)

    private static final String SPACE_COLUMNS = "tenant, owner, spaceid, name, blocks, version, theme, colorscheme, width, "
        + "stylewidth, height, leftwidth, mainwidth, menu, leftcontent, homecontent, bottomcontent, showlogin, logoname, logo";

    /** Adds a space; the other details stay empty until updateSpace. */
    public static void insertNewSpace(String id, String name, int blocks, String owner, String tenant, String menu, int version) {
        update("INSERT INTO spaces (tenant, owner, spaceid, name, blocks, menu, version) VALUES (?, ?, ?, ?, ?, ?, ?)",
            tenant, owner, id, name, blocks, menu, version);
    }

    /** @return the owner's spaces in the tenant: [0] id, [1] name */
    public static List<String[]> getSpaces(String owner, String tenant) {
        return query("SELECT spaceid, name FROM spaces WHERE tenant = ? AND owner = ? ORDER BY spaceid",
            new RowReader<String[]>() {
                public String[] read(ResultSet r) throws SQLException {
                    return new String[] { r.getString(1), r.getString(2) };
                }
            }, tenant, owner);
    }

    /**
     * @return the space's detail: [0] blocks, [1] theme id, [2] menu, [3] left content, [4] home
     *         content, [5] width name, [6] style width, [7] height, [8] left width, [9] main width,
     *         [10] version, [11] bottom content, [12] logo file name, [13] colour scheme, [14] show
     *         login ("true" or "false"); null when the owner has no such space
     */
    public static String[] getSpaceDetail(String id, String owner, String tenant) {
        List<String[]> l = query("SELECT blocks, theme, menu, leftcontent, homecontent, width, stylewidth, height, leftwidth, "
                + "mainwidth, version, bottomcontent, logoname, colorscheme, showlogin FROM spaces WHERE tenant = ? AND owner = ? AND spaceid = ?",
            new RowReader<String[]>() {
                public String[] read(ResultSet r) throws SQLException {
                    String[] si = new String[15];
                    for (int i = 0; i < 14; i++)
                        si[i] = r.getString(i + 1);
                    si[14] = String.valueOf(r.getBoolean(15));
                    return si;
                }
            }, tenant, owner, id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static void updateSpace(String id, String owner, String tenant, String name, String width, String height,
                                   String theme, String colorScheme, int version, String menu, String leftContent,
                                   String bottomContent, String homeContent, String styleWidth, String mainWidth,
                                   String leftWidth, int blocks, boolean showLogin) {
        update("UPDATE spaces SET name = ?, width = ?, height = ?, theme = ?, colorscheme = ?, version = ?, menu = ?, "
                + "leftcontent = ?, bottomcontent = ?, homecontent = ?, stylewidth = ?, mainwidth = ?, leftwidth = ?, blocks = ?, "
                + "showlogin = ? WHERE tenant = ? AND owner = ? AND spaceid = ?",
            name, width, height, theme, colorScheme, version, menu, leftContent, bottomContent, homeContent, styleWidth,
            mainWidth, leftWidth, blocks, showLogin, tenant, owner, id);
    }

    /** @return the space's logo, or null when it has none */
    public static SpaceLogo getSpaceLogo(String id, String owner, String tenant) {
        List<SpaceLogo> l = query("SELECT logoname, logo FROM spaces WHERE tenant = ? AND owner = ? AND spaceid = ?",
            new RowReader<SpaceLogo>() {
                public SpaceLogo read(ResultSet r) throws SQLException {
                    byte[] b = r.getBytes(2);
                    if (b == null)
                        return null;
                    SpaceLogo sl = new SpaceLogo();
                    sl.name = r.getString(1);
                    sl.logo = new ByteArrayInputStream(b);
                    return sl;
                }
            }, tenant, owner, id);
        return l.isEmpty() ? null : l.get(0);
    }

    public static void updateSpaceLogo(String id, String owner, String tenant, String name, byte[] logo) {
        update("UPDATE spaces SET logoname = ?, logo = ? WHERE tenant = ? AND owner = ? AND spaceid = ?", name, logo,
            tenant, owner, id);
    }

    public static void deleteSpaceLogo(String id, String owner, String tenant) {
        update("UPDATE spaces SET logoname = NULL, logo = NULL WHERE tenant = ? AND owner = ? AND spaceid = ?", tenant,
            owner, id);
    }

    public static void deleteSpace(String id, String owner, String tenant) {
        update("DELETE FROM spaces WHERE tenant = ? AND owner = ? AND spaceid = ?", tenant, owner, id);
    }

    /** Deletes the owner's spaces in the tenant, or all the tenant's spaces for a null owner. */
    public static void deleteSpaces(String owner, String tenant) {
        if (owner == null)
            update("DELETE FROM spaces WHERE tenant = ?", tenant);
        else
            update("DELETE FROM spaces WHERE tenant = ? AND owner = ?", tenant, owner);
    }

    /**
     * Copies every space of one tenant, logo included, to the same owner in another. Spaces the
     * new tenant already has (same owner and id) are kept as they are.
     */
    public static void copyAllSpacesForTenant(String fromTenant, String toTenant) {
        final int n = SPACE_COLUMNS.split(",").length;
        RowReader<Object[]> rr = new RowReader<Object[]>() {
            public Object[] read(ResultSet r) throws SQLException {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = i == n - 1 ? r.getBytes(i + 1) : r.getObject(i + 1);
                    if (row[i] instanceof Clob) // read as text: some drivers return CLOBs as locators
                        row[i] = ((Clob) row[i]).getSubString(1, (int) ((Clob) row[i]).length());
                }
                return row;
            }
        };
        Set<String> have = new TreeSet<String>();
        for (Object[] row : query("SELECT " + SPACE_COLUMNS + " FROM spaces WHERE tenant = ?", rr, toTenant))
            have.add(row[1] + "\n" + row[2]);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < n; i++)
            marks.append(i == 0 ? "?" : ", ?");
        for (Object[] row : query("SELECT " + SPACE_COLUMNS + " FROM spaces WHERE tenant = ?", rr, fromTenant)) {
            if (!have.add(row[1] + "\n" + row[2]))
                continue;
            row[0] = toTenant;
            update("INSERT INTO spaces (" + SPACE_COLUMNS + ") VALUES (" + marks + ")", row);
        }
    }

    // ---- tenants: adding and updating

    /**
     * Adds the tenant's row; the tenant configuration is kept as XMI.
     *
     * @return false when a tenant of that id exists
     */
    public static boolean insertNewTenant(String tenant, String name, String description, String adminUserId,
                                          short maxUsers, boolean anonymousSignup, String securityManager,
                                          String homePage, String wizards, boolean httpsRequired, boolean apiEnabled,
                                          boolean transition, Configuration configuration) {
        if (!query("SELECT tenant FROM tenants WHERE tenant = ?", FIRST_STRING, tenant).isEmpty())
            return false;
        update("INSERT INTO tenants (tenant, name, description, adminuserid, maxusers, anonymoussignup, securitymanager, "
                + "homepage, wizards, httpsrequired, apienabled, transition, configuration) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            tenant, name, description, adminUserId, (int) maxUsers, anonymousSignup, securityManager, homePage, wizards,
            httpsRequired, apiEnabled, transition, configurationToXmi(configuration));
        return true;
    }

    /** Updates the tenant's settings (its admin, home page and transition flag stay). */
    public static void updateTenant(String tenant, String name, String description, short maxUsers,
                                    boolean anonymousSignup, String wizards, String cfServerUrl, boolean apiEnabled,
                                    boolean flowsDisabled, short sessionTimeout, String defaultDeployState,
                                    String fromEmail, Configuration configuration, String securityManager) {
        update("UPDATE tenants SET name = ?, description = ?, maxusers = ?, anonymoussignup = ?, wizards = ?, "
                + "cfserverurl = ?, apienabled = ?, flowsdisabled = ?, sessiontimeout = ?, defaultdeploystate = ?, "
                + "fromemail = ?, configuration = ?, securitymanager = ? WHERE tenant = ?",
            name, description, (int) maxUsers, anonymousSignup, wizards, cfServerUrl, apiEnabled, flowsDisabled,
            (int) sessionTimeout, defaultDeployState, fromEmail, configurationToXmi(configuration), securityManager, tenant);
    }

    /** @return a copy of the configuration as XMI (the tenant keeps its own), or null */
    static String configurationToXmi(Configuration configuration) {
        if (configuration == null)
            return null;
        XMIResourceImpl res = new XMIResourceImpl(URI.createURI("tenant-configuration.xmi"));
        res.getContents().add(EcoreUtil.copy(configuration));
        Map<Object, Object> options = new HashMap<Object, Object>();
        options.put(XMLResource.OPTION_ENCODING, "UTF-8");
        options.put(XMLResource.OPTION_PROCESS_DANGLING_HREF, XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            res.save(out, options);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write the tenant configuration", e);
        }
    }

    // ---- batches of the users import (UserLoader): one result per entry, true when it was written

    private interface RowWriter<T> {
        /** @return whether the entry was written */
        boolean write(Connection c, T entry) throws SQLException;
    }

    private static <T> boolean[] batch(String what, Collection<? extends T> entries, RowWriter<T> writer) {
        boolean[] results = new boolean[entries.size()];
        Connection c = null;
        try {
            c = DBUtil.getConnection();
            int i = 0;
            for (T e : entries) {
                try {
                    results[i] = writer.write(c, e);
                } catch (SQLException ex) {
                    LOGGER.warn(what + " failed for " + e, ex);
                    results[i] = false;
                }
                i++;
            }
            return results;
        } catch (SQLException e) {
            LOGGER.error(what + ": no connection to the user database", e);
            return results;
        } finally {
            DBUtil.close(null, null, c);
        }
    }

    private static int execute(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement s = c.prepareStatement(sql);
        try {
            bind(s, params);
            return s.executeUpdate();
        } finally {
            s.close();
        }
    }

    /**
     * Adds roles (role id to description), in the map's order.
     *
     * @return per role: false when the tenant has it already (any case) or it could not be added
     */
    public static boolean[] insertNewRolesBatch(String tenant, Map<String, String> roleDescriptions) {
        final Set<String> have = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        have.addAll(getAllRoles(tenant, null));
        final String tn = tenant;
        return batch("Adding a role", roleDescriptions.entrySet(), new RowWriter<Map.Entry<String, String>>() {
            public boolean write(Connection c, Map.Entry<String, String> e) throws SQLException {
                if (e.getKey() == null || e.getKey().length() == 0 || !have.add(e.getKey()))
                    return false;
                execute(c, "INSERT INTO roles (tenant, roleid, description) VALUES (?, ?, ?)", tn, e.getKey(), e.getValue());
                return true;
            }
        });
    }

    /**
     * Adds users (their password already salted and hashed); they need no activation. A user
     * without an enabled value is enabled.
     *
     * @return per user: false when the tenant has the id already (any case) or it could not be
     *         added
     */
    public static boolean[] insertNewUsersBatch(String tenant, List<? extends UserInfo> users) {
        final Set<String> have = getAllUserIds(tenant);
        final String tn = tenant;
        return batch("Adding a user", users, new RowWriter<UserInfo>() {
            public boolean write(Connection c, UserInfo ui) throws SQLException {
                if (ui.userId == null || ui.userId.length() == 0 || !have.add(ui.userId))
                    return false;
                Date signup = ui.signupDate != null ? ui.signupDate : new Date();
                execute(c, "INSERT INTO users (tenant, userid, password, email, firstname, lastname, signupdate, activationdate, "
                        + "optid, tasknotification, enabled, reportsto, maxattachmentsize, logincount) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)",
                    tn, ui.userId, ui.password, ui.email, ui.firstName, ui.lastName, signup, signup, ui.optId,
                    ui.taskNotification, ui.enabled == null || ui.enabled, ui.reportsTo, ui.maxAttachmentSize);
                return true;
            }
        });
    }

    /**
     * Updates users' names, email and manager, and their enabled state when given (null keeps it);
     * with updatePasswords also their password (already salted and hashed).
     *
     * @return per user: false when the tenant has no such user or it could not be updated
     */
    public static boolean[] updateUsersBatch(String tenant, List<? extends UserInfo> users, final boolean updatePasswords) {
        final String tn = tenant;
        return batch("Updating a user", users, new RowWriter<UserInfo>() {
            public boolean write(Connection c, UserInfo ui) throws SQLException {
                List<Object> params = new ArrayList<Object>();
                StringBuilder sql = new StringBuilder("UPDATE users SET firstname = ?, lastname = ?, email = ?, reportsto = ?");
                params.add(ui.firstName);
                params.add(ui.lastName);
                params.add(ui.email);
                params.add(ui.reportsTo);
                if (ui.enabled != null) {
                    sql.append(", enabled = ?");
                    params.add(ui.enabled);
                }
                if (updatePasswords) {
                    sql.append(", password = ?");
                    params.add(ui.password);
                }
                sql.append(" WHERE tenant = ? AND LOWER(userid) = LOWER(?)");
                params.add(tn);
                params.add(ui.userId);
                return execute(c, sql.toString(), params.toArray()) > 0;
            }
        });
    }

    /** Takes all roles from each user. @return per user: false when that failed */
    public static boolean[] deleteRolesForUsersBatch(String tenant, List<? extends UserInfo> users) {
        final String tn = tenant;
        return batch("Removing a user's roles", users, new RowWriter<UserInfo>() {
            public boolean write(Connection c, UserInfo ui) throws SQLException {
                execute(c, "DELETE FROM userroles WHERE tenant = ? AND LOWER(userid) = LOWER(?)", tn, ui.userId);
                return true;
            }
        });
    }

    /**
     * Gives each user that lists roles those roles (the ones it has already are skipped).
     *
     * @return one result per user that lists roles, in order (users without roles have none):
     *         false when one of its roles is not a role of the tenant or could not be given
     */
    public static boolean[] insertUsersRolesBatch(String tenant, List<? extends UserInfo> users) {
        List<UserInfo> withRoles = new ArrayList<UserInfo>();
        for (UserInfo ui : users) {
            if (ui.roles != null && ui.roles.size() > 0)
                withRoles.add(ui);
        }
        final TreeSet<String> known = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        known.addAll(getAllRoles(tenant, null));
        final String tn = tenant;
        return batch("Giving a user roles", withRoles, new RowWriter<UserInfo>() {
            public boolean write(Connection c, UserInfo ui) throws SQLException {
                Set<String> have = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                have.addAll(getRolesForUser(tn, ui.userId));
                boolean all = true;
                for (String role : ui.roles) {
                    if (role == null || role.length() == 0 || have.contains(role))
                        continue;
                    if (!known.contains(role)) {
                        all = false;
                        continue;
                    }
                    execute(c, "INSERT INTO userroles (tenant, userid, roleid) VALUES (?, ?, ?)", tn, ui.userId, known.floor(role));
                    have.add(role);
                }
                return all;
            }
        });
    }

    // ---- upgrades

    /**
     * Moves a user of a 3.x server (kept in the user's own file until then) into the users table
     * with the given roles, creating the roles the tenant lacks. A user the table has already
     * only gets the roles. Its signup date, login count and last login are kept; a user without
     * an activation id is active from its signup; a missing enabled value means enabled.
     */
    public static void upgradeUserTo4_0(UserInfo ui, List<String> roles, boolean standalone) {
        if (getUserInfo(ui.tenant, ui.userId) == null) {
            Date signup = ui.signupDate != null ? ui.signupDate : new Date();
            update("INSERT INTO users (tenant, userid, password, email, firstname, lastname, signupdate, activationid, "
                    + "activationdate, optid, tasknotification, enabled, reportsto, maxattachmentsize, logincount, lastlogindate) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                ui.tenant, ui.userId, ui.password, ui.email, ui.firstName, ui.lastName, signup, ui.activationId,
                ui.activationId == null ? signup : null, ui.optId, ui.taskNotification, ui.enabled == null || ui.enabled,
                ui.reportsTo, ui.maxAttachmentSize, ui.loginCount, ui.lastLoginDate);
            LOGGER.info("Moved user " + ui.userId + " of tenant " + ui.tenant + " to the user database"
                + (standalone ? "" : " (hosted server)"));
        }
        if (roles != null) {
            for (String role : roles)
                insertNewRole(ui.tenant, role, role);
            insertRolesForNewUser(ui.tenant, ui.userId, roles);
        }
    }
}

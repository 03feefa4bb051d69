/*
 * Validates CSV user data for one tenant and, when no row has an error, applies each row as a user
 * insert, update or delete, plus any new roles, in batches. validateUsers checks the heading line,
 * parses each row into a UserInfo and runs validateUserInfo on it, collecting OK, WARNING or ERROR
 * rows in an OperationResults. loadUsers reruns that validation and stops on any error; otherwise
 * it sorts rows into delete, new-role, insert and update work that the batch helpers consume
 * BATCH_SIZE at a time. The same ValidatedUserInfo objects carry status and messages through both
 * phases and become the CSV or JSON report. loadUsersAsync queues a load on a lazily built shared
 * executor, and its worker emails the summary and CSV report.
 */
package com.galranex.forms.service;

import com.obvefen.billing.database.LicenseDBUtil;
import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.SubjectResource;
import com.obvefen.util.AuthenticationUtil;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.Users;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.activation.DataSource;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so the batch size, user limit and pool settings held in static fields
 * are shared by every load.
 */
public class UserLoader
{
    private final static Logger LOG = LoggerFactory.getLogger(UserLoader.class.getName());

    /*
     * Number of users to submit to the DB at one time for batching.
     */
    private static int BATCH_SIZE = 500;

    /*
     * The column heading names for users CSV data submitted.
     */
    private static final List<String> User_CSV_Headings = new ArrayList<>();
    static {
        // Headings are matched exactly and case-sensitively against this list, and a file may use
        // any subset in any order.
        User_CSV_Headings.addAll(Arrays.asList
            (new String[] {"userId", "tenant", "password", "firstName", "lastName", "email", "enabled",
                           "reportsTo", "roles", "transaction"}));
    }

    /**
     * Dry run: looks up the tenant's current user ids and validates with no default password or
     * email, so a new-user row with an empty password is an error. This path makes no insert,
     * update or delete call.
     */
    public static OperationResults validateUsers(InputStream usersDataStream, Tenant tenant)
    {
        Set<String> existingUserIds = UserDBUtil.getAllUserIds(tenant.getId());
        return validateUsers(usersDataStream, tenant, existingUserIds, null, null);
    }

    /**
     * The returned error flag is set by a bad or missing header, a read failure, any ERROR row or
     * too many rows; warnings alone leave it false. existingUserIds is only read here, while
     * loadUsers later adds to the same set.
     */
    private static OperationResults validateUsers(InputStream usersDataStream, Tenant tenant, Set<String> existingUserIds, String defaultPassword, String defaultEmail)
    {
        boolean foundError = false;
        boolean foundWarning = false;
        String statusMsg = "";

        // InputStreamReader without a charset decodes with the platform default, and rows are read
        // one line at a time.
        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(usersDataStream));
        String columnHeadings = null;
        try
        {
            columnHeadings = lnr.readLine();
        }
        catch (IOException e)
        {
            // columnHeadings then stays null, so the else branch below also runs and its message
            // replaces this one.
            statusMsg +=  "IO Exception reading users CSV data/file. "+e.getMessage();
            foundError = true;
        }

        if (columnHeadings != null)
        {
            // Plain comma split with no quoting or trimming; String.split drops trailing empty
            // strings, so "userId,email," yields two headings, while "userId,,email" yields an
            // empty heading that fails the check.
            String[] headings = columnHeadings.split(",");
            for (String heading : headings)
            {
                // The first unknown heading ends the check, and no data rows are read after it.
                if (!User_CSV_Headings.contains(heading))
                {
                    statusMsg  = "Invalid column heading [" + heading + "].";
                    foundError = true;
                    break;
                }
            }
        }
        else
        {
            statusMsg  = "Invalid or empty users file.";
            foundError = true;
        }

        List<ValidatedUserInfo> vuis = new ArrayList<>();
        if (!foundError)
        {
            // Case-insensitive, so a row role "Sales" counts as existing when the tenant has
            // "sales"; validateUserInfo relies on this for its role check.
            Set<String> existingRoles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            existingRoles.addAll(UserDBUtil.getAllRoles(tenant.getId(), null));

            List<UserInfo> newUsers = new ArrayList<>();
            Set<String> allNewUserIds = new HashSet<>();

            // A null or non-positive limit means no limit. The read comes first in the loop test,
            // so end of file leaves the counter untouched. With limit 2 and three rows the counter
            // goes 2→1, 1→0, then the third test sees 0 > 0 fail and leaves -1, which is reported
            // as too many users; exactly two rows leave 0 and no error.
            int maxUsers = (getMaxUsersAllowed() != null && getMaxUsersAllowed() > 0) ? getMaxUsersAllowed() : Integer.MAX_VALUE;
            try
            {
                String row;
                while (null != (row = lnr.readLine()) && maxUsers-- > 0)
                {
                    // Blank rows are skipped but were already counted against the limit by the
                    // loop condition.
                    if (row.trim().length() > 0)
                    {
                        // Each row is parsed against the file's own heading line, so column order
                        // follows the file.
                        UserInfo ui = UserInfo.fromCsvLine(columnHeadings, row);
                        newUsers.add(ui);
                        // Holds every parsed id, including delete and invalid rows, which lets a
                        // reportsTo name a user defined anywhere in the same file.
                        allNewUserIds.add(ui.userId);
                    }
                }
            }
            catch (IOException e)
            {
                statusMsg = "IO Exception reading users CSV data/file. " + e.getMessage();
                foundError = true;
            }

            // An id is added only after its row is validated, so the first row for an id passes
            // and any later row with that id gets the duplicate warning.
            Set<String> addedUsers = new HashSet<>();
            for (UserInfo ui : newUsers)
            {
                ValidatedUserInfo vui = validateUserInfo(ui, tenant, existingUserIds, allNewUserIds, existingRoles, addedUsers, defaultPassword, defaultEmail);
                vuis.add(vui);
                addedUsers.add(vui.userId);

                if (vui.status == ValidatedUserInfo.UiStatus.ERROR)
                {
                    foundError = true;
                    continue;
                }
                else if (vui.status == ValidatedUserInfo.UiStatus.WARNING)
                {
                    foundWarning = true;
                }
            }

            // Summary precedence: errors, then warnings, then an empty file, then success; an
            // empty file is not an error.
            if (foundError)
            {
                if (foundWarning)
                    statusMsg = "Validation occurred with errors and warnings.";
                else
                    statusMsg = "Validation occurred with errors.";
            }
            else if (foundWarning)
            {
                statusMsg = "Validation occurred with warnings.";
            }
            else if (newUsers.size() == 0)
            {
                statusMsg = "Users file is empty.";
            }
            else
            {
                statusMsg = "Validation successful.";
            }

            // Appended after the summary, and it sets the error flag even when every parsed row
            // was valid.
            if (maxUsers < 0)
            {
                statusMsg += "  The number of users exceeds the maximum ("+getMaxUsersAllowed()+") allowed to validate/load at one time.";
                foundError = true;
            }
        }

        // vuis is empty when the header check failed.
        return new OperationResults(foundError, statusMsg, vuis);
    }

    /**
     * Sets the number of users/roles submitted to the database per batch (BATCH_SIZE, 500 by default).
     * @param size
     */
    public static void setUserLoadBatchSize(Integer size)
    {
        // The size must be positive; each batch loop takes and removes up to this many entries per
        // pass.
        BATCH_SIZE = size;
    }

    /**
     * No defaults, so new users need their own password and every non-delete row needs an email.
     */
    public static OperationResults loadUsers(InputStream usersDataStream, Tenant tenant)
    {
        return loadUsers(usersDataStream, tenant, null, null);
    }

    /**
     * Synchronous load. Steps run in a fixed order: deletes, new roles, inserts, updates with
     * passwords, updates without, a security manager refresh, then the tenant save. The returned
     * object is the validation result, with each row's status and messages replaced by its load
     * outcome and the message replaced by a load summary.
     */
    public static OperationResults loadUsers(InputStream usersDataStream, Tenant tenant, String defaultPassword, String defaultEmail)
    {
        // The same set goes to validation and is then grown here as users are queued for insert.
        Set<String> existingUserIds  = UserDBUtil.getAllUserIds(tenant.getId());
        Set<String> existingRoles    = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Roles queued for insert are added to this set, so each new role name is inserted once.
        existingRoles.addAll(UserDBUtil.getAllRoles(tenant.getId(), null));
        OperationResults results     = validateUsers(usersDataStream, tenant, existingUserIds, defaultPassword, defaultEmail);
        // Fetched before the error check, because a read-only manager turns an otherwise valid
        // file into an error result.
        com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);

        /*
         * A read-only security manager does not support user loading.
         */
        if (sm.isReadOnly())
        {
            String msg = results.getStatusMsg();
            // Joins with two spaces only when a message already exists.
            results.setStatusMsg(msg + ((msg != null && msg.length() > 0) ? "  " : "") + "User load not supported with the configured security manager." );
            results.setError(true);
        }

        boolean hadUserLoadingIssues = false;
        // One ERROR row or a read-only manager stops the whole load before any write; WARNING rows
        // do not.
        if (results.isError())
        {
            results.setStatusMsg(results.getStatusMsg() + "  Users data NOT loaded.");
            return results;
        }

        /*
         * Remember which users and roles were (inserted|updated|deleted) for the status message.
         */
        Set<String> insertedUsers = new HashSet<>();
        Set<String> updatedUsers  = new HashSet<>();
        Set<String> deletedUsers  = new HashSet<>();
        Set<String> insertedRoles = new HashSet<>();

        /*
         * Categorize users and roles for batch processing (roles and users require different operations for insert/update).
         */
        Map<String, ValidatedUserInfo> newUserRoles    = new HashMap<>();
        List<ValidatedUserInfo> updateUsers            = new ArrayList<>();
        // Kept apart from updateUsers because the update batch call takes a flag that says whether
        // the password is written.
        List<ValidatedUserInfo> updateUsersIncludingPassword= new ArrayList<>();
        List<ValidatedUserInfo> insertUsers            = new ArrayList<>();
        List<ValidatedUserInfo> deleteUsers            = new ArrayList<>();

        LOG.info("Collecting roles and users into batchable database operations.");
        for (ValidatedUserInfo vui : results.getValidatedUserResults())
        {
            // Validation messages and statuses are dropped here, so a row that had only validation
            // warnings reports OK unless loading fails.
            vui.clearErrMsgs();
            vui.setStatus(ValidatedUserInfo.UiStatus.OK);

            // A delete of an unknown id is dropped with no message, since its validation warning
            // was just cleared.
            if ("DELETE".equalsIgnoreCase(vui.transaction))
            {
                if (existingUserIds.contains(vui.userId))
                    deleteUsers.add(vui);
                else
                    continue;
            }
            else
            {
                if (vui.roles != null)
                {
                    /*
                     * only want to process/insert new roles once
                     */
                    for (String role : vui.roles)
                    {
                        // newUserRoles keeps the row that first brought in each role, so a failed
                        // role insert is reported on that row. Because the set ignores case,
                        // "Sales" then "sales" queue one insert under the first spelling.
                        if (role != null && role.length() > 0 && !existingRoles.contains(role))
                        {
                            newUserRoles.put(role, vui);
                            existingRoles.add(role);
                        }
                    }
                }

                if (existingUserIds.contains(vui.userId))
                {
                    /*
                     * if password set, update it as well, otherwise update the information excluding
                     * the password.
                     */
                    if (vui.password != null && vui.password.length() > 0)
                    {
                        // The plain text becomes a salted hash with a fresh salt; a row with an
                        // empty password goes to the other update list and leaves the stored
                        // password unchanged.
                        vui.password = AuthenticationUtil.saltAndHash(vui.password, AuthenticationUtil.generateSaltNonBlocking());
                        updateUsersIncludingPassword.add(vui);
                    }
                    else
                    {
                        updateUsers.add(vui);
                    }
                }
                else
                {
                    // Validation ensured a new user has a password, from the row or the default,
                    // before it is hashed.
                    vui.password   = AuthenticationUtil.saltAndHash
                                     (vui.password, AuthenticationUtil.generateSaltNonBlocking());
                    // Every inserted user gets the load time as signup date.
                    vui.signupDate = new Date();
                    vui.taskNotification = null;   // user db null default.

                    insertUsers.add(vui);
                    // Worked case: two rows for new id "ann" insert the first and put the second
                    // into an update list; updates run after inserts, so the second row's data is
                    // what ends up stored.
                    existingUserIds.add(vui.userId);   // prevent processing (inserting) the user twice.
                }
            }
        }

        // Deletes run before any role or user is written.
        if (deleteUsers.size() > 0) LOG.info ("Deleting "+deleteUsers.size()+" users.");
        for (ValidatedUserInfo vui : deleteUsers)
        {
            try {
                LOG.trace("Deleting user: "+vui.userId);
                // Users are removed one at a time, not in a batch; an exception marks only this
                // row ERROR and the loop moves on.
                SubjectResource.removeUser(vui.userId, tenant, true, true);
                deletedUsers.add(vui.userId);
            }
            catch (Exception e)
            {
                // setErrMsg replaces any earlier message on the row.
                vui.setErrMsg("Delete user failed, "+e.getMessage());
                vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                hadUserLoadingIssues = true;
                continue;
            }
        }

        /*
         * NOTE:  the rolesAdded flag is to prevent calling the security manager updateRoles() method
         *        if no roles were added.
         */
        boolean rolesAdded = false;
        // Each subList is a view, so clearing it at the end of a pass removes those entries from
        // this list, which is how the loop advances. With 1200 roles and a batch size of 500, the
        // passes hold 500, 500 and 200 roles.
        List<Map.Entry<String, ValidatedUserInfo>> newUserRolesList = new ArrayList<>(newUserRoles.entrySet());
        if (newUserRolesList.size() > 0) LOG.info ("Inserting "+newUserRolesList.size()+" new roles.");
        while (newUserRolesList.size() > 0)
        {
            List<Map.Entry<String, ValidatedUserInfo>> newUserRolesBatch;
            if (newUserRolesList.size() > BATCH_SIZE)
                newUserRolesBatch = newUserRolesList.subList(0, BATCH_SIZE);
            else
                newUserRolesBatch = newUserRolesList.subList(0, newUserRolesList.size());

            LOG.trace("Inserting "+newUserRolesBatch.size()+" roles.");
            // LinkedHashMap keeps batch order, so result index i matches batch entry i.
            Map<String, String> batchRoleDescriptions = new LinkedHashMap<>(newUserRolesBatch.size());
            for (Map.Entry<String, ValidatedUserInfo> entry : newUserRolesBatch)
                batchRoleDescriptions.put(entry.getKey(), entry.getKey()); // description==role

            boolean[] batchResults = UserDBUtil.insertNewRolesBatch(tenant.getId(), batchRoleDescriptions);

            for (int rIndex = 0; rIndex < batchResults.length; rIndex++)
            {
                // Results past the batch length are ignored; a shorter result array leaves the
                // remaining roles unreported.
                if (rIndex < newUserRolesBatch.size()) /* guard */
                {
                    if (!batchResults[rIndex])
                    {
                        ValidatedUserInfo currentVui = newUserRolesBatch.get(rIndex).getValue();
                        currentVui.addErrMsg("Insert of a new role failed: "+newUserRolesBatch.get(rIndex).getKey());
                        // A failed role insert is only a warning; users with that role are still
                        // inserted or updated.
                        currentVui.setStatus(ValidatedUserInfo.UiStatus.WARNING);

                        hadUserLoadingIssues = true;
                    }
                    else
                    {
                        // Set when at least one role insert succeeds, which decides whether roles
                        // are refreshed at the end.
                        rolesAdded = true;
                        insertedRoles.add(newUserRolesBatch.get(rIndex).getKey());
                    }
                }
            }

            newUserRolesBatch.clear();
        }

        // Each helper empties the list it is given and returns true if any row had a problem;
        // these flags change only the final wording, never the error flag.
        if (batchInsertUsers(tenant, insertUsers, insertedUsers))
            hadUserLoadingIssues = true;

        /*
         * Batch update of users where password, role and user information was updated.
         */
        if (batchUpdateUsers(tenant, updateUsersIncludingPassword, true, updatedUsers))
            hadUserLoadingIssues = true;

        /*
         * Batch update of users roles and user information was updated.
         */
        if (batchUpdateUsers(tenant, updateUsers, false, updatedUsers))
            hadUserLoadingIssues = true;

        /*
         * Let the security manager refresh its users (and roles, if any were added).
         */
        sm.updateUsers(tenant.getId());
        // Users are refreshed after every load that passed validation, even if nothing changed;
        // roles only after a successful role insert.
        if (rolesAdded)
            sm.updateRoles(tenant.getId());

        /*
         * Saving the tenant triggers dist-cache invalidation.
         */
        try
        {
          // A failed save is only logged and does not change the result.
          PersisterManager.getPersister().save(tenant);
        } catch (IOException e)
        {
          LOG.warn("IOException while triggering dist-cache invalidation");
        }

        // Counts come from id sets, so in the repeated-id case above "ann" counts once as Added
        // and once as Updated. Example: two inserts, one update and one new role give "2 Added, 1
        // Updated, 0 Deleted, 1 Roles Added."
        if (hadUserLoadingIssues)
        {
            results.setStatusMsg("Users Loaded successfully with some issues.  See detailed results for details. "
                    + insertedUsers.size()+ " Added, " + updatedUsers.size()+" Updated, " + deletedUsers.size() + " Deleted, " + insertedRoles.size()+" Roles Added.");
        }
        else
        {
            results.setStatusMsg("Users Loaded successfully. " + insertedUsers.size() + " Added, "
                    + updatedUsers.size() + " Updated, " + deletedUsers.size() + " Deleted, " + insertedRoles.size()+" Roles Added.");
        }

        return results;
    }

    /**
     * Writes one group of existing users: user fields, then role replacement, then designer user
     * objects. Empties updateUsersList. Returns true if any step failed for any row; a failed
     * field update makes the row ERROR, while role failures only downgrade OK rows to WARNING.
     */
    private static boolean batchUpdateUsers(Tenant tenant, List<ValidatedUserInfo> updateUsersList, boolean updatePasswords, Set<String> updatedUsers)
    {
        boolean hadUserLoadingIssues = false;

        if (updateUsersList.size() > 0)
        {
            String msg = "Updating " + updateUsersList.size() + " users";
            if (updatePasswords) msg += " with passwords.";
            LOG.info(msg);
        }

        // Each pass takes up to BATCH_SIZE rows, and the clear at the end of the pass removes them
        // from the caller's list.
        while (updateUsersList.size() > 0)
        {
            List<ValidatedUserInfo> usersBatch;
            if (updateUsersList.size() > BATCH_SIZE)
                usersBatch = updateUsersList.subList(0, BATCH_SIZE);
            else
                usersBatch = updateUsersList.subList(0, updateUsersList.size());

            LOG.trace("Updating batch of "+usersBatch.size()+" users.");
            // One result per user in batch order; each success adds the id to the caller's
            // updatedUsers set.
            boolean[] batchResults = UserDBUtil.updateUsersBatch(tenant.getId(), usersBatch, updatePasswords);
            for (int rIndex = 0; rIndex < batchResults.length; rIndex++)
            {
                if (rIndex < usersBatch.size()) /* guard */
                {
                    if (!batchResults[rIndex])
                    {
                        ValidatedUserInfo vui = usersBatch.get(rIndex);
                        vui.addErrMsg("Update of user failed.");
                        vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                        hadUserLoadingIssues = true;
                    }
                    else
                    {
                        updatedUsers.add(usersBatch.get(rIndex).userId);
                    }
                }
            }

            LOG.trace("Deleting roles for batch of "+usersBatch.size()+" existing users that are being updated.");
            // Deleting the roles and then inserting the row's roles makes them replace the stored
            // ones, so a row with no roles ends with none.
            batchResults = UserDBUtil.deleteRolesForUsersBatch(tenant.getId(), usersBatch);
            for (int rIndex = 0; rIndex < batchResults.length; rIndex++)
            {
                // A role failure never overrides ERROR; it only turns OK into WARNING.
                if (rIndex < usersBatch.size() && !batchResults[rIndex])
                {
                    ValidatedUserInfo vui = usersBatch.get(rIndex);
                    vui.addErrMsg("Update of user's roles failed.");
                    if (vui.status == ValidatedUserInfo.UiStatus.OK)
                        vui.setStatus(ValidatedUserInfo.UiStatus.WARNING);

                    hadUserLoadingIssues = true;
                }
            }

            LOG.trace("Inserting roles for batch of "+usersBatch.size()+" existing users that are being updated.");
            batchResults = UserDBUtil.insertUsersRolesBatch(tenant.getId(), usersBatch);
            // rIndex counts only rows with roles: for rows A (roles), B (none) and C (roles),
            // result 0 is A and result 1 is C.
            int rIndex = 0;
            for (ValidatedUserInfo vui : usersBatch)
            {
                /*
                 * NOTE: only advance rIndex for users with roles; users without roles have no
                 *       entry in the batch results.
                 */
                if (vui.roles != null && vui.roles.size() > 0)
                {
                    if (rIndex < batchResults.length && !batchResults[rIndex])
                    {
                        vui.addErrMsg("Update of user's roles failed.");
                        if (vui.status == ValidatedUserInfo.UiStatus.OK)
                            vui.setStatus(ValidatedUserInfo.UiStatus.WARNING);

                        hadUserLoadingIssues = true;
                    }

                    rIndex++;
                }
            }

            /*
             * Users with the obvefen.Designer role also need a designer user object.
             */
            for (ValidatedUserInfo vui : usersBatch)
            {
                try
                {
                    // Exact, case-sensitive match on the designer role string; any exception marks
                    // the row ERROR.
                    if (vui.roles != null && vui.roles.contains("obvefen.Designer"))
                    {
                        LOG.trace("Adding designer role for "+ vui.userId);
                        // The returned object is not checked here, while the insert path treats a
                        // null as an error.
                        Users.getInstance().getOrCreateUser(tenant, vui.userId);
                    }
                }
                catch (Exception e)
                {
                    vui.addErrMsg("Error updating user with obvefen.Designer role.");
                    vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                    hadUserLoadingIssues = true;
                }
            }

            usersBatch.clear();
        }

        return hadUserLoadingIssues;
    }

    /**
     * Inserts new users in batches, then their roles, then per-user license rows and designer
     * objects. Empties insertUsers and returns true if any row had a problem; an id goes into
     * insertedUsers only when its user insert succeeded.
     */
    private static boolean batchInsertUsers(Tenant tenant, List<ValidatedUserInfo> insertUsers, Set<String> insertedUsers)
    {
        boolean hadUserLoadingIssues = false;

        // Computed once, so every license written by this call has the same date, one month after
        // the call.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);

        if (insertUsers.size() > 0) LOG.info ("Inserting "+insertUsers.size() +" users.");
        while (insertUsers.size() > 0)
        {
            List<ValidatedUserInfo> usersBatch;

            if (insertUsers.size() > BATCH_SIZE)
                usersBatch = insertUsers.subList(0, BATCH_SIZE);
            else
                usersBatch = insertUsers.subList(0, insertUsers.size());

            LOG.trace("Inserting batch of "+usersBatch.size()+" users.");
            // One result per user in batch order; a false entry marks that row ERROR.
            boolean[] batchResults = UserDBUtil.insertNewUsersBatch(tenant.getId(), usersBatch);
            for (int rIndex = 0; rIndex < batchResults.length; rIndex++)
            {
                if (rIndex < usersBatch.size()) /* guard */
                {
                    if (!batchResults[rIndex])
                    {
                        ValidatedUserInfo vui = usersBatch.get(rIndex);
                        vui.addErrMsg("Error inserting user.");
                        vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                        hadUserLoadingIssues = true;
                    }
                    else
                        insertedUsers.add(usersBatch.get(rIndex).userId);
                }
            }

            LOG.trace("Inserting roles for batch of "+usersBatch.size()+" new users that are being inserted.");
            // As in the update path, results exist only for rows with roles, so rIndex advances
            // only on those rows.
            batchResults = UserDBUtil.insertUsersRolesBatch(tenant.getId(), usersBatch);
            int rIndex = 0;
            for (ValidatedUserInfo vui : usersBatch)
            {
                /*
                 * NOTE: only advance rIndex for users with roles; users without roles have no
                 *       entry in the batch results.
                 */
                if (vui.roles != null && vui.roles.size() > 0)
                {
                    if (rIndex < batchResults.length && !batchResults[rIndex])
                    {
                        vui.addErrMsg("Insert of user's roles failed.");
                        if (vui.status == ValidatedUserInfo.UiStatus.OK)
                            vui.setStatus(ValidatedUserInfo.UiStatus.WARNING);

                        hadUserLoadingIssues = true;
                    }

                    rIndex++;
                }
            }

            for (ValidatedUserInfo vui : usersBatch)
            {
                // deal with user license
                try
                {
                    // Licenses are written only when not standalone. When the tenant id is "d",
                    // every inserted user gets the XML license and the second branch is never
                    // reached, not even for the admin; in other tenants only the admin gets the
                    // FLOWS license.
                    if (!ApplicationContainer.isStandalone() && "d".equals(tenant.getId()))
                    {
                        LOG.trace("Inserting Professional SaaS License for user: "+vui.userId+" in default tenant.");
                        // The date argument is the shared one-month-ahead time; the other
                        // arguments are passed as given.
                        LicenseDBUtil.insertSaaSLicense
                                (tenant.getId(), vui.userId, null, null, calendar.getTime(), "XML",
                                 null, 1, 0, 50, 250, true);
                    }
                    else if (!ApplicationContainer.isStandalone() && vui.userId.equals(tenant.getAdminUserId()))
                    {
                        LOG.trace("Inserting FLOWS SaaS License for user: "+vui.userId+" (tenant admin).");

                        LicenseDBUtil.insertSaaSLicense
                                (tenant.getId(), vui.userId, null, null, calendar.getTime(), "FLOWS",
                                 null, 5, 50, 50, 250, true);
                    }
                }
                catch (Exception ee)
                {
                    LOG.error("Ouch! Internal error: Could not save user SaaS license.", ee);
                    vui.addErrMsg("Error inserting user's license.");
                    vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                    hadUserLoadingIssues = true;
                }

                try
                {
                    if (vui.roles != null && vui.roles.contains("obvefen.Designer"))
                    {
                        LOG.trace("Adding designer role for "+ vui.userId);
                        // Here a null user object counts as a failure, as does an exception.
                        if (Users.getInstance().getOrCreateUser(tenant, vui.userId) == null)
                        {
                            vui.addErrMsg("Error adding obvefen.Designer role for user");
                            vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                            hadUserLoadingIssues = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    vui.addErrMsg("Error adding obvefen.Designer role for user.");
                    vui.setStatus(ValidatedUserInfo.UiStatus.ERROR);

                    hadUserLoadingIssues = true;
                }
            }

            usersBatch.clear();
        }

        return hadUserLoadingIssues;
    }

    /**
     * Returns at once; the stream is read later on a pool thread, so it must stay open until the
     * job runs. The job loads with no default password or email and emails results to the given
     * address or the tenant admin.
     */
    public static void loadUsersAsync(InputStream usersDataStream, Tenant tenant, String notificationEmailAddress)
    {
        new UserLoaderWorker().performLoadOperation(true, usersDataStream, tenant, notificationEmailAddress);
    }

    /**
     * One instance per job: performLoadOperation sets the fields before submission and run only
     * reads them.
     */
    private static class UserLoaderWorker implements Runnable
    {
        private boolean validateAndLoad;
        private InputStream usersDataStream;
        private Tenant tenant;
        private String notificationEmailAddress;
        /**
         * Milliseconds at submission, used to report how long the job waited in the queue.
         */
        private long jobSubmitTime;

        public void performLoadOperation(boolean validateAndLoad, InputStream usersDataStream, Tenant tenant, String notificationEmailAddress)
        {
            this.validateAndLoad         = validateAndLoad;
            this.usersDataStream         = usersDataStream;
            this.tenant                  = tenant;
            this.notificationEmailAddress= notificationEmailAddress;
            // The fields are assigned before submit, and executor submission makes them visible to
            // the pool thread.
            jobSubmitTime                = new Date().getTime();

            // Queue the task to validate or to validate and load
            UserLoaderThreadPool.getInstance().submit(this);
        }

        @Override
        public void run()
        {
            OperationResults results;

            long start = new Date().getTime();
            // validateAndLoad is set to true by loadUsersAsync; false would run validation only.
            if (!validateAndLoad)
                results = validateUsers(usersDataStream, tenant);
            else
                results = loadUsers(usersDataStream, tenant);

            StringBuilder message = new StringBuilder();

            // Load-phase failures do not set the error flag, so this line appears whenever
            // validation passed, even if some rows failed while loading.
            if (!results.isError() && validateAndLoad)
            {
                message.append("<p>Users data loaded!</p>");
            }
            message.append("<p>").append(results.getStatusMsg()).append("</p>");

            message.append("<p>Refer to attached CSV data file for validation and/or loading result details.</p>");

            long time = new Date().getTime() - start;
            // Integer division by 1000, so 2,999 ms shows as 2 seconds.
            message.append("<p>User load job queue time (time waiting to execute): ").append(((start - jobSubmitTime) / 1000)).append(" seconds </p>");
            message.append("<p>User loading time (execution time): ").append((time / 1000)).append(" seconds </p>");

            try
            {
                // The CSV report becomes the attachment; if building it throws IOException, no
                // email is sent and only a warning is logged.
                sendEmail
                    (getCsvDataUploadEmailSubject(), message.toString(),
                    new ByteArrayDataSource(results.getValidatedUserResultsAsCsv(), "text/csv;filename=results.csv"));
            }
            catch (IOException e)
            {
                LOG.warn("User CSV load, could not send email because of exception while creating results attachment. Tenant id = " + tenant.getId(), e);
            }
        }

        private String getCsvDataUploadEmailSubject()
        {
            // A new formatter on every call, so no instance is shared between threads; the time
            // uses the JVM's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
            return "Users CSV Data Upload Status (Obvefen Live Forms) -- " + df.format(new Date())
                    + " Tenant: " + tenant.getId();
        }

        /**
         * Convenience method to send an email message to the notification address, or to the
         * tenant admin if none was given.
         *
         * @param validatedUserData
         */
        private void sendEmail(String subject, String message, DataSource... validatedUserData)
        {
            String to = notificationEmailAddress;

            // With no explicit address, the tenant admin's email from the security manager is
            // used; if none exists, the report is dropped with a warning.
            if (StringUtils.isBlank(to))
            {
                com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(tenant);
                SubjectInfo tenantAdmin = sm.getSubjectInfo(tenant.getId(), tenant.getAdminUserId());
                if (tenantAdmin == null || !StringUtils.isNotBlank(tenantAdmin.getEmail()))
                {
                    LOG.warn("Unable to send response email for user data upload (via api) because no email provided and no tenant admin email address.  Tenant: " +
                        tenant.getId());
                    return;
                }
                to = tenantAdmin.getEmail();
            }

            // The null arguments are passed straight through to the container's mailer.
            ApplicationContainer.sendEmail(null, null, to, null, null, subject, message, validatedUserData);
        }
    }

    /**
     * Holds the lazily built executor that runs queued load jobs; its size settings must be set
     * before the first getInstance call.
     */
    public static class UserLoaderThreadPool
    {
        /**
         * Note: only takes effect if set before the thread pool is instantiated.
         * @param size
         */
        public static void setCorePoolSize(int size)
        {
            UserLoaderThreadPool.corePoolSize = size;
        }

        public static int getCorePoolSize()
        {
            return corePoolSize;
        }

        public static int getMaxPoolSize()
        {
            return maxPoolSize;
        }

        /**
         * Like the other settings, this is read only when the executor is first built.
         */
        public static void setMaxPoolSize(int maxPoolSize)
        {
            UserLoaderThreadPool.maxPoolSize = maxPoolSize;
        }

        public static long getKeepAliveTime()
        {
            return keepAliveTime;
        }

        public static void setKeepAliveTime(long keepAliveTime)
        {
            UserLoaderThreadPool.keepAliveTime = keepAliveTime;
        }

        /**
         * With one core and one maximum thread, jobs run one at a time in submission order.
         */
        private static int        corePoolSize     = 1;
        private static int        maxPoolSize      = 1;
        /**
         * Seconds, matching the TimeUnit used when the executor is built.
         */
        private static long       keepAliveTime    = 60L;

        /**
         * volatile, so the double-checked null test in getInstance sees a fully built executor.
         */
        private static volatile ThreadPoolExecutor threadExecutor;
        public static ThreadPoolExecutor getInstance()
        {
            if (threadExecutor == null)
            {
                // Locks on the outer class object; the second null test stops two threads from
                // both building a pool.
                synchronized (UserLoader.class)
                {
                    // ThreadPoolExecutor throws IllegalArgumentException when maxPoolSize is below
                    // corePoolSize. With the unbounded queue used below, threads beyond
                    // corePoolSize never start, because extra threads start only when the queue is
                    // full.
                    if (threadExecutor == null)
                    {
                        //  corePoolSize    -> the number of threads to keep in the pool, even if they are idle
                        //  maxPoolSize     -> the maximum number of threads to allow in the pool
                        //  keepAliveTime   -> the maximum time that excess idle threads will wait for new tasks before terminating
                        //  timeUnit        -> the time unit for the keepAliveTime argument
                        //  workQueue       -> the queue to use for holding tasks before they are executed
                        threadExecutor = new ThreadPoolExecutor(getCorePoolSize(), getMaxPoolSize(), getKeepAliveTime(), TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                        // Starts one core thread now, so the first job does not wait for a thread
                        // to be created.
                        threadExecutor.prestartCoreThread();
                    }
                }
            }
            return threadExecutor;
        }
    }

    /*
     * Maximum number of users allowed to validate/load at one time.
     */
    private static Integer    maxUsersAllowed     = 150000;
    /**
     * Null, zero or a negative value turns off the row limit in validateUsers.
     */
    private static Integer    getMaxUsersAllowed() { return maxUsersAllowed; }

    /**
     * Applies to validations started after the call.
     */
    public static void setMaxUsersAllowed(Integer maxUsersAllowed)
    {
        UserLoader.maxUsersAllowed = maxUsersAllowed;
    }

    /**
     * Whitespace counts as set; only null and the empty string do not.
     */
    private static boolean isFieldSet(String fieldValue)
    {
        return fieldValue != null && fieldValue.length() > 0;
    }

    /**
     * Builds one row result: ERROR if any check failed, otherwise WARNING if any note was added,
     * otherwise OK, with every message kept in errMsgs. It may write a default password or email
     * into both ui and the result; the id sets and allRoles are only read.
     */
    private static ValidatedUserInfo validateUserInfo(
        UserInfo ui, Tenant t, Set<String> existingUserIds,
        Set<String> allNewUserIds, Set<String> allRoles, Set<String> addedUsers, String defaultPassword, String defaultEmail)
    {
        // The copy is made before defaults are applied, which is why the defaults below go into
        // both ui and vui.
        ValidatedUserInfo vui = new ValidatedUserInfo(ui);
        vui.status            = ValidatedUserInfo.UiStatus.OK;

        boolean error   = false;
        boolean warning = false;

        // Case-insensitive, so "delete" also marks a delete; any other value, including none,
        // means insert or update.
        boolean isDelete   = "DELETE".equalsIgnoreCase(ui.transaction);
        boolean userExists = existingUserIds.contains(ui.userId);

        // A blank tenant takes the current one; any other tenant id is an error.
        if (!isFieldSet(ui.tenant))
        {
            vui.tenant = t.getId();
        }
        else if (!ui.tenant.equals(t.getId()))
        {
            vui.errMsgs.add("tenant invalid, must be current tenant.");
            error = true;
        }

        // Validate userId is entered and is 75 chars or less
        if (!isFieldSet(ui.userId))
        {
            vui.errMsgs.add("userId is required.");
            error = true;
        }
        else
        {
            // A duplicate id is only a warning, so both rows can reach the load.
            if (addedUsers.contains(ui.userId))
            {
                vui.errMsgs.add("Duplicate userId.  UserId already seen in this set to be loaded.");
                warning = true;
            }
            // One letter or underscore, then up to 74 letters, digits, apostrophes, underscores,
            // @, dots or hyphens: "j.doe@site" passes, "1abc" fails on its first character, and a
            // 76-character id fails on length.
            if (!ui.userId.matches("[a-zA-Z_][a-zA-Z0-9'_@\\.-]{0,74}")) // allow 75 chars
            {
                vui.errMsgs.add("userId format not permitted (must start with a letter or _, max 75 chars).");
                error = true;
            }

            // Only a warning; loadUsers skips such rows.
            if (isDelete && !userExists)
            {
                warning = true;
                vui.errMsgs.add("Attempting to delete non-existing userId.  It will be ignored.");
            }
        }

        // Validate first name is 100 chars or less
        if (ui.firstName != null && ui.firstName.length() > 100)
        {
            vui.errMsgs.add("firstName too long (>100 chars).");
            error = true;
        }

        // Validate last name is 100 chars or less
        if (ui.lastName != null && ui.lastName.length() > 100)
        {
            vui.errMsgs.add("lastName too long (>100 chars).");
            error = true;
        }

        // Validate password is present and is 100 chars or less
        if (!isDelete)
        {
            // only new users require a password
            if (!userExists && (ui.password == null || ui.password.length() == 0))
            {
                // Only a new user with no password gets the default; an existing user with an
                // empty password keeps the stored one.
                if (defaultPassword != null && defaultPassword.length() > 0)
                {
                    ui.password = defaultPassword;
                    vui.password = defaultPassword;
                }
                else {
                    vui.errMsgs.add("password is required.");
                    error = true;
                }
            }
            else if (ui.password != null && ui.password.length() > 100)
            {
                vui.errMsgs.add("password too long (>100 chars).");
                error = true;
            }
        }

        // Validate email is present, valid and is 100 chars or less.
        if (!isDelete)
        {
            // Every non-delete row needs an email, existing users included; the default fills only
            // an empty or missing one.
            if (ui.email == null || ui.email.length() == 0)
            {
                if (defaultEmail != null && defaultEmail.length() > 0)
                {
                    ui.email = defaultEmail;
                    vui.email = defaultEmail;
                }
                else
                {
                    vui.errMsgs.add("email is required.");
                    error = true;
                }
            }
            else if (ui.email.length() > 100)
            {
                vui.errMsgs.add("email too long (>100 chars).");
                error = true;
            }
            else if (!EmailValidator.getInstance(true).isValid(ui.email))
            {
                // getInstance(true) also accepts addresses on local domains.
                error = true;
                vui.errMsgs.add("email is invalid.");
            }
        }

        // If reportsTo specified then make sure it exists
        if (isFieldSet(ui.reportsTo))
        {
            // The manager may be an existing user or any id parsed from this file, even on a later
            // row.
            if (  !existingUserIds.contains(ui.reportsTo) &&
                  !allNewUserIds.contains(ui.reportsTo))
            {
                vui.errMsgs.add("reportsTo user does not exist.");
                error = true;
            }
        }

        boolean hasRoles = false;
        // If roles specified then make sure they exist otherwise report
        if (ui.roles != null)
        {
            for (String role : ui.roles)
            {
                if (role != null && role.length() > 0)
                {
                    hasRoles = true;
                    // Only unknown roles on non-delete rows are checked; a well-formed unknown
                    // role is created during the load, so it only warns.
                    if (!allRoles.contains(role) && !isDelete)
                    {
                        // A letter or underscore, then up to 99 letters, digits, underscores or
                        // hyphens: "Team-A" passes, while "team.a" is an error.
                        if (!role.matches("[a-zA-Z_][a-zA-Z0-9_-]{0,99}"))
                        {
                            vui.errMsgs.add("role ["+role+"] - format not permitted (must start with a letter or _, max 100 chars from the set: a-zA-Z0-9_- ).");
                            error = true;
                        }
                        else
                        {
                            vui.errMsgs.add("role ["+role+"] does not exist and will be created.");
                            warning = true;
                        }
                    }
                }
            }
        }

        // A delete row with other data is still handled as a delete; the extra fields only raise a
        // warning.
        if (isDelete && (
            isFieldSet(ui.firstName) ||
            isFieldSet(ui.lastName)  ||
            isFieldSet(ui.password)  ||
            isFieldSet(ui.email)     ||
            isFieldSet(ui.reportsTo) ||
            hasRoles))
        {
            warning = true;
            vui.errMsgs.add("Fields other than userId and tenant will be ignored for delete operation.");
        }

        // ERROR outranks WARNING; with neither, the OK set at the start stands.
        if (error)
            vui.status = ValidatedUserInfo.UiStatus.ERROR;
        else if (warning)
            vui.status = ValidatedUserInfo.UiStatus.WARNING;

        return vui;
    }

    /**
     * Results of the load/validation operations.
     */
    public static class OperationResults
    {
        private boolean                 error;
        private String                  statusMsg;
        /**
         * Validation and loading share these row objects, and loading rewrites their status and
         * messages in place.
         */
        private List<ValidatedUserInfo> validatedUserResults;

        public OperationResults(boolean error, String statusMsg, List<ValidatedUserInfo> validatedUserResults)
        {
            this.error                 = error;
            this.statusMsg             = statusMsg;
            this.validatedUserResults  = validatedUserResults;
        }

        public boolean isError()
        {
            return error;
        }

        public String getStatusMsg()
        {
            return statusMsg;
        }

        /**
         * Package-private, so only code in this package can change the outcome after construction.
         */
        void setError(boolean error)
        {
            this.error = error;
        }

        void setStatusMsg(String statusMsg)
        {
            this.statusMsg = statusMsg;
        }

        List<ValidatedUserInfo> getValidatedUserResults()
        {
            return validatedUserResults;
        }

        /**
         * One header line, then one line per row, each ending in a newline, with columns in
         * getColumnNames order.
         */
        public String getValidatedUserResultsAsCsv()
        {
            StringBuilder csvData = new StringBuilder();
            ValidatedUserInfo.addHeaderToCsvData(csvData);
            for (ValidatedUserInfo vui : validatedUserResults)
            {
                vui.addToCsvData(csvData);
            }
            return csvData.toString();
        }

        /**
         * The users array holds each row's toJson in list order.
         */
        public JSONObject toJson() throws JSONException
        {
            JSONObject jObj = new JSONObject();
            jObj.put("error",      error);
            jObj.put("statusMsg",  statusMsg);
            JSONArray jArr    = new JSONArray();

            for (ValidatedUserInfo vui : validatedUserResults)
            {
                jArr.put(vui.toJson());
            }

            jObj.put("users", jArr);
            return jObj;
        }
    }

    /**
     * A row result made of the parsed UserInfo fields plus a status and messages; CSV and JSON
     * output read its public fields by name through reflection.
     */
    public static class ValidatedUserInfo extends UserInfo
    {
        private enum UiStatus {ERROR, WARNING, OK}
        public  UiStatus status;

        /**
         * Private, so only validateUserInfo creates these, one per parsed row.
         */
        private ValidatedUserInfo(UserInfo ui)
        {
            super(ui.tenant, ui.userId, ui.firstName, ui.lastName, ui.password,
                  ui.email, ui.name, ui.activationId, ui.optId, ui.enabled,
                  ui.maxAttachmentSize, ui.taskNotification,
                  ui.loginCount, ui.lastLoginDate, ui.signupDate, ui.reportsTo,
                  ui.roles, ui.transaction);
        }

        void setStatus(UiStatus status)
        {
            this.status = status;
        }

        /**
         * Holds warnings and errors alike; the status shows which kind the row has.
         */
        public List<String> errMsgs = new ArrayList<>();

        /**
         * Replaces every earlier message with this one.
         */
        void setErrMsg(String errMsg)
        {
            this.errMsgs.clear();
            this.errMsgs.add(errMsg);
        }

        void clearErrMsgs() { this.errMsgs.clear(); }

        void addErrMsg(String errMsg)
        {
            this.errMsgs.add(errMsg);
        }

        /**
         * Names of the public fields written to the CSV and JSON results.
         * @return
         */
        public static String[] getColumnNames()
        {
            // password and roles are not listed, so neither output contains the password and roles
            // reach only the JSON, which adds them separately.
            return new String[]{"userId", "status", "errMsgs", "tenant", "firstName", "lastName", "email", "enabled", "reportsTo", "transaction"};
        }

        /**
         * Joins the column names with commas and ends the line.
         */
        public static void addHeaderToCsvData(StringBuilder csvData)
        {
            StringBuilder sb = new StringBuilder();
            for (String name : getColumnNames())
            {
                if (sb.length() > 0) sb.append(",");
                sb.append(name);
            }
            csvData.append(sb).append("\n");
        }

        /**
         * Strings have commas escaped with a backslash, so "Smith, Jr." becomes "Smith\, Jr.";
         * arrays and lists are joined with "|", so messages ["a","b"] become "a|b"; null leaves an
         * empty cell; other values use toString, so the status prints as OK, WARNING or ERROR.
         */
        public void addToCsvData(StringBuilder csvData)
        {
            StringBuilder sb = new StringBuilder();
            Class c          = this.getClass();

            for (String name : getColumnNames())
            {
                try
                {
                    // getField finds public fields declared here or inherited; a failed lookup or
                    // read is swallowed and that column is left out.
                    Object value = c.getField(name).get(this);

                    if (sb.length() > 0) sb.append(",");
                    if (value instanceof String)
                    {
                        value = ((String)value).replace(",","\\,");  // Delimiter escape.
                        sb.append((String) value);
                    }
                    else if (value instanceof String[])
                    {
                        StringBuilder list = new StringBuilder();
                        for (  String v : (String[]) value)
                        {
                            if (list.length() > 0) list.append("|");
                            list.append(v);
                        }
                        sb.append(list);
                    }
                    else if (value instanceof List)
                    {
                        StringBuilder list = new StringBuilder();
                        for (Object v : (List)value)
                        {
                            if (list.length() > 0) list.append("|");
                            list.append(v.toString());
                        }
                        sb.append(list);
                    }
                    else if (value != null)
                    {
                        sb.append(value.toString());
                    }
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }
            csvData.append(sb).append("\n");
        }

        /**
         * putOpt leaves out columns whose value is null. The errMsgs value read by reflection is
         * then replaced with an explicit array, and roles is always present, as an empty array
         * when the row has none.
         */
        public JSONObject toJson() throws JSONException
        {
            JSONObject jObj = new JSONObject();

            String[] names = getColumnNames();
            Class c        = this.getClass();

            for (int i=0;i<names.length;i++)
            {
                String name  = names[i];
                try
                {
                    Object value = c.getField(name).get(this);

                    jObj.putOpt(name, value);
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }

            JSONArray jArr = new JSONArray();
            if (this.roles != null)
            {
                for (String role : this.roles)
                {
                    jArr.put(role);
                }
            }

            jObj.put("roles", jArr);

            jArr = new JSONArray();

            for (String msg : this.errMsgs)
            {
                jArr.put(msg);
            }

            jObj.put("errMsgs", jArr);

            return jObj;
        }
    }

}

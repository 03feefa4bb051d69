package com.obvefen.billing.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A row of the users table. transaction and roles are used by user imports (CSV).
 */
public class UserInfo {
    public int id;
    public String tenant;
    public String userId;
    public String name;
    public String password;
    public String email;
    public String firstName;
    public String lastName;
    public Date signupDate;
    public String activationId;
    public boolean enabled = true;
    public int maxAttachmentSize = -1;
    public String taskNotification;
    public String reportsTo;
    public String optId;
    public int loginCount;
    public Date lastLoginDate;
    public String transaction;
    public List<String> roles;

    /**
     * A user from a CSV line whose columns are named by the headings line (userid, password,
     * email, firstname, lastname, roles (separated by ';'), enabled, reportsto, tasknotification,
     * maxattachmentsize, transaction). Unknown columns are ignored.
     */
    public static UserInfo fromCsvLine(String headings, String line) {
        String[] h = headings.split(",", -1);
        String[] v = line.split(",", -1);
        UserInfo ui = new UserInfo();
        for (int i = 0; i < h.length && i < v.length; i++) {
            String key = h[i].trim().toLowerCase();
            String val = v[i].trim();
            if (val.length() == 0)
                continue;
            switch (key) {
            case "userid": ui.userId = val; break;
            case "password": ui.password = val; break;
            case "email": ui.email = val; break;
            case "firstname": ui.firstName = val; break;
            case "lastname": ui.lastName = val; break;
            case "roles": ui.roles = new ArrayList<String>(Arrays.asList(val.split(";"))); break;
            case "enabled": ui.enabled = Boolean.parseBoolean(val); break;
            case "reportsto": ui.reportsTo = val; break;
            case "tasknotification": ui.taskNotification = val; break;
            case "maxattachmentsize": ui.maxAttachmentSize = Integer.parseInt(val); break;
            case "transaction": ui.transaction = val; break;
            default: break;
            }
        }
        return ui;
    }

    public String toString() {
        return "UserInfo[" + tenant + "/" + userId + ", " + firstName + " " + lastName + ", " + email
            + ", enabled=" + enabled + "]";
    }
}

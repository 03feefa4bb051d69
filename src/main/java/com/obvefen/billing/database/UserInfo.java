package com.obvefen.billing.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A row of the users table. transaction and roles are used by user imports (CSV). enabled is null
 * when not given (a CSV line without it): a new user is then enabled and an updated one keeps its
 * state.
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
    public Boolean enabled;
    public int maxAttachmentSize = -1;
    public String taskNotification;
    public String reportsTo;
    public String optId;
    public int loginCount;
    public Date lastLoginDate;
    public String transaction;
    public List<String> roles;

    public UserInfo() {
    }

    /** A copy of the given values (the roles list is copied). */
    public UserInfo(String tenant, String userId, String firstName, String lastName, String password, String email,
                    String name, String activationId, String optId, Boolean enabled, int maxAttachmentSize,
                    String taskNotification, int loginCount, Date lastLoginDate, Date signupDate, String reportsTo,
                    List<String> roles, String transaction) {
        this.tenant = tenant;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.email = email;
        this.name = name;
        this.activationId = activationId;
        this.optId = optId;
        this.enabled = enabled;
        this.maxAttachmentSize = maxAttachmentSize;
        this.taskNotification = taskNotification;
        this.loginCount = loginCount;
        this.lastLoginDate = lastLoginDate;
        this.signupDate = signupDate;
        this.reportsTo = reportsTo;
        this.roles = roles != null ? new ArrayList<String>(roles) : null;
        this.transaction = transaction;
    }

    /**
     * A user from a CSV line whose columns are named by the headings line (userid, password,
     * email, firstname, lastname, roles, enabled, reportsto, tasknotification, maxattachmentsize,
     * transaction; any case). Roles are separated by '|' (as the users export writes them) or ';'.
     * "\," is a comma inside a value (as the validation results write it). Unknown columns and
     * empty values are ignored.
     */
    public static UserInfo fromCsvLine(String headings, String line) {
        List<String> h = splitCsv(headings);
        List<String> v = splitCsv(line);
        UserInfo ui = new UserInfo();
        for (int i = 0; i < h.size() && i < v.size(); i++) {
            String key = h.get(i).trim().toLowerCase();
            String val = v.get(i).trim();
            if (val.length() == 0)
                continue;
            switch (key) {
            case "userid": ui.userId = val; break;
            case "tenant": ui.tenant = val; break;
            case "password": ui.password = val; break;
            case "email": ui.email = val; break;
            case "firstname": ui.firstName = val; break;
            case "lastname": ui.lastName = val; break;
            case "roles":
                ui.roles = new ArrayList<String>();
                for (String r : val.split("[|;]")) {
                    if (r.trim().length() > 0)
                        ui.roles.add(r.trim());
                }
                break;
            case "enabled": ui.enabled = Boolean.valueOf(val); break;
            case "reportsto": ui.reportsTo = val; break;
            case "tasknotification": ui.taskNotification = val; break;
            case "maxattachmentsize": ui.maxAttachmentSize = Integer.parseInt(val); break;
            case "transaction": ui.transaction = val; break;
            default: break;
            }
        }
        return ui;
    }

    private static List<String> splitCsv(String line) {
        List<String> l = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == ',') {
                sb.append(',');
                i++;
            } else if (c == ',') {
                l.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        l.add(sb.toString());
        return l;
    }

    public String toString() {
        return "UserInfo[" + tenant + "/" + userId + ", " + firstName + " " + lastName + ", " + email
            + ", enabled=" + enabled + "]";
    }
}

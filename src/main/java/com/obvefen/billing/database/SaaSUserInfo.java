package com.obvefen.billing.database;

import java.util.Date;

/**
 * A row of the licenses table: the plan and limits of a hosted (SaaS) tenant or user. Dates are
 * kept as "yyyy-MM-dd" texts.
 */
public class SaaSUserInfo {
    public String tenantId;
    public String userId;
    public String email;
    public String plan;
    public String edition;
    public String startDate;
    public String endDate;
    public String billingData;
    public String wizards;
    public int maxUsers;
    public int maxNamedUsers;
    public int maxForms;
    public int maxSubmissions;
    public boolean trial;
    /** The licence is treated as not expired for now (e.g. while a payment is processed). */
    public boolean tempUnexpired;

    public String getTenantId() { return tenantId; }
    public String getPlan() { return plan; }
    public String getBillingData() { return billingData; }
    public int getMaxUsers() { return maxUsers; }
    public Date getStartDateAsDate() { return DBUtil.dbDate2JavaDate(startDate); }
    public Date getEndDateAsDate() { return DBUtil.dbDate2JavaDate(endDate); }
}

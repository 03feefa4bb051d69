package com.obvefen.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published by FormSubmissionService when the submissions of form/flow types are deleted. A null
 * id widens the scope: no formTypeId means all types of the application, no appId all
 * applications of the user, no userId all users of the tenant, no tenantId all tenants.
 */
public class SubmissionTypeEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public enum Operation {
        DELETE
    }

    private final String tenantId;
    private final String userId;
    private final String appId;
    private final String formTypeId;
    private final Operation operation;

    public SubmissionTypeEvent(String tenantId, String userId, String appId, String formTypeId, Operation operation) {
        super(operation);
        this.tenantId = tenantId;
        this.userId = userId;
        this.appId = appId;
        this.formTypeId = formTypeId;
        this.operation = operation;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormTypeId() {
        return formTypeId;
    }

    public Operation getOperation() {
        return operation;
    }
}

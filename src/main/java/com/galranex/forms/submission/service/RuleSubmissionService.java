/*
 * Answers two lookups for the rule observer callback: the form types a subject may submit and the
 * activities a submission can be rejected back to. Form type lookups go through the injected
 * FlowSubmissionService, which must be set before use. Reject-to lookups go through TaskResource.
 */
package com.galranex.forms.submission.service;

import com.obvefen.security.Subject;
import com.obvefen.security.TaskResource;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.util.RuleObserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.transaction.annotation.Transactional;

public class RuleSubmissionService implements RuleObserver.RuleSubmissionServiceCallback {

    private FlowSubmissionService flowSubmissionService;

    public void setFlowSubmissionService(FlowSubmissionService flowSubmissionService) {
        this.flowSubmissionService = flowSubmissionService;
    }

    /**
     * A subject with the tenant admin role is queried with a null subject id and no secured
     * resources. Any other subject is first resolved to the secured resources on which it holds
     * MODIFY_TASK.
     */
    public List<FormSubmissionType> getSubmitterFormTypes(String tenantId, Subject subject) {
        List<Operation> ops = new ArrayList<Operation>(1);
        ops.add(Operation.MODIFY_TASK);
        List<SecuredResource> securedResources = null;
        String subjectId = subject.getId();
        if (subject.hasRole("obvefen.TenantAdmin")) {
            subjectId = null;
        } else {
            securedResources = flowSubmissionService.findSecuredResources(tenantId, subject, ops, null);
        }
        return flowSubmissionService.getSubmitterFormTypes(tenantId, subjectId, securedResources);
    }

    /**
     * Runs in a read-only Spring transaction when called through a Spring proxy.
     */
    @Transactional(readOnly = true)
    public JSONObject findRejectToActivities(String locale, String submissionId) throws JSONException {
        return TaskResource.findRejectToActivities(locale, submissionId);
    }
}

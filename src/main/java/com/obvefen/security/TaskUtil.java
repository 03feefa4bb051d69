package com.obvefen.security;

import com.galranex.forms.submission.instance.FormSubmission;

/**
 * Rules for tasks (flow activities waiting in a user's task list).
 */
public class TaskUtil {

    /**
     * A task may be changed by the user it is assigned to, or, while nobody has locked it, by
     * any authenticated user of its tenant.
     */
    public static boolean isModifiable(Subject subject, FormSubmission fs) {
        if (subject == null || fs == null || !subject.isAuthenticated())
            return false;
        if (subject.getTenantId() != null && fs.getTenantId() != null
                && !subject.getTenantId().equals(fs.getTenantId()))
            return false;
        String lock = fs.getLockUserIdentifier();
        if (lock != null && lock.length() > 0)
            return subject.isIdEquivalent(lock);
        String owner = fs.getUserIdentifier();
        return owner == null || owner.length() == 0 || subject.isIdEquivalent(owner);
    }
}

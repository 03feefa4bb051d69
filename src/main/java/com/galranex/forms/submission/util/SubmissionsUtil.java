/*
 * Decides whether a subject may reach or change a form submission, and wraps a few helpers for
 * locking, dates and deletion. verifyNotLocked and verifyAccessDuringInitialization first reject
 * unknown subjects with the translated message 206705, then both defer to hasLockAccess.
 * hasLockAccess admits an unlocked submission, the lock holder, or a tenant admin of the
 * submission's tenant. verifyPermissions applies a longer chain in a fixed order: the global
 * verify switch, the email wait-notify activity shortcut, the tenant match, admin rights, and then
 * rules chosen by the submission state. The verify flag is static, so setVerify changes the
 * outcome for every caller in the JVM.
 */
package com.galranex.forms.submission.util;

import com.obvefen.flows.service.FlowService;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.ControlSignResource;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmissionsUtil {
    public final static Logger LOGGER = LoggerFactory
            .getLogger("com.obvefen.forms.submission.util.SubmissionsUtil");

    /**
     * Never returns false for an unknown subject, because null, anonymous and unauthenticated
     * subjects all throw; false only means another user holds the lock and the subject is not a
     * tenant admin.
     */
    public static boolean verifyNotLocked(String locale, FormSubmission fs, Subject subject) {
        if (isUnknown(subject)) {
            throw new IllegalSubmissionAccessException(
                    ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206705)),
                    206705);
        }
        return hasLockAccess(fs, subject);
    }

    /*
     * Return true if the fs is not locked or if the subject has access to the
     * locked submission. Returns false otherwise.
     */
    private static boolean hasLockAccess(FormSubmission fs, Subject subject) {
        // A null lock date alone decides "unlocked", whatever the stored lock user identifier
        // holds.
        if (fs.getLockDate() == null) {
            return true; // not locked
        }
        // A null subject only gets here from verifyAccessDuringInitialization on an unassigned
        // submission; it can open the submission only while it is unlocked.
        if (subject == null) {
            return false;
        }
        if (subject.isIdEquivalent(fs.getLockUserIdentifier())) {
            /* the lock is held by this user */
            return true;
        }
        // Safe to call isAdminAccess here because the null subject was turned away just above.
        if (isAdminAccess(subject, fs)) {
            return true;
        }
        return false;
    }

    private static boolean isUnknown(Subject subject) {
        // Any one of three conditions makes a subject unknown: it is missing, it is flagged
        // anonymous, or it is not authenticated.
        return (subject == null || subject.isAnonymous() || !subject.isAuthenticated());
    }

    /*
     * For submissions that have a possible user or role assigned to them, check
     * that the current subject has access to the change.
     */
    public static boolean verifyAccessDuringInitialization(String locale, FormSubmission fs, Subject subject) {
        // An unknown subject may continue only when the submission has no user and no role
        // assigned, where an empty string or an empty list counts as unassigned. For example, an
        // anonymous subject with user "" and roles [] goes on to the lock check, but roles ["x"]
        // throws.
        if (isUnknown(subject)) {
            if (fs.getUserIdentifier() != null && fs.getUserIdentifier().length() > 0) {
                throw new UnknownUserAccessingAssignedTaskException(
                        ObvefenLocaleResolver.translate(locale,
                                ObvefenStrings.get(206705)),
                        206705);
            }
            if (fs.getRoleIdentifier() != null && fs.getRoleIdentifier().size() > 0) {
                throw new UnknownUserAccessingAssignedTaskException(
                        ObvefenLocaleResolver.translate(locale,
                                ObvefenStrings.get(206705)),
                        206705);
            }
        }

        return hasLockAccess(fs, subject);

    }

    /**
     * Static switch that is shared process-wide; while it is false, verifyPermissions grants
     * access to every caller.
     */
    private static boolean verify = true;

    /*
     * Will check to see if the given subject can access the submission.
     */
    public static boolean verifyPermissions(String locale, FormSubmission fs,
                                            Subject subject, FormSubmissionService service) {
        // The order matters: the switch is checked first, a null submission is allowed, and a null
        // subject is refused before any other check dereferences it.
        if (!isVerify()) { return true; }

        if (fs == null) { return true; }

        if (subject == null) { return false; /* not logged in */ }

        // When the flow activity behind the submission is an email wait-notify activity, access is
        // granted before the tenant and state rules are applied.
        if (fs instanceof FlowSubmission) {
            FlowSubmission submission = (FlowSubmission)fs;
            ActivityType activityType = FlowService.getActivityTypeForSubmission(submission);
            if (activityType instanceof EmailWaitNotifyActivityType) {
                return true;
            }
        }

        // authenticated subjects may not access submissions of another tenant
        if (subject.isAuthenticated() && fs.getTenantId() != null
                && !subject.getTenantId().equals(fs.getTenantId())) {
            // The tenant check applies only to authenticated subjects and only to submissions that
            // have a tenant; unauthenticated subjects skip it and go on to the state rules.
            LOGGER.warn("User: " + subject.getId() + " from tenant: " +
                    subject.getTenantId() + " is trying to access submission: "
                    + fs.getId() + " from tenant: " + fs.getTenantId() +
                    ". Permission was denied!");
            return false;
        }

        // Admin rights count only inside the subject's own tenant, and they override every state
        // rule below.
        if (isAdminAccess(subject, fs)) {
            return true;
        }

        // Any state not listed here hits default, breaks, and ends in false.
        switch (fs.getState().getValue()) {
        case FormSubmissionState.SAVED_VALUE:
            // In the saved state, an empty or missing user identifier means the submission is open
            // to its roles rather than to one person.
            if (fs.getUserIdentifier() == null
                    || fs.getUserIdentifier().length() == 0) { // Perhaps this is a role
                if (fs.getUserIdentifier() == null
                        || fs.getUserIdentifier().length() == 0) { // nobody assigned to this
                    // An authenticated subject needs at least one of the submission's roles, and a
                    // null role list refuses it; an unauthenticated subject falls through to break
                    // and gets false.
                    if (subject.isAuthenticated()) {
                        /* submission is unassigned (anyone one with assigned role can save) */
                        List<String> roles = fs.getRoleIdentifier();
                        if (roles == null) { return false; }
                        for (String role : roles) {
                            if (subject.hasRole(role)) { return true; }
                        }
                        return false;
                    }
                } else {
                    throw new IllegalSubmissionAccessException(
                            ObvefenLocaleResolver.translate(locale,
                                    ObvefenStrings.get(206710)),
                            206710);
                }
            } else {
                /* submission is assigned (only assignee can save) */
                if (subject.isAuthenticated()) {
                    // An assigned saved submission opens only to the subject whose id is
                    // equivalent to the assignee.
                    if (subject.isIdEquivalent(fs.getUserIdentifier())) { return true; }
                    return false;
                } else {
                    // An anonymous subject throws here, while one that is unauthenticated but not
                    // anonymous breaks and gets false.
                    if (subject.isAnonymous()) {
                        throw new IllegalStateException(
                                "Internal error: Anonymous "
                                        + "save is not allowed");
                    }
                }
            }
            break;
        case FormSubmissionState.SUBMITTED_VALUE:
            /*
             * The assignee, or a subject with edit permission on the
             * submission, can access it.
             */
            if (!subject.isAuthenticated()) {
                return false;
            }
            if (fs.getUserIdentifier() != null
                    && fs.getUserIdentifier().length() > 0) {
                if (subject.isIdEquivalent(fs.getUserIdentifier())) {
                    return true;
                }
            }

            /* check the permissions on the submission */
            List<String> ids = new ArrayList<String>();
            // The operations are looked up against both the raw submission id and its secured
            // resource id, so a permission granted under either form counts.
            ids.add(fs.getId());
            ids.add(SecuredUtil.makeResourceId(fs));
            Set<Operation> ops = service
                    .getOperationsForSubjectRolesAndResource(fs
                            .getTenantId(), subject.getId(),
                            subject.getRoles(), ids);

            FormSubmissionType formType = fs.getFormType();
            // The owner of the form type, resolved within the submission's tenant, is passed with
            // the operations so that hasPermission can decide whether SUBMISSION_EDIT is granted.
            User user = ApplicationContainer.getUsers().getUser(UserUtil.getTenant(fs.getTenantId()), formType.getOwnerId());
            if (SecuredUtil.hasPermission(subject, user,
                    ops, Operation.SUBMISSION_EDIT)) { return true; }
            break;
        case FormSubmissionState.PENDING_VALUE:
            /*
             * Only the assignee or a subject holding one of the assigned
             * roles can access the submission.
             */
            if (!subject.isAuthenticated()) {
                return false;
            }
            if (fs.getUserIdentifier() != null
                    && fs.getUserIdentifier().length() > 0) {
                if (subject.isIdEquivalent(fs.getUserIdentifier())) {
                    return true;
                }
            }
            // A null role list is treated as empty, so a pending submission without an assignee
            // match then ends in false.
            for (Object role : fs.getRoleIdentifier() != null ? fs.getRoleIdentifier() : new ArrayList<String>()) {
                if (subject.hasRole((String)role)) { return true; }
            }
            break;
        // Any non-null subject gets through here, including an unauthenticated one, since the
        // tenant check above skipped it.
        case FormSubmissionState.WAITING_VALUE:
            /* these submissions can be accessed by anyone */
            return true;
        default:
            break;
        }
        return false;
    }

    public static boolean isVerify() {
        return verify;
    }

    public static void setVerify(boolean verify) {
        SubmissionsUtil.verify = verify;
    }

    /**
     * Records the current time, the subject id and its full name as the lock. A null submission is
     * ignored, but a non-null one needs a non-null subject.
     */
    public static void lockSubmission(FormSubmission fs, FormSubmissionService service, Subject subject) {
        if (fs != null) {
            service.lockSubmission(fs, new Date(), subject.getId(), subject.getFullName());
        }
    }

    /**
     * Does nothing for a null submission; otherwise the service clears the lock.
     */
    public static void unlockSubmission(FormSubmission fs, FormSubmissionService service) {
        if (fs != null) {
            service.unlockSubmission(fs);
        }
    }

    /**
     * The subject must have a non-null tenant id, because equals is called on it; a submission
     * with a null tenant never grants admin access.
     */
    public static boolean isAdminAccess(Subject subject, FormSubmission fs) {
        /* tenant admins can do anything in this tenant */
        if (subject.hasRole("obvefen.TenantAdmin")
                && subject.getTenantId().equals(fs.getTenantId())) { return true; }
        return false;
    }

    /**
     * Returns milliseconds since the epoch; the sign date must be set.
     */
    public static long getTime(SignatureSubmission ss) {
        return ss.getSignDate().getTime();
    }

    /**
     * Null in gives null out; otherwise the date is formatted with the shared signDF format.
     */
    public static String formatDate(Date signDate) {
        if (signDate == null) {
            return null;
        }
        return ControlSignResource.signDF.format(signDate);
    }

    /**
     * A submission counts as deleted only when it exists and carries a non-null deletion value.
     */
    public static boolean isDeleted(FormSubmission fs) {
        return fs != null && fs.getDeleted() != null;
    }
}

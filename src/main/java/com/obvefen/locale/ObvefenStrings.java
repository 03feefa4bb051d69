/*
 * Maps integer status and error codes to fixed English message texts. The codes are public int
 * constants, grouped loosely by area. A static initializer puts one message per code into a
 * HashMap, and get looks a code up and returns null for a code with no entry. The map is filled
 * once during class initialization and is not changed afterwards.
 */
package com.obvefen.locale;

import java.util.HashMap;
import java.util.Map;

public class ObvefenStrings {

    /**
     * SUCCESS is 0 and has its own message, so get(0) returns "Success" instead of null; no two
     * constants in this class hold the same value, so each put in the static block makes a
     * distinct key.
     */
    public static final int SUCCESS = 0;
    public static final int INVALID_TENANT_ERROR = 1;
    /**
     * 4132 sits between the codes 1 and 2; declaration order has no effect, since get looks codes
     * up by value alone.
     */
    public static final int LICENSE_EXPIRED_AND_TEMP_EXPIRED_ERROR = 4132;
    public static final int LOGINS_DISABLED_ERROR = 2;
    public static final int LOGIN_DISABLED_FOR_USER_ERROR = 3;
    /**
     * These are hex literals, so their values are 4, 8, 22, 50 and 100, not the decimal digits
     * shown; 0x16 is 16 + 6 = 22.
     */
    public static final int MAX_USER_LIMIT_ERROR = 0x4;
    public static final int INVALID_USER_PASSWORD_ERROR = 0x8;
    public static final int LICENSE_EXPIRED_ERROR = 0x16;
    public static final int ACTIVATION_REQUIRED_ERROR = 0x32;
    public static final int ACCOUNT_DISABLED_ERROR = 0x64;
    public static final int PERMISSION_DENIED_ERROR = 296;
    public static final int EXPIRATION_EXEMPT = 598;
    public static final int LOGIN_REQUIRED_TO_ACCESS_ACCT = 1298; // user needs
    // to login to
    // access his/her
    // account page
    public static final int LICENSE_NOT_MULTI_TENANT = 8264;
    /**
     * 16534 to 16537 run in sequence and the group resumes at 16640, ending with TENANT_EXPIRED at
     * 16645.
     */
    public static final int INVALID_AUTHENTICATION_TOKEN = 16534; // sso token
    // was not
    // valid
    public static final int SESSION_EXPIRED_FORM = 16535;
    /**
     * The form and flow variants of session expiry and concurrent modification get separate codes
     * and separate texts.
     */
    public static final int SESSION_EXPIRED_FLOW = 16536;
    public static final int CONCURRENT_MODIFICATION_FORM = 16537;
    public static final int CONCURRENT_MODIFICATION_FLOW = 16640;
    public static final int ANONYMOUS_SIGNUP_PROHIBITED = 16641;
    public static final int SSO_FORCE_AUTH = 16642;
    public static final int LOGIN_DISABLED_FOR_DEFAULT_TENANT = 16643;
    public static final int LOGIN_DISABLED_FOR_DEFAULT_TENANT_STANDALONE = 16644;
    public static final int TENANT_EXPIRED = 16645;

    // User Management
    public static final int MISSING_USER_NAME = 0x8192;
    /**
     * Also hex, like MISSING_USER_NAME above: 0x8192 is 33170, so these three are 33170, 33171 and
     * 33172, between the 16645 and 91012 groups.
     */
    public static final int ADMIN_PASSWORD_NO_RESET = 0x8193;
    public static final int PASSWORD_RESET_NOT_SUP_SEC_MGR = 0x8194;

    // Form Management
    public static final int ACCESS_DENIED_AUTH_REQUIRED = 91012;
    /**
     * Form codes run 91012 to 91017, then resume at 91024 and run to 91033.
     */
    public static final int ACCESS_DENIED_AUTH_ROLE_REQUIRED = 91013;
    public static final int FLOWS_DISABLED_NOT_DESIGNER_ERROR = 91014;
    public static final int FLOWS_DISABLED_NOT_DESIGNER = 91015;
    public static final int CONTAINER_LOGIN_NOT_ALLOWED_ERROR = 91016;
    public static final int USER_NOT_FOUND = 91017;
    /**
     * APP_NOT_FOUND jumps from 91017 to 91024, skipping 91018 to 91023.
     */
    public static final int APP_NOT_FOUND = 91024;
    public static final int FORM_NOT_FOUND = 91025;
    public static final int ACCESS_DENIED_NOT_PUBLIC = 91026;
    public static final int FORM_TYPE_NOT_FOUND = 91027;
    public static final int FLOW_TYPE_NOT_FOUND = 91028;
    public static final int FORM_OR_FLOW_TYPE_NOT_FOUND = 91029;
    public static final int APP_NON_EXISTENT = 91030;
    public static final int FORM_TYPE_HAS_ERROR = 91031;
    public static final int EMPTY_THUMBNAIL_FILE = 91032;
    public static final int BAD_THUMBNAIL_FILE = 91033;

    // Submission Management
    public static final int SUBMISSION_NOT_LATEST = 206696;
    /**
     * Submission codes run 206696 and 206697, then 206704 to 206713, then 206720 to 206722.
     */
    public static final int SUBMISSION_NOT_FOUND = 206697;
    public static final int INVALID_SUBMISSION_FLOW_EDITED = 206704;
    public static final int ACCESS_DENIED_SESSION_EXPIRED = 206705;
    public static final int PARENT_SESSION_EXPIRED = 206706;
    public static final int MULTIPLE_LOGINS_IN_TABS = 206707;
    public static final int MULTIPLE_EDITS_IN_TABS = 206708;
    public static final int LDAP_LOGIN_FAIL_ERROR = 206709;
    public static final int SAVED_NO_USER_IDENTIFIER = 206710;
    public static final int SUBMISSION_PARSE_ERROR = 206711;
    public static final int INVALID_SCHEMA_UPDATE = 206712;
    public static final int INVALID_SCHEMA_DELETE = 206713;
    public static final int TAB_CONTAINS_PAGE_BREAK_NO_MOVE = 206720;
    public static final int TAB_NO_SECOND_PAGE_BREAK = 206721;
    public static final int ACCESS_DENIED_MISSING_SECRET_KEY = 206722;

    /**
     * Hex again: 0x48000 is 294912 and 0x48009 is 294921, while the next literal, 0x48010, is
     * 294928, so 0x4800A to 0x4800F hold no code; the block ends at 0x48025, which is 294949.
     */
    public static final int ACTIVITY_NOT_FOUND = 0x48000;
    public static final int ANONYMOUS_RESET_FORBIDDEN = 0x48001;

    public static final int FLOW_NOT_FOUND = 0x48002;
    public static final int INVALID_FLOW_EDIT = 0x48003;

    /**
     * Document-type codes continue the same hex block at 0x48004 to 0x48006.
     */
    public static final int CANNOT_DELETE_DOCTYPE = 0x48004;
    public static final int TARGET_NAMESPACE_REQUIRED = 0x48005;
    public static final int DUPLICATE_NS_DOCTYPE = 0x48006;

    public static final int REJECT_ACTIVITY_NOT_FOUND = 0x48007;

    /**
     * Each task action pairs a success code with a failure code on the next value, such as 0x48008
     * and 0x48009.
     */
    public static final int TASK_SUCCESSFULLY_MODIFIED = 0x48008;
    public static final int TASK_MODIFICATION_FAILED = 0x48009;

    public static final int TASK_SUCCESSFULLY_ABORTED = 0x48010;
    public static final int TASK_ABORT_FAILED = 0x48011;

    public static final int TASK_SUCCESSFULLY_REJECTED = 0x48012;
    public static final int TASK_REJECT_FAILED = 0x48013;

    public static final int TASK_SUCCESSFULLY_APPROVED = 0x48014;
    public static final int TASK_APPROVE_FAILED = 0x48015;

    /**
     * Quick view and quick approval codes take 0x48016 to 0x48019, that is 294934 to 294937.
     */
    public static final int QUICK_VIEW_SAVE_TO_ROLE = 0x48016;
    public static final int QUICK_VIEW_SAVE_TO_USER = 0x48017;
    public static final int QUICK_APPROVE_INVALID_FORM = 0x48018;
    public static final int QUICK_APPROVE_FORM_EDITED = 0x48019;

    // flow precondition error
    public static final int PRECONDITION_EVAL_FAILED = 0x48020;

    // httpwaitnotify errors
    public static final int HTTP_WAIT_NOTIFY_BAD_URL = 0x48021;
    public static final int HTTP_WAIT_NOTIFY_BAD_STATUS = 0x48022;

    /**
     * Declared here among the wait-notify codes, its message is put near the end of the static
     * block; only the value links the two.
     */
    public static final int TASK_LIST_ACCESS_VIOLATION = 0x48023;

    public static final int EMAIL_WAIT_NOTIFY_BAD_ADDRESS = 0x48024;
    public static final int EMAIL_WAIT_NOTIFY_EMAIL_FAILED = 0x48025;

    /**
     * These decimal codes are all larger than 0x48025, so none collides with the hex block; the
     * largest, 551688224, is still below Integer.MAX_VALUE, 2147483647.
     */
    public static final int APPLICATION_ERROR_HEADER = 415030;
    public static final int INVALID_CREDENTIALS_ERROR = 1249394;
    public static final int TRY_AGAIN_DIFFERENT_USER = 2498884;
    public static final int INVALID_XML_PAYLOAD = 5390984;
    public static final int SYNTAX_ERROR_IN__DATA = 17073526;
    public static final int INVALID_DOCUMENT_URI = 34173266;
    public static final int UNKNOWN_ERROR = 68764420;
    public static final int SUBMISSION_LOCKED = 137922056;
    public static final int FORM_ACTION_FAILED = 275844112;
    public static final int CLEAR_CACHE_ERROR = 551688224;

    /**
     * 376926742 through 376926745 run in sequence; they are declared after CLEAR_CACHE_ERROR, but
     * their values fall between FORM_ACTION_FAILED and CLEAR_CACHE_ERROR.
     */
    public static final int FORM_SUBMITTED_MSG = 376926742;

    public static final int INFO_TITLE_MSG = 376926743;

    public static final int FORM_ACTION_NULL_URL = 376926744;

    public static final int TASK_DELETED = 376926745;

    /**
     * Filled only by the static block below and read only by get; class initialization completes
     * before get can run, so every entry is present when it is read.
     */
    private static final Map<Integer, String> messages = new HashMap<Integer, String>();

    static {
        // Each put autoboxes its int constant to an Integer key; a second put with an equal key
        // would replace the first message, and the distinct constant values mean no put replaces
        // another.
        messages.put(SUCCESS, "Success");
        messages.put(INVALID_TENANT_ERROR, "Invalid tenant. Username must include a valid tenantId, ex: userId@tenantId.");
        // TENANT_EXPIRED is put here, out of its declaration order; the order of puts does not
        // change any lookup.
        messages.put(TENANT_EXPIRED, "Tenant is expired (license expiration).  Please contact obvefen support to renew.");
        messages.put(LOGINS_DISABLED_ERROR, "Logins are currently disabled");
        messages.put(LOGIN_DISABLED_FOR_USER_ERROR, "Login is currently disabled");
        messages.put(MAX_USER_LIMIT_ERROR, "The max user limit has been reached");
        messages.put(INVALID_USER_PASSWORD_ERROR, "Invalid user name or password");
        messages.put(LICENSE_EXPIRED_ERROR, "Your license has expired");
        messages.put(ACTIVATION_REQUIRED_ERROR, "Activation is required. We have re-sent an email");
        messages.put(ACCOUNT_DISABLED_ERROR, "Your account is disabled");
        messages.put(PERMISSION_DENIED_ERROR, "Permission Denied");
        // Puts follow neither the declarations nor the numbers: 1298 comes here, before 4132 and
        // 8264.
        messages.put(LOGIN_REQUIRED_TO_ACCESS_ACCT, "Please login to access your account");
        messages.put(LICENSE_EXPIRED_AND_TEMP_EXPIRED_ERROR, "Your license has expired and your account has already been restored once");
        messages.put(LICENSE_NOT_MULTI_TENANT, "Not a multi-tenant [flows] license");
        messages.put(INVALID_AUTHENTICATION_TOKEN, "Invalid [SSO] authentication token");
        // Long texts span two source lines, but each is one string literal passed as one value.
        messages.put(SESSION_EXPIRED_FORM,
                "The requested form was not found. This can happen if your session expires or if you are editing the same form/flow in multiple sessions or if the form has been deleted.");
        messages.put(SESSION_EXPIRED_FLOW,
                "The requested flow was not found. This can happen if your session expires or if you are editing the same form/flow in multiple sessions or if the flow has been deleted.");
        messages.put(CONCURRENT_MODIFICATION_FORM,
                "This form has been updated by someone else while it was being edited. This can happen when two users are editing the same form at the same time.");
        messages.put(CONCURRENT_MODIFICATION_FLOW,
                "This flow has been updated by someone else while it was being edited. This can happen when two users are editing the same form at the same time.");
        messages.put(ANONYMOUS_SIGNUP_PROHIBITED, "Anonymous registration is not allowed for this tenant since it uses an incompatible security manager.");
        messages.put(SSO_FORCE_AUTH, "The operation is not permitted since Force Auth is set for this form/flow and you are logged in via SSO.");
        // The two default-tenant codes differ only in whether the text points to a link above.
        messages.put(LOGIN_DISABLED_FOR_DEFAULT_TENANT, "Login is not permitted in the default tenant. To manage your licenses, please click the link above.");
        messages.put(LOGIN_DISABLED_FOR_DEFAULT_TENANT_STANDALONE, "Login is not permitted in the default tenant.");

        // manage user/password
        messages.put(MISSING_USER_NAME, "You must enter a user name");
        // manage user/password
        messages.put(ADMIN_PASSWORD_NO_RESET, "The admin user password cannot be reset automatically. Please contact obvefen for help.");
        // Each of the three user-management codes gets a message, so get returns text for 33170 to
        // 33172.
        messages.put(PASSWORD_RESET_NOT_SUP_SEC_MGR, "Password reset is not supported in the tenant.");

        // Form-management entries follow, one for each declared code from 91012 to 91033.
        messages.put(ACCESS_DENIED_AUTH_REQUIRED, "Access Denied. Authentication required.");
        messages.put(ACCESS_DENIED_AUTH_ROLE_REQUIRED,
                "Access Denied. Either you are not authenticated or you do not have the proper permissions/role.");
        messages.put(FLOWS_DISABLED_NOT_DESIGNER_ERROR, "Flows are disabled. Only designer users can login.");
        // FLOWS_DISABLED_NOT_DESIGNER and its _ERROR variant carry different texts, one about
        // login and one about which features are available.
        messages.put(FLOWS_DISABLED_NOT_DESIGNER, "Flows are not enabled for this tenant or server. Workflows, Tasks, Save-Load and Digital Signatures are not available.");
        messages.put(CONTAINER_LOGIN_NOT_ALLOWED_ERROR,
                "This tenant uses the Container Security Manager and Single Sign On. You must login through the container.");
        messages.put(USER_NOT_FOUND, "Error. User was not found.");
        messages.put(APP_NOT_FOUND, "Error. Application was not found.");
        messages.put(FORM_NOT_FOUND, "Error. Form was not found.");
        messages.put(ACCESS_DENIED_NOT_PUBLIC, "Access Denied. Authentication required. Are you trying to access a private form or flow?");
        // The three type-not-found texts share one sentence pattern and differ mainly in the item
        // they name.
        messages.put(FORM_TYPE_NOT_FOUND,
                "Error. The requested form was not found. If this is a linked application, the original form may have been deleted. You should refresh the page.");
        messages.put(FLOW_TYPE_NOT_FOUND,
                "Error. The requested flow was not found. If this is a linked application, the original flow may have been deleted. You should refresh the page.");
        messages.put(FORM_OR_FLOW_TYPE_NOT_FOUND,
                "Error. The requested form/flow was not found. If this is a linked application, the original flow may have been deleted. You should refresh the page.");
        messages.put(APP_NON_EXISTENT,
                "Error. The application links to a nonexistent application. You should delete the linked application and re-create the link.");
        messages.put(FORM_TYPE_HAS_ERROR, "This form is invalid and cannot be displayed. Please contact the form designer to correct the error.");
        messages.put(EMPTY_THUMBNAIL_FILE, "Error saving thumbnail. Uploaded file is empty.");
        // The text stops at "Got exception: ", so on its own it reads as the start of a sentence
        // that needs a detail after it.
        messages.put(BAD_THUMBNAIL_FILE, "Error saving thumbnail. Got exception: ");

        // submission messages
        messages.put(SUBMISSION_NOT_LATEST, "Access Denied. This submission has already been processed.");
        messages.put(SUBMISSION_NOT_FOUND, "Error. Submission not found.");
        messages.put(INVALID_SUBMISSION_FLOW_EDITED, "Error. Submission is not valid. An incompatible change was made to the form/flow.");
        messages.put(ACCESS_DENIED_SESSION_EXPIRED,
                "Access Denied. You may not be authenticated, or you do not have the proper permissions or your session may have expired or you may have disabled third party cookies. Please enable cookies and try to refresh the page.");
        messages.put(PARENT_SESSION_EXPIRED, "Parent session not found (may have expired). Please try to refresh the page.");
        // Ends with "Logged in as: ", leaving room for a name after it.
        messages.put(MULTIPLE_LOGINS_IN_TABS,
                "Invalid Subject: You appear to be logged in to obvefen (in another Tab of the same browser) as another user. Please logout first and then refresh this page. Logged in as: ");
        messages.put(MULTIPLE_EDITS_IN_TABS,
                "The action could not be completed. This can happen if your session expires or if you are editing the same form/flow in multiple sessions.");
        messages.put(LDAP_LOGIN_FAIL_ERROR, "Login Failed. Please check your LDAP configuration.");
        messages.put(SAVED_NO_USER_IDENTIFIER, "Internal error. Saved Submissions require a user identifier.");
        messages.put(SUBMISSION_PARSE_ERROR, "Internal error. Could not parse submission.");
        messages.put(INVALID_SCHEMA_UPDATE, "Error: Update failed. The uploaded schema is not a valid replacement.");
        messages.put(INVALID_SCHEMA_DELETE,
                "Error: The XML schema could not be deleted since the following items in your application depend on it. You must first remove all dependent forms and flows.");
        messages.put(TAB_CONTAINS_PAGE_BREAK_NO_MOVE,
                "The Tab group cannot be moved to the desired location since it contains a page break. Please remove the page break and try again.");
        messages.put(TAB_NO_SECOND_PAGE_BREAK, "You cannot add more than one page break in a Tab.");
        messages.put(ACCESS_DENIED_MISSING_SECRET_KEY, "Access Denied. could not validate the Request. This may be an attack.");

        // Entries for the 0x48000 block follow in declaration order, except
        // TASK_LIST_ACCESS_VIOLATION, which is put further down.
        messages.put(ACTIVITY_NOT_FOUND, "Error. Activity not found.");
        messages.put(ANONYMOUS_RESET_FORBIDDEN, "Error. Reset failed. The likely cause is that the previous activity was performed by an anonymous user.");

        messages.put(FLOW_NOT_FOUND, "Error. Flow was not found. This is probably an internal error.");
        messages.put(INVALID_FLOW_EDIT, "An Exception has occurred. The most likely cause is that the flow has been edited.");

        messages.put(CANNOT_DELETE_DOCTYPE, "Cannot delete data source since there are controls on the form bound to it.");
        messages.put(TARGET_NAMESPACE_REQUIRED, "Cannot add an element without a target namespace.");
        messages.put(DUPLICATE_NS_DOCTYPE, "Cannot add element. The form already contains an element with the same target namespace.");

        messages.put(REJECT_ACTIVITY_NOT_FOUND, "Error. Cannot reject this task. It is at the first step in the workflow.");

        // Success and failure texts for each task action are put as adjacent pairs, matching their
        // adjacent codes.
        messages.put(TASK_SUCCESSFULLY_MODIFIED, "Task successfully modified.");
        messages.put(TASK_MODIFICATION_FAILED, "Task could not be modified. It may be locked by another user.");

        messages.put(TASK_SUCCESSFULLY_ABORTED, "Task successfully aborted.");
        messages.put(TASK_ABORT_FAILED, "Task could not be aborted. It may be locked by another user.");

        messages.put(TASK_SUCCESSFULLY_REJECTED, "Task successfully rejected.");
        messages.put(TASK_REJECT_FAILED, "Task could not be rejected. It may be locked by another user.");

        messages.put(TASK_SUCCESSFULLY_APPROVED, "Task successfully approved.");
        messages.put(TASK_APPROVE_FAILED, "Task could not be approved. It may be locked by another user.");

        messages.put(QUICK_VIEW_SAVE_TO_ROLE, "Quick view is not available because 'Save to Role' is checked for this activity.");
        messages.put(QUICK_VIEW_SAVE_TO_USER, "Quick view is not available because 'Save to User' is checked for this activity.");
        messages.put(QUICK_APPROVE_INVALID_FORM, "Quick Approval failed because the form is invalid. Please use the Details view instead.");
        messages.put(QUICK_APPROVE_FORM_EDITED, "Quick Approval failed because the flow is invalid. It may have been edited.");

        messages.put(PRECONDITION_EVAL_FAILED, "Precondition evaluation failed. It may be invalid.");

        // Like BAD_THUMBNAIL_FILE, these wait-notify texts end in ": " and read as prefixes.
        messages.put(HTTP_WAIT_NOTIFY_BAD_URL, "HttpWaitNotify: could not post to bad url: ");
        messages.put(HTTP_WAIT_NOTIFY_BAD_STATUS, "HttpWaitNotify: got unexpected status : ");

        // EMAIL_WAIT_NOTIFY_EMAIL_FAILED's text has no EmailWaitNotify prefix, unlike the other
        // three wait-notify texts.
        messages.put(EMAIL_WAIT_NOTIFY_BAD_ADDRESS, "EmailWaitNotify: could not send email to bad address: ");
        messages.put(EMAIL_WAIT_NOTIFY_EMAIL_FAILED, "Could not send email to : ");

        // "Error" here and "Info" for INFO_TITLE_MSG are short labels rather than sentences.
        messages.put(APPLICATION_ERROR_HEADER, "Error");
        messages.put(INVALID_CREDENTIALS_ERROR, "The supplied credentials are not valid for this resource.");
        messages.put(TRY_AGAIN_DIFFERENT_USER, "Try again as another user:");
        // The decimal codes from APPLICATION_ERROR_HEADER to CLEAR_CACHE_ERROR are put in the
        // order they are declared.
        messages.put(INVALID_XML_PAYLOAD, "The form was created using an HTTP POST with an invalid XML payload.");
        messages.put(SYNTAX_ERROR_IN__DATA, "The most likely reason is a syntax error in _data.");
        messages.put(INVALID_DOCUMENT_URI,
                "At least one document URI used to initialize the form is invalid.  Please check the document at the URI and check it against any schema.");
        // UNKNOWN_ERROR is an ordinary entry; get does not fall back to it when a code is missing.
        messages.put(UNKNOWN_ERROR, "Unknown error.");
        // These three also end in ": ", as prefixes like the wait-notify texts.
        messages.put(SUBMISSION_LOCKED, "Access Denied. Task locked by user: ");
        messages.put(FORM_ACTION_FAILED, "Error submitting form to url: ");
        messages.put(CLEAR_CACHE_ERROR, "Could not clear form cache after edit: ");

        // Put here, far from its declaration, under its value 0x48023, which is 294947.
        messages.put(TASK_LIST_ACCESS_VIOLATION, "Access Denied. Attempting to access the task list for another user not allowed.  Please log out.");

        // FORM_SUBMITTED_MSG is a confirmation rather than an error, so the map holds both kinds
        // of text.
        messages.put(FORM_SUBMITTED_MSG, "Thank You! Your submission has been received.");

        messages.put(INFO_TITLE_MSG, "Info");

        messages.put(FORM_ACTION_NULL_URL, "Form Action: cannot forward to null URL.");

        // TASK_DELETED at 376926745 is the last put; after this block the map is not changed
        // again.
        messages.put(TASK_DELETED, "Error. The task was deleted.");

    }

    /**
     * The int is boxed and passed to HashMap.get, so any value without an entry, such as a
     * negative number or a gap like 5, returns null rather than a message; callers that display or
     * concatenate the result must allow for that null.
     */
    public static String get(int errCode) {
        return messages.get(errCode);
    }

}

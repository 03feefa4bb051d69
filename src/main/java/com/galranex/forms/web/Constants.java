package com.galranex.forms.web;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This contains constants frequently used by the forms application.
 */
public interface Constants {

	// Responses from the server after attempting to modify the XForm model.
    String UPDATE_PROPERTIES  = "updateProperties";
    /**
     * Interface fields are implicitly public, static and final. Each one here with a literal value
     * is a constant variable, so its value is inlined into every class that reads it. After a
     * value changes, those classes must be recompiled, or they keep the old one.
     */
    String UPDATE_VALUE_EVENT  = "updateValue";
    String INSERT_CONTROL_EVENT  = "insertControl";
    String MOVE_CONTROL_EVENT  = "moveControl";
    String ADD_REPEAT_ITEM_EVENT = "addRepeatItem";
    String REMOVE_REPEAT_ITEM_EVENT = "removeRepeatItem";
    String ADD_SWITCH_CASE = "addSwitchCase";
    String REMOVE_SWITCH_CASE = "removeSwitchCase";
    String ADD_NODE_TYPE = "addNodeType";

    /**
     * "formInstance" names an attribute, while SCHEMA_PARAMETER and ELEMENT_PARAMETER name request
     * parameters. They are looked up in different places.
     */
    String FORM_INSTANCE_ATTRIBUTE = "formInstance";
    String SCHEMA_PARAMETER = "schema";
    String ELEMENT_PARAMETER = "element";
    String FORM_VERSION_CHANGE = "changeVersion";

    // server-side validation errors
    int BAD_LABEL = 0x1;
    /**
     * Each validation code is a single bit from 0x1 to 0x2000, so one int can report several
     * failures at once. For example, BAD_LABEL | DUP_NAME = 0x81. A new code must take the next
     * unused bit (0x4000), not any value already in this group.
     */
    int BAD_HELP = 0x2;
    int BAD_NAME = 0x4;
    int BAD_EXTID = 0x8;
    int BAD_ROWS = 0x10;
    int BAD_MAXLENGTH = 0x20;  
    int BAD_WIDTH = 0x40;
    int DUP_NAME = 0x80;
    int BAD_MINFILES = 0x100;
    int BAD_MAXFILES = 0x200;
    int BAD_URI = 0x400;
    int BAD_OPTION_LABEL = 0x800;
    int BAD_POS_INTERVAL = 0x1000;
    int BAD_POS_TIMEOUT = 0x2000;
       
    /**
     * A mask, not a single error: 0x800 | 0x1 = 0x801. Test it with (errors & REFRESH_EDITOR) !=
     * 0, which is true when either the label or an option label failed. Testing with == would
     * match only when both failed and nothing else did.
     */
    int REFRESH_EDITOR = BAD_OPTION_LABEL | BAD_LABEL;
    
    // How save was handled
    // did all the elements in the selected document set for saving the view exist?
    int SAVE_TO_USER_QUICK_VIEW_CONFLICT = 0x001;
    // did at least one of the selected document sets exist?
    int SAVE_TO_ROLE_QUICK_VIEW_CONFLICT = 0x002;
    
    // Server generated errors
    // Trial user can have limited number of forms, flows, and xforms services.
    int TRIAL_USER = 0x01;

    // user is trying to access a secure resource. But she has to login first.
    int AUTH_REQUIRED = 0x02;
    
    /**
     * From TRIAL_USER on, the server codes are single bits from 0x01 to 0x400, so they can be ORed
     * together and tested with a mask, e.g. (code & AUTH_REQUIRED) != 0.
     */
    int AUTH_SUCCESS = 0x04;
    /**
     * Shares the bit 0x04 with AUTH_SUCCESS, so the value alone cannot tell the two apart. Whoever
     * reads it must already know whether it answers a save or a login.
     */
    int SAVE_SUCCESS = 0x04;

    // user entered a bad password
    int BAD_PASSWORD = 0x08;
    /**
     * Shares the bit 0x08 with BAD_PASSWORD, so a mask test for one also matches the other. Read
     * it only where the kind of result is known.
     */
    int SAVE_OU_SUCCESS = 0x08;
    
    // Anonymous users cannot access secure resources
    int AUTH_ANONYMOUS = 0x10;

    // Exceeded the number of users allowed by our license.
    int TOO_MANY_USERS = 0x20;
    
    // user is trying to upload a file that is too big
    int FILE_TOO_BIG = 0x40;

    int ACCOUNT_DISABLED = 0x80;

    int SESSION_EXPIRED = 0x100;
    
    // addition of one more attachment exceeds max for form
    int ATT_MAX_EXCEEDED = 0x200;
    
    // file attachment type not permitted
    int FILE_TYPE_NOT_ALLOWED = 0x400;

    // server side captcha errors
    int CAPTCHA_SUCCESS = 0x1;
    /**
     * The captcha codes reuse 0x1 and 0x2, which also stand for BAD_LABEL/BAD_HELP,
     * TRIAL_USER/AUTH_REQUIRED and the two save-conflict flags. Compare them only against a
     * captcha result.
     */
    int CAPTCHA_FAILURE = 0x2;
        
	// HTTP parameters
    // specify stylesheet to use to render XForm
    String STYLESHEET_PARAMETER = "style";
    //string specified to use to render edit link
    String EDIT_PARAMETER = "edit";
    // string specified to use to render remove link
    String REMOVE_PARAMETER = "remove";

    // Attribute key for the message displayed to the user after form submission. 
    String MESSAGE = "message";
    // Attribute key for the error message displayed to the user.
    String ERROR_MESSAGE = "message-error";
    // Attribute key for error messages displayed to the user
    String ERROR_MESSAGES = "messages-error";
    /**
     * "license-error" is a separate key from ERROR_MESSAGE ("message-error") and ERROR_MESSAGES
     * ("messages-error"). The last two differ by one letter, so a value written under one is not
     * found under the other.
     */
    String ERROR_LICENSE = "license-error";
    // Attribute key for the downloadable form version
    String DL_VERSION = "dlVersion";
    // Attribute key for the downloadable form description
    String DL_DESCRIPTION = "dlDescription";
    // Attribute key for the continue URL
    String CONTINUE_URL = "continueUrl";
    // Attribute key for the continue label
    String CONTINUE_LABEL = "continueLabel";
    // Attribute key for the second continue URL
    String CONTINUE_URL2 = "continueUrl2";
    // Attribute key for the second continue label
    String CONTINUE_LABEL2 = "continueLabel2";
    // Attribute key for the disclaimer text
    String AGREE_TEXT = "agreeText";
    
    // download any form
    String DOWNLOAD_PARAMETER = "download";

    // register a user
    String REGISTER_PARAMETER = "register";
    /**
     * Request parameter names are matched exactly, including case, so "emailAddress" and
     * "emailaddress" are different parameters.
     */
    String EMAIL_PARAMETER = "emailAddress";
    String OBVEFEN_USER_PARAMETER = "obvefenUser";
    String EXPIRED_PARAMETER = "expired";
    String EXPIRATION_PARAMETER = "expirationDate";
    
    // try a particular feature
    String TRY_URI = "tryUri";

    // categories and tags
    String CATEGORY_ALL = "all";
    /**
     * Category and tag key names. CATEGORY_ALL above is a category value, not a key like these.
     */
    String CATEGORY_FEATURE_TAG = "category_feature_tag";
    String CATEGORY_TYPE = "categoryType";
    String CATEGORIES = "categories";
    String CATEGORY_FORMS = "formCategories";
    String CATEGORY_CONTROLS = "controlCategories";
    String TAG_TYPE = "tagType";
    String TAGS = "tags";
    String TAG_COUNT = "tagCount";
    String TAG_BUCKET = "tagBucket";
    String TAG_FORMS = "formTags";
    String TAG_CONTROLS = "controlTags";
    
    String FEATURES = "features";

    // templates and birt reports
    String TEMPLATES = "templates";
    String SIGNATURES = "signatures";
    String WINDOW = "window";

    // everything is bookmarkable
    String URL = "url";

    // Public Doc Set URL redirect
    String DOCUMENTSET = "documentSet";
    
    // Default schemas application ID
    String SCHEMAS_APP = "schemas.application";
    /**
     * String.equals is case-sensitive, so only "Anonymous" with a capital A matches this name.
     */
    String ANONYMOUS_USER = "Anonymous";

    // List of ID's of controls in an XForm model.
    String CONTROL_IDS = "control-ids";
    
    // Cached list of controls in an XForm model.
    String CONTROL_LABELS = "control-labels";

    // Cached list of control bread crumb of sections/subforms, xforms, etc
    String CONTROL_FORM_CRUMBS = "control-form-crumbs";
    String CONTROL_DOC_CRUMBS = "control-doc-crumbs";

	/**
	 * LOCALE_NAMES and LOCALE_CODES are separate keys from the LOCALE_A_ pair, which holds the
	 * available locales.
	 */
	String LOCALE = "locale";
    String LOCALE_INFO = "localeInfo";
    String LOCALE_NAMES = "l_names";
    String LOCALE_CODES = "l_codes";
    String LOCALE_A_NAMES = "l_avail_names";
    String LOCALE_A_CODES = "l_avail_codes";

    String TEMPLATES_USER_ATTRIBUTE = "templates.user";
    String SCHEMAS_APP_ID = "_0iIN4eBoEdytOZr1reoTkw";

    // used to redirect the user back to form
    int RE_SHOW_FORM_WITH_MSG_ERROR = 421;

    // default video and image width and height
    String DEFAULT_VIDEO_HEIGHT = "300";
    /**
     * The default sizes are Strings, not ints: height "300" and width "250" for both video and
     * image. Parse them before doing arithmetic. With + they concatenate, so "300" + 1 gives
     * "3001".
     */
    String DEFAULT_VIDEO_WIDTH =  "250";
    String DEFAULT_IMAGE_HEIGHT = "300";
    String DEFAULT_IMAGE_WIDTH =  "250";

    // request parameters for command processing
    String REQUEST_CONTROL_ID = "controlId";
    /**
     * The request parameters for command processing. Each name must stay distinct from the others,
     * since a request is read by name.
     */
    String REQUEST_TARGET_ID = "targetId";
    String REQUEST_SOURCE_ID = "sourceId";
    String REQUEST_DESTINATION_ID = "destinationId";
    String REQUEST_SOURCE_TYPE = "sourceType";
    String REQUEST_STATE = "state";
    String REQUEST_SEND_MAIL = "sendMail";
    String REQUEST_DOCUMENTTYPE_ID = "documentTypeId";
    String REQUEST_NODETYPE_ID = "nodeTypeId";

    // response caching headers
    String CACHE_HEADER_NAME = "Cache-control";
    /**
     * This value belongs to CACHE_HEADER_NAME. HTTP header names match regardless of case, so
     * "Cache-control" is the same header as "Cache-Control".
     */
    String CACHE_HEADER_VALUE = "no-cache";
    String PRAGMA_HEADER_NAME = "Pragma";
    String EXPIRES_HEADER_NAME = "Expires";

    String JSON_ERROR = "error";
    String JSON_ITEM_ID = "itemId";
    String JSON_SUB_ITEM_ID = "subItemId";
    String JSON_LABEL = "label";
    String JSON_TYPE = "type";
    String JSON_HINT = "hint";
    String JSON_HELP = "help";
    String JSON_PLACEHOLDER = "placeholder";
    // for validation decorator
    String JSON_DEFAULT_DECORATOR = "defaultDecorator";
    String JSON_CUSTOM_DECORATOR = "customDecorator";
    String JSON_CONTROL_COLOR = "controlColor";
    String JSON_ROWS = "rows";
    String JSON_COLS = "cols";
    String JSON_MAXLENGTH = "maxLength";
    String JSON_ATTACHMENT_FILENAME = "attachmentFileName";
    String JSON_NAME = "name";
    String JSON_ITEM = "item";
    String JSON_INDEX = "index";
    String JSON_CONTENT = "content";
    String JSON_PRIORITY = "priority";
    String JSON_THEME = "theme";
    String JSON_DESCRIPTION = "description";
    String JSON_CODE_EDIT_MODE = "codeEditMode";
    /**
     * "id" is a different key from JSON_ITEM_ID ("itemId") and JSON_SUB_ITEM_ID ("subItemId").
     */
    String JSON_ID = "id"; 
    /**
     * "cssClass" is a different key from JSON_CSS_E_CLASS ("e-class"). Both may appear on the same
     * object without clashing.
     */
    String JSON_CSS_CLASS = "cssClass"; 
    String JSON_ALT_TEXT = "altText";
    String JSON_REQUIRED = "required";
    String JSON_USER_NAME = "userName";
    String JSON_EMAIL = "email";
    String JSON_PASSWORD = "password";
    String JSON_TENANT_ID = "tenantId";
    String JSON_HIDELABEL ="hidelabel";
    String JSON_SENSITIVE ="sensitive";
    String JSON_COMMENT_ENABLED = "comment";
    String JSON_COMMENT_VALUE = "commentValue";
    String JSON_COMMENT_ROWS = "commentRows";
    String JSON_VISIBLE = "visible";
    String JSON_MULTIPLE_DISABLED = "multipleDisabled";
    String JSON_PHONE_BREAK = "phoneBreak";
    String JSON_TABLET_BREAK = "tabletBreak";
    String JSON_PRINTABLE = "printable";
    String JSON_CHECK_VALID = "checkValid";
    String JSON_ENABLED="enabled";
    String JSON_DATE_FORMAT = "dateFormat";
    String JSON_TIME_FORMAT = "timeFormat";
    String JSON_NEWWINDOW="newwindow";

    String JSON_DOCEXCLUDE = "docExclude";
    
    String JSON_PATTERN = "pattern";
    String JSON_VALIDATIONMSG = "validationMsg";
    
    // only for form fields
    String JSON_PROMPT_ON_DELETE = "promptOnDelete";
    String JSON_DELETE_PROMPT = "deletePrompt";
    // slider. not used by multi-select
    String JSON_MAXOCCURS = "maxOccurs";
    String JSON_MINOCCURS = "minOccurs";

    String JSON_MAXFILES = "maxFiles";
    String JSON_MINFILES = "minFiles";
    String JSON_RESTRICTED_CONTENT_TYPES = "contentTypes";
    String JSON_RESTRICTED_EXTS = "extensions";
    
    //used for list controls
    String JSON_VALUE = "value";
    
    String JSON_TRANSIENT = "transient";
    String JSON_EXPANDED = "expanded";
    String JSON_SELECTED = "selected";
    String JSON_CLICKED = "clicked";
    // Boolean value that indicates whether an item was selected
    String JSON_ITEM_SELECTED = "itemSelected";
    // True if an item was double-clicked
    String JSON_ITEM_DBL_CLICKED = "itemDblClicked";
    // The category ID of the selected item
    String JSON_SELECTED_CATEGORY = "selectedCategory";
    // The category name of the selected item
    String JSON_SELECTED_CATEGORY_NAME = "selectedCategoryName";
    // The item's value as set in the window 
    String JSON_SELECTED_VALUE = "selectedValue";
    String JSON_SELECTED_X_VALUE = "selectedXValue";
    // The selected row(s) in a Table
    String JSON_ROW_DATA = "rowData";
    // The selected row(s) in a Grid
    String JSON_SELECTED_ROWS = "selectedRows";
    // The cell data selected in a Grid
    String JSON_CELL_DATA = "cellData";

    // These are all keys for jsonSubmissionData
    String JSON_ATTACHMENTS = "attachments"; 
    /**
     * Like JSON_ATTACHMENTS above, these are keys of jsonSubmissionData.
     */
    String JSON_FORM_ID = "formId";
    String JSON_FLOW_ID = "flowId";
    String JSON_SUBMISSION_ID =  "submissionId";

    /**
     * "allowedValues" is a separate key from JSON_VALUE ("value").
     */
    String JSON_ALLOWEDVALUES = "allowedValues";

    // only on form
    String JSON_FORM_WIDTH =  "width";
    // only on form
    String JSON_FORM_CUSTOM_WIDTH =  "customWidth";
    // only on form
    String JSON_FORM_POSITION_PERIOD =  "positionPeriod";
    // only on form
    String JSON_FORM_POSITION_INTERVAL =  "positionInterval";
    // only on form
    String JSON_FORM_POSITION_TIMEOUT =  "positionTimeout";
    // only on form
    String JSON_FORM_POSITION_ENHANCED =  "positionEnhanced";
    // only on form
    String JSON_LATITUDE =  "latitude";
    // only on form
    String JSON_LONGITUDE =  "longitude";
    // only on form
    String JSON_ACCURACY =  "accuracy";
    // only on form
    String JSON_POSITION_ERRCODE =  "errorCode";
    // only on form
    String JSON_POSITION_ERRMSG =  "errorMsg";

    // only on form	
    String JSON_FORM_HEIGHT =  "height";

    String JSON_FORM_CONTROL_LAYOUT =  "controlLayout";

    String JSON_FORM_PUBLIC =  "e-public";

    String JSON_FORM_DEPLOY =  "e-deploy";

    String JSON_FORM_PRINTABLE = "showPrint";
    String JSON_FORM_SHOW_POWEREDBY = "showLogo";
    String JSON_FORM_SHOW_SAVESWITCH = "showSaveSwitch";
    String JSON_FORM_SHOW_CHALLENGE = "showChallenge";
    
    // only on form	
    String JSON_FORM_SHOW_AUTH = "showAuth";
    String JSON_FORM_SHOW_IN_TASK_LIST = "showInTaskList";

    String JSON_FORM_FORCE_AUTH =  "forceAuth";

    String JSON_FORM_ENH_ACCESSIBILTY =  "enhancedAccessibility";

    String JSON_FORM_DECORATED =  "decorated";

    // only on form	
    String JSON_SIGNATURE_PAD =  "signaturePad";

    // only on flow	
    String JSON_FLOW_CREATE_TASK_FIRST_STEP =  "createTaskForFirstStep";
    
    // only on flow	
    String JSON_FLOW_SAVE_ON_NAV =  "saveOnNav";

    String JSON_FORM_SAVE_NOTHING =  "saveNothing";

    // only on form - attempting to be generic
    String JSON_FORMACTION = "formaction";
    // only on form - attempting to be generic
    String JSON_FORMACTION_AUX = "formactionaux";
    // only on form - attempting to be generic
    String JSON_FORMACTION_WIN = "formactionWin";
    
    // only for confluence
    String JSON_CONFLUENCE_PAGE_NAME = "confluencePageName";
    String JSON_CONFLUENCE_PARENT_PAGE_NAME = "confluenceParentPageName";
    String JSON_CONFLUENCE_DISPLAY_PAGE_NAME = "confluenceDisplayPageName";
    String JSON_CONFLUENCE_TEMPLATE_NAME = "confluenceTemplateName";
    String JSON_CONFLUENCE_MERGE_PAGE_NAME = "confluenceMergePageName";
    
    // only on form
    String JSON_DOCACTION = "docaction";
    // only on form
    String JSON_DOCACTION_AUX = "docactionaux";
    // only on form
    String JSON_DOCACTION_REPLYTO = "emailReplyTo";
    // only on form
    String JSON_DOCACTION_CC = "emailCCAddress";
    // only on form
    String JSON_DOCACTION_BCC = "emailBCCAddress";
    // only on form
    String JSON_DOCACTION_FROM = "emailFromAddress";
    String JSON_DOCACTION_SUBJECT = "emailSubject";
    String JSON_DOCACTION_MSG = "emailMessage";
     
    // only on form
    String JSON_SYNCDOCACTION = "sync-docaction";

    // only on form -- ASSUMING ONLY ONE GENERATED DOCUMENT
    String JSON_SAVEDOCACTION = "save-docaction";
    // only on flow
    String JSON_SAVEPDF = "savePDF";
    // only on flow
    String JSON_SAVEPDF_NAME = "savePDF-name";
    
    // only on form
    String JSON_ERRORACTION_AUX = "erroractionaux";

    // only on form
    String JSON_ATTACH_PDF = "attachPDF";
    // only on form
    String JSON_ATTACH_XML =  "attachXML";
    // only on service
    String JSON_ATTACH_UPLOAD_FILES = "attachUploadFiles";
    // only on service
    String JSON_ATTACH_GEN_FORMS = "attachGenForms";
    // only on service
    // indicates that changes were made since last "save" or " load" (Captcha)
    String JSON_UNSAVED_CHANGES = "unsavedChanges";
    // only on service
    String JSON_GEN_FORM_IDS_TO_ATTACH = "genFormIdsToAttach";
    // only on form or service. A form can use this to obtain initial document data for the form
    String JSON_INITDOC_URL = "initdoc-url";
    
    // only on form
    String JSON_NAME_PREFIX = "namePrefix";

    // only on form
    String JSON_EXTID = "extId";

    // only on form
    String JSON_COLOR_SCHEME = "colorScheme";

    // only on form
    String JSON_COLOR_SCHEME_REFRESH = "colorSchemeRefresh";

    // only on form
    String JSON_APP_COLOR_SCHEME = "appColorScheme";

    // only on form
    String JSON_SUBMIT_TYPE = "submitType";

    // only on form
    String JSON_FONT_NAME = "fontname";
    String JSON_FONT_SIZE = "fontsize";
    String JSON_FONT_COLOUR = "fontcolour";
    String JSON_PRINT_FONT = "printfont";
    String JSON_PRINT_ORIENTATION = "printorientation";    
    String JSON_PRINT_MARGIN_TOP = "print-margin-top";    
    String JSON_PRINT_MARGIN_BOTTOM = "print-margin-bottom";    
    String JSON_PRINT_MARGIN_LEFT = "print-margin-left";    
    String JSON_PRINT_MARGIN_RIGHT = "print-margin-right";    
    String JSON_PRINT_HEADER_LEFT = "print-header-left";    
    String JSON_PRINT_HEADER_CENTER = "print-header-center";    
    String JSON_PRINT_HEADER_RIGHT = "print-header-right";    
    String JSON_PRINT_FOOTER_LEFT = "print-footer-left";    
    String JSON_PRINT_FOOTER_CENTER = "print-footer-center";    
    String JSON_PRINT_FOOTER_RIGHT = "print-footer-right";    

    String JSON_CENTER = "e-center";

    // only on container.
    // just the first control is packaged
    // (data,type,cssClass)
    String JSON_CONTROLS = "controls";
    
    String JSON_REMOVED_CONTROLS = "removedControls";

    // only on control. boolean value not serialized to JSON
    String JSON_RULE = "rule";
    
    // only on controls
    // comma-delimitted list of control ID's
    String JSON_ACCUMULATED_STATES = "accumulatedStates";

    // only on container
    // true if these are table controls
    String JSON_IN_TABLE = "inTable";
    
    // only on control
    String JSON_XHTML = "xhtml";
    // only on control
    String JSON_ERROR_XHTML = "errorXhtml";
    // only on control
    String JSON_CONTROL_XHTML = "controlXhtml";
    // only on task 
    String JSON_TASK_XHTML = "taskXhtml";
    // only on task
    String JSON_PARENT_CONTROL_ID = "parentControlId";
    // only on task
    String JSON_AFTER_CONTROL_ID = "afterControlId";
    // only on task
    String JSON_ACTIVITY_XHTML = "activityXhtml";

    String JSON_RELOAD = "reload";
    /**
     * Several keys in this file carry an "e-" prefix and others do not. The prefix is part of the
     * key, so "e-navigation" and "navigation" are different keys.
     */
    String JSON_NAVIGATION = "e-navigation";

    // email for user
    String JSON_USER = "e-user";
    
    // email list for a group or role
    String JSON_ROLE = "e-role";
    
    // this is used to send one email for a dynamic role
    String JSON_DYNAMIC_ROLE = "e-dynamic-role";
    
    // this is used to send an email for a dynamic role
    String JSON_DYNAMIC_ROLES = "e-dynamic-roles";

    // This is used to specify the required signature control attributes
    String JSON_REQ_SIGNATURE = "req-signature";
    /**
     * "signable" and "wetSignable" are separate keys. Setting one does not set the other.
     */
    String JSON_SIGNABLE = "signable";
    String JSON_WET_SIGNABLE = "wetSignable";

    /**
     * "e-expandable" is matched with its prefix, like the other e- keys.
     */
    String JSON_EXPANDABLE = "e-expandable";
    
    String JSON_SHOW_PICKER = "e-show-picker";

    String JSON_HIDE_ITEM_LABEL = "e-hide-item-label";
    
    /**
     * "mustSign" and "lockSign" are separate flags.
     */
    String JSON_MUST_SIGN = "mustSign";
    String JSON_LOCK_SIGN = "lockSign";

    String JSON_SHOW_UNAUTHORIZED = "e-show-unauthorized";

    String JSON_NEW_LINE = "e-new-line";
    String JSON_BUTTON_LABEL = "e-button-label";
    String JSON_BUTTON_LABEL_SAVE = "e-button-label-save";
    String JSON_REJECT_BUTTON_LABEL = "e-reject-label";
    String JSON_TRACKING_ID = "e-tracking-id";
    String JSON_TRACKING_URL = "e-tracking-url";
    String JSON_TASK_TEMPLATE = "e-task-template";
    String JSON_DISPLAY_MESSAGE = "e-display-message";
    String JSON_HISTORY_MESSAGE = "e-history-message";
    String JSON_PRECONDITION = "e-precondition";
    String JSON_PRECONDITION_DEL = "e-precondition-del";
    String JSON_PRECONDITION_CODE_EDIT_MODE = "e-preconditionCodeEditMode";
    String JSON_HAS_DSL = "e-hasDsl";
    /**
     * "e-class" is separate from JSON_CSS_CLASS ("cssClass"). Writing one does not set the other.
     */
    String JSON_CSS_E_CLASS = "e-class";
    String JSON_URL = "e-url";
    String JSON_FASTFORWARD = "fastForward";
    String JSON_SAVETOROLE = "saveToRole";
    String JSON_SAVETOUSER = "saveToUser";
    
    // response counter
    String JSON_RESPONSE_COUNTER = "counter";

    // list of submitted response forms
    String JSON_GEN_FORM_URI = "generatedFormUri";

    // signature control data
    String JSON_SIGNATURE_DATA = "signatureData";
    /**
     * The quick-task keys: "enableQuick" and "quickSummary" here, and "quickControlTypeId" below.
     */
    String JSON_ENABLE_TASK_QUICK = "enableQuick";
    String JSON_TASK_QUICK_SUMMARY = "quickSummary";
    // control type for the quick submit (text, textarea, select)
    String JSON_TASK_QUICK_CT_TYPE_ID = "quickControlTypeId";
    
    /** expects boolean WITHOUT QUOTES */
    String JSON_SECURED = "secured";
    String JSON_OPTIONSURL = "optionsUrl";

    // Used to mark a lookup_simple control as non-multi.
    String JSON_SINGLEVALUEONLY = "singleValueOnly";

    // Used to mark a lookup_simple control to use a substring matching strategy when searching
    // the options list
    String JSON_MATCH_TEXT = "matchText";
    /**
     * The source type, bind path and the two options bind paths are four separate keys, each read
     * by its own name.
     */
    String JSON_OPTIONS_SRC_TYPE = "optionsSrcType";
    String JSON_BIND_PATH = "bindPath";
    String JSON_VALUE_BIND_PATH = "optionsValueBindPath";
    String JSON_LABEL_BIND_PATH = "optionsLabelBindPath";
    String JSON_ENTITY_APP_ID = "entityAppId";
    String JSON_ENTITY_TYPE_ID = "entityTypeId";
    
    // Public form 'Draft' button handling
    String JSON_SHOWLOGIN = "showLogin";
    String JSON_SPACE_REFRESH = "spaceRefresh";
    String JSON_RICH_TEXT_ENTRY_MODE = "richTextEntryMode";
    String JSON_CONFIG_OPTIONS = "configOptions";
    String JSON_READ_URL = "readUrl";
    String JSON_COMPONENT_DATA = "componentData";
    String JSON_TRANSFORM_CONFIG = "transformConfig";

    /**
     * Props for grid layout out controls
     */
    String JSON_COLUMNS = "e-columns";
    /**
     * Props for grid table layout out controls
     */
    String JSON_GRID_COLUMNS = "e-grid-columns";
    /**
     * "e-width" and "e-height" are different keys from JSON_FORM_WIDTH ("width") and
     * JSON_FORM_HEIGHT ("height"). Reading one never yields the other.
     */
    String JSON_WIDTH = "e-width";
    String JSON_HEIGHT = "e-height";
    String JSON_MARGIN = "e-margin";
    String JSON_PADDING = "e-padding";
    String JSON_CONTROL_WIDTH = "e-control-width";
    String JSON_ITEM_WIDTH = "e-item-width";
    String JSON_LABEL_WIDTH = "e-label-width";
    String JSON_LABEL_COLOR = "e-label-color";
    String JSON_LABEL_SIZE = "e-label-size";
    String JSON_LABEL_BOLD = "e-label-bold";
    String JSON_LABEL_ITALIC = "e-label-italic";
    String JSON_BORDER_WIDTH = "e-border-width";
    String JSON_BORDER_COLOR = "e-border-color";
    String JSON_BORDER_STYLE = "e-border-style";
    String JSON_HORIZONTAL = "e-horizontal";

    /**
     * Props for config dialog
     */ 
    String JSON_BACKGROUND_COLOR = "e-background-color";
    /**
     * Like the e- layout keys above, these config dialog keys keep their "e-" prefix.
     */
    String JSON_ROW_BORDERS = "e-row-borders";
    String JSON_ROW_STRIPING = "e-row-striping";
    String JSON_ROW_HOVER = "e-row-hover";
    String JSON_ORDER_COLUMN_HILIGHT = "e-order-column-hilight";
    String JSON_COMPACT = "e-compact";
    String JSON_WRAP = "e-wrap";
    String JSON_SELECTABLE_ROWS = "e-selectable-rows";
    
    /**
     * Custom response header used for debugging purposes.
     */
    String RESPONSE_DEBUG_HEADER = "X-DEBUG";
    /**
     * Custom response header used for debugging purposes.
     */
    String RESPONSE_NAMESPACE_HEADER = "X-NAMESPACE";
    //
    // DSL related Constants
    //
    String GAUSS_NAMESPACE = "http://www.formsvendor.example/2006";
    /**
     * The text after "java:" is the fully qualified name of a class. If that class is moved or
     * renamed, this value must change with it.
     */
    String FUNCTIONS_NAMESPACE = "java:com.galranex.ecore.EcoreXPathFunctions";
    String PROFILE_NAMESPACE = "http://www.formsproduct.example/profile";

    /**
     * XForms Errors Messages for Precondition dialog
     */
    String ERROR_HEADER_MSG = "Error";
    String PRECONDITION_ERROR_MSG = "An error has occurred while evaluating a condition in this workflow. Please notify your system administrator.";
    String REQUEST_PROCESSED_MSG = "Your request is being processed.";
    /**
     * Ends with a colon and a space, so recipients can be appended with no extra separator.
     */
    String EMAIL_SENT_MSG = "Email notification sent to: ";

    /**
     * Client side save messages 
     */
    String SAVING_MSG = "Saving";
    /**
     * "Loading" and "Saving" are separate messages, and LOAD_FAILED_MSG is separate from
     * SAVE_FAILED_MSG.
     */
    String LOADING_MSG = "Loading";
    String PLEASE_WAIT_MSG = "Please wait";
    String SAVE_SUCCESSFUL_MSG = "Save successful";
    /**
     * Ends with the word "Status" and no trailing space or punctuation. Any text joined after it
     * must supply its own separator.
     */
    String SAVE_FAILED_MSG = "Save failed. Status";
    String SAVE_ERROR_MSG = "Error contacting server";
    String LOAD_FAILED_MSG = "Could not find saved submission";

    /**
     * "Success" and "Failure" are plain words, distinct from the save messages above.
     */
    String SUCCESS = "Success";
    String FAILURE = "Failure";
    String INITIALIZING_FORM = "Initializing form";
    String NOT_SUPPORTED = "Not supported";
    String VALUE_UPDATE_FAILED = "Value update failed";
    String REFRESHING_PAGE = "Refreshing page";
    String UPLOAD_FILE = "Upload File";
    
    /**
     * A complete sentence, shown after a submission is cancelled.
     */
    String CANCEL_MESSAGE = "Thank you. Your submission has been cancelled.";
    
    // --------------------------------------
    // --- Versions of the ecore schema ---
    // --------------------------------------
    String VERSION_0_8 = "0.8";
    /**
     * These versions are strings, and String.compareTo orders them by character, not by number.
     * "4.1.10".compareTo("4.1.9") is negative, and "10.0" would sort before "2.0". Ordering
     * versions needs the parts split on '.' and compared as integers.
     */
    String VERSION_1_0 = "1.0";
    String VERSION_2_0 = "2.0";
    String VERSION_3_0 = "3.0";
    String VERSION_3_0_1 = "3.0.1";
    String VERSION_3_1 = "3.1";
    String VERSION_3_2 = "3.2";
    String VERSION_3_2_1 = "3.2.1";
    String VERSION_3_2_2 = "3.2.2";
    String VERSION_3_3 = "3.3";
    String VERSION_3_4 = "3.4";
    String VERSION_3_4_1 = "3.4.1";
    String VERSION_3_4_2 = "3.4.2";
    String VERSION_3_4_3 = "3.4.3";
    String VERSION_4_0 = "4.0";
    String VERSION_4_0_1 = "4.0.1";
    String VERSION_4_1 = "4.1";
    /**
     * "4.1.0" and "4.1" are different strings, so equals() treats VERSION_4_1_0 and VERSION_4_1 as
     * different versions. The same holds for 4.5/4.5.0, 5.3/5.3.0, 7.1/7.1.0 and 7.2/7.2.0.
     */
    String VERSION_4_1_0 = "4.1.0";
    String VERSION_4_1_1 = "4.1.1";
    String VERSION_4_1_2 = "4.1.2";
    String VERSION_4_1_3 = "4.1.3";
    String VERSION_4_1_4 = "4.1.4";
    String VERSION_4_2_0 = "4.2.0";
    String VERSION_4_1_4_1 = "4.1.4.1";
    String VERSION_4_1_5 = "4.1.5";
    String VERSION_4_1_6 = "4.1.6";
    String VERSION_4_1_7 = "4.1.7";
    String VERSION_4_1_8 = "4.1.8";
    String VERSION_4_1_9 = "4.1.9";
    String VERSION_4_1_10 = "4.1.10";
    String VERSION_4_1_11 = "4.1.11";
    String VERSION_4_5 = "4.5";
    String VERSION_4_5_0 = "4.5.0";
    String VERSION_5_0 = "5.0";
    String VERSION_5_0_1 = "5.0.1";
    String VERSION_5_0_2 = "5.0.2";
    String VERSION_5_0_3 = "5.0.3";
    String VERSION_5_1 = "5.1";
    String VERSION_5_1_1 = "5.1.1";
    String VERSION_5_2 = "5.2";
    String VERSION_5_2_1 = "5.2.1";
    String VERSION_5_2_2 = "5.2.2";
    String VERSION_5_3 = "5.3";
    String VERSION_5_3_0 = "5.3.0";
    String VERSION_5_3_1 = "5.3.1";
    String VERSION_5_4 = "5.4";
    String VERSION_6_0 = "6.0";
    String VERSION_6_1 = "6.1";
    String VERSION_6_1_1 = "6.1.1";
    String VERSION_6_1_2 = "6.1.2";
    String VERSION_6_1_2_1 = "6.1.2.1";
    String VERSION_6_1_3 = "6.1.3";
    String VERSION_6_1_4 = "6.1.4";
    String VERSION_6_1_5 = "6.1.5";
    String VERSION_6_1_6 = "6.1.6";
    String VERSION_6_1_7 = "6.1.7";
    String VERSION_6_1_8 = "6.1.8";
    String VERSION_6_2 = "6.2";
    String VERSION_6_3 = "6.3";
    String VERSION_6_4 = "6.4";
    String VERSION_7_0 = "7.0";
    String VERSION_7_1 = "7.1";
    String VERSION_7_1_0 = "7.1.0";
    String VERSION_7_2 = "7.2";
    String VERSION_7_2_0 = "7.2.0";
    String VERSION_7_3_0 = "7.3.0";

    /**
     * This field holds midnight at the start of 1 July 2007 in the default time zone, as its name
     * says. Unlike the literal constants above, it is not inlined. Every reader shares this one
     * mutable instance, so a set() or add() by one caller is seen by all others.
     */
    Calendar JUL_1_2007 = new GregorianCalendar(2007, Calendar.JULY, 1);
    
    /**
     * An int, unlike the VERSION_ strings above. Comparing it with any of them by equals() is
     * always false.
     */
    int DOC_VERSION_2 = 2;
    
    /**
     * The two edition values are distinct strings, so a check for one never matches the other.
     */
    String EDITION_WEB = "e_web";
    String EDITION_XML = "e_xml";

	/**
	 * Licensed version
	 */
	String LICENSED_VERSION = "e_version";
	/**
	 * SAAS trial
	 */
    String SAAS_TRIAL = "saas_trial";
    
    /**
     * SAAS quick trial
     */
    String SAAS_QUICK_TRIAL = "saas_quick_trial";
    /**
     * Quick trial info cookie
     */
    String SAAS_QUICK_TRIAL_INFO = "saas_quick_trial_info"; 
    /**
     * Quick trial session ID cookie
     */
    String SAAS_QUICK_TRIAL_SESSION_ID = "saas_quick_trial_session_id";

    // ------------------------------------        
    // --- view template keys used in JSP ---
    // ------------------------------------        
    String TEMPLATE_APP = "template-app";
    /**
     * Keys read by the views. A key renamed here must be renamed wherever it is read by its
     * literal text.
     */
    String TEMPLATE_APP_NAME = "template-app-name";
    String TEMPLATE_VIDEO_ID = "template-video-id";
    String TEMPLATE_INSTALL = "template-install";
    String TEMPLATE_UNEDITED = "template-unedited";
    String TEMPLATE_EDITED_KEY = "template-edited";
    String TEMPLATE_CONTENTS = "template-contents";
    String FORMS_CONTENTS = "template-forms";
    String FLOWS_CONTENTS = "template-flows";

    String FIRST_TRIAL_LOGIN = "first-trial-login";

    // The ID of the Dashboard Guided Tour
    String TOUR_KEY = "tour-key";
    // Has this tour been seen automatically?
    String TOUR_AUTO_SHOW = "tour-auto-show";

    // The Whats New Guided Tour
    // Has this tour been seen automatically?
    String WHATS_NEW_TOUR_AUTO_SHOW = "whats-new-tour-auto-show";

    // True if the user ran the 'Quick Tour' from studio
    String RAN_TOUR = "ran-tour";

    // contact id
    String MKTO_TRACK = "mkto-track";
}

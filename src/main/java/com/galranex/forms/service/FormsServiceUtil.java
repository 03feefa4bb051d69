/*
 * Builds string identifiers for model objects by passing an object's own id, plus the ids of its
 * enclosing application, owning user and sometimes tenant, to FN.join with the "!" separator. It
 * also offers small helpers that turn generated control JSON into strings, list control instances,
 * check one application permission and hold a debug flag. Several id builders reach the
 * application through eContainer casts, so they assume the object sits inside an Application. The
 * form, flow and control builders instead write the literal "null" for a missing application or
 * owner. The mobile debug flag is the only state the static members share.
 */
package com.galranex.forms.service;

import com.obvefen.forms.pdf.SnapshotFactory;
import com.obvefen.security.Subject;
import com.galranex.forms.core.BaseNode;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.InstanceUtil;
import com.galranex.forms.core.Locale;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Permission;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.service.FormDocumentMetadata;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.ui.util.ControlStateGenerator;
import com.galranex.forms.ui.util.ControlTypeContentGenerator;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.FN;
import com.galranex.util.UUIDGenerator;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import org.eclipse.xsd.XSDElementDeclaration;
import org.json.JSONObject;

public class FormsServiceUtil {

    /**
     * Separator passed to FN.join by each builder here that combines several ids.
     */
    public static final String COMPOSITE_ID_SEPARATOR = "!";


    public static String getUserId(User user) {
        return user.getId();
    }

    public static String getFormTemplateId(FormTemplate template) {
        return template.getId();
    }

    public static String getApplicationId(Application app) {
        // Parts are the application id, then the owner id, so the application must have a non-null
        // owner.
        return FN.join(new String[] { app.getId() , app.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * A theme with a direct owner gets two parts, theme then owner. Otherwise the theme must be
     * contained in an Application and gets three parts: theme, application, application owner.
     */
    public static String getThemeId(Theme theme) {
        if (theme.getOwner() != null)
            return FN.join(new String[] { theme.getId() , theme.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
        else {
            Application app = (Application) theme.eContainer();
            return FN.join(new String[] { theme.getId(), app.getId() , app.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
        }
    }

    /**
     * Same two-way split as getThemeId, but both forms also append the owner's tenant id, giving
     * four parts for an owned scheme and five for one inside an application.
     */
    public static String getStyleId(ColorScheme colorScheme) {
        if (colorScheme.getOwner() != null)
            return FN.join(new String[] { colorScheme.getId() , colorScheme.getOwner().getId(), colorScheme.getOwner().getTenant().getId()}, COMPOSITE_ID_SEPARATOR);
        else {
            Application app = (Application) colorScheme.eContainer();
            return FN.join(new String[] { colorScheme.getId(), app.getId() , app.getOwner().getId(), app.getOwner().getTenant().getId()}, COMPOSITE_ID_SEPARATOR);
        }
    }

    public static String getLocaleId(Locale locale) {
        return FN.join(new String[] { locale.getId() , locale.getOwnerId()}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Each link of wrapper, container application and owner may be absent. A missing link puts the
     * literal "null" in its slot, so a flow type "f1" with no wrapper yields the parts f1, "null",
     * "null" rather than throwing.
     */
    public static String getFlowTypeId(FlowType ft) {
        FlowTypeWrapper ftw = ft.getWrapper();
        Application app = (Application)  ((ftw != null) ? ftw.eContainer() : null);
        User owner = (app != null ) ? app.getOwner() : null;
        return FN.join(new String[]{ft.getId(), (app != null) ? app.getId() : "null", (owner != null) ? owner.getId() : "null"}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Form types get the same null-tolerant three-part treatment as flow types, and flow types are
     * delegated to getFlowTypeId. Any other Type, including null since instanceof fails on null,
     * ends in IllegalStateException.
     */
    public static String getFormTypeId(Type t) {
        if (t instanceof FormType) {
            FormType ft = (FormType) t;
            FormTypeWrapper ftw = ft.getWrapper();
            Application app = (Application)  ((ftw != null) ? ftw.eContainer() : null);
            User owner = (app != null ) ? app.getOwner() : null;
            return FN.join(new String[]{ft.getId(), (app != null) ? app.getId() : "null", (owner != null) ? owner.getId() : "null"}, COMPOSITE_ID_SEPARATOR);
        } else if (t instanceof FlowType) {
            return getFlowTypeId((FlowType) t);
        }

        throw new IllegalStateException();
    }

    /**
     * Four parts: control type, its form type, that form type's application, and the application's
     * owner. Unlike getFormId there is no "null" fallback, so FormsUtil must find an application.
     */
    public static String getControlTypeId(ControlType ct) {
        FormType ft = ct.getFormType();
        Application app = FormsUtil.getApplication(ft);
        return FN.join(new String[]{ct.getId(), ft.getId(), app.getId(), app.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Goes up two containment levels to reach the owning Type, then joins the document type, type,
     * application and owner ids in that order.
     */
    public static String getDocumentTypeId(DocumentType dt) {
        Type ft = (Type) dt.eContainer().eContainer();
        Application app = FormsUtil.getApplication(ft);
        return FN.join(new String[]{dt.getId(), ft.getId(), app.getId(), app.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Takes the id already held by the composite id adapter for the declaration instead of joining
     * parts here.
     */
    public static String getXSDElemntDeclarationId(XSDElementDeclaration ed) {
        return FormsService.CompositeIdAdapter.adapt(ed).getId();
    }

    public static String getSchemaId(SchemaWrapper st) {
        Application app = (Application) st.eContainer();
        return FN.join(new String[] { st.getId() , app.getId(), app.getOwner().getId()}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * A missing application or owner becomes a "null" part, so a form whose type lies outside an
     * application still gets a three-part id.
     */
    public static String getFormId(Form f) {
        Application app = FormsUtil.getApplication(f.getType());
        return FN.join(new String[] { f.getId() , (app != null) ? app.getId() : "null" , (app != null && app.getOwner() != null) ? app.getOwner().getId() : "null"}, COMPOSITE_ID_SEPARATOR);
    }

    public static String getFlowId(Flow f) {
        Application app = FormsUtil.getApplication(f.getType());
        return FN.join(new String[] { f.getId() , (app != null) ? app.getId() : "null" , (app != null && app.getOwner() != null) ? app.getOwner().getId() : "null"}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Control ids insert the form id after the control id, giving four parts.
     */
    public static String getControlId(Control ct) {
        Form f = ct.getForm();
        Application app = FormsUtil.getApplication(f.getType());
        return FN.join(new String[] { ct.getId() , f.getId(), (app != null) ? app.getId() : "null", (app != null && app.getOwner() != null) ? app.getOwner().getId() : "null"}, COMPOSITE_ID_SEPARATOR);
    }

    /**
     * Returns the submission's form id unchanged, with no application parts.
     */
    public static String getSubmissionId(FormSubmission fs) {
        return fs.getFormId();
    }

    /**
     * Prefers the id stored on the composite id adapter and falls back to the form type id only
     * when the adapter has none.
     */
    public static String getFormSubmissionTypeId(FormSubmissionType fst) {
        String id = FormsService.CompositeIdAdapter.adapt(fst).getId();
        if (id == null)
            id = fst.getFormTypeId();

        return id;
    }

    /**
     * Same fallback pattern: the adapter id first, otherwise the submission's form id via
     * getSubmissionId.
     */
    public static String getFormSubmissionId(FormSubmission fs) {
        String id = FormsService.CompositeIdAdapter.adapt(fs).getId();
        if (id == null) {
            id = getSubmissionId(fs);
        }
        return id;
    }

    /**
     * Uses the strategy configured on ApplicationContainer. The checked NoSuchAlgorithmException
     * is rethrown unchecked, so callers need not declare it.
     */
    public static String generateTypeId(Control c) {
        try {
            return FormDocumentMetadata.generateTypeId(c, ApplicationContainer.getGenerateTypeIdStrategy());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only select controls pass true to the generator. A null result becomes an empty string, so
     * callers always receive a non-null string.
     */
    public static String generateControlState(Control changed) {
        JSONObject j = ControlStateGenerator.generateState(changed, changed instanceof SelectControl);
        if (j != null)
            return j.toString();
        return "";
    }

    /**
     * A null content object likewise becomes an empty string.
     */
    public static String generateControlTypeContent(ControlType controlType) {
        JSONObject j = ControlTypeContentGenerator.generateContent(controlType, false);
        if (j != null)
            return j.toString();
        return "";
    }

    /**
     * A null type returns an immutable empty list. Otherwise instances are looked up within the
     * form type's default form.
     */
    public static List<Instance> instancesOf(ControlType type) {
        if (type == null)
            return Collections.emptyList();
        return InstanceUtil.allInstancesOf(type, type.getFormType().getDefaultForm());
    }

    /**
     * Grants access only when all of these hold: the subject is non-null and authenticated, the
     * object is an Application, the permission value is 30, and the subject either has one of the
     * three listed roles or owns the application. Every other combination, including any
     * non-application object, returns false.
     */
    public static boolean hasPermission(BaseNode obj, Subject currentSubject, Permission permission) {

        if (currentSubject != null && currentSubject.isAuthenticated()) {
            if (obj instanceof Application) {
                Application a = (Application) obj;
                switch (permission.getValue()) {
                    case 30:
                        if (isAdminOrPublisherRole(currentSubject) || isOwner(currentSubject, a.getOwner()))
                            return true;
                        // Breaks out to the final return false when neither the role check nor the
                        // ownership check passes.
                        break;

                    default:
                        return false;
                }
            }
        }  else {
            return false;
        }

        return false;
    }

    public static List<String> getSnapshotFormats() {
        return SnapshotFactory.getSupportedFormats();
    }

    /**
     * The subject's tenant id must equal the user's tenant id before the user ids are compared, so
     * matching user ids in different tenants do not count as ownership.
     */
    private static boolean isOwner(Subject currentSubject, User user) {
        if (currentSubject == null || currentSubject.getTenantId() == null ||
                user == null || user.getTenant() == null)
            return false;

        if (!currentSubject.getTenantId().equals(user.getTenant().getId()))
            return false;

        if (currentSubject.getId().equals(user.getId()))
            return true;

        return false;
    }

    private static boolean isAdminOrPublisherRole(Subject currentSubject) {
        return (currentSubject.hasRole("obvefen.Administrator") || currentSubject.hasRole("obvefen.TenantAdmin") || currentSubject.hasRole("obvefen.Publisher"));
    }

    public static String generateUUID() {
        return UUIDGenerator.generateUUID();
    }

    /**
     * Static, so a single value is shared by every caller in the JVM.
     */
    private static boolean mobileDebug = false;
    public static boolean isMobileDebug() { return mobileDebug; }
    public static void setMobileDebug(boolean mobileDebug) { FormsServiceUtil.mobileDebug = mobileDebug; }

}

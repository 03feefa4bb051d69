/*
 * Serves lookups and changes of tenants, users, applications, themes, color schemes, form and flow
 * types, control types, schemas, document types, locales and live form/flow instances. Most ids
 * are composite strings joined with "!": a lookup takes the leading part with first and resolves
 * the remainder with rest as the owner, so a control type resolves through form type, application
 * and user in turn. Changes edit the in-memory EMF model and then save the affected owner through
 * the persister from PersisterManager. Submission-side records (submission types, metadata types,
 * secured resources) are written or removed inside the container's transaction template. Most
 * public instance methods are synchronized on the service, and the static helpers lock the model
 * lists they walk.
 */
package com.galranex.forms.service;

import com.obvefen.flows.FlowTypeFactoryResource;
import com.obvefen.flows.service.FlowService;
import com.obvefen.locale.Locales;
import com.obvefen.security.Subject;
import com.obvefen.security.SubjectResource;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.util.SecuredUtil;
import com.obvefen.upgrade.Upgrade;
import com.obvefen.user.tenant.LoadTenantFilter;
import com.obvefen.util.lob.FolderELob;
import com.obvefen.xsd.GlobalSchemaFactoryResource;
import com.obvefen.xsd.XSDSchemaResolverAdapterFactory;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.cache.FormHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.api.SubmissionQuery;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Locale;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormTypeLocaleResolver;
import com.galranex.forms.locale.UTF8PropertyResourceBundle;
import com.galranex.forms.security.Permission;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.Secured;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.ServiceInfo;
import com.galranex.forms.storage.adapter.ColorSchemeAdapter;
import com.galranex.forms.storage.adapter.UserAdapterFactory;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.jdbc.DatabasePersister;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.storage.util.PersisterResourceSet;
import com.galranex.forms.storage.util.PersisterUtil;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FlowSubmissionTypeCreator;
import com.galranex.forms.submission.service.FormMetadataTypeCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionTypeCreator;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ApplicationFactoryResource;
import com.galranex.forms.web.ApplicationResource;
import com.galranex.forms.web.ColorSchemeFactoryResource;
import com.galranex.forms.web.ControlFactoryResource;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.forms.web.MiscResources;
import com.galranex.forms.web.UserFactoryResource;
import com.galranex.forms.web.Users;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.AdapterUtil;
import com.galranex.util.FN;
import com.galranex.util.Initializer;
import com.galranex.util.UUIDGenerator;
import com.galranex.util._DataResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

@SuppressWarnings("restriction")
public class FormsService {
    /**
     * The logger category is the literal string passed here, not one derived from the class
     * object.
     */
    private Logger LOG = LoggerFactory
    .getLogger("com.obvefen.forms.service.FormsService");

    public FormsService(){}

    private boolean defaultDataSourceEnabled;

    /**
     * Read from the property with a default of false; when true, uploadFlowOrFormType skips all
     * submission bookkeeping, and deleteUser passes the negated value on to
     * SubjectResource.removeUser.
     */
    @Value("${obvefen.submission.disabled:false}")
    private boolean submissionsDisabled;

    /**
     * Used only by removeSchema(Application, SchemaWrapper) to analyze the application before a
     * schema is dropped.
     */
    @Autowired
    private SchemaService schemaService;

    /**
     * Acting subject for uploads, control creation and schema analysis; methods that take their
     * own Subject parameter named subject use that parameter instead of this field.
     */
    @Autowired
    private Subject subject;

    @Autowired
    private User currentUser;

    /**
     * A null id selects the default tenant; any other id is looked up as given, without splitting
     * it.
     */
    public Tenant findTenant(String id) {
        if (id == null) {
            return UserUtil.getDefaultTenant();
        } else {
            return UserUtil.getTenant(id);
        }
    }

    /**
     * A designer of the caller's tenant named by the prototype, added as the users page adds one
     * (its password is set there); null when the tenant has a user of that id.
     */
    public User createUser(User currentUser, User prototype) throws ServletException {
        // Without an id there is nothing to insert, so no user is created and nothing is stored.
        if (prototype == null || prototype.getId() == null) {
            return null;
        }
        Tenant tenant = currentUser.getTenant();
        // Every user created through this method gets exactly this one role.
        List<String> roles = new ArrayList<String>();
        roles.add("obvefen.Designer");
        // insertNewUser reporting false ends the call before any in-memory user exists, so the
        // security manager and user registry are left untouched.
        if (!UserFactoryResource.insertNewUser(tenant, prototype.getId(), null, null, "", null, new Date(), null, null,
                tenant.getAdminUserId(), false, roles, null, null)) {
            return null;
        }
        // The tenant's security-manager user list is reloaded after the insert and before
        // addDesignerUser builds the in-memory user.
        SecurityManagerFactory.getSecurityManager(tenant).updateUsers(tenant.getId());
        User user = ApplicationContainer.getUsers().addDesignerUser(tenant, prototype.getId());
        // The description is the only prototype field copied besides the id, and the user is saved
        // again only when one is given.
        if (user != null && prototype.getDescription() != null) {
            user.setDescription(prototype.getDescription());
            PersisterManager.getPersister().save(user);
        }
        return user;
    }

    /**
     * A null id returns the caller itself; callers such as findApplications rely on this to reach
     * the caller's own objects when no owner is named. A non-null id needs a non-null currentUser,
     * since its tenant scopes the search.
     */
    public User findUser(User currentUser, String id) {
        if (id == null) {
            return currentUser;
        } else {
            Tenant tn = currentUser.getTenant();
            // The leading segment is tried first as a uuid and then as a user id, both within the
            // caller's tenant; the first hit wins.
            User user = ApplicationContainer.getUsers().getUserByUuid(tn, first(id));
            if (user != null) {
                return user;
            } else {
                user = ApplicationContainer.getUsers().getUser(tn, first(id));
                if (user != null) {
                    return user;
                }
            }
            // The warning is logged only for an anonymous caller; a designer that asks for an
            // unknown id just gets null.
            if (currentUser != null && currentUser.isAnonymous())
                LOG.warn("Could not find a user: make sure thei current user is a designer");
            return null;
        }
    }

    /**
     * The tenant comes from the subject's tenant id, so no User object is needed; anonymous
     * subjects, subjects with a null or empty tenant id, and a null userId all yield null.
     */
    public User findUser(final Subject currentSubject, final String userId) {
        if (currentSubject == null || currentSubject.isAnonymous() ||
                currentSubject.getTenantId() == null ||
                currentSubject.getTenantId().length() == 0)
            return null;
        if (userId == null)
            return null;
        Tenant tn = UserUtil.getTenant(currentSubject.getTenantId());
        // Same uuid-then-id order as the User variant, on the leading segment of userId.
        User user = ApplicationContainer.getUsers().getUserByUuid(tn, first(userId));
        if (user != null) {
            return user;
        } else {
            user = ApplicationContainer.getUsers().getUser(tn, first(userId));
            if (user != null)
                return user;
            else
                return null;
        }
    }

    /**
     * Always a one-element list holding the caller, so the "all owners" branches of
     * findApplications, findThemes and findStyles see only the caller's own objects (plus any
     * global or tenant-admin extras they add).
     */
    public List<User> findUsers(User currentUser) {
        // for now, a user search is equivalent to returning current user
        List<User> users = new ArrayList<User>();
        users.add(currentUser);
        return users;
    }

    public List<User> findUsers(Tenant tenant) throws IOException {
        List<User> users = new ArrayList<User>();
        Users usersService = ApplicationContainer.getUsers();
        // Walks every user id the persister knows for the tenant and resolves each through the
        // user registry, which may load it.
        Iterator<String> iter = PersisterManager.getPersister().getUsers(tenant.getId());
        while (iter.hasNext()) {
            User user = usersService.getUser(tenant, iter.next());
            // the uuid link records (Users.addDesignerUserLink) are no users
            if (user != null && user.getLinkTarget() == null)
                users.add(user);
        }
        return users;
    }

    /** Removes the user of the caller's tenant as the users page does (SubjectResource). */
    public User deleteUser(User currentUser, String id) throws IOException {
        User user = findUser(currentUser, id);
        if (user == null) {
            return null;
        }
        // The removal is done by SubjectResource for the caller's tenant; the third argument is
        // whether submissions are enabled in this service.
        SubjectResource.removeUser(user.getId(), currentUser.getTenant(), !submissionsDisabled, true);
        return user;
    }

    /**
     * currentUser is not consulted: the template is looked up by its id across the templates
     * service.
     */
    public synchronized FormTemplate findFormTemplate(User currentUser, String id) {
        if (id == null) {
            return null;
        }
        TemplatesService ts = ApplicationContainer.getTemplatesService();
        return ts.getFormTemplateById(id);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public synchronized List<FormTemplate> findFormTemplates(User currentUser) {
        TemplatesService ts = ApplicationContainer.getTemplatesService();
        // Only the caller tenant's templates; the two null arguments are passed through unchanged,
        // and the raw cast only changes the static list type.
        return (List) ts.getAllFormTemplates(currentUser.getTenant().getId(), null, null);
    }

    public synchronized FormTemplate deleteFormTemplate(User currentUser, String id) {
        FormTemplate ft = findFormTemplate(currentUser, id);
        // Deletion happens only when the template is also among the caller tenant's templates, so
        // an id from another tenant returns null and removes nothing.
        if (ft != null && findFormTemplates(currentUser).contains(ft)) {
             TemplatesService ts = ApplicationContainer.getTemplatesService();
             ts.remove(ft);
             return ft;
        } else {
            return null;
        }
    }

    /**
     * ownerId names the user who will own the application; null, or an id findUser cannot resolve,
     * yields null with nothing created.
     */
    public synchronized Application createApplication(User currentUser, String ownerId, String name, String description) {
        if (ownerId == null) {
            return null;
        }
        User user = findUser(currentUser, ownerId);
        if (user == null) {
            return null;
        }
        Application newApp = null;
        // The owner's application list stays locked while the new application is made and its
        // theme, name and description are set; saving happens after the lock is released.
        synchronized(user.getApplications()) {
            newApp = ApplicationFactoryResource.makeNewApplication(user);
            // Looks through the global user's themes for the one named "Clear"; if several carry
            // that name the last one set wins, and if none does the application keeps whatever
            // theme makeNewApplication gave it.
            for (Iterator i=ApplicationContainer.getGlobalUser().getThemes().iterator(); i.hasNext();) {
                Theme theme = (Theme) i.next();
                if ("Clear".equals(theme.getName()))
                    newApp.setTheme(theme);
            }
            if (name != null)
                newApp.setName(name);
            if (description != null)
                newApp.setDescription(description);
        }
        PersisterManager.getPersister().save(newApp);
        return newApp;
    }

    public synchronized Application findApplication(User currentUser, String id) {
        return findApplication(currentUser, id, false);
    }

    /**
     * id is appId!userId: rest(id) resolves the owner and first(id) the application. Access is
     * granted when the owner is the caller itself (identity, not equality), when the caller is the
     * global user, or when isPublisherInSameTenant is true. For example "a1!u2" asked by u1
     * returns null unless u1 is the global user or the flag is set.
     */
    private synchronized Application findApplication(User currentUser, String id, boolean isPublisherInSameTenant) {
        if (id == null) {
            return null;
        }
        User user = findUser(currentUser, rest(id));
        if (user == null) {
            return null;
        } else if (!isPublisherInSameTenant && user != currentUser &&
                !AuthUtil.isSame(currentUser, ApplicationContainer.getGlobalUser())){
            return null;
        } else {
            return user.getApplication(first(id));
	    }
    }

    /**
     * Resolves the owner through the subject's tenant and applies no owner-versus-caller check
     * beyond what findUser(Subject, ...) enforces.
     */
    public synchronized Application findApplication(Subject currentSubject, String id) {
        if (id == null) {
            return null;
        }
        User user = findUser(currentSubject, rest(id));
        if (user == null) {
            return null;
        } else {
            return user.getApplication(first(id));
	    }
    }

    /**
     * With ownerId null, findUser returns the caller, so the caller's own application list is
     * returned directly rather than a copy. The collecting branch runs only when a named owner is
     * not found.
     */
    public synchronized List<Application> findApplications(User currentUser, String ownerId) {
        User owner = findUser(currentUser, ownerId);
        if (owner != null) {
            return owner.getApplications();
        } else {
            List<Application> apps = new ArrayList<Application>();
            for (Iterator<User> i=findUsers(currentUser).iterator(); i.hasNext();) {
                User user = i.next();
                apps.addAll(user.getApplications());
            }
            return apps;
        }
    }

    public synchronized Application deleteApplication(final Subject currentSubject, final Application app, final HttpServletRequest req) throws Exception {
        // Nothing is touched unless the subject holds the APPLICATION_DELETE permission on the
        // application.
        if (app == null || !FormsServiceUtil.hasPermission(app, currentSubject, Permission.APPLICATION_DELETE)) {
            return null;
        }
        final User owner = app.getOwner();
        final Tenant t = owner.getTenant();
        try {
            // Submission type, form metadata type and secured resource entries for the whole
            // application (null type id) are removed in one transaction, unless the request marks
            // submissions as disabled.
            if (!ApplicationContainer.isSubmissionDisabled(req)) {
                final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
                ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                    @Override
                    protected void doInTransactionWithoutResult(TransactionStatus arg0) {
                        service.removeSubmissionType(t.getId(), owner.getId(), app.getId(), null);
                        service.removeFormMetadataType(t.getId(), owner.getId(), app.getId(), null);
                        service.removeSecureResourceEntries(t.getId(), owner.getId(), app.getId());
                    }
                });
            }
            ApplicationResource.cleanupUsingInstances(currentSubject, app, req);
            CacheUtil.clearApplicationCache(app);
        } catch (IOException e) {
            LOG.warn("Could not clear form/flow cache for application {} (id={})",  app.getName(), app.getId());
            return app;
        } finally {
            // Runs on every path, including other exceptions that then propagate, so the
            // application always leaves its owner's list and the owner is saved.
            app.getOwner().getApplications().remove(app);
            PersisterManager.getPersister().save(owner);
        }
        return app;
    }

    public synchronized Application uploadApplication(
            final User currentUser, final InputStream is, final boolean override, final boolean copy, final Set<String> typesRemoved)
            throws IOException {
        // The whole upload runs inside the persister's transaction; exceptions from
        // doUploadApplication leave through doInTransaction.
        return PersisterManager.getPersister().doInTransaction(new Callable<Application>() {
            @Override public Application call() throws Exception {
                return doUploadApplication(currentUser, is, override, copy, typesRemoved);
            }
        });
    }

    private Application doUploadApplication(User currentUser,
            InputStream is, boolean override, boolean copy, Set<String> typesRemoved) throws IOException {
        // The uploader builds the application from the stream, receives the global user, and gets
        // the container's setting on cleaning XSS from labels.
        Uploader uploader = PersisterManager.getPersister().getUploader();
        final Application a = uploader.uploadApplication(null, currentUser, ApplicationContainer.getGlobalUser(), is, override, copy, typesRemoved, ApplicationContainer.isCleanXssFromLabels());
        final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
        // This inner transaction runs within the persister transaction opened by
        // uploadApplication.
        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
                // Every flow type and form type of the uploaded application is registered as a
                // secured resource keyed by the id SecuredUtil builds from tenant, owner,
                // application and type.
                for (FlowTypeWrapper flowTypeWrapper : a.getFlowTypes()) {
                    String resourceId = SecuredUtil.makeResourceId(a.getOwner().getTenant(), a.getOwner(), a, flowTypeWrapper.getFlowType());
                    submissionService.saveSecuredResourceFromSecured(flowTypeWrapper.getFlowType(), resourceId, ResourceType.FLOW, a.getOwner().getTenant().getId());
                }
                for (FormTypeWrapper formTypeWrapper : a.getFormTypes()) {
                    String resourceId = SecuredUtil.makeResourceId(a.getOwner().getTenant(), a.getOwner(), a, formTypeWrapper.getFormType());
                    submissionService.saveSecuredResourceFromSecured(formTypeWrapper.getFormType(), resourceId, ResourceType.FORM, a.getOwner().getTenant().getId());
                }

                // Metadata types listed in typesRemoved are removed under the caller's tenant and
                // user id, not under the application owner's.
                if (typesRemoved != null && typesRemoved.size() > 0) {

                    Tenant tenant = currentUser.getTenant();
                    for (String typeId : typesRemoved) {
                        submissionService.removeFormMetadataType(tenant.getId(), currentUser.getId(), a.getId(), typeId);
                    }
                }
            }
        });
        return a;
    }

    /**
     * Stores the theme in the given application; the overload below passes a null application so
     * the theme goes to the user.
     */
    public synchronized Theme uploadTheme(User currentUser, Application app, InputStream is, String name, String description)
      throws IOException {
        Uploader uploader = PersisterManager.getPersister().getUploader();
        return uploader.uploadTheme(currentUser, app, is, name, description);
    }

    public synchronized Theme uploadTheme(User currentUser, InputStream is, String name, String description) throws IOException {
      Uploader uploader = PersisterManager.getPersister().getUploader();
      return uploader.uploadTheme(currentUser, null, is, name, description);
    }

    public synchronized ColorScheme uploadColorScheme(User currentUser, Application app, InputStream is, boolean override) throws IOException {
        // Passes the application's own scheme list, so the upload lands in the application.
        return uploadColorScheme(currentUser, app, app.getColorSchemes(), is, override);
    }

    public synchronized ColorScheme uploadColorScheme(User currentUser, InputStream is, boolean override) throws IOException {
        // With no application, the user's scheme list is the target and lookups of an existing
        // scheme go through LoadCurrentThemeFilter.
        return uploadColorScheme(currentUser, null, currentUser.getColorSchemes(), is, override);
    }

    /** The style file into the styles of the application, or of the user when app is null. */
    private ColorScheme uploadColorScheme(User currentUser, Application app, List<ColorScheme> colorSchemes,
            InputStream is, boolean override) throws IOException {
        // The reader decodes the stream as UTF-8 and is closed in finally on every path, which
        // also closes the caller's stream.
        InputStreamReader isr = new InputStreamReader(is, Charset.forName("UTF-8"));
        try {
            UTF8PropertyResourceBundle bundle = PersisterUtil.readUtf8LanguageFile(isr);
            // A null bundle ends the upload with no change and no exception.
            if (bundle == null) {
                return null;
            }

            // A file without an id key raises MissingResourceException here, which is rethrown
            // below as IllegalArgumentException.
            String csid = bundle.getString("id");
            ColorScheme existing = app != null ? getStyle(app, csid)
                    : LoadCurrentThemeFilter.findStyleById(currentUser, null, null, csid);

            // Three cases: an existing scheme with override set is replaced; an existing one
            // without override is rejected; no existing one forces override to false so the file's
            // id is not copied onto the new scheme.
            if (existing != null) {
                if (!override)
                    throw new IllegalArgumentException("A color scheme with the same ID already exists for this user. You must check Replace below " +
                            "or delete the existing '" + existing.getName() + "'" + " color scheme before uploading.");
            } else {
                override = false;
            }
            // the properties go into a new scheme that replaces the existing one once it is complete
            ColorScheme colorScheme = ColorSchemeFactoryResource.makeEmptyColorScheme();

            JSONObject j = new JSONObject();
            // Empty values are skipped; id, name and description go to the scheme's fields and
            // every other key becomes a JSON property, so a line bgColor=white ends up as
            // {"bgColor":"white"}.
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                if (value == null || value.length() == 0) {
                    continue;
                }
                if ("id".equals(key)) {
                    // The file's id is applied only when replacing, so the new scheme takes over
                    // the id of the scheme it replaces.
                    if (override)
                        colorScheme.setId(value);
                    continue;
                }
                if ("name".equals(key)) {
                    colorScheme.setName(value);
                } else if ("description".equals(key)) {
                    colorScheme.setDescription(value);
                } else {
                    j.put(key, value);
                }
            }

            colorScheme.setPropsJSON(j.toString());
            colorScheme.setUpdated(new Date());
            // throws for an incomplete style, before it is stored
            Upgrade.upgradeColorSchemeToLatest(colorScheme);
            // The swap in the list happens only after the upgrade succeeded, so a rejected file
            // leaves the old scheme in place.
            if (existing != null) {
                colorSchemes.remove(existing);
            }
            colorSchemes.add(colorScheme);
            ColorSchemeAdapter.INSTANCE.register(colorScheme);
            CacheUtil.clearStyleCache(colorScheme);
            // Schemes are stored with a user, so an application's scheme is saved through the
            // application's owner.
            PersisterManager.getPersister().save(app != null ? app.getOwner() : currentUser);
            return colorScheme;
        } catch(MissingResourceException e) {
            throw new IllegalArgumentException("Invalid Style. Got exception: " + e);
        } catch(ObvefenServletException e ) {
            throw new IOException(e);
        } catch(JSONException e) {
            throw new IOException(e);
        } finally {
            isr.close();
        }
    }

    /**
     * id is themeId!ownerId. The owner is tried as a user of the caller's tenant, then as a user
     * found from the global user, and last as an application reached through findApplication.
     */
    public synchronized Theme findTheme(User currentUser, final String id) {
        User user = findUser(currentUser, rest(id));
        if (user == null) {
            user = findUser(ApplicationContainer.getGlobalUser(), rest(id));
        }
        if (user != null) {
            return getTheme(user, first(id));
        }
        // Reached only when rest(id) resolved to no user in either attempt; rest(id) is then read
        // as appId!userId.
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            return getTheme(app, first(id));
        }
        return null;
    }

    /**
     * With an owner, its whole theme list is returned live, disabled themes included. With none,
     * only enabled themes of the caller and of the global user are collected into a new list.
     */
    public synchronized List<Theme> findThemes(User currentUser, final String ownerId) {
        if (ownerId != null) {
            User owner = findUser(currentUser, ownerId);
            if (owner != null) {
                return owner.getThemes();
            } else {
                Application app = findApplication(currentUser, ownerId);
                if (app != null) {
                    return app.getThemes();
                } else {
                    return Collections.<Theme>emptyList();
                }
            }
        }
        List<Theme> themes = new ArrayList<Theme>();
        for (Iterator<User> i=findUsers(currentUser).iterator(); i.hasNext();) {
            User user = i.next();
            for (Iterator<Theme> itheme=user.getThemes().iterator(); itheme.hasNext();) {
                Theme theme = itheme.next();
                if (theme.isEnabled()) {
                    themes.add(theme);
                }
            }
        }

        for (Iterator<Theme> itheme=ApplicationContainer.getGlobalUser().getThemes().iterator(); itheme.hasNext();) {
                Theme theme = itheme.next();
                if (theme.isEnabled()) {
                    themes.add(theme);
                }
        }
        return themes;
    }

    public synchronized Theme deleteTheme(User currentUser, String id) throws IOException {
        Theme theme = findTheme(currentUser, id);
        // A theme owned by the global user can be deleted only by the global user; anyone else
        // gets null.
        if (theme != null && AuthUtil.isSame(theme.getOwner(), ApplicationContainer.getGlobalUser())
                && !AuthUtil.isSame(currentUser, theme.getOwner())) {
            return null;
        }
        if (theme != null) {
            // The theme leaves its owner's list only when the persister reports it removed; it is
            // returned either way.
            if (PersisterManager.getPersister().removeTheme(theme.getOwner(), theme))
                theme.getOwner().getThemes().remove(theme);
        }
        return theme;
    }

    /**
     * Same owner resolution order as findTheme: caller's tenant user, user via the global user,
     * then application.
     */
    public synchronized ColorScheme findStyle(User currentUser, String id) {
        User user = findUser(currentUser, rest(id));
        if (user == null) {
            user = findUser(ApplicationContainer.getGlobalUser(), rest(id));
        }
        if (user != null) {
            return getStyle(user, first(id));
        }
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            return getStyle(app, first(id));
        }
        return null;
    }

    /**
     * With an owner, its list is returned live. With none, the caller's schemes are followed by
     * those of the tenant's admin user, as default styles.
     */
    public synchronized List<ColorScheme> findStyles(User currentUser, final String ownerId) {
        if (ownerId != null) {
            User owner = findUser(currentUser, ownerId);
            if (owner != null) {
                return owner.getColorSchemes();
            } else {
                Application app = findApplication(currentUser, ownerId);
                if (app != null) {
                    return app.getColorSchemes();
                } else {
                    return Collections.<ColorScheme>emptyList();
                }
            }
        }
        List<ColorScheme> styles = new ArrayList<ColorScheme>();
        for (Iterator<User> i=findUsers(currentUser).iterator(); i.hasNext();) {
            User user = i.next();
            styles.addAll(user.getColorSchemes());
        }
        // also return default styles from tenant's admin user
        Tenant tenant = currentUser.getTenant();
        if (tenant != null) {
            User tenantAdminUser = ApplicationContainer.getUsers().getUser(tenant, tenant.getAdminUserId());
            if (tenantAdminUser != null) {
                styles.addAll(tenantAdminUser.getColorSchemes());
            }
        }
        return styles;
    }

    public synchronized ColorScheme deleteStyle(User currentUser, String id) throws IOException {
        ColorScheme colorScheme = findStyle(currentUser, id);
        if (colorScheme != null) {
            // The style cache is cleared first, for whichever scheme was found.
            CacheUtil.clearStyleCache(colorScheme);
            // from its user's or its application's styles, stored with the user
            User holder = (User) EcoreUtil.getRootContainer(colorScheme);
            // Only the user holding the scheme may delete it; for anyone else null is returned and
            // the model is unchanged.
            if (!AuthUtil.isSame(currentUser, holder)) {
                return null;
            }
            EcoreUtil.remove(colorScheme);
            PersisterManager.getPersister().save(holder);
        }
        return colorScheme;
    }

    public synchronized FormType copyFormType(User currentUser, String formTypeId) {
        FormType template = findFormType(currentUser, formTypeId);
        if (template == null) {
            return null;
        }
        // A deep EMF copy, not yet in any application; createFormType adds the wrapper. A form
        // type named "Survey" gives a writable copy "Copy of Survey" with a fresh UUID.
        FormType copy = EcoreUtil.copy(template);
        copy.setId(UUIDGenerator.generateUUID());
        copy.setName("Copy of " + copy.getName());
        copy.setReadOnly(false);
        // The copy and each of its document types are initialized again after copying.
        Initializer.initFormType(copy);
        for (Object documentType : copy.getDocumentTypeSet().getDocumentTypes()) {
            Initializer.initDocumentType((DocumentType) documentType);
        }
        return copy;
	}

    public synchronized FormType createFormType(User currentUser, String ownerId, String origFTId, Template t,
            String name, String description, String targetns, Boolean isPublic, PublicScope publicScope, PrivateScope privateScope, String extId)
      throws ServletException {
        // ownerId is appId!userId; without it nothing is created.
        if (ownerId == null) {
            return null;
        }
        Uploader uploader = PersisterManager.getPersister().getUploader();
        Application app = findApplication(currentUser, ownerId);
        if (app == null) {
            LOG.warn("Could not find owner application identified by " + ownerId +
                ". Use a valid ownerId ({appId}!{userId}) when creating a new form/flow");
            return null;
        } else if (t != null) {
            FormType copy;
            try {
                // The template's stored content is read as a binary stream and uploaded as a new
                // form type into the application; a SQLException becomes a ServletException naming
                // the template.
                copy = uploader.uploadFormType(subject, app, t.getContent().getBinaryStream(), ApplicationContainer.isCleanXssFromLabels());
            } catch (SQLException e) {
                throw new ServletException("Could not create new form from template: " + t.getId() + " due to exception: " + e.getMessage());
            }
            setupFormType(name, description, isPublic, publicScope, privateScope, copy);
            return copy;
        } else if (origFTId == null) {
            FormType ft =  Utilities.makeFormType(app.getOwner(), app, name, description, targetns, isPublic, false, extId);
            // Scopes are applied only when isPublic is given; a null isPublic leaves both scopes
            // as makeFormType set them.
            if (isPublic != null) {
		    	ft.setPublic(isPublic);
                if (publicScope != null) {
                    ft.setScope(publicScope);
                }
                if (privateScope != null) {
                    ft.setPrivateScope(privateScope);
                }
		    }
            return ft;
        } else {
            final FormType copy = copyFormType(currentUser, origFTId);
            setupFormType(name, description, isPublic, publicScope, privateScope, copy);
            FormTypeWrapper fw = WrapperCreator.createFormTypeWrapper(app.getOwner());
            fw.setFormType(copy);
            // The wrapper joins the application before the languages are copied, so it is already
            // in place if the copy below ends in a ServletException.
            app.getFormTypes().add(fw);
            Persister persister = PersisterManager.getPersister();
            try {
	            FormType origFt = findFormType(currentUser, origFTId);
	            Application origApp = FormsUtil.getApplication(origFt);
	            // Each locale of the original is downloaded into memory and uploaded to the copy
	            // under the same locale name, with the original's unicode flag.
	            for (LocaleIterator locales = persister.getLocaleNames(origApp.getOwner(), origApp, origFt); locales.hasNext();) {
	                String locale = locales.next();
	                ByteArrayOutputStream os = new ByteArrayOutputStream();
	                try {
		                persister.getDownloader().downloadLanguage(origApp, origFt, locale, os);
	                } finally {
	                	os.close();
	                }
	                ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
	                try {
		                persister.getUploader().uploadLanguage(app, copy, locale, is, locales.isUnicode());
	                } finally {
	                	is.close();
	                }
	            }
	            return copy;
            } catch (IOException e) {
            	throw new ServletException("Could not copy formtype from "+origFTId, e);
            }
        }
    }

    /**
     * Null arguments leave the copy's current values; both scopes are set only when isPublic is
     * non-null.
     */
    private void setupFormType(String name, String description,
            Boolean isPublic, PublicScope publicScope, PrivateScope privateScope,
            final FormType copy) {
        if (name != null)
            copy.setName(name);
        if (description != null)
            copy.setDescription(description);
        if (isPublic != null) {
            copy.setPublic(isPublic);
            if (publicScope != null) {
                copy.setScope(publicScope);
            }
            if (privateScope != null) {
                copy.setPrivateScope(privateScope);
            }
        }
    }

    /**
     * id is formTypeId!appId!userId. findApplication already limits the application to the
     * caller's own, the global user's view, or a same-tenant publisher; a private form type is
     * further returned only when the caller owns its application, so even the global user gets
     * null for another user's private type.
     */
    public synchronized FormType findFormType(User currentUser, String id) {
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            FormType ft = getFormType(app, first(id));
            if (ft != null) {
                if (!ft.isPublic()) {
                    if (AuthUtil.isSame(currentUser, AdapterUtil.getApplication(ft).getOwner())) {
                        return ft;
                    } else {
                        return null;
                    }
                }
                return ft;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The application comes from the subject's tenant without an ownership check; the private-type
     * check still compares currentUser with the application's owner.
     */
    public synchronized FormType findFormType(Subject currentSubject, User currentUser, String id) {
        Application app = findApplication(currentSubject, rest(id));
        if (app != null) {
            FormType ft = getFormType(app, first(id));
            if (ft != null) {
                if (!ft.isPublic()) {
                    if (AuthUtil.isSame(currentUser, AdapterUtil.getApplication(ft).getOwner())) {
                        return ft;
                    } else {
                        return null;
                    }
                }
                return ft;
            } else {
                return null;
            }
        }
        return null;
    }

    public FormSubmission findSubmission(User currentUser, FormSubmissionService fss, String id) {
        // currentUser is not used; the latest submission for the form id is returned.
        return fss.findLatestByFormId(id);
    }

    public List<FormSubmission> findSubmissions(Subject currentSubject, User currentUser,
            FormSubmissionService fss, SubmissionQuery query) {
    	FormType ft = null;
        // ownerId is first read as appId!userId. If no application matches, it is read as a form
        // type id path, the application is the wrapper's container, and the form type id becomes a
        // query filter.
        Application app = findApplication(currentUser, query.getOwnerId());
        if (app == null)  {
           ft = findFormType(currentUser, query.getOwnerId());
           if (ft != null) {
        	   app = (Application)ft.getWrapper().eContainer();
           }
           // A non-empty ownerId that names neither an application nor a form type yields null; a
           // null or empty ownerId searches with a null application.
           if (app == null && query.getOwnerId() != null && query.getOwnerId().length() > 0) {
                LOG.warn("Could not find submissions for an application since no valid ownerId was specificed");
                return null;
           }
        }
        QueryParameters queryParams = new QueryParameters();
        if (ft != null) {
        	queryParams.ftid = ft.getId();
        }
        queryParams.from = query.getUpdatedMin();
        queryParams.to = query.getUpdatedMax();
        // The query's start index is 1-based and the service's is 0-based, clamped at 0: 1 gives
        // 0, 5 gives 4, and 0 gives 0.
        queryParams.start = Math.max(query.getStartIndex()-1, 0);
        queryParams.limit = query.getMaxResults();
        queryParams.order = query.getOrderBy();
        queryParams.filter = query.getFilter();
        List<FormSubmissionState> states = new ArrayList<FormSubmissionState>();
        // Categories choose which states and which entity classes, by simple class name, are
        // searched; when none is included both arrays passed on are empty.
        if (query.isCategoryIncluded(FormSubmissionState.SAVED_LITERAL.toString())){
            states.add(FormSubmissionState.SAVED_LITERAL);
        }
        if (query.isCategoryIncluded(FormSubmissionState.SUBMITTED_LITERAL.toString())){
            states.add(FormSubmissionState.SUBMITTED_LITERAL);
        }
        List<String> entityClasses = new ArrayList<String>();
        if (query.isCategoryIncluded("FLOW")){
            entityClasses.add(FlowSubmission.class.getSimpleName());
        }
        if (query.isCategoryIncluded("FORM")){
            entityClasses.add(FormSubmission.class.getSimpleName());
        }
        return fss.find(currentSubject, currentUser, app, queryParams, entityClasses,
                states.toArray(new FormSubmissionState[0]));
    }

    public FormSubmission deleteSubmission(User currentUser, final FormSubmissionService fss, final String id) throws Exception {
        // The removal runs in its own transaction and its result is returned from the callback.
        return ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<FormSubmission>() {
            @Override
            public FormSubmission doInTransaction(TransactionStatus status) {
                return fss.removeSubmission(id);
            }
        });
    }

    public synchronized List<FormType> findFormTypes(User currentUser, Subject currentSubject, String ownerId) {
        if (ownerId != null) {
            // A same-tenant publisher may list form types of an application it does not own. When
            // ownerId is null currentSubject is not read, which is why findControlTypes can pass
            // null.
            Application owner = findApplication(currentUser, ownerId, AuthUtil.isPublisherInSameTenant(currentUser, currentSubject));
            if (owner != null) {
                return getFormTypes(owner);
            } else {
                return Collections.<FormType>emptyList();
            }
        }
        // findApplications with a null owner returns the caller's own application list, so only
        // the caller's form types are gathered.
        List<Application> apps = findApplications(currentUser, null);
        if (apps != null) {
            List<FormType> fts = new ArrayList<FormType>();
            for (Iterator<Application> i=apps.iterator(); i.hasNext();) {
                Application app = i.next();
                fts.addAll(getFormTypes(app));
            }
            return fts;
        } else {
            return Collections.<FormType>emptyList();
        }
    }

    public synchronized FormType deleteFormType(Subject subject, User currentUser,  String id, HttpServletRequest req) throws Exception {
        // id is formTypeId!appId!userId; only an application the caller may reach is searched.
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            return removeFormType(subject, app, first(id), req);
        }
        return null;
    }

    public synchronized Type uploadFlowOrFormType(final Tenant tenant, final Application app, InputStream is, boolean override, boolean ignorexsd) throws Exception {
        Uploader uploader = PersisterManager.getPersister().getUploader();
        // The uploader decides from the stream whether it holds a flow or a form type; override
        // and ignorexsd are passed through.
        final Type type = uploader.uploadFlowOrFormType(subject, app, is, override, ignorexsd, ApplicationContainer.isCleanXssFromLabels());
        // The uploaded type is upgraded to the running version before any submission records are
        // made from it.
        if (type instanceof FormType) {
        	Upgrade.upgradeFormType(app, (FormType)type, ApplicationContainer.getObvefenVersion(), false);
        } else if (type instanceof FlowType) {
        	Upgrade.upgradeFlowType(app, (FlowType)type, ApplicationContainer.getObvefenVersion(), false);
        }
        if (!submissionsDisabled) {
            final FormSubmissionService submissionService = ApplicationContainer.getFormSubmissionService();
            ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
              protected void doInTransactionWithoutResult(TransactionStatus status) {
                  // first create and save the formtype submission
                  FormSubmissionType fst = null;
                  if (type instanceof FlowType) {
                	fst = FlowSubmissionTypeCreator.createFlowSubmissionType(app, (FlowType) type);
                  } else {
                	fst= FormSubmissionTypeCreator.createFormSubmissionType(app, (FormType) type);
                  }
                  // set the version
                  int nextVersion = submissionService.getNextFormTypeVersion(app, type.getId());
                  fst.setFormTypeVersion(nextVersion);
                  fst.setOwnerId(app.getOwner().getId());
                  fst.setOwnerUuid(app.getOwner().getUuid());
                  fst.setApplicationId(app.getId());
                  fst.setApplicationName(app.getName());
                  // create and save the submission type
                  submissionService.save(fst);
                  // The type is a FormType or else treated as a FlowType, for both the secured
                  // object and the resource kind.
                  Secured securedType = (type instanceof FormType) ? (FormType) type :  (FlowType) type;
                  ResourceType resourceType = (type instanceof FormType) ? ResourceType.FORM :  ResourceType.FLOW;
                  // create and save a metadata entry for the formtype for the instance metadata
                  String resourceId = SecuredUtil.makeResourceId(tenant, app.getOwner(), app, securedType);
                  submissionService.saveSecuredResourceFromSecured(securedType, resourceId, resourceType, tenant.getId());
                  FormMetadataTypeCreator.getOrCreateFormMetadataType(submissionService, app, type);
                  // Existing metadata is refreshed only on override; a fresh upload relies on
                  // getOrCreateFormMetadataType alone.
                  if (override) {
                      MiscResources.updateFormTypeMetadata(tenant, app, type, submissionService);
                  }
                  if (type instanceof FlowType) {
                      ((FlowType) type).setVersion(nextVersion);
                  } else {
                      ((FormType) type).setVersion(nextVersion);
                  }
                }
            });
        }
        return type;
    }

    public synchronized void uploadLanguage(Application a, FormType ft, String locale, InputStream is, boolean unicode) throws IOException {
        Uploader uploader = PersisterManager.getPersister().getUploader();
        uploader.uploadLanguage(a, ft, locale, is, unicode);
    }

    public synchronized void upload_dataProperties(InputStream is) throws IOException {
        _DataResolver.upload(is);
    }


    @SuppressWarnings("unused")
    public synchronized FlowType copyFlowType(User currentUser, String flowTypeId) {
        return null;
    }

    @SuppressWarnings("unused")
    public FlowType findFlowType(User currentUser, String id) {
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            FlowType ft = getFlowType(app, first(id));
            if (ft != null) {
                if (!ft.isPublic()) {
                    if (AuthUtil.isSame(currentUser, AdapterUtil.getApplication(ft).getOwner())) {
                        return ft;
                    } else {
                        return null;
                    }
                }
                return ft;
            } else {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public synchronized FlowType findFlowType(Subject currentSubject, User currentUser, String id) {
        // The application comes from the subject's tenant; the private-type check still compares
        // currentUser with the owner.
        Application app = findApplication(currentSubject, rest(id));
        if (app != null) {
            FlowType ft = getFlowType(app, first(id));
            if (ft != null) {
                if (!ft.isPublic()) {
                    if (AuthUtil.isSame(currentUser, AdapterUtil.getApplication(ft).getOwner())) {
                        return ft;
                    } else {
                        return null;
                    }
                }
                return ft;
            } else {
                return null;
            }
        }
        return null;
    }

    public FlowType deleteFlowType(Subject subject, User currentUser,  String id, HttpServletRequest req) throws Exception {
        // id is flowTypeId!appId!userId; the application must be one the caller may reach.
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            return removeFlowType(subject, app, first(id), req);
        }
        return null;
    }

    /**
     * Same owner rules as findFormTypes; with no ownerId the caller's applications are walked and
     * currentSubject is not read.
     */
    public List<FlowType> findFlowTypes(User currentUser, Subject currentSubject, String ownerId) {
        if (ownerId != null) {
            Application owner = findApplication(currentUser, ownerId,  AuthUtil.isPublisherInSameTenant(currentUser, currentSubject));
            if (owner != null) {
                return getFlowTypes(owner);
            } else {
                return Collections.<FlowType>emptyList();
            }
        }
        List<Application> apps = findApplications(currentUser, null);
        if (apps != null) {
            List<FlowType> fts = new ArrayList<FlowType>();
            for (Iterator<Application> i=apps.iterator(); i.hasNext();) {
                Application app = i.next();
                fts.addAll(getFlowTypes(app));
            }
            return fts;
        } else {
            return Collections.<FlowType>emptyList();
        }
    }

    public FlowType createFlowType(User currentUser, String ownerId, String templateId, String name, String description,
            Boolean isPublic, PublicScope publicScope, PrivateScope privateScope) {
        if (ownerId == null) {
            return null;
        }
        // ownerId is appId!userId and must resolve to an application the caller may reach.
        Application app = findApplication(currentUser, ownerId);
        if (app == null) {
            return null;
        } else if (templateId == null) {
            FlowType ft = FlowTypeFactoryResource.makeAndAddFlowType(
                    app.getOwner(), app, name, description, isPublic, publicScope, privateScope);
            return ft;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public synchronized ControlType findControlType(User currentUser, String id) {
        // id is controlTypeId!formTypeId!appId!userId; the form type must be visible to the
        // caller.
        FormType ft = findFormType(currentUser, rest(id));
        if (ft != null) {
            return getControlType(ft, first(id));
        } else {
            return null;
        }
    }

    public synchronized List<ControlType> findControlTypes(User currentUser, String ownerId) {
        if (ownerId != null) {
            FormType owner = findFormType(currentUser, ownerId);
            if (owner != null) {
                return getControlTypes(owner);
            } else {
                return Collections.<ControlType>emptyList();
            }
        }
        // Without an owner, every non-root control type of every form type in the caller's
        // applications is gathered.
        List<FormType> fts = findFormTypes(currentUser, null, null);
        if (fts != null) {
            List<ControlType> cts = new ArrayList<ControlType>();
            for (Iterator<FormType> i=fts.iterator(); i.hasNext();) {
                FormType ft = i.next();
                cts.addAll(getControlTypes(ft));
            }
            return cts;
        } else {
            return Collections.<ControlType>emptyList();
        }
    }

    public synchronized ControlType createControlType(User currentUser, String ownerId, String typeId, String name) throws ServletException {
        // ownerId is a form type path; an invisible or unknown one is logged and yields null.
        FormType formType = findFormType(currentUser, ownerId);
        if (formType == null) {
            LOG.warn("Could not find owner formType identified by " + ownerId +
            ". Use a valid ownerId ({formtypeId}!{appId}!{userId}) when creating a new control");
            return null;
        }
        // The control type is created by adding a control to the form type's default form,
        // relative to its root control.
        Form form = formType.getDefaultForm();
        try {
            ControlFactoryResource.Kontext k = ControlFactoryResource.createControlType(subject, currentUser, form, typeId, form.getRootControl(), "below", 1123, null);
            // The first control the factory reports carries the new type, which is given a unique
            // name before the application is saved.
            Control c = k.controls.get(0);
            ControlType ct = c.getType();
            Utilities.applyUniqueName(c, ct, form, currentUser, name);
            PersisterManager.getPersister().save(FormsUtil.getApplication(formType));
            return ct;
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }

    public synchronized Control findControl(Subject subject, User currentUser, String id, HttpServletRequest req) {
        if (id == null) {
            return null;
        } else {
            // id is controlId!instanceId!appId!userId; the instance found is cast to Form.
            Form f = (Form) findInstance(subject, currentUser, rest(id), req);
            if (f != null) {
                return getControl(f, first(id));
            } else {
                return null;
            }
        }
    }

    public synchronized List<Control> findControls(Subject subject, User currentUser,  String ownerId, String category, HttpServletRequest req) {
        // Only a named owner instance gives results; category is not read, and a null ownerId
        // yields an empty list.
        if (ownerId != null) {
            Form owner = (Form) findInstance(subject, currentUser, ownerId, req);
            if (owner != null) {
                return getControls(owner);
            } else {
                return Collections.<Control>emptyList();
            }
        } else {
            return Collections.<Control>emptyList();
        }
    }


    public synchronized SchemaWrapper findSchema(User currentUser, String id) {
        // id is schemaId!appId!userId.
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            return getSchema(app, first(id));
        } else {
            return null;
        }
    }

    public synchronized List<SchemaWrapper> findSchemas(User currentUser, String ownerId) {
        if (ownerId != null) {
            Application owner = findApplication(currentUser, ownerId);
            if (owner != null) {
                return getSchemas(owner);
            } else {
                return Collections.<SchemaWrapper>emptyList();
            }
        }
        // Without an owner, schemas of all the caller's applications are copied into one list.
        List<Application> apps = findApplications(currentUser, null);
        if (apps != null) {
            List<SchemaWrapper> schemas = new ArrayList<SchemaWrapper>();
            for (Iterator<Application> i=apps.iterator(); i.hasNext();) {
                Application app = i.next();
                schemas.addAll(getSchemas(app));
            }
            return schemas;
        } else {
            return Collections.<SchemaWrapper>emptyList();
        }
    }

    public synchronized SchemaWrapper deleteSchema(User currentUser,  String id) {
        Application app = findApplication(currentUser, rest(id));
        if (app != null) {
            // The application is saved even when no schema matched.
            SchemaWrapper sw = removeSchema(app, first(id));
            PersisterManager.getPersister().save(app);
            return sw;
        }
        return null;
    }

    public synchronized SchemaWrapper uploadSchema(User currentUser, Application app, InputStream is, List<String> diagnostics,
            String schemaName, String schemaDescription, String fileName, String origFileName, String rootXSDFileName) {
        // Uploads as a non-system schema.
        return uploadSchema(currentUser, app, is, diagnostics, schemaName,
                schemaDescription, fileName, origFileName,  rootXSDFileName, false);
    }

    public synchronized SchemaWrapper uploadSchema(User currentUser, Application app, InputStream is, List<String> diagnostics, String schemaName,
            String schemaDescription, String fileName, String origFileName,
            String rootXSDFileName, boolean system) {
        try {
            // The schemas are read for the caller's tenant and user id; problems are appended to
            // the caller's diagnostics list.
            SchemaWrapper sw = GlobalSchemaFactoryResource.doReadSchemasIntoWrapper(currentUser.getTenant(), currentUser.getId(), is, fileName, schemaName, schemaDescription, origFileName, rootXSDFileName, diagnostics);
            // Any entry in diagnostics yields null with nothing added, so callers must pass an
            // empty list, since entries already present count as problems too.
            if (diagnostics != null && !diagnostics.isEmpty()) {
                for (String diag : diagnostics) {
                    LOG.warn("Problems uploading schema: " + diag);
                }
                return null;
            } else if (sw == null) {
                LOG.warn("Unknown problem uploading schema: {}", origFileName);
                return null;
            }
            sw.setSystem(system);
            addSchema(app, sw);
            // The wrapper is added to the application's list before both are saved; an IOException
            // from reading or saving becomes a RuntimeException.
            PersisterManager.getPersister().save(app, sw);
            return sw;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized boolean installSchema(String schemaTypeId, User tenantAdminUser, SchemaContainer schemaContainer,
                String creator, SchemaWrapper schemaWrapper, XSDSchemaType schemaType) throws FileNotFoundException, IOException
    {
        // The schema is loaded from the tenant admin's global schema key for schemaTypeId, not
        // from schemaWrapper.
        String pathToGlobalSchema = PersisterIds.getGlobalSchemaKey(tenantAdminUser.getTenant().getId(), tenantAdminUser.getId(), schemaTypeId);
        XSDSchema copy = FormsService.loadSchema((SchemaWrapper)null, pathToGlobalSchema, null, null);
        SchemaWrapper copyWrapper = PersisterUtil.wrapSchema(copy, schemaType.getId(), schemaType.getName(), schemaType.getDescription(),
                                        null, schemaType.getOrigFileName(), creator);
        copyWrapper.setGlobal(true);
        // Service infos are copied with EcoreUtil.copy, so the source wrapper keeps its own.
        for (Object o : schemaWrapper.getServiceInfos()) {
            copyWrapper.getServiceInfos().add(EcoreUtil.copy((ServiceInfo) o));
        }
        FormsService.addSchema(schemaContainer, copyWrapper);
        // Returns true on every path that does not throw.
        return true;

    }

    public synchronized EObject findDocumentType(User currentUser, String id) {
        // id is docTypeName!schemaTypeId!schemaId!appId!userId: the first part names the element
        // declaration and the second the schema type in the wrapper.
        String dtid = first(id);
        String stid = first(rest(id));
        SchemaWrapper sw = findSchema(currentUser, rest(rest(id)));
        if (sw != null) {
            Application app = (Application) sw.eContainer();
            for (XSDSchemaType xst : sw.getSchemaType()) {
                if (xst.getSchema() != null && (stid.equals(xst.getId()))) {
                    for (XSDElementDeclaration ed : xst.getSchema().getElementDeclarations()) {
                        if (dtid != null && (dtid.equals(ed.getName()))) {
                            // The found element gets a composite id adapter carrying name, schema
                            // type id, application id and owner id, reused if already attached.
                            CompositeIdAdapter.adapt(ed).setCompositeId(new String[] {ed.getName(), xst.getId(), app.getId(), app.getOwner().getId()});
                            return ed;
                        }
                    }
                }
            }
        } else {
            // When no schema matches, rest(id) is read as a form type path and the leading part as
            // the document type id within it.
            FormType ft = findFormType(currentUser, rest(id));
            return getDocumentType(ft, dtid);
        }
        return null;
    }

    public static DocumentType getDocumentType(FormType ft, String id) {
        // Only the leading segment of id is compared, so "dt1" and "dt1!rest" both match a
        // document type with id dt1.
        id = first(id);
        if (ft != null && ft.getDocumentTypeSet() != null) {
            // now find the doctype
            for (DocumentType dt : ft.getDocumentTypeSet().getDocumentTypes()) {
                if ((id != null && id.equals(dt.getId()))) {
                    return dt;
                }
            }
        }
        return null;
    }

    public synchronized Collection findDocumentTypes(User currentUser, String ownerId) {
        if (ownerId != null) {
            // Element declarations of every loaded schema type in the wrapper; a schema type with
            // no loaded schema is skipped.
            List<XSDElementDeclaration> docTypes = new ArrayList<XSDElementDeclaration>(1);
            SchemaWrapper sw = findSchema(currentUser, ownerId);
            if (sw == null) {
                return docTypes;
            }
            for (XSDSchemaType schema : sw.getSchemaType()) {
                if (schema.getSchema() != null) {
                    docTypes.addAll(schema.getSchema().getElementDeclarations());
                }
            }
            return docTypes;
        } else {
            throw new UnsupportedOperationException("Top level documenttype feeds are not supported");
        }
    }

    public synchronized Locale findLocale(User currentUser, String id) {
        // id is localeId!ownerId, where ownerId is a form or flow type path; form types are tried
        // before flow types.
        String localeId = first(id);
        String ownerId = rest(id);
        FormType ft = findFormType(currentUser, ownerId);
        if (ft != null) {
            // An empty or missing locale part means the built-in default locale, which is made
            // fresh on each call and has the empty id.
            if (localeId == null || localeId.length() == 0) {
                return makeDefaultLocale(ownerId, "FORM");
            } else {
                // Stored locales are listed from the persister on each call and matched by exact
                // id.
                List<Locale> locales = getLocales(findApplication(currentUser, rest(ownerId)), ft, ownerId);
                for (Locale locale : locales) {
                    if (localeId.equals(locale.getId())) {
                        return locale;
                    }
                }
            }
        } else {
            FlowType flt = findFlowType(currentUser, ownerId);
            if (flt != null) {
                if (localeId == null || localeId.length() == 0) {
                    return makeDefaultLocale(ownerId, "FLOW");
                } else {
                    List<Locale> locales = getLocales(findApplication(currentUser, rest(ownerId)), flt, ownerId);
                    for (Locale locale : locales) {
                        if (localeId.equals(locale.getId())) {
                            return locale;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Removes the translation as the translations page does; the default strings stay. */
    public synchronized Locale deleteLocale(User currentUser,  String id) {
        Locale locale = findLocale(currentUser, id);
        // Nothing is removed for an unknown locale or the default one, whose id is empty.
        if (locale == null || locale.getId().length() == 0) {
            return locale;
        }
        String ownerId = rest(id);
        Application app = findApplication(currentUser, rest(ownerId));
        // The form or flow cache under the temporary directory is cleared before the stored
        // language and its cached resource bundle are removed.
        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
        try {
            FormType ft = findFormType(currentUser, ownerId);
            if (ft != null) {
                CacheUtil.clearFormCache(cachePath, app.getOwner(), app, ft);
                PersisterManager.getPersister().removeLanguage(app, ft, locale.getId());
                FormTypeLocaleResolver.removeResourceBundle(app, ft, locale.getId());
            } else {
                FlowType flt = findFlowType(currentUser, ownerId);
                CacheUtil.clearFlowCache(cachePath, app.getOwner(), app, flt);
                PersisterManager.getPersister().removeLanguage(app, flt, locale.getId());
                FormTypeLocaleResolver.removeResourceBundle(app, flt, locale.getId());
            }
        } catch (IOException e) {
            // An IOException from any removal step becomes a RuntimeException, after the steps
            // before it have already run.
            throw new RuntimeException(e);
        }
        return locale;
    }

    public synchronized List<Locale> findLocales(User currentUser,  String ownerId) {
        List<Locale> instances = new ArrayList<Locale>();
        if (ownerId != null) {
            // The default locale always comes first, followed by the stored ones; an unknown owner
            // gives an empty list.
            FormType ft =  findFormType(currentUser, ownerId);
            if (ft != null) {
                instances.add(makeDefaultLocale(ownerId, "FORM"));
                instances.addAll(getLocales(findApplication(currentUser, rest(ownerId)), ft, ownerId));
                return instances;
            } else {
                FlowType flt =  findFlowType(currentUser, ownerId);
                if (flt != null) {
                    instances.add(makeDefaultLocale(ownerId, "FLOW"));
                    instances.addAll(getLocales(findApplication(currentUser, rest(ownerId)), flt, ownerId));
                    return instances;
                }
            }
        }
        return Collections.<Locale>emptyList();
    }

    /**
     * The default locale has the empty id, which findLocale and deleteLocale use to recognize it.
     */
    private Locale makeDefaultLocale(String ownerId, String kind) {
        Locale locale = CoreFactory.eINSTANCE.createLocale();
        locale.setId("");
        locale.setOwnerId(ownerId);
        locale.setKind(kind);
        locale.setName("default");
        locale.setDescription("Default strings");
        return locale;
    }
    public static List<Locale> getLocales(Application app, Type ft, String ownerId) {
        try {
            List<Locale> instances = new ArrayList<Locale>();
            LocaleIterator locales = null;
            // For a null type both lookups run and the flow one, run second, supplies the
            // iterator.
            if (ft == null || ft instanceof FormType) {
                locales = PersisterManager.getPersister().getLocaleNames(app.getOwner(), app, (FormType) ft);
            }
            if (ft == null || ft instanceof FlowType) {
                locales = PersisterManager.getPersister().getLocaleNames(app.getOwner(), app, (FlowType) ft);
            }
            if (locales == null) {
                return Collections.<Locale>emptyList();
            }
            while (locales.hasNext()) {
                String locale = locales.next();
                instances.add(makeLocale(ownerId, locale));
            }
            return instances;
        } catch (IOException e) {
            return Collections.<Locale>emptyList();
        }
    }

    public static Locale makeLocale(String ownerId, String locale) {
        Locale l = CoreFactory.eINSTANCE.createLocale();
        l.setId(locale);
        l.setOwnerId(ownerId);
        l.setName(locale);
        l.setDescription(Locales.getNameForCode(locale));
        // Every locale built here has kind FORM, including those listed for a flow type; only
        // makeDefaultLocale sets FLOW.
        l.setKind("FORM");
        return l;
    }

    public synchronized Instance findInstance(Subject subject, User currentUser, String id, HttpServletRequest req) {
        // id is instanceId!appId!userId; the tenant is the one the request carries as an
        // attribute, and form holders are searched before flow holders.
        Application app = findApplication(subject, rest(id));
        if (app != null) {
            String instanceId = first(id);
            Tenant t = (Tenant) req.getAttribute("com.galranex.forms.user.Tenant");
            Instance instance = findForm(subject, t, currentUser, app, instanceId, req);
            if (instance == null) {
                instance = findFlow(subject, t, currentUser, app, instanceId, req);
            }
            return instance;
        }
        return null;
    }

    protected synchronized Form findForm(Subject subject, Tenant t, User currentUser, Application app, String formId, HttpServletRequest req) {
        // The editing collection is keyed by an external id derived from the request, and its
        // entry counts only when its type id equals formId.
        String editingFormId = Utilities.getEditingFormId(req, t, app.getOwner(), app, formId);
        // check editing collection
        FormTypeHolder editingHolder = 
            (FormTypeHolder) CollectionManager.get()
            .getByExtId(subject, FormTypeHolder.class, t.getId(), editingFormId);
        if (editingHolder != null && formId.equals(editingHolder.getTypeId())) {
            return editingHolder.getValue(app);
        }
        FormHolder usingHolder = (FormHolder) 
            CollectionManager.get().get(subject, FormHolder.class, t.getId(), formId);
        // A live holder whose form can no longer be produced is removed from the collection
        // manager, and null is returned.
        if (usingHolder != null) {
            Form form = usingHolder.getValue(app);
            if (form == null) {
                // remove from collectionmanager, then return null
                usingHolder.remove(CollectionManager.get());
            }
            return form;
        } else {
            return null;
        }
    }

    protected synchronized Flow findFlow(Subject subject, Tenant tenant, User currentUser, Application app, String flowId, HttpServletRequest req) {
        // check editing collection
        FlowTypeHolder editingHolder = 
            (FlowTypeHolder) CollectionManager.get()
            .getByExtId(subject, FlowTypeHolder.class, tenant.getId(), flowId);
        if (editingHolder != null && flowId.equals(editingHolder.getTypeId())) {
            return editingHolder.getValue(app);
        }
        FlowHolder usingHolder = (FlowHolder) 
            CollectionManager.get().get(subject, FlowHolder.class, tenant.getId(), flowId);
        if (usingHolder != null) {
            Flow form = usingHolder.getValue(app);
            if (form == null) {
                // remove from collectionmanager, then return null
                usingHolder.remove(CollectionManager.get());
            }
            return form;
        } else {
            return null;
        }
    }

    public synchronized List<Instance> findInstances(Subject subject, User currentUser,  String ownerId, String category, HttpServletRequest req) {
        List<Instance> instances = new ArrayList<Instance>();
        if (ownerId != null) {
            Application app = findApplication(subject, rest(ownerId));
            // ownerId is a form or flow type path; both the application and the type are resolved
            // through the subject's tenant.
            FormType ft = findFormType(subject, currentUser, ownerId);
            if (ft != null) {
                instances.addAll(getInstances(subject, app, ft, category, req));
            } else {
                FlowType flt =findFlowType(subject, currentUser, ownerId);
                if (flt != null) {
                    instances.addAll(getInstances(subject, app, flt, category, req));
                }
            }
            return instances;
        } else {
            return Collections.<Instance>emptyList();
        }
    }

    public synchronized Instance deleteInstance(Subject subject, User currentUser,  String id, HttpServletRequest req) {
        Tenant tenant = (Tenant) req.getAttribute("com.galranex.forms.user.Tenant");
        Application app = findApplication(subject, rest(id));
        if (app == null) {
            return null;
        }
        // Holders are removed under the caller's tenant id, while the editing id is derived with
        // the tenant attribute of the request.
        String tenantId = currentUser.getTenant().getId();
        String instanceId = first(id);
        
        String editingFormId = Utilities.getEditingFormId(req, tenant, app.getOwner(), app, instanceId);
        // check editing collection
        FormTypeHolder editingHolder = 
            (FormTypeHolder) CollectionManager.get()
            .removeByExtId(FormTypeHolder.class, tenantId, editingFormId);
        if (editingHolder != null && instanceId.equals(editingHolder.getTypeId())) {
            return editingHolder.getValue(app);
        }

        FormHolder usingHolder = (FormHolder) 
                CollectionManager.get().remove(subject, FormHolder.class, tenantId, instanceId);
        if (usingHolder != null) {
            Form form = usingHolder.getValue(app);
            if (form == null) {
                // remove from collectionmanager, then return null
                usingHolder.remove(CollectionManager.get());
            }
            return form;
        }
        
        FlowTypeHolder editingFlowHolder = (FlowTypeHolder) CollectionManager.get()
            .removeByExtId(FlowTypeHolder.class, tenantId, instanceId);
        if (editingFlowHolder != null && instanceId.equals(editingFlowHolder.getTypeId())) {
            return editingFlowHolder.getValue(app);
        }
        FlowHolder usingFlowHolder = (FlowHolder) CollectionManager.get()
                .remove(subject, FlowHolder.class, tenantId, instanceId);
        if (usingFlowHolder != null) {
            Flow form = usingFlowHolder.getValue(app);
            if (form == null) {
                // remove from collectionmanager, then return null
                usingFlowHolder.remove(CollectionManager.get());
            }
            return form;
        }
        
        return null;
    }

    public static XSDSchema loadSchema(SchemaWrapper sw, String path, FolderELob lob, XSDSchemaResolverAdapterFactory xf)
            throws IOException {
        // Each call creates its own persister and resource set; the resource URI is built from the
        // storage path.
        DatabasePersister persister = new DatabasePersister();
        PersisterResourceSet resourceSet = persister.getResourceSet();
        URI uri = persister.getURI(path);
        Resource resource = resourceSet.createResource(uri);
        // add in case an imported Schema needs to find its wrapper
        resourceSet.getAdapterFactories().add(xf != null ? xf : new XSDSchemaResolverAdapterFactory(sw, lob));
        resource.load(resourceSet.getLoadOptions());
        // The first root object of the loaded resource is returned as the schema.
        return (XSDSchema) resource.getContents().get(0);
    }

    public static XSDSchema loadSchema(ResourceSet resourceSet, 
            String fileName, InputStream is, XSDSchemaResolverAdapterFactory xf) 
                throws IOException {
        ResourceSet rs;
        // Without a resource set one comes from a new persister; a given set keeps the new
        // resource and the factory added to it.
        if (resourceSet == null) {
            rs = new DatabasePersister().getResourceSet();
        } else {
            rs = resourceSet;
        }
        // The name gets an .xsd suffix when it lacks one, so "orders" becomes "orders.xsd" while
        // "a.xsd" stays as is.
        if (fileName != null && !fileName.endsWith(".xsd")) {
            fileName += ".xsd";
        }
        // The factory is taken from the set's registry under the xsd extension and the stream is
        // loaded into the new resource.
        Resource.Factory factory = (Resource.Factory) rs.getResourceFactoryRegistry().getExtensionToFactoryMap().get("xsd");
        Resource resource = factory.createResource(URI.createURI(fileName));
        rs.getResources().add(resource);
        // add in case an imported Schema needs to find its wrapper
        rs.getAdapterFactories().add(xf);
        resource.load(is, rs.getLoadOptions());
        return (XSDSchema) resource.getContents().get(0);
    }
    /**
     * The user's own themes match whether enabled or not; the global user's themes match only when
     * enabled.
     */
    public static Theme getTheme(User user, String themeId) {
        synchronized(user.getThemes()) {
            for (Iterator<Theme> i=user.getThemes().iterator(); i.hasNext();) {
                Theme theme = i.next();
                if (theme.getId().equals(themeId)) {
                    return theme;
                }
            }
        }
        synchronized(user.getThemes()) {
            for (Iterator<Theme> it=ApplicationContainer.getGlobalUser().getThemes().iterator(); it.hasNext();) {
                Theme t = it.next();
                if (t.isEnabled() && t.getId().equals(themeId))
                    return t;
            }
            return null;
        }
    }
    public static Theme getTheme(Application app, String themeId) {
        synchronized(app.getThemes()) {
            for (Iterator<Theme> i=app.getThemes().iterator(); i.hasNext();) {
                Theme theme = i.next();
                if (theme.getId().equals(themeId)) {
                    return theme;
                }
            }
            return null;
        }
    }

    /**
     * Lookup order is the user's schemes, then the tenant admin's (skipped when the user is that
     * admin), then the global user's, so a matching id at an earlier level hides the same id
     * further down.
     */
    public static ColorScheme getStyle(User user, String colorSchemeId) {
        synchronized(user.getColorSchemes()) {
            for (Iterator<ColorScheme> i=user.getColorSchemes().iterator(); i.hasNext();) {
                ColorScheme colorScheme = i.next();
                if (colorScheme.getId().equals(colorSchemeId)) {
                    return colorScheme;
                }
            }
        }

        // look for default style from tenant's admin user
        Tenant tenant = user.getTenant();
        if (tenant != null) {
        	User tenantAdminUser = ApplicationContainer.getUsers().getUser(tenant, tenant.getAdminUserId());
        	if (tenantAdminUser != null && tenantAdminUser != user) {
        		synchronized(tenantAdminUser.getColorSchemes()) {
        			for (Iterator<ColorScheme> i=tenantAdminUser.getColorSchemes().iterator(); i.hasNext();) {
        				ColorScheme colorScheme = i.next();
        				if (colorScheme.getId().equals(colorSchemeId)) {
        					return colorScheme;
        				}
        			}
        		}
        	}
        }

        synchronized(ApplicationContainer.getGlobalUser().getColorSchemes()) {
            for (Iterator<ColorScheme> it=ApplicationContainer.getGlobalUser().getColorSchemes().iterator(); it.hasNext();) {
                ColorScheme t = it.next();
                if (t.getId().equals(colorSchemeId))
                    return t;
            }
            return null;
        }
    }
    /**
     * Only the application's own schemes are searched; there is no fallback to users.
     */
    public static ColorScheme getStyle(Application app, String colorSchemeId) {
        synchronized(app.getColorSchemes()) {
        for (Iterator<ColorScheme> i=app.getColorSchemes().iterator(); i.hasNext();) {
            ColorScheme colorScheme = i.next();
            if (colorScheme.getId().equals(colorSchemeId)) {
                return colorScheme;
            }
        }
        return null;
        }
    }
    public static FormType getFormType(Application app, String ftId) {
        for (FormTypeWrapper wrapper : app.getFormTypes()) {
            // Wrappers without a form type are skipped.
            if (wrapper.getFormType() != null && wrapper.getFormType().getId().equals(ftId)) {
                return wrapper.getFormType();
            }
        }
        return null;
    }

    public static List<FormType> getFormTypes(Application app) {
        List<FormType> fts = new ArrayList<FormType>();
        for (FormTypeWrapper wrapper : app.getFormTypes()) {
            if (wrapper.getFormType() != null) {
                fts.add(wrapper.getFormType());
            }
        }
        return fts;
    }

    public static FlowType getFlowType(Application app, String ftId) {
        for (FlowTypeWrapper wrapper : app.getFlowTypes()) {
            // Wrappers without a flow type, or whose flow type is an unresolved EMF proxy, are
            // skipped.
            if (wrapper.getFlowType() != null && !wrapper.getFlowType().eIsProxy() && wrapper.getFlowType().getId().equals(ftId)) {
                return wrapper.getFlowType();
            }
        }
        return null;
    }

    public static List<FlowType> getFlowTypes(Application app) {
        List<FlowType> fts = new ArrayList<FlowType>();
        for (FlowTypeWrapper wrapper : app.getFlowTypes()) {
            // Every wrapper contributes an entry, so the list may hold nulls or unresolved
            // proxies, unlike getFormTypes.
            fts.add(wrapper.getFlowType());
        }
        return fts;
    }

    /**
     * Visitor that records a control type whose external id matches; traversal is not stopped, so
     * the last match in traversal order is kept.
     */
    public static class ControlTypeByExtIdFinder extends EVisitor<ControlType> {
        private ControlType controlType;
        private String extId;

        public ControlTypeByExtIdFinder(String extId) {
            this.extId = extId;
        }

        public ControlType visitIn(ControlType ct, EVisitorContext<ControlType> context) throws Exception {
            if (extId.equals(ct.getExtId())) {
                controlType = ct;
            }
            return controlType;
        }
    }

    public static ControlType getControlTypeByExtId(FormType ft, String extId) {
        ControlTypeByExtIdFinder finder = new ControlTypeByExtIdFinder(extId);
        // Only references typed as ControlType or a subtype are followed, starting at the root
        // control type.
        new ETraversor(finder, new ETraversorStrategy() {
            @Override
            public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                return ControlType.class.isAssignableFrom(feature.getEType().getInstanceClass());
            }
        }).traverse(ft.getRootControlType(), null);
        return finder.controlType;
    }

    /**
     * Visitor that records a control type whose id matches; like the external id finder, the last
     * match visited is the one kept.
     */
    public static class ControlTypeFinder extends EVisitor<ControlType> {
        private ControlType controlType;
        private String ctId;

        public ControlTypeFinder(String ctId) {
            this.ctId = ctId;
        }

        public ControlType visitIn(ControlType ct, EVisitorContext<ControlType> context) throws Exception {
            if (ctId.equals(ct.getId())) {
                controlType = ct;
            }
            return controlType;
        }
    }

    public static ControlType getControlType(FormType ft, String ctId) {
        ControlTypeFinder finder = new ControlTypeFinder(ctId);
        new ETraversor(finder, new ETraversorStrategy() {
            @Override
            public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                return ControlType.class.isAssignableFrom(feature.getEType().getInstanceClass());
            }
        }).traverse(ft.getRootControlType(), null);
        return finder.controlType;
    }

    /**
     * Adds each visited control type that has a parent to the list passed down as state, so the
     * root control type is left out.
     */
    public static class ControlTypeCollector extends EVisitor<List<ControlType>> {
        public List<ControlType> visitIn(ControlType ct, EVisitorContext<List<ControlType>> context) throws Exception {
            if (ct.getParentControlType() != null) {
                context.getParentState().add(ct);
            }
            return context.getParentState();
        }
    }

    /**
     * Returns null for a null form type; otherwise a new list of every non-root control type
     * reachable through control-type references.
     */
    public static List<ControlType> getControlTypes(FormType ft) {
        if (ft != null) {
            return (List<ControlType>) new ETraversor(new ControlTypeCollector(), new ETraversorStrategy() {
                @Override
                public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                    return ControlType.class.isAssignableFrom(feature.getEType().getInstanceClass());
                }
            }).traverse(ft.getRootControlType(), new ArrayList<ControlType>());
        }
        else
            return null;
    }

    /**
     * Visitor that records a control whose id matches; the last match visited is kept.
     */
    public static class ControlFinder extends EVisitor<Control> {
        private Control control;
        private String cId;

        public ControlFinder(String cId) {
            this.cId = cId;
        }

        public Control visitIn(Control c, EVisitorContext<Control> context) throws Exception {
            if (cId.equals(c.getId())) {
                control = c;
            }
            return control;
        }
    }

    /**
     * Traversal starts at the form's root control and follows only references typed as Control.
     */
    public static Control getControl(Form f, String cId) {
        ControlFinder finder = new ControlFinder(cId);
        new ETraversor(finder, new ETraversorStrategy() {
            @Override
            public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                return Control.class.isAssignableFrom(feature.getEType().getInstanceClass());
            }
        }).traverse(f.getRootControl(), null);
        return finder.control;
    }

    /**
     * Visitor that gathers every control whose type id matches into its own list instead of the
     * traversal state.
     */
    public static class ControlFinderByTypeId extends EVisitor<Control> {
        private List<Control> controls = new ArrayList<Control>();
        private String ctId;

        public ControlFinderByTypeId(String ctId) {
            this.ctId = ctId;
        }

        public Control visitIn(Control c, EVisitorContext<Control> context) throws Exception {
            // Each visited control must have a type, since its id is compared.
            if (ctId.equals(c.getType().getId())) {
                controls.add(c);
            }
            return c;
        }
    }

    public static List<Control> getControlsByTypId(Form f, String ctId) {
        ControlFinderByTypeId finder = new ControlFinderByTypeId(ctId);
        new ETraversor(finder, new ETraversorStrategy() {
            @Override
            public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                return Control.class.isAssignableFrom(feature.getEType().getInstanceClass());
            }
        }).traverse(f.getRootControl(), null);
        return finder.controls;
     }

    /**
     * Adds each visited control that has a parent to the state list, so the root control is left
     * out.
     */
    public static class ControlCollector extends EVisitor<List<Control>> {
        public List<Control> visitIn(Control c, EVisitorContext<List<Control>> context) throws Exception {
            if (c.getParentControl() != null) {
                context.getParentState().add(c);
            }
            return context.getParentState();
        }
    }

    /**
     * Returns null for a null form; otherwise a new list of every non-root control.
     */
    public static List<Control> getControls(Form form) {
        if (form != null) {
            return (List<Control>) new ETraversor(new ControlCollector(), new ETraversorStrategy() {
                @Override
                public boolean traverseReference(EObject obj, EStructuralFeature feature) {
                    return Control.class.isAssignableFrom(feature.getEType().getInstanceClass());
                }
            }).traverse(form.getRootControl(), new ArrayList<Control>());
        }
        else
            return null;
    }

    public static FormType removeFormType(Subject subject, Application app, String formTypeId, HttpServletRequest req) throws Exception {
        // Only the first wrapper whose form type id matches is removed; the request is not read.
        for (Iterator<FormTypeWrapper> iterator = app.getFormTypes().iterator(); iterator.hasNext();) {
            final FormTypeWrapper fw = iterator.next();
            if (fw.getFormType() != null && fw.getFormType().getId().equals(formTypeId)) {
                removeFormType(app.getOwner().getTenant(), app, fw, subject);
                return fw.getFormType();
            }
        }
        return null;
    }

    public static void removeFormType(final Tenant tenant, final Application app, final FormTypeWrapper fw, Subject subject) throws Exception {
        // Live instances are cleaned up before any stored record is removed.
        FormInstanceService.cleanupInstances(subject, app, fw.getFormType());
        final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
        // Submission type, metadata type and the secured resource, keyed as
        // formTypeId!appId!ownerId!tenantId, are removed together with the tenant invalidation in
        // one transaction.
        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                service.removeSubmissionType(app.getOwner().getTenant().getId(), app.getOwner().getId(), app.getId(), fw.getFormType().getId());
                service.removeFormMetadataType(app.getOwner().getTenant().getId(), app.getOwner().getId(), app.getId(), fw.getFormType().getId());
                service.removeSecuredResource(FN.join(new String[]{fw.getFormType().getId(), app.getId(), app.getOwner().getId(), app.getOwner().getTenant().getId()}, "!"));
                LoadTenantFilter.invalidateTenant(tenant);
            }
        });

        // File cache, resource bundle cache, asset files and stored languages are cleared before
        // the wrapper leaves the application, and the application is saved last, so a failure on
        // the way leaves the form type in place.
        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
        CacheUtil.clearFormCache(cachePath, app.getOwner(), app, fw.getFormType());
        FormTypeLocaleResolver.clearResourceBundleCache(app.getOwner(), app, fw.getFormType());
        Utilities.cleanAssetFiles(app, fw.getFormType());
        PersisterManager.getPersister().removeAllLanguages(app.getOwner(), app, fw.getFormType());
        app.getFormTypes().remove(fw);
        PersisterManager.getPersister().save(app);
    }

    public static FlowType removeFlowType(Subject subject, Application app, String formTypeId, HttpServletRequest req) throws Exception {
        // Only the first wrapper whose flow type id matches is removed; the request is not read.
        for (Iterator<FlowTypeWrapper> iterator = app.getFlowTypes().iterator(); iterator.hasNext();) {
            final FlowTypeWrapper fw = iterator.next();
            if (fw.getFlowType() != null && fw.getFlowType().getId().equals(formTypeId)) {
                removeFlowType(app.getOwner().getTenant(), subject, app, fw);
                return fw.getFlowType();
            }
        }
        return null;
    }

    public static void removeFlowType(final Tenant tenant, Subject subject, final Application app, final FlowTypeWrapper fw) throws Exception {
        FlowService.cleanupInstances(subject, app, fw.getFlowType());
        final FlowSubmissionService service = ApplicationContainer.getFlowSubmissionService();
        // Same transactional removal as for form types, through the flow submission service and
        // keyed as flowTypeId!appId!ownerId!tenantId.
        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                service.removeSubmissionType(app.getOwner().getTenant().getId(), app.getOwner().getId(), app.getId(), fw.getFlowType().getId());
                service.removeFormMetadataType(app.getOwner().getTenant().getId(), app.getOwner().getId(), app.getId(), fw.getFlowType().getId());
                service.removeSecuredResource(FN.join(new String[]{fw.getFlowType().getId(), app.getId(), app.getOwner().getId(), app.getOwner().getTenant().getId()}, "!"));
                LoadTenantFilter.invalidateTenant(tenant);
            }
        });

        // Flows only have their flow cache cleared; there is no resource bundle, asset or language
        // cleanup as for form types.
        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
        CacheUtil.clearFlowCache(cachePath, app.getOwner(), app, fw.getFlowType());
        app.getFlowTypes().remove(fw);
        PersisterManager.getPersister().save(app);
    }

    public static List<Instance> getInstances(Subject subject, Application app, Type type, String category, HttpServletRequest req) {
        List<Instance> instances = new ArrayList<Instance>();
        // "EDIT" returns the values of editing holders for the type, possibly null; any other
        // category returns live forms and flows only.
        if ("EDIT".equals(category)) {
            Iterator<ValueHolder> iter = CollectionManager.get().getAll(subject, type);
            while (iter.hasNext()) {
                ValueHolder entry = iter.next();
                if (entry instanceof FormTypeHolder) {
                    instances.add(((FormTypeHolder) entry).getValue(app));
                } else if (entry instanceof FlowTypeHolder) {
                    instances.add(((FlowTypeHolder) entry).getValue(app));
                }
            }
        } else {
            Iterator<ValueHolder> iter = CollectionManager.get().getAll(subject, type);
            while (iter.hasNext()) {
                ValueHolder entry = iter.next();
                if (entry instanceof FormHolder) {
                    FormHolder holder = (FormHolder) entry;
                    Form form = holder.getValue(app);
                    // A live holder whose instance can no longer be produced is removed from the
                    // collection manager while the iteration goes on.
                    if (form != null) {
                        instances.add(form);
                    } else {
                        // remove from collectionmanager
                        holder.remove(CollectionManager.get());
                    }
                } else if (entry instanceof FlowHolder) {
                    FlowHolder holder = (FlowHolder) entry;
                    Flow flow = holder.getValue(app);
                    if (flow != null) {
                        instances.add(flow);
                    } else {
                        // remove from collectionmanager
                        holder.remove(CollectionManager.get());
                    }
                }
            }
        }
        return instances;
    }

    public static SchemaWrapper getSchema(SchemaContainer schemaContainer, String schemaId) {
        // The schema list is locked during the scan; ids are compared with equals on each
        // wrapper's id.
        synchronized (schemaContainer.getSchemas()) {
            for (Iterator<SchemaWrapper> i=schemaContainer.getSchemas().iterator(); i.hasNext();) {
                SchemaWrapper sw = i.next();
                if (sw.getId().equals(schemaId)) {
                    return sw;
                }
            }
        }
        return null;
    }

    public static XSDSchemaType getSchema(SchemaWrapper sw, String id) {
        // A null id or wrapper yields null; otherwise the schema type with that id in the wrapper,
        // if any.
        if (id == null || sw == null) {
            return null;
        }
        for (XSDSchemaType xst : sw.getSchemaType()) {
            if (id.equals(xst.getId())) {
                return xst;
            }
        }
        return null;
    }

    public static SchemaWrapper getSchemaWrapper(SchemaContainer schemaContainer, String wrapperId) {
        // Same scan as getSchema, with null guards on both arguments.
        if (wrapperId == null || schemaContainer == null)
            return null;
        synchronized (schemaContainer.getSchemas()) {
            for (Iterator<SchemaWrapper> i=schemaContainer.getSchemas().iterator(); i.hasNext();) {
                SchemaWrapper sw = i.next();
                if (sw.getId().equals(wrapperId)) {
                    return sw;
                }
            }
        }
        return null;
    }

    public static SchemaWrapper getSchemaByTargetNs(SchemaContainer schemaContainer, String targetNs) {
        if (targetNs == null)
            return null;
        synchronized (schemaContainer.getSchemas()) {
            for (Iterator<SchemaWrapper> i=schemaContainer.getSchemas().iterator(); i.hasNext();) {
                SchemaWrapper sw = i.next();
                for (Iterator<XSDSchemaType> j=sw.getSchemaType().iterator(); j.hasNext();) {
                    XSDSchemaType xst = j.next();
                    // The first wrapper holding any schema type with that target namespace is
                    // returned; every schema type must have a loaded schema.
                    if (targetNs.equals(xst.getSchema().getTargetNamespace())) {
                        return sw;
                    }
                }
            }
        }
        return null;
    }

    public static List<SchemaWrapper> getSchemas(SchemaContainer schemaContainer) {
        // A copy made under the lock, so callers can walk it without holding the lock while other
        // threads change the list.
        List<SchemaWrapper> schemas = new ArrayList<SchemaWrapper>();
        synchronized (schemaContainer.getSchemas()) {
            for (Iterator<SchemaWrapper> i=schemaContainer.getSchemas().iterator(); i.hasNext();) {
                SchemaWrapper sw = i.next();
                schemas.add(sw);
            }
        }
        return schemas;
    }

    public static void addSchema(SchemaContainer schemaContainer, SchemaWrapper sw) {
        synchronized (schemaContainer.getSchemas()) {
            schemaContainer.getSchemas().add(sw);
        }
    }

    public void removeSchema(final Application schemaContainer, final SchemaWrapper sw) throws Exception {
        try {
            // The application is analyzed before the schema goes; the schema is removed in finally
            // even if analysis throws, but the application is saved only when it did not throw.
            schemaService.analyzeApplication(subject, schemaContainer, sw, null);
        } finally {
            synchronized (schemaContainer.getSchemas()) {
                schemaContainer.getSchemas().remove(sw);
            }
        }
        PersisterManager.getPersister().save(schemaContainer);
    }

    public static SchemaWrapper removeSchema(SchemaContainer schemaContainer, String id) {
        synchronized (schemaContainer.getSchemas()) {
            for (Iterator<SchemaWrapper> i=schemaContainer.getSchemas().iterator(); i.hasNext();) {
                SchemaWrapper sw = i.next();
                if (sw.getId().equals(id)) {
                    // Returning right after the removal keeps the iterator from moving on over a
                    // changed list, which would throw ConcurrentModificationException.
                    schemaContainer.getSchemas().remove(sw);
                    return sw;
                }
            }
        }
        return null;
    }

    public static void removeSchemas(SchemaContainer schemaContainer) {
        synchronized (schemaContainer.getSchemas()) {
            schemaContainer.getSchemas().clear();
        }
    }

    /**
     * An EMF adapter attached to a model object to carry its composite id parts; adapt reuses one
     * already attached or attaches a new one, and getId joins the parts with "!" through join.
     */
    public static class CompositeIdAdapter extends AdapterImpl {
        public static final CompositeIdAdapter INSTANCE = new CompositeIdAdapter();
        private String[] compositeId;

        public String[] getCompositeId() {
            return compositeId;
        }
        public void setCompositeId(String[] compositeId) {
            this.compositeId = compositeId;
        }
        public String getId() {
            return join(compositeId);
        }
        public static CompositeIdAdapter adapt(EObject eObject) {
            if (eObject == null)
                return null;
            for (Object adapter : eObject.eAdapters()) {
                if (((Adapter)adapter).isAdapterForType(CompositeIdAdapter.class)) {
                    return (CompositeIdAdapter)adapter;
                }
            }
            CompositeIdAdapter adapter = new CompositeIdAdapter();
            eObject.eAdapters().add(adapter);
            return adapter;
        }
        @Override
        public boolean isAdapterForType(Object type) {
            return type == CompositeIdAdapter.class;
        }

        /**
         * Adapts a submission through the user adapter factory asking for this adapter type.
         */
        public void register(FormSubmission fs) {
            UserAdapterFactory.INSTANCE.adapt(fs, CompositeIdAdapter.class);
        }

        @Override
        public void notifyChanged(Notification notification) {
            // On a SET of feature 0 of FormSubmission the first id part follows the new value, or
            // becomes null; compositeId must already be set or this throws.
            if (notification.getEventType() == Notification.SET) {
                int featureId = notification.getFeatureID(FormSubmission.class);
                if ((featureId == 0 
                     || featureId == 0)) {
                    Object newValue = notification.getNewValue();
                    if (newValue != null) {
                        compositeId[0] = newValue.toString();
                    } else {
                        compositeId[0] = null;
                    }
                }
            }
        }
    }

    public static Type findParentType(FormSubmission fs) {
        if (fs == null) {
            return null;
        } else {
            // The flow type with the submission's form type id is tried first, then the form type.
            Application app = findParentApp(fs);
            FlowType flt = getFlowType(app, fs.getFormType().getFormTypeId());
            if (flt != null) {
                return flt;
            }
            return getFormType(app, fs.getFormType().getFormTypeId());
        }
    }

    public static Application findParentApp(FormSubmission fs) {
        if (fs == null) {
            return null;
        }
        // Tenant, owner and application ids all come from the submission's form type record.
        Tenant tn = UserUtil.getTenant(fs.getFormType().getTenantId());
    	User submissionUser = ApplicationContainer.getUsers().getUser(tn,fs.getFormType().getOwnerId());
        Application app = submissionUser.getApplication(fs.getFormType().getApplicationId());
        if (app == null)
            return null;
        // A virtual application resolves to its virtual node; when the registry does not contain
        // that node's owner, getUser is called for the owner and its result is not used.
        if (app.isVirtual()) {
            Application parentApp = app.getVirtualNode();
            User ou = parentApp.getOwner();
            if (ou != null && !ApplicationContainer.getUsers().containsUser(ou)) {
                ApplicationContainer.getUsers().getUser(ou.getTenant(), ou.getId());
            }
            return app.getVirtualNode();
        } else {
            return app;
        }
    }

    /**
     * The leading part of a "!"-joined id, as FN.first gives it.
     */
    public static String first(String compositeId) {
        return FN.first(compositeId, "!");
    }

    /**
     * The remainder after the leading part of a "!"-joined id, as FN.rest gives it.
     */
    public static String rest(String compositeId) {
        return FN.rest(compositeId, "!");
    }

    public static String join(String[] ids) {
        return FN.join(ids, "!");
    }

    /**
     * Joins the parts with "!", passing start on to FN.join.
     */
    public static String join(String[] ids, int start) {
        return FN.join(ids, start,  "!");
    }
}

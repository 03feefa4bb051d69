/*
 * Serves GET requests that list the forms and flows shared with a subject. The logged-in subject
 * gets through only if it is that subject or holds an administrator or tenant admin role. The
 * handler then asks the submission service for secured resources tied to three operations. For
 * each distinct form or flow id it builds an unsaved ACL entry with permissions, a type and a link
 * from makeResourceURL, keeps it next to the type found through formsService, and forwards the
 * four lists to the XSL given to the constructor.
 */
package com.obvefen.shared;

import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.obvefen.security.acl.ACLFactoryResource;
import com.obvefen.security.util.SecuredUtil;
import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.core.ACLType;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.ACLEntry;
import com.galranex.forms.security.ACLPermission;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Permission;
import com.galranex.forms.security.ResourceType;
import com.galranex.forms.security.SecuredResource;
import com.galranex.forms.security.impl.ACLEntryImpl;
import com.galranex.forms.security.impl.ACLPermissionImpl;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.AdapterUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared items resource
 * 
 */
public class SharedItemsResource extends ResourceBean {

    /**
     * The Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web." +
            SharedItemsResource.class.getSimpleName());

    /**
     * Read by the GET handler each time a request arrives, not when the constructor runs, so
     * injection only has to happen before the first request.
     */
    @Autowired
    private FormsService formsService;

    /**
     * MessageFormat pattern filled by makeResourceURL with tenant id, owner uuid, application id
     * and form type id; tenant t1, owner u9, application a2 and type f5 give
     * /tn/t1/u/u9/app/a2/formtype/f5.
     */
    private static final String FORMTYPE_RESOURCE_ACL_URL =
            "/tn/{0}/u/{1}/app/{2}/formtype/{3}";
    /**
     * Same pattern for flow types, ending in /flowtype/ and the flow type id.
     */
    private static final String FLOWTYPE_RESOURCE_ACL_URL =
            "/tn/{0}/u/{1}/app/{2}/flowtype/{3}";

    /**
     * Resource helper
     *
     * @param sharedItemsXSL the XSL used to render the shared items
     */
    public SharedItemsResource(final String sharedItemsXSL) {
        handle("GET", new Handler() {
            @Override
            public void handle(
                    final String path,
                    final HttpServletRequest request,
                    final HttpServletResponse response) throws ServletException, IOException {

                Subject curSubject = AuthUtil.getCurrentSubject(request);
                // The subject whose shared items are listed comes from a request attribute and can
                // differ from the logged-in subject when an administrator views another user's
                // items.
                Subject subject = (Subject)
                        request.getAttribute("com.obvefen.security.Subject");

                // admin can see shared items for all users
                // users can see only their own
                if (!curSubject.equals(subject)
                        && !curSubject.hasRole("obvefen.Administrator") &&
                        !curSubject.hasRole("obvefen.TenantAdmin")) {
                    // Reached only when the viewer is not the listed subject and has neither admin
                    // role; the denial is logged and the request fails with a ServletException
                    // carrying a localized message, so nothing is forwarded.
                    LOGGER.warn("User: " + curSubject.getId()
                            + " is trying to access Shared Items for user: "
                            + subject.getId()
                            + ". Permission was denied.");
                    throw new ServletException(ObvefenStrings.get(296));
                }

                Tenant t = Utilities.getRequestTenant(request);

                /* Check which custom forms have been shared with the current subject */

                FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();

                // The submission service is asked for resources tied to these three operations,
                // and the permission checks below test the same three, turning them into at most
                // two virtual permissions.
                List<Operation> ops = new ArrayList<Operation>();
                ops.add(Operation.EDIT);
                ops.add(Operation.SUBMISSION_EDIT);
                ops.add(Operation.SUBMISSION_VIEW);

                List<SecuredResource> resources = ss.findSecuredResources(t.getId(), subject, ops, null);

                /*
                 * For each shared resource for the current subject,
                 * create a virtual ACLEntry for displaying in the shared
                 * folder gallery.
                 */
                List<ACLEntry> formACLEntries =
                        new ArrayList<ACLEntry>();
                List<ACLEntry> flowACLEntries =
                        new ArrayList<ACLEntry>();
                // Each type list stays index-aligned with its entry list, because an entry and its
                // type are always added in the same branch; position i of formACLTypes belongs to
                // position i of formACLEntries.
                List<ACLType> formACLTypes =
                        new ArrayList<ACLType>();
                List<ACLType> flowACLTypes =
                        new ArrayList<ACLType>();

                for (SecuredResource resource : resources) {
                    List<ACLEntry> entryListToUse = null;
                    // Forms and form submissions go to the form list, flows and flow submissions
                    // to the flow list; any other resource type leaves the list null and is
                    // skipped.
                    if (ResourceType.FORM.equals(resource.getResourceType()) ||
                            ResourceType.FORM_SUBMISSION.equals(resource.getResourceType())) {
                        entryListToUse = formACLEntries;
                    } else if (ResourceType.FLOW.equals(resource.getResourceType()) ||
                            ResourceType.FLOW_SUBMISSION.equals(resource.getResourceType())) {
                        entryListToUse = flowACLEntries;
                    }
                    // Forms and flows are keyed by their own id, submissions by their secondary
                    // id; a form F and a submission whose secondary id is F both get key F, so
                    // only the first of them creates an entry.
                    String resourceId = (ResourceType.FORM.equals(resource.getResourceType()) ||
                            ResourceType.FLOW.equals(resource.getResourceType()))
                            ? resource.getResourceId()
                            : resource.getSecondaryResourceId();
                    // only form and flow resources (or their submissions) are listed
                    if (entryListToUse != null) {
                        // -1 means no entry exists yet for this key; if an earlier type lookup for
                        // the key failed, nothing was added, so a later resource with the same key
                        // repeats the lookup.
                        int ix = findEntry(entryListToUse, resourceId);
                        if (ix == -1) {
                            // find the acl type
                            ACLType aclType =
                                    ACLFactoryResource.
                                            findACLType(formsService, subject, resourceId, resource.getResourceType());
                            // A null type only logs a warning below and adds nothing to either
                            // list.
                            if (aclType != null) {
                                // create the ACL Entry (the virtual one instead of doing a DB lookup)
                                ACLEntry virtualEntry = new ACLEntryImpl();
                                virtualEntry.setResourceId(resourceId);
                                virtualEntry.setSubjectId(subject.getId());
                                virtualEntry.setTenant(t.getId());
                                // note owner is not set.
                                if (SecuredUtil.subjectHasPermission(
                                        subject, resource, Operation.SUBMISSION_VIEW) ||
                                        SecuredUtil.subjectHasPermission(subject, resource,
                                                Operation.SUBMISSION_EDIT)
                                ) {
                                    // Either submission permission yields the single
                                    // SUBMISSION_VIEW permission, so a subject with both view and
                                    // edit still gets just one.
                                    ACLPermission virtualPermission = new ACLPermissionImpl();
                                    virtualPermission.setPermission(Permission.SUBMISSION_VIEW);
                                    virtualEntry.getAclPermissions().add(virtualPermission);
                                }
                                // EDIT is recorded as FORM_EDIT whether the resource is a form or
                                // a flow.
                                if (SecuredUtil.subjectHasPermission(subject, resource, Operation.EDIT)) {
                                    ACLPermission virtualPermission = new ACLPermissionImpl();
                                    virtualPermission.setPermission(Permission.FORM_EDIT);
                                    virtualEntry.getAclPermissions().add(virtualPermission);
                                }
                                if (ResourceType.FORM.equals(resource.getResourceType()) ||
                                        ResourceType.FORM_SUBMISSION.equals(resource.getResourceType())) {
                                    // The cast relies on findACLType returning a FormType for form
                                    // and form-submission types.
                                    FormType ft = (FormType) aclType;
                                    // The link uses the owner of the application that holds the
                                    // type, not the listed subject.
                                    Application a = AdapterUtil.getApplication(ft.getWrapper());
                                    // generateUrl turns the path from makeResourceURL into the URL
                                    // stored on the entry.
                                    virtualEntry.setResourceURL(
                                            ApplicationContainer.generateUrl(
                                                    request, makeResourceURL(t, a.getOwner(), a, ft)));
                                    // Submissions are recorded as type FORM too, matching the
                                    // form-level key chosen above.
                                    virtualEntry.setResourceType(ResourceType.FORM);
                                    formACLEntries.add(virtualEntry);
                                    formACLTypes.add(aclType);
                                } else if (ResourceType.FLOW.equals(resource.getResourceType()) ||
                                        ResourceType.FLOW_SUBMISSION.equals(resource.getResourceType())) {
                                    FlowType ft = (FlowType) aclType;
                                    Application a = AdapterUtil.getApplication(ft.getWrapper());
                                    virtualEntry.setResourceURL(
                                            ApplicationContainer.generateUrl(
                                                    request, makeResourceURL(t, a.getOwner(), a, ft)));
                                    virtualEntry.setResourceType(ResourceType.FLOW);
                                    flowACLEntries.add(virtualEntry);
                                    flowACLTypes.add(aclType);
                                } else {
                                    LOGGER.warn("Ignoring ACL entry for unknown resource type: " +
                                            resource.getResourceType());
                                    continue;
                                }
                            } else {
                                LOGGER.warn(
                                        "Found ACL Entry for missing type: " + resourceId);
                            }
                        }
                    }
                }
                // The phone flag is set only for phone user agents; otherwise the attribute stays
                // absent.
                boolean phone = UserAgents.isPhone(null, request);
                if (phone) {
                    request.setAttribute("obvefen.phone", true);
                }
                // Each list is passed as an iterator through ENodeInfo; empty lists are still set,
                // so all four attributes are always present.
                request.setAttribute("formACLEntries", ENodeInfo.createListIterator(formACLEntries));
                request.setAttribute("formACLTypes", ENodeInfo.createListIterator(formACLTypes));
                request.setAttribute("flowACLEntries", ENodeInfo.createListIterator(flowACLEntries));
                request.setAttribute("flowACLTypes", ENodeInfo.createListIterator(flowACLTypes));

                // Rendering runs only after all four lists and the phone flag are on the request.
                new Redirector(sharedItemsXSL).forward().handle(path, request, response);
            }
        });

    }

    /**
     * Returns the position of the first entry whose resource id equals resourceId, or -1 when
     * there is none; a null id always gives -1, so resources without an id are never merged.
     */
    private static int findEntry(List<ACLEntry> entries, String resourceId) {
        if (resourceId == null) {
            return -1;
        }
        for (ACLEntry ae : entries) {
            if (resourceId.equals(ae.getResourceId())) {
                return entries.indexOf(ae);
            }
        }
        return -1;
    }

    /**
     * Picks the form or flow pattern by the type's class; for tenant t1, owner uuid u9,
     * application a2 and a FlowType with id w3 the result is /tn/t1/u/u9/app/a2/flowtype/w3, and
     * any other type gives null.
     */
    private String makeResourceURL(Tenant t, User u, Application a,
                                   ACLType type)
            throws ServletException {
        String resourceURL = null;

        if (type instanceof FormType) {
            resourceURL = MessageFormat.format(FORMTYPE_RESOURCE_ACL_URL,
                    t.getId(), u.getUuid(), a.getId(), ((FormType) type).getId());
        } else if (type instanceof FlowType) {
            resourceURL = MessageFormat.format(FLOWTYPE_RESOURCE_ACL_URL,
                    t.getId(), u.getUuid(), a.getId(), ((FlowType) type).getId());
        }
        return resourceURL;
    }
}

/*
 * Builds resource identifiers and decides whether a subject may perform an operation on forms,
 * flows and their instances. Resource ids put the resource id, application id, owner id and tenant
 * id together, most specific first. The permission checks open with a similar gate (instance
 * admin, tenant admin of the owner's tenant, or the owner in person). They then fall back to
 * per-operation user and role lists, a plain set of granted operations, or the public scope and
 * custom-access settings. applyPermissionScopeToPublic writes the scope settings that
 * canDoOperation later reads, and getSecured takes the secured type from request attributes.
 */
package com.obvefen.security.util;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.PrivateScope;
import com.galranex.forms.core.Public;
import com.galranex.forms.core.PublicScope;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.Secured;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.FN;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class SecuredUtil {

    /**
     * Resource ID is a unique ID for a specific resource. For example a form.
     */

	public static final String makeResourceId(FormSubmission fs) {
        // If the parent application or type cannot be found, null is returned instead of an id.
        Application app = FormsService.findParentApp(fs);
        Type t = FormsService.findParentType(fs);
        if (fs == null || t == null || app == null) 
        	return null;
        
        // The user part is the application owner's id, not the submitter's, so submissions of one
        // type in one app with the same tenant id share a resource id.
        return makeResourceId(fs.getTenantId(), app.getOwner().getId(), app.getId(), t.getId());
    }
    
    public static final String makeResourceId(Tenant tenant, User user, Application app, Secured secured) {
    	String resourceId = null;
    	if (secured == null)
    		return null;
    	// Only form and flow types supply an id; any other Secured leaves the id part null, and
    	// that null is still passed on to the join.
    	if (secured instanceof FormType) {
    		resourceId = ((FormType)secured).getId();
    	} else if (secured instanceof FlowType) {
    		resourceId = ((FlowType)secured).getId();
    	}
        return makeResourceId(tenant.getId(), user.getId(), app.getId(), resourceId);
    }
    
	public static final String makeResourceId(String tenantId, String userId, String appId, String id) {
		// The parts are handed over most specific first: resource id, application, user, tenant.
		return  FN.join(new String[] {id, appId, userId, tenantId}, "!");
	}
    
	public static void applyPermissionScopeToPublic(SecuredOperation op, String permissionScope, Public publicable) {
		// Only USE and AUDIT_VIEW change anything. Under USE an unrecognised scope string leaves
		// the object untouched, and under AUDIT_VIEW only flow types are affected.
		if (Operation.USE.equals(op.getOperation())) {
			if ("PUBLIC".equals(permissionScope)) {
				publicable.setPublic(true);
				publicable.setScope(PublicScope.GLOBAL_LITERAL);
			} else if ("PUBLICINTENANT".equals(permissionScope)) { 
				publicable.setPublic(true);
				publicable.setScope(PublicScope.TENANT_LITERAL);
			} else if ("PRIVATE".equals(permissionScope)) { 
				// PRIVATE and CUSTOM set only the private scope; any public scope set earlier is
				// left as it was.
				publicable.setPublic(false);
				publicable.setPrivateScope(PrivateScope.OWNER);
			} else if ("CUSTOM".equals(permissionScope)) {
				publicable.setPublic(false);
				publicable.setPrivateScope(PrivateScope.CUSTOM);
			}
		} else if (Operation.AUDIT_VIEW.equals(op.getOperation()) && publicable instanceof FlowType) {
			FlowType ft = (FlowType)publicable;
			// Any value other than PUBLICINTENANT, including null or PUBLIC, makes the flow's
			// audit log private.
			if ("PUBLICINTENANT".equals(permissionScope)) { 
				ft.setPrivateAuditLog(false);
			} else {
				ft.setPrivateAuditLog(true);
			}
		}
		
	}
    
    public static final Secured getSecured(HttpServletRequest request) {
    	// The form attribute is checked first, so a request that carries both a form and a flow
    	// resolves to the form.
    	Object attribute = request.getAttribute("com.galranex.forms.form.type.FormType");
    	if (attribute != null && attribute instanceof Secured && attribute instanceof FormType) {
    		FormType ft = (FormType) attribute;
    		// These attributes supply the page heading and back link, and they are set only when a
    		// matching object is found.
    		request.setAttribute("aclDescription", "Form: " + ft.getName());
    		request.setAttribute("backLinkTxt", "Back to Forms");
    		request.setAttribute("backLink", "../../formtype");
    		return ft;
    	}

    	attribute = request.getAttribute("com.galranex.forms.flow.type.FlowType");
    	if (attribute != null && attribute instanceof Secured && attribute instanceof FlowType) {
    		FlowType ft = (FlowType) attribute;
    		request.setAttribute("aclDescription", "Flow: " + ft.getName());
    		request.setAttribute("backLinkTxt", "Back to flow");
    		request.setAttribute("backLink", "../../flowtype");
    		return ft;
    	}
    	
    	return null;
	}

	/**
	 * Evaluates the security of <code>secured</code> on the given operation.
	 */
	public static boolean subjectHasPermission(Subject subject, Secured secured, Operation operation) {
		if (secured instanceof Type) {
			// check if current user is admin, tenant-admin or resource-owner
			Type type = (Type) secured;
			// The owner comes from the application that holds the type, not from the type itself.
			User resourceOwner = FormsUtil.getApplication(type).getOwner();
			if (SecuredUtil.isInstanceAdmin(subject)
			|| SecuredUtil.isTenantAdmin(subject, resourceOwner.getTenant())
			|| isSame(subject, resourceOwner))
				return true;
			// editing a form or flow requires the designer role
			if (Operation.EDIT.equals(operation) && (type instanceof FormType || type instanceof FlowType)) {
				// A subject without the designer role is refused here even if the operation lists
				// below would grant EDIT. Admins and owners have already returned true above.
				if (!subject.getRoles().contains("obvefen.Designer")) {
					return false;
				}
			}
		}

		if (secured != null) {
			// Grants access through the first operation entry equal to the requested one that
			// lists the subject's id or any of its roles. A null secured, or no matching entry,
			// ends in false.
			for (SecuredOperation securedOp : secured.getOperations()) {
				if (securedOp.getOperation().equals(operation)) {
					if (securedOp.getUsers().contains(subject.getId())) {
						return true;
					}
					for (String role : subject.getRoles()) {
						if (securedOp.getRoles().contains(role)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

    public static boolean hasPermission(Subject subject, User securedOwner, Set<Operation> subjectOperations, Operation operation) {
        // securedOwner is dereferenced here unless the subject is an instance admin, and this
        // happens before the null checks below. A null operation set then simply denies.
        if (isInstanceAdmin(subject) || isTenantAdmin(subject, securedOwner.getTenant()) || isSame(subject, securedOwner)) {
            return true;
        }

        if (subject == null || subjectOperations == null || operation == null) {
            return false;
        }

        for (Operation op : subjectOperations) {
            if (operation.equals(op))
                return true;
        }
        return false;
    }

    public static boolean canDoOperation(Subject subject, User subjectUser, Secured securedResource, User securedResourceOwner, Operation operation) {
        if (isInstanceAdmin(subject)) // instance admin has full access to any resource
            return true;

        if (securedResource == null || securedResourceOwner == null)
            return false;

        if (AuthUtil.isSame(subjectUser, securedResourceOwner) || isTenantAdmin(subject, securedResourceOwner.getTenant())) // owner or tenant-admin (of same tenant) has full access
            return true;

        // A null subject, or a subject without a tenant id, counts as another tenant. Every rule
        // after this point except global public use needs the same tenant.
        boolean isSameTenant = subject != null && subject.getTenantId() != null && subject.getTenantId().equals(securedResourceOwner.getTenant().getId());
        // A subject in the owner's tenant that holds both the designer and editor roles may
        // perform any operation.
        if (isSameTenant && subject.hasRole("obvefen.Designer") && subject.hasRole("obvefen.Editor")) {
            return true;
        }

        // Instances are judged by the settings of their type. A resource that is neither a Type
        // nor an Instance leaves securedType null.
        Secured securedType = null;
        if (securedResource instanceof Type) {
            securedType = securedResource;
        } else if (securedResource instanceof Instance) {
            Type type = ((Instance)securedResource).getType();
            if (type instanceof Secured) {
                securedType = (Secured)type;
            }
        }

        // Looked up once for the requested operation. It may be null, and the custom-access
        // branches test for that.
        SecuredOperation securedOperation = SecurityUtil.getSecuredOperation(securedType, operation);

        if (securedType instanceof Public && Operation.USE.equals(operation)) {
            // a form's own public flag is false: its type's flag and scope decide
            Public publicResource = (Public)securedType;

            // public && global -> anyone
            if (publicResource.isPublic() && publicResource.getScope().equals(PublicScope.GLOBAL_LITERAL))
                return true;

            // the remaining use rules only apply within the same tenant
            if (isSameTenant) {
                // public && tenant && logged in -> anyone logged in
                if (publicResource.isPublic() && publicResource.getScope().equals(PublicScope.TENANT_LITERAL)
                && subject != null && subject.isAuthenticated()) {
                    return true;
                }

                // private && custom -> subject with custom access
                if (!publicResource.isPublic()
                && publicResource.getPrivateScope().equals(PrivateScope.CUSTOM)
                && securedOperation != null && securedOperation.subjectHasCustomAccess(subject.getId(), subject.getRoles())) {
                    return true;
                }

                // a subject with custom Edit access on the type may also use it, regardless of Public config
                if (subject != null) {
                    // Looked up separately because it concerns EDIT, not the USE operation being
                    // checked.
                    SecuredOperation editOperation = SecurityUtil.getSecuredOperation(securedType, Operation.EDIT);
                    if (editOperation != null && editOperation.subjectHasCustomAccess(subject.getId(), subject.getRoles())) {
                        return true;
                    }
                }
            }

        }

        // in the same tenant, publishers, editors and subjects with custom access may edit
        if (Operation.EDIT.equals(operation)) {
            // Example: a subject in the owner's tenant holding only the Publisher role gets EDIT
            // here, but is refused USE on a type whose private scope is OWNER.
            if (isSameTenant && (subject.hasRole("obvefen.Publisher") || subject.hasRole("obvefen.Editor")
                || (securedOperation != null && securedOperation.subjectHasCustomAccess(subject.getId(), subject.getRoles())))) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSame(Subject subject, User user) {
        // Anonymous subjects and subjects without an id never count as the owner. Otherwise both
        // the id and the tenant id must match the user's.
        if (subject == null || subject.isAnonymous() || subject.getId() == null)
            return false;
        if (subject != null && user != null && subject.getTenantId() != null &&
                subject.getTenantId().equals(user.getTenant().getId()) && subject.getId().equals(user.getId()))
            return true;
        return false;
    }

    // Has current subject Instance Admin role
    public static boolean isInstanceAdmin(Subject subject) {
        // An unauthenticated subject never counts, even if it carries the role.
        return (subject != null && subject.isAuthenticated() && subject.hasRole("obvefen.Administrator"));
    }

    // Has current subject Tenant Admin role
    public static boolean isTenantAdmin(Subject subject, Tenant tenant) {
        // The role alone is not enough: the subject's tenant id must also equal the given tenant's
        // id.
        return (subject != null && subject.isAuthenticated() &&
                subject.hasRole("obvefen.TenantAdmin") && subject.getTenantId().equals(tenant.getId()));
    }

}

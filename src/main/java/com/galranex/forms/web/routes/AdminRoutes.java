package com.galranex.forms.web.routes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.web.ActivationResource;
import com.galranex.forms.web.UserFactoryResource;
import com.galranex.forms.web.VacuumResource;
import com.obvefen.security.KeysResource;
import com.obvefen.security.SecurityResource;
import com.obvefen.security.SignatureResource;
import com.obvefen.security.SubjectProfileResource;
import com.obvefen.security.SubjectResource;
import com.obvefen.security.SubjectWizardsResource;
import com.obvefen.security.UploadSignatureResource;
import com.obvefen.user.role.LoadRoleFilter;
import com.obvefen.user.role.RoleFactoryResource;
import com.obvefen.user.role.RoleResource;
import com.obvefen.user.role.RolesResource;
import com.obvefen.user.tenant.ActivateAnonymousSignupUserResource;
import com.obvefen.user.tenant.ManageSubjectResource;
import com.obvefen.webapp._DataResource;

/**
 * Users, roles, profile, activation, signatures, _data, vacuum.
 *
 * <pre>
 * [/tn/{t}]/user                  user list (?letter=), new user       (tenant admin)
 * [/tn/{t}]/users                 user lookup JSON ?match=             (tenant member)
 * [/tn/{t}]/users/csv             users CSV download / upload          (tenant admin)
 * [/tn/{t}]/roles                 role lookup JSON ?match=             (tenant member)
 * [/tn/{t}]/role[/{r}]            roles                                (tenant admin)
 * [/tn/{t}]/_data[/download]      _data defaults                       (administrator)
 * /tn/{t}/vacuum                  vacuum the tenant's submissions (POST) (administrator)
 * /vacuum                         vacuum every tenant's submissions (POST) (administrator)
 * /tn/{t}/subject/{s}             DELETE subject (tenant admin); GET (?edit=true, "My Account") -> ./profile
 *   /manage                       (tenant admin of the tenant, administrator)
 *   /profile  /security  /uploadsignature  /keys  /signature (image)
 *                                 (subject itself, tenant admin of the tenant, administrator)
 *   /wizards                      (subject itself, tenant admin of the tenant, administrator; the page: administrators)
 *   /activate/{id}                anonymous sign-up activation
 * /tn/{t}/user/{u}/activate/{id}  account activation
 * </pre>
 */
public class AdminRoutes extends AreaRoutes {

	public static final String USER_LIST_PAGE = "/WEB-INF/xsl/app/users.xsl";
	public static final String NEW_USER_PAGE = "/WEB-INF/xsl/app/newuser.xsl";
	public static final String ANONYMOUS_SIGNUP_PAGE = "/WEB-INF/xsl/webapp/signup.xsl";
	public static final String USERS_UPLOAD_PAGE = "/WEB-INF/xsl/app/uploadUsers.xsl";
	public static final String USERS_UPLOAD_RESPONSE_PAGE = "/WEB-INF/xsl/app/uploadUsersResponse.xsl";
	public static final String ROLE_LIST_PAGE = "/WEB-INF/xsl/app/roles.xsl";
	public static final String NEW_ROLE_PAGE = "/WEB-INF/xsl/app/newrole.xsl";
	public static final String SUBJECT_PAGE = "/WEB-INF/xsl/app/subject.xsl";
	public static final String MANAGE_SUBJECT_PAGE = "/WEB-INF/xsl/app/manageSubject.xsl";
	public static final String PROFILE_PAGE = "/WEB-INF/xsl/app/profile.xsl";
	public static final String WIZARDS_PAGE = "/WEB-INF/xsl/app/subjectWizards.xsl";
	public static final String SECURITY_PAGE = "/WEB-INF/xsl/app/security/security.xsl";
	public static final String UPLOAD_SIGNATURE_PAGE = "/WEB-INF/xsl/app/security/uploadSignature.xsl";
	public static final String INFO_PAGE = "/WEB-INF/xsl/webapp/info.xsl";

	@Override
	protected void tenant(Mapper m) {
		m.attach("/user/?$", guarded(new UserFactoryResource(USER_LIST_PAGE, NEW_USER_PAGE, ANONYMOUS_SIGNUP_PAGE),
				scopes().tenantAdmin()));
		m.attach("/users/?$", guarded(new com.obvefen.users.UsersResource(), scopes().tenantUser()));
		m.attach("/users/csv/?$", guarded(new com.galranex.forms.web.UsersResource(USERS_UPLOAD_PAGE,
				USERS_UPLOAD_RESPONSE_PAGE), scopes().tenantAdmin()));
		m.attach("/roles/?$", guarded(new RolesResource(), scopes().tenantUser()));
		m.attach("/role/?$", guarded(new RoleFactoryResource(ROLE_LIST_PAGE, NEW_ROLE_PAGE), scopes().tenantAdmin()));
		m.attach("/role/([^/]+)", guarded(new RoleResource(), scopes().tenantAdmin(),
				new LoadRoleFilter(Attrs.ROLE_ID, Attrs.ROLE)), Attrs.ROLE_ID);
		m.attach("/_data/?$", guarded(new _DataResource(_DataResource.Actions.Display), scopes().admin()));
		m.attach("/_data/download/?$", guarded(new _DataResource(_DataResource.Actions.Download), scopes().admin()));
		m.attach("/vacuum/?$", guarded(new VacuumResource(Attrs.TENANT, null), scopes().admin()));
	}

	@Override
	protected void root(Mapper m) {
		// longer than the default tenant's empty pattern, so /vacuum (no tenant: all) is served here
		m.attach("/vacuum/?$", Scopes.chain(guarded(new VacuumResource(null, null), scopes().admin()),
				scopes().tenant()));
	}

	@Override
	protected void subject(Mapper m) {
		m.attach("/?$", Scopes.chain(guarded(new SubjectResource(forward(SUBJECT_PAGE), Attrs.USER,
				Attrs.CURRENT_USER, null), scopes().tenantAdmin()), myAccount()));
		m.attach("/manage/?$", guarded(new ManageSubjectResource(Attrs.SUBJECT_ID, forward(MANAGE_SUBJECT_PAGE)),
				scopes().tenantAdmin(), scopes().adminRoles()));
		m.attach("/profile/?$", guarded(new SubjectProfileResource(forward(PROFILE_PAGE), Attrs.USER,
				Attrs.CURRENT_USER, Attrs.OBVEFEN_USER), scopes().permittedSubject(), scopes().subjectOrTenantAdmin()));
		m.attach("/wizards/?$", guarded(new SubjectWizardsResource(forward(WIZARDS_PAGE), Attrs.USER,
				Attrs.CURRENT_USER, Attrs.OBVEFEN_USER), scopes().permittedSubject(), scopes().subjectOrTenantAdmin()));
		m.attach("/keys/?$", guarded(new KeysResource(forward(SECURITY_PAGE)), scopes().permittedSubject(),
				scopes().subjectOrTenantAdmin(), scopes().adminRoles()));
		m.attach("/security/?$", guarded(new SecurityResource(forward(SECURITY_PAGE)), scopes().permittedSubject(),
				scopes().subjectOrTenantAdmin(), scopes().adminRoles()));
		m.attach("/uploadsignature/?$", guarded(new UploadSignatureResource(forward(UPLOAD_SIGNATURE_PAGE)),
				scopes().permittedSubject(), scopes().subjectOrTenantAdmin()));
		m.attach("/signature/?$", guarded(new SignatureResource(), scopes().permittedSubject(),
				scopes().subjectOrTenantAdmin()));
		m.attach("/activate/([^/]+)/?$", end(new ActivateAnonymousSignupUserResource(Attrs.SUBJECT_ID,
				Attrs.ACTIVATION_ID, forward(INFO_PAGE))), Attrs.ACTIVATION_ID);
	}

	@Override
	protected void user(Mapper m) {
		m.attach("/activate/([^/]+)/?$", end(new ActivationResource(Attrs.USER, Attrs.ACTIVATION_ID)),
				Attrs.ACTIVATION_ID);
	}

	/** GET subject/{s} (?edit=true, the "My Account" links): the subject's profile page. */
	private Filter myAccount() {
		return new Filter() {
			@Override
			protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				if ("GET".equals(request.getMethod())) {
					response.sendRedirect(request.getRequestURI().replaceAll("/$", "") + "/profile?edit=true");
				} else {
					super.handle(path, request, response);
				}
			}
		};
	}
}

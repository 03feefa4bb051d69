package com.galranex.forms.web.routes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Configurator;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.RequestSanitizingFilter;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.web.ConfigurationResource;
import com.galranex.forms.web.ResolveSubjectFilter;
import com.obvefen.user.tenant.TenantRoutes;

/**
 * The routing tree below /web.
 *
 * <pre>
 * /checkconfig                         configuration check (no licence, no tenant)
 * /tn/{t}  and  "" (default tenant d)  Scopes.tenant()  -> tenant hooks
 *   /subject/{s}                       Scopes.subject() -> subject hooks
 *   /user/{u}  /u/{uuid}               Scopes.user()    -> user hooks
 *     /app/{a}                         Scopes.app()     -> app hooks
 *       /formtype/{ft}                 Scopes.formType()-> formType hooks
 *       /form/{f}                      Scopes.form()    -> form hooks
 * </pre>
 *
 * Areas are {@link AreaRoutes}; add new ones in {@link #areas()}.
 */
public class RootRoutes extends Configurator {

	private final ConfigurationResource configResource;
	private final Scopes scopes;
	private List<AreaRoutes> areas;

	public RootRoutes(ConfigurationResource configResource) {
		this(configResource, new Scopes());
	}

	protected RootRoutes(ConfigurationResource configResource, Scopes scopes) {
		this.configResource = configResource;
		this.scopes = scopes;
	}

	/**
	 * The areas, in hook order. HOOK POINT: other areas (flows and tasks, submissions, design
	 * editors, API, licensing, spaces, gallery, locales) are added here.
	 */
	protected List<AreaRoutes> areas() {
		List<AreaRoutes> list = new ArrayList<AreaRoutes>();
		list.add(new AuthRoutes());      // sign-in and session
		list.add(new TenantRoutes());    // tenants (com.obvefen.user.tenant: TenantResource is package-private)
		list.add(new AdminRoutes());     // users, roles, profile, activation
		list.add(new AppRoutes());       // applications and shared assets
		list.add(new FormRoutes());      // form types, filling in and submitting forms
		list.add(new FlowRoutes());      // flow types and running flows (flow type and flow scopes)
		list.add(new TaskRoutes());      // tasks
		list.add(new SubmissionRoutes()); // submissions and reporting
		list.add(new DesignRoutes());    // form design
		list.add(new ApiRoutes());      // the Atom API (root hook /api)
		list.add(new LicensingRoutes()); // licences, purchase, billing
		list.add(new SpaceRoutes());    // spaces and shared items
		list.add(new GalleryRoutes());  // template gallery and templates
		list.add(new LocaleRoutes());   // translations
		return list;
	}

	public Scopes scopes() {
		return scopes;
	}

	/** The areas being built, for an area that opens scopes of its own (FlowRoutes). */
	List<AreaRoutes> builtAreas() {
		return areas;
	}

	/** Every leaf resource passes here; a test may wrap it. */
	protected Baselet end(Baselet resource) {
		return resource;
	}

	@Override
	public Baselet build() {
		areas = areas();
		for (AreaRoutes area : areas) {
			area.setRoot(this);
		}
		Mapper top = map();
		top.attach("/checkconfig/?$", configResource);
		top.attach("/tn/([^/]+)", tenantScope(), Attrs.TENANT_ID);
		// The empty pattern matches every path with length 0, so it only wins when nothing longer
		// does: the default tenant ("d", LoadTenantFilter's fallback).
		top.attach("", tenantScope());
		for (AreaRoutes area : areas) {
			area.root(top);
		}
		RequestSanitizingFilter root = new RequestSanitizingFilter();
		root.attach(Scopes.chain(top, new PostByGetFilter()));
		return root;
	}

	/**
	 * A GET carrying _method=post is the POST its caller means: the program redirects to, links
	 * and frames URLs with _method=post ("New flow", a template's "Use", the submissions filter
	 * and activity view pages, embedded forms), which a browser opens with GET, and
	 * ResourceContainer rewrites the method of a POST only.
	 */
	static class PostByGetFilter extends Filter {

		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			if ("GET".equals(request.getMethod())
					&& "post".equalsIgnoreCase(request.getParameter(ResourceContainer.METHOD_PARAMETER_DEFAULT))) {
				request = new HttpServletRequestWrapper(request) {
					@Override
					public String getMethod() {
						return "POST";
					}
				};
			}
			super.handle(path, request, response);
		}
	}

	protected Baselet tenantScope() {
		Mapper m = map();
		m.attach("/subject/([^/]+)", Scopes.chain(subjectScope(), scopes.subject()), Attrs.SUBJECT_ID);
		m.attach("/user/([^/]+)", Scopes.chain(userScope(), scopes.user()), Attrs.USER_ID);
		m.attach("/u/([^/]+)", Scopes.chain(userScope(), scopes.user()), Attrs.USER_UUID);
		for (AreaRoutes area : areas) {
			area.tenant(m);
		}
		// a space's menu links to /subject/(subject.id)/...: the signed-in subject
		Filter[] tenant = scopes.tenant();
		Filter[] filters = Arrays.copyOf(tenant, tenant.length + 1);
		filters[tenant.length] = new ResolveSubjectFilter();
		return Scopes.chain(m, filters);
	}

	protected Mapper subjectScope() {
		Mapper m = map();
		for (AreaRoutes area : areas) {
			area.subject(m);
		}
		return m;
	}

	protected Mapper userScope() {
		Mapper m = map();
		m.attach("/app/([^/]+)", Scopes.chain(appScope(), scopes.app()), Attrs.APP_ID);
		for (AreaRoutes area : areas) {
			area.user(m);
		}
		return m;
	}

	protected Mapper appScope() {
		Mapper m = map();
		m.attach("/formtype/([^/]+)", Scopes.chain(formTypeScope(), scopes.formType()), Attrs.FORMTYPE_ID);
		m.attach("/form/([^/]+)", Scopes.chain(formScope(), scopes.form()), Attrs.FORM_ID);
		for (AreaRoutes area : areas) {
			area.app(m);
		}
		return m;
	}

	protected Mapper formTypeScope() {
		Mapper m = map();
		for (AreaRoutes area : areas) {
			area.formType(m);
		}
		return m;
	}

	protected Mapper formScope() {
		Mapper m = map();
		for (AreaRoutes area : areas) {
			area.form(m);
		}
		return m;
	}
}

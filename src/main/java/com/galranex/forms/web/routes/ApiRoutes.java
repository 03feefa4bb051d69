package com.galranex.forms.web.routes;

import com.galranex.forms.api.ApplicationEntryResource;
import com.galranex.forms.api.ApplicationFeedResource;
import com.galranex.forms.api.AtomEntryResource;
import com.galranex.forms.api.ControlEntryResource;
import com.galranex.forms.api.ControlFeedResource;
import com.galranex.forms.api.ControlTypeEntryResource;
import com.galranex.forms.api.ControlTypeFeedResource;
import com.galranex.forms.api.DocumentTypeEntryResource;
import com.galranex.forms.api.DocumentTypeFeedResource;
import com.galranex.forms.api.FormEntryResource;
import com.galranex.forms.api.FormFeedResource;
import com.galranex.forms.api.FormTypeEntryResource;
import com.galranex.forms.api.FormTypeFeedResource;
import com.galranex.forms.api.FormTypeTemplateEntryResource;
import com.galranex.forms.api.FormTypeTemplateFeedResource;
import com.galranex.forms.api.FormsServiceResource;
import com.galranex.forms.api.LocaleEntryResource;
import com.galranex.forms.api.LocaleFeedResource;
import com.galranex.forms.api.SchemaEntryResource;
import com.galranex.forms.api.SchemaFeedResource;
import com.galranex.forms.api.StylesEntryResource;
import com.galranex.forms.api.StylesFeedResource;
import com.galranex.forms.api.SubmissionEntryResource;
import com.galranex.forms.api.SubmissionFeedResource;
import com.galranex.forms.api.TaskEntryResource;
import com.galranex.forms.api.TaskFeedResource;
import com.galranex.forms.api.TemplateEntryResource;
import com.galranex.forms.api.TemplateFeedResource;
import com.galranex.forms.api.TenantEntryResource;
import com.galranex.forms.api.TenantFeedResource;
import com.galranex.forms.api.UserEntryResource;
import com.galranex.forms.api.UserFeedResource;
import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;

/**
 * The Atom publishing API, below /web/api (root hook). Every request signs in by HTTP
 * Basic (or uses the signed-in session), then passes the tenant scope (licence, tenant of the
 * subject, current user): Scopes.api(). The resources check the tenant's API switch and roles.
 *
 * <pre>
 * /api                         service document (obvefen.Designer)
 * /api/{feed}                  feed GET (?id=, paging, query), POST (?ownerId=)
 * /api/{entry}/{id}            entry GET, PUT, DELETE (request attribute entryId)
 *   feeds   apps formtypes forms controls controltypes doctypes schemas styles locales
 *           submissions tasks templates formtypetemplates tns users
 *   entries app  formtype  form  control  controltype  doctype  schema  style  locale
 *           submission  task  template  formtypetemplate  tn  user
 * tasks need the flows edition (LicenseGuardFilter LIC_FLOWS)
 * </pre>
 */
public class ApiRoutes extends AreaRoutes {

	@Override
	protected void root(Mapper m) {
		Mapper api = map();
		api.attach("/?$", end(new FormsServiceResource()));
		api.attach("/service/?$", end(new FormsServiceResource()));
		collection(api, "apps", new ApplicationFeedResource(), "app", new ApplicationEntryResource());
		collection(api, "formtypes", new FormTypeFeedResource(), "formtype", new FormTypeEntryResource());
		collection(api, "forms", new FormFeedResource(), "form", new FormEntryResource());
		collection(api, "controls", new ControlFeedResource(), "control", new ControlEntryResource());
		collection(api, "controltypes", new ControlTypeFeedResource(), "controltype", new ControlTypeEntryResource());
		collection(api, "doctypes", new DocumentTypeFeedResource(), "doctype", new DocumentTypeEntryResource());
		collection(api, "schemas", new SchemaFeedResource(), "schema", new SchemaEntryResource());
		collection(api, "styles", new StylesFeedResource(), "style", new StylesEntryResource());
		collection(api, "locales", new LocaleFeedResource(), "locale", new LocaleEntryResource());
		collection(api, "submissions", new SubmissionFeedResource(), "submission", new SubmissionEntryResource());
		// tasks belong to flows: the flows edition only
		api.attach("/tasks/?$", guarded(new TaskFeedResource(), flows()));
		api.attach("/task/([^/]+)/?$", guarded(new TaskEntryResource(), flows()), AtomEntryResource.ENTRYID_ATTR);
		collection(api, "templates", new TemplateFeedResource(), "template", new TemplateEntryResource());
		collection(api, "formtypetemplates", new FormTypeTemplateFeedResource(), "formtypetemplate",
				new FormTypeTemplateEntryResource());
		collection(api, "tns", new TenantFeedResource(), "tn", new TenantEntryResource());
		collection(api, "users", new UserFeedResource(), "user", new UserEntryResource());
		// "/api" followed by "/" or the end: not "/apifoo"
		m.attach("/api(?=/|$)", Scopes.chain(api, scopes().api()));
	}

	private void collection(Mapper api, String feed, Baselet feedResource, String entry, Baselet entryResource) {
		api.attach("/" + feed + "/?$", end(feedResource));
		api.attach("/" + entry + "/([^/]+)/?$", end(entryResource), AtomEntryResource.ENTRYID_ATTR);
	}

	private Filter flows() {
		return scopes().flows();
	}
}

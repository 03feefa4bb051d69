package com.galranex.forms.web.routes;

import com.galranex.forms.core.Mapper;
import com.obvefen.gallery.Control2TemplatesResource;
import com.obvefen.gallery.ControlTypeTemplateResource;
import com.obvefen.gallery.FormTemplatesResource;
import com.obvefen.gallery.FormTypeTemplateResource;
import com.obvefen.gallery.GalleryResource;
import com.obvefen.gallery.GalleryTagsResource;
import com.obvefen.gallery.SearchControl2TemplatesResource;
import com.obvefen.gallery.TemplateCategoriesResource;
import com.obvefen.gallery.TemplateTagsResource;
import com.obvefen.gallery.TenantCategoriesResource;

/**
 * Template gallery, form templates, control templates.
 *
 * <pre>
 * [/tn/{t}]/gallery[/tags]                       gallery (?feature, category, tag, start, limit)
 * [/tn/{t}]/templates/categories|tags            form template categories / tag cloud
 * [/tn/{t}]/controltemplates/categories|tags     control template categories / tag cloud
 * [/tn/{t}]/categories                           tenant categories              (tenant admin)
 * {o}/app/{a}/formtemplates[/{id}]               form templates: list, new form, PUT, DELETE (owner)
 * {o}/app/{a}/formtype/{ft}/publish              publish a form type as template (owner, publisher)
 * {o}/app/{a}/form/{f}/controltemplates[/{id}]   custom palette
 * {o}/app/{a}/form/{f}/controltemplates/search   ?action=find
 * {o}/app/{a}/form/{f}/control/{c}/publish       publish a control as template
 * /tn/{t}/subject/{s}/formTemplates[/{id}]       the tenant's form templates: list, PUT showInWizard, DELETE
 * /tn/{t}/subject/{s}/formTemplateTags|formTemplateCategories        their tags / categories
 * /tn/{t}/subject/{s}/control2Templates[/{id}]   the tenant's control templates: list, DELETE (tenant admin)
 *                                                (also below a form: .../form/{f}/controltemplates[/{id}])
 * /tn/{t}/subject/{s}/controlTemplateTags|controlTemplateCategories  their tags / categories
 * </pre>
 */
public class GalleryRoutes extends AreaRoutes {

	public static final String TEMPLATE_ID = "template.id";
	public static final String GALLERY_PAGE = "/WEB-INF/xsl/app/templates/gallery.xsl";
	public static final String GALLERY_TAGS_PAGE = "/WEB-INF/xsl/app/templates/galleryTags.xsl";
	public static final String TENANT_CATEGORIES_PAGE = "/WEB-INF/xsl/app/templates/tenantCategories.xsl";
	public static final String FORM_PUBLISH_PAGE = "/WEB-INF/xsl/app/templates/publishFormType.xsl";
	public static final String CONTROL_PUBLISH_PAGE = "/WEB-INF/xsl/app/templates/publishControl.xsl";
	public static final String SEARCH_PAGE = "/WEB-INF/xsl/app/templates/searchResults.xsl";

	@Override
	protected void tenant(Mapper m) {
		m.attach("/gallery/?$", end(new GalleryResource(forward(GALLERY_PAGE))));
		m.attach("/gallery/tags/?$", end(new GalleryTagsResource(forward(GALLERY_TAGS_PAGE))));
		m.attach("/templates/categories/?$", guarded(new TemplateCategoriesResource(true), scopes().tenantUser()));
		m.attach("/templates/tags/?$", guarded(new TemplateTagsResource(true), scopes().tenantUser()));
		m.attach("/controltemplates/categories/?$", guarded(new TemplateCategoriesResource(false),
				scopes().tenantUser()));
		m.attach("/controltemplates/tags/?$", guarded(new TemplateTagsResource(false), scopes().tenantUser()));
		m.attach("/categories/?$", guarded(new TenantCategoriesResource(forward(TENANT_CATEGORIES_PAGE)),
				scopes().tenantAdmin()));
	}

	/** The pages FormTemplatesResource and Control2TemplatesResource send back to. */
	@Override
	protected void subject(Mapper m) {
		m.attach("/formTemplates/?$", guarded(tenantFormTemplates(), scopes().permittedSubject()));
		m.attach("/formTemplates/([^/]+)/?$", guarded(tenantFormTemplates(), scopes().permittedSubject()),
				TEMPLATE_ID);
		m.attach("/formTemplateTags/?$", guarded(new TemplateTagsResource(true), scopes().permittedSubject()));
		m.attach("/formTemplateCategories/?$", guarded(new TemplateCategoriesResource(true),
				scopes().permittedSubject()));
		// adminRoles: Control2TemplatesResource lets only a tenant admin delete (attribute tenantAdmin)
		m.attach("/control2Templates/?$", guarded(new Control2TemplatesResource(), scopes().permittedSubject(),
				scopes().adminRoles()));
		m.attach("/control2Templates/([^/]+)/?$", guarded(new Control2TemplatesResource(),
				scopes().permittedSubject(), scopes().adminRoles()), TEMPLATE_ID);
		m.attach("/controlTemplateTags/?$", guarded(new TemplateTagsResource(false), scopes().permittedSubject()));
		m.attach("/controlTemplateCategories/?$", guarded(new TemplateCategoriesResource(false),
				scopes().permittedSubject()));
	}

	/** Without a user: the tenant's templates (formTemplates.xsl). */
	private FormTemplatesResource tenantFormTemplates() {
		return new FormTemplatesResource(null, null, Attrs.OBVEFEN_USER, Attrs.CURRENT_USER);
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/formtemplates/?$", guarded(formTemplates(), scopes().owner()));
		m.attach("/formtemplates/([^/]+)/?$", guarded(formTemplates(), scopes().owner()), TEMPLATE_ID);
	}

	private FormTemplatesResource formTemplates() {
		return new FormTemplatesResource(Attrs.USER, Attrs.APPLICATION, Attrs.OBVEFEN_USER, Attrs.CURRENT_USER);
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/publish/?$", guarded(new FormTypeTemplateResource(FORM_PUBLISH_PAGE, Attrs.USER, Attrs.APPLICATION,
				Attrs.FORMTYPE), scopes().ownerOrPublisher()));
	}

	@Override
	protected void form(Mapper m) {
		m.attach("/controltemplates/?$", guarded(new Control2TemplatesResource(), scopes().adminRoles()));
		// "search" is the search below, not a template id
		m.attach("/controltemplates/(?!search/?$)([^/]+)/?$", guarded(new Control2TemplatesResource(),
				scopes().adminRoles()), TEMPLATE_ID);
		m.attach("/controltemplates/search/?$", end(new SearchControl2TemplatesResource(forward(SEARCH_PAGE))));
		m.attach("/control/([^/]+)/publish/?$", guarded(new ControlTypeTemplateResource(CONTROL_PUBLISH_PAGE,
				Attrs.USER, Attrs.APPLICATION, Attrs.FORM, Attrs.CONTROL), scopes().control()), Attrs.CONTROL_ID);
	}
}

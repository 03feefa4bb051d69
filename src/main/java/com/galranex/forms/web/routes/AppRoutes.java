package com.galranex.forms.web.routes;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.web.ApplicationFactoryResource;
import com.galranex.forms.web.ApplicationResource;
import com.galranex.forms.web.ApplicationTemplatesResource;
import com.galranex.forms.web.ColorSchemeFactoryResource;
import com.galranex.forms.web.ColorSchemeResourceResource;
import com.galranex.forms.web.SchemaFactoryResource;
import com.galranex.forms.web.ScriptResource;
import com.galranex.forms.web.ThemeFactoryResource;
import com.galranex.forms.web.ThemeResourceResource;
import com.obvefen.xsd.GlobalSchemaConfigureResource;
import com.obvefen.xsd.GlobalSchemaFactoryResource;
import com.obvefen.xsd.GlobalSchemaResource;
import com.obvefen.xsd.LoadSchemaWrapperFilter;
import com.obvefen.xsd.SchemaWrapperResource;

/**
 * E1-E7: applications and shared assets. Design pages are for the owner (Scopes.owner()).
 *
 * <pre>
 * {o} = /tn/{t}/user/{u} or /tn/{t}/u/{uuid}
 * {o}/app                         applications: list, new, upload, link
 * {o}/templates                   application templates page
 * {o}/app/{a}                     application page, _app.zip, update, delete
 * {o}[/app/{a}]/theme             themes;  .../theme{rev}/{id}/...  theme resources (css)
 * {o}[/app/{a}]/colorScheme       styles;  .../colorScheme{rev}/{id}/... style css
 * {o}/app/{a}/script...           custom JavaScript (editor, upload, script{rev}/{ts}/custom.js)
 * {o}/app/{a}/schema[/{s}[/configure]]   application schemas
 * {o}/schema[/{s}[/configure]]    user (global) schemas
 * </pre>
 */
public class AppRoutes extends AreaRoutes {

	public static final String APP_LIST_PAGE = "/WEB-INF/xsl/app/applications.xsl";
	public static final String NEW_APP_PAGE = "/WEB-INF/xsl/app/newapplication.xsl";
	public static final String UPLOAD_APP_PAGE = "/WEB-INF/xsl/app/uploadapplication.xsl";
	public static final String LINK_APP_PAGE = "/WEB-INF/xsl/app/linkapplication.xsl";
	public static final String APP_PAGE = "/WEB-INF/xsl/app/application.xsl";
	public static final String TEMPLATES_PAGE = "/WEB-INF/xsl/app/templates.xsl";
	public static final String THEME_LIST_PAGE = "/WEB-INF/xsl/app/themes.xsl";
	public static final String THEME_UPLOAD_PAGE = "/WEB-INF/xsl/app/uploadtheme.xsl";
	public static final String STYLE_LIST_PAGE = "/WEB-INF/xsl/app/colorschemes.xsl";
	public static final String STYLE_UPLOAD_PAGE = "/WEB-INF/xsl/app/uploadcolorscheme.xsl";
	public static final String SCRIPT_PAGE = "/WEB-INF/xsl/app/script.xsl";
	public static final String SCHEMA_LIST_PAGE = "/WEB-INF/xsl/app/schemas.xsl";
	public static final String SCHEMA_UPLOAD_PAGE = "/WEB-INF/xsl/app/uploadschema.xsl";
	public static final String SCHEMA_UPDATE_PAGE = "/WEB-INF/xsl/app/updateschema.xsl";
	public static final String SCHEMA_PAGE = "/WEB-INF/xsl/app/schema.xsl";
	public static final String SCHEMA_CONFIGURE_PAGE = "/WEB-INF/xsl/app/schemaConfigure.xsl";

	@Override
	protected void user(Mapper m) {
		m.attach("/app/?$", guarded(new ApplicationFactoryResource(APP_LIST_PAGE, NEW_APP_PAGE, UPLOAD_APP_PAGE,
				LINK_APP_PAGE, Attrs.OBVEFEN_USER, scopes().appError()), scopes().owner()));
		m.attach("/templates/?$", guarded(new ApplicationTemplatesResource(forward(TEMPLATES_PAGE)), scopes().owner()));
		themesAndStyles(m);
		m.attach("/schema/?$", guarded(new GlobalSchemaFactoryResource(SCHEMA_LIST_PAGE, SCHEMA_UPLOAD_PAGE),
				scopes().owner()));
		Mapper schema = map();
		schema.attach("/?$", end(new GlobalSchemaResource(SCHEMA_PAGE)));
		schema.attach("/configure/?$", end(new GlobalSchemaConfigureResource(forward(SCHEMA_CONFIGURE_PAGE))));
		m.attach("/schema/([^/]+)", Scopes.chain(schema, scopes().owner(), new LoadSchemaWrapperFilter(Attrs.SCHEMA_ID)),
				Attrs.SCHEMA_ID);
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/?$", guarded(new ApplicationResource(APP_PAGE, Attrs.APP_ID, Attrs.USER, Attrs.APPLICATION,
				Attrs.OBVEFEN_USER), scopes().owner()));
		themesAndStyles(m);
		// script, script?edit=true, script{rev}/{ts}/custom.js
		m.attach("/script", end(new ScriptResource(SCRIPT_PAGE)));
		m.attach("/schema/?$", guarded(new SchemaFactoryResource(ApplicationContainerAttrs.SCHEMA_WRAPPER,
				SCHEMA_LIST_PAGE, SCHEMA_UPLOAD_PAGE), scopes().owner()));
		Mapper schema = map();
		schema.attach("/?$", end(new SchemaWrapperResource(SCHEMA_UPDATE_PAGE)));
		schema.attach("/configure/?$", end(new GlobalSchemaConfigureResource(forward(SCHEMA_CONFIGURE_PAGE))));
		m.attach("/schema/([^/]+)", Scopes.chain(schema, scopes().owner(), new LoadSchemaWrapperFilter(Attrs.SCHEMA_ID)),
				Attrs.SCHEMA_ID);
	}

	private void themesAndStyles(Mapper m) {
		m.attach("/theme/?$", guarded(new ThemeFactoryResource(THEME_LIST_PAGE, THEME_UPLOAD_PAGE), scopes().owner()));
		// theme{rev}/{id}/{ts}...: public, forms of other users load them
		m.attach("/theme(\\d*)/([^/]+)", themeResource(), null, Attrs.THEME_ID);
		m.attach("/colorScheme/?$", guarded(new ColorSchemeFactoryResource(STYLE_LIST_PAGE, STYLE_UPLOAD_PAGE),
				scopes().owner()));
		m.attach("/colorScheme(\\d*)/([^/]+)", end(new ColorSchemeResourceResource(Attrs.COLOR_SCHEME_ID)), null,
				Attrs.COLOR_SCHEME_ID);
	}

	private Baselet themeResource() {
		return end(new ThemeResourceResource(Attrs.THEME_ID, Attrs.USER));
	}

	/** Attribute names of loaders outside this package. */
	interface ApplicationContainerAttrs {
		String SCHEMA_WRAPPER = "com.galranex.forms.storage.SchemaWrapper";
	}
}

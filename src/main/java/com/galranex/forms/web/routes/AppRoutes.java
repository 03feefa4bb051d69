package com.galranex.forms.web.routes;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.Resource;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationFactoryResource;
import com.galranex.forms.web.ApplicationResource;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ApplicationTemplatesResource;
import com.galranex.forms.web.ColorSchemeFactoryResource;
import com.galranex.forms.web.ColorSchemeResource;
import com.galranex.forms.web.ColorSchemeResourceResource;
import com.galranex.forms.web.LoadCurrentThemeFilter;
import com.galranex.forms.web.SchemaFactoryResource;
import com.galranex.forms.web.ScriptResource;
import com.galranex.forms.web.ThemeFactoryResource;
import com.galranex.forms.web.ThemeResource;
import com.galranex.forms.web.ThemeResourceResource;
import com.galranex.forms.web.ThemeUrlResource;
import com.obvefen.xsd.GlobalSchemaConfigureResource;
import com.obvefen.xsd.GlobalSchemaFactoryResource;
import com.obvefen.xsd.GlobalSchemaResource;
import com.obvefen.xsd.LoadSchemaWrapperFilter;
import com.obvefen.xsd.SchemaWrapperResource;

/**
 * Applications and shared assets. Design pages are for the owner (Scopes.owner()).
 *
 * <pre>
 * {o} = /tn/{t}/user/{u} or /tn/{t}/u/{uuid}
 * {o}/app                         applications: list, new, upload, link (owner, publisher)
 * {o}/templates                   application templates page
 * {o}/app/{a}                     application page, _app.zip, update, delete
 * {o}[/app/{a}]/theme             themes: list, upload;  .../theme/{id}  edit page, update, delete
 * {o}[/app/{a}]/theme/{id}/file/{name}_theme.zip   the theme's files (download)
 * {o}[/app/{a}]/theme{rev}/{id}/{ts}/{file}   a file of the theme (e.g. its css)
 * {o}[/app/{a}]/colorScheme       styles: list, upload, new; .../colorScheme/{id}  edit page, update, delete
 * {o}[/app/{a}]/colorScheme/{id}/file/{name}.style   the style as a properties file (download)
 * {o}[/app/{a}]/colorScheme{rev}/{id}/{ts}/{file}   the style sheet of the style
 * {o}/app/{a}/formtype/{ft}/themeUrl   theme, style and script URLs of the form type (JSON)
 * {o}/app/{a}/script              custom JavaScript: editor (edit=true), upload, delete
 * {o}/app/{a}/script{rev}/{ts}/custom.js   the script (public: forms of other users load it)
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
	public static final String THEME_PAGE = "/WEB-INF/xsl/app/theme.xsl";
	public static final String STYLE_PAGE = "/WEB-INF/xsl/app/colorscheme.xsl";

	/** The file below a theme's (or style's) URL, e.g. "theme.css". */
	static final String THEME_FILE = "theme.file";

	@Override
	protected void user(Mapper m) {
		m.attach("/app/?$", guarded(new ApplicationFactoryResource(APP_LIST_PAGE, NEW_APP_PAGE, UPLOAD_APP_PAGE,
				LINK_APP_PAGE, Attrs.OBVEFEN_USER, scopes().appError()), scopes().ownerOrPublisher()));
		m.attach("/templates/?$", guarded(new ApplicationTemplatesResource(forward(TEMPLATES_PAGE)), scopes().owner()));
		themesAndStyles(m);
		m.attach("/schema/?$", guarded(new GlobalSchemaFactoryResource(SCHEMA_LIST_PAGE, SCHEMA_UPLOAD_PAGE),
				scopes().owner()));
		Mapper schema = map();
		schema.attach("/?$", end(new GlobalSchemaResource(SCHEMA_PAGE)));
		schema.attach("/configure/?$", end(new GlobalSchemaConfigureResource(forward(SCHEMA_CONFIGURE_PAGE))));
		m.attach("/schema/([^/]+)", Scopes.chain(schema, scopes().owner(), new GlobalSchemaLoader()), Attrs.SCHEMA_ID);
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/?$", guarded(new ApplicationResource(APP_PAGE, Attrs.APP_ID, Attrs.USER, Attrs.APPLICATION,
				Attrs.OBVEFEN_USER), scopes().owner()));
		themesAndStyles(m);
		m.attach("/script/?$", guarded(new ScriptResource(SCRIPT_PAGE), scopes().owner()));
		m.attach("/script[^/]*/[^/]+/custom\\.js$", end(new ScriptResource(SCRIPT_PAGE)));
		m.attach("/schema/?$", guarded(new SchemaFactoryResource(ApplicationContainerAttrs.SCHEMA_WRAPPER,
				SCHEMA_LIST_PAGE, SCHEMA_UPLOAD_PAGE), scopes().owner()));
		Mapper schema = map();
		schema.attach("/?$", end(new SchemaWrapperResource(SCHEMA_UPDATE_PAGE)));
		schema.attach("/configure/?$", end(new GlobalSchemaConfigureResource(forward(SCHEMA_CONFIGURE_PAGE))));
		m.attach("/schema/([^/]+)", Scopes.chain(schema, scopes().owner(), new LoadSchemaWrapperFilter(Attrs.SCHEMA_ID)),
				Attrs.SCHEMA_ID);
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/themeUrl/?$", Scopes.chain(end(new ThemeUrlResource()), new LoadCurrentThemeFilter()));
	}

	private void themesAndStyles(Mapper m) {
		m.attach("/theme/?$", guarded(new ThemeFactoryResource(THEME_LIST_PAGE, THEME_UPLOAD_PAGE), scopes().owner()));
		m.attach("/theme/([^/]+)/?$", guarded(new ThemeResource(THEME_PAGE, Attrs.THEME_ID), new ThemeLoader(),
				scopes().owner()), Attrs.THEME_ID);
		// theme/{id}/file/{name}_theme.zip: the download ThemeResource redirects to
		m.attach("/theme/([^/]+)/file/[^/]+$", guarded(new ThemeDownloadResource(), new ThemeLoader(),
				scopes().owner()), Attrs.THEME_ID);
		// theme{rev}/{id}/{ts}/{file}: public, forms of other users load them
		m.attach("/theme[^/]*/([^/]+)/(?!file/)[^/]+/(.+)$", Scopes.chain(end(new ThemeResourceResource(THEME_FILE,
				Attrs.USER)), new ThemeLoader()), Attrs.THEME_ID, THEME_FILE);
		m.attach("/colorScheme/?$", guarded(new ColorSchemeFactoryResource(STYLE_LIST_PAGE, STYLE_UPLOAD_PAGE),
				scopes().owner()));
		m.attach("/colorScheme/([^/]+)/?$", guarded(new ColorSchemeResource(STYLE_PAGE), new StyleLoader(),
				scopes().owner()), Attrs.COLOR_SCHEME_ID);
		// colorScheme/{id}/file/{name}.style: the download ColorSchemeResource redirects to
		m.attach("/colorScheme/([^/]+)/file/[^/]+$", guarded(new StyleDownloadResource(), new StyleLoader(),
				scopes().owner()), Attrs.COLOR_SCHEME_ID);
		m.attach("/colorScheme[^/]*/([^/]+)/(?!file/)[^/]+/.+$", Scopes.chain(end(new ColorSchemeResourceResource(
				THEME_FILE)), new StyleLoader()), Attrs.COLOR_SCHEME_ID);
	}

	/**
	 * Puts the user (global) schema of the id in the path on the request (the wrapper attribute
	 * LoadSchemaWrapperFilter sets for an application's schema): the tenant's global schemas are
	 * held by its tenant admin user (GlobalSchemaFactoryResource); 404 when there is none.
	 */
	static class GlobalSchemaLoader extends Filter {
		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			Tenant t = (Tenant) request.getAttribute(Attrs.TENANT);
			User admin = t != null ? ApplicationContainer.getUsers().getUser(t, t.getAdminUserId()) : null;
			SchemaWrapper sw = FormsService.getSchemaWrapper(admin, (String) request.getAttribute(Attrs.SCHEMA_ID));
			if (sw == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			request.setAttribute(ApplicationContainerAttrs.SCHEMA_WRAPPER, sw);
			super.handle(path, request, response);
		}
	}

	/**
	 * Puts the theme of the id in the path (ApplicationContainer.THEME_ATTRIBUTE) on the request:
	 * one of the application's themes, else of the user's or the global user's (FormsService); 404
	 * when there is none.
	 */
	static class ThemeLoader extends Filter {
		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			String id = (String) request.getAttribute(Attrs.THEME_ID);
			Application app = (Application) request.getAttribute(Attrs.APPLICATION);
			User user = (User) request.getAttribute(Attrs.USER);
			Theme theme = app != null ? FormsService.getTheme(app, id) : null;
			if (theme == null && user != null) {
				theme = FormsService.getTheme(user, id);
			}
			if (theme == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			request.setAttribute(ApplicationContainer.THEME_ATTRIBUTE, theme);
			super.handle(path, request, response);
		}
	}

	/**
	 * Puts the style of the id in the path (ApplicationContainer.COLOR_SCHEME_ATTRIBUTE) on the
	 * request: one of the application's styles, else of the user's, its tenant admin's or the
	 * global user's (FormsService); 404 when there is none.
	 */
	static class StyleLoader extends Filter {
		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			String id = (String) request.getAttribute(Attrs.COLOR_SCHEME_ID);
			Application app = (Application) request.getAttribute(Attrs.APPLICATION);
			User user = (User) request.getAttribute(Attrs.USER);
			ColorScheme cs = app != null ? FormsService.getStyle(app, id) : null;
			if (cs == null && user != null) {
				cs = FormsService.getStyle(user, id);
			}
			if (cs == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			request.setAttribute(ApplicationContainer.COLOR_SCHEME_ATTRIBUTE, cs);
			super.handle(path, request, response);
		}
	}

	/**
	 * The files of the theme on the request as a zip laid out as a theme upload takes them; the
	 * theme is held by an application or a user.
	 */
	static class ThemeDownloadResource extends Resource {
		ThemeDownloadResource() {
			handle("GET", new Handler() {
				public void handle(String path, HttpServletRequest request, HttpServletResponse response)
						throws ServletException, IOException {
					Theme theme = (Theme) request.getAttribute(ApplicationContainer.THEME_ATTRIBUTE);
					Application app = theme.eContainer() instanceof Application ? (Application) theme.eContainer() : null;
					User holder = app != null ? app.getOwner() : (User) theme.eContainer();
					response.setContentType("application/zip");
					PersisterManager.getPersister().getDownloader().downloadTheme(holder, app, theme,
							response.getOutputStream());
				}
			});
		}
	}

	/**
	 * The style on the request as the properties file FormsService.uploadColorScheme reads: id,
	 * name, description and its colours and fonts.
	 */
	static class StyleDownloadResource extends Resource {
		StyleDownloadResource() {
			handle("GET", new Handler() {
				public void handle(String path, HttpServletRequest request, HttpServletResponse response)
						throws ServletException, IOException {
					ColorScheme cs = (ColorScheme) request.getAttribute(ApplicationContainer.COLOR_SCHEME_ATTRIBUTE);
					Properties p = new Properties();
					try {
						JSONObject props = new JSONObject(cs.getPropsJSON() != null ? cs.getPropsJSON() : "{}");
						for (Iterator<String> keys = props.keys(); keys.hasNext();) {
							String key = keys.next();
							p.setProperty(key, String.valueOf(props.get(key)));
						}
					} catch (org.json.JSONException e) {
						throw new ServletException(e);
					}
					p.setProperty("id", cs.getId());
					p.setProperty("name", cs.getName() != null ? cs.getName() : "");
					p.setProperty("description", cs.getDescription() != null ? cs.getDescription() : "");
					response.setContentType("text/plain; charset=utf-8");
					p.store(response.getWriter(), null);
				}
			});
		}
	}

	/** Attribute names of loaders outside this package. */
	interface ApplicationContainerAttrs {
		String SCHEMA_WRAPPER = "com.galranex.forms.storage.SchemaWrapper";
	}
}

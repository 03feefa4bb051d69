package com.galranex.forms.web.routes;

import com.galranex.forms.core.Mapper;
import com.obvefen.locale.FormLocaleDownloadResource;
import com.obvefen.locale.FormTypeLocaleDownloadResource;
import com.obvefen.locale.FlowTypeLocaleDownloadResource;
import com.obvefen.locale.FlowTypeLocaleResource;
import com.obvefen.locale.FormTypeLocaleResource;

/**
 * Translations of forms and flows.
 *
 * <pre>
 * {o}/app/{a}/formtype/{ft}/locale            GET ?edit=true&amp;backlink=, POST .properties, DELETE (owner)
 * {o}/app/{a}/formtype/{ft}/locale/download   GET ?locale=                                 (owner)
 * {o}/app/{a}/form/{f}/locale/download        the editing copy's strings
 * {o}/app/{a}/flowtype/{ft}/locale[/download]  the same for a flow type                  (owner)
 * </pre>
 */
public class LocaleRoutes extends AreaRoutes {

	public static final String LOCALE_PAGE = "/WEB-INF/xsl/app/locale.xsl";

	@Override
	protected void formType(Mapper m) {
		m.attach("/locale/?$", guarded(new FormTypeLocaleResource(Attrs.FORMTYPE, forward(LOCALE_PAGE)),
				scopes().owner()));
		m.attach("/locale/download/?$", guarded(new FormTypeLocaleDownloadResource(Attrs.FORMTYPE),
				scopes().owner()));
	}

	@Override
	protected void form(Mapper m) {
		m.attach("/locale/download/?$", end(new FormLocaleDownloadResource()));
	}

	@Override
	protected void flowType(Mapper m) {
		m.attach("/locale/?$", guarded(new FlowTypeLocaleResource(Attrs.FLOWTYPE, forward(LOCALE_PAGE)),
				scopes().owner()));
		m.attach("/locale/download/?$", guarded(new FlowTypeLocaleDownloadResource(Attrs.FLOWTYPE),
				scopes().owner()));
	}
}

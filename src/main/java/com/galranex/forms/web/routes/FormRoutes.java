package com.galranex.forms.web.routes;

import com.galranex.forms.core.Mapper;
import com.galranex.forms.web.ControlResource;
import com.galranex.forms.web.FormFactoryResource;
import com.galranex.forms.web.FormResource;
import com.galranex.forms.web.FormTypeFactoryResource;
import com.galranex.forms.web.FormTypeResource;

/**
 * F1 (form types of an application), H1 (open and fill in a form), H2 (submit).
 *
 * <pre>
 * {o}/app/{a}/formtype             form type list, new, upload          (owner)
 * {o}/app/{a}/formtype/{ft}        GET new-form page, POST new instance -> {o}/app/{a}/form/{f}?typeId=, DELETE
 * {o}/app/{a}/form                 new form page
 * {o}/app/{a}/form/{f}             GET form (XHTML cache), POST formAction=Submit
 * {o}/app/{a}/form/{f}/control/{c} control GET/POST/PUT
 * /tn/{t}/subject/{s}/thanksMessage  the page after a submission (message, title)
 * </pre>
 */
public class FormRoutes extends AreaRoutes {

	public static final String FORMTYPE_LIST_PAGE = "/WEB-INF/xsl/app/formtypes.xsl";
	public static final String NEW_FORMTYPE_PAGE = "/WEB-INF/xsl/app/newformtype.xsl";
	public static final String UPLOAD_FORMTYPE_PAGE = "/WEB-INF/xsl/app/uploadformtype.xsl";
	public static final String NEW_FORM_PAGE = "/WEB-INF/xsl/app/newform.xsl";
	public static final String THANKS_PAGE = "/WEB-INF/xsl/app/thanksMessage.xsl";

	@Override
	protected void subject(Mapper m) {
		m.attach("/thanksMessage/?$", end(resource("GET", forward(THANKS_PAGE))));
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/formtype/?$", guarded(new FormTypeFactoryResource(FORMTYPE_LIST_PAGE, NEW_FORMTYPE_PAGE,
				UPLOAD_FORMTYPE_PAGE), scopes().owner()));
		m.attach("/form/?$", guarded(new FormFactoryResource(NEW_FORM_PAGE), scopes().owner()));
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/?$", end(new FormTypeResource(Attrs.FORMTYPE_ID, Attrs.CURRENT_USER, Attrs.USER,
				Attrs.APPLICATION, NEW_FORM_PAGE, scopes().appError())));
	}

	@Override
	protected void form(Mapper m) {
		m.attach("/?$", guarded(new FormResource(scopes().appError(), Attrs.CURRENT_USER, Attrs.USER,
				Attrs.APPLICATION, Attrs.FORM, Attrs.EDIT), scopes().formCache()));
		m.attach("/control/([^/]+)", guarded(new ControlResource(Attrs.USER, Attrs.CURRENT_USER, Attrs.APP_USER,
				Attrs.APPLICATION, Attrs.CONTROL, Attrs.OUTPUT), scopes().control()), Attrs.CONTROL_ID);
	}
}

package com.galranex.forms.web.routes;

import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.AttachmentResource;
import com.galranex.forms.web.ControlResource;
import com.galranex.forms.web.DocumentResource;
import com.galranex.forms.web.DocumentSetFileResource;
import com.galranex.forms.web.DocumentSetPostResource;
import com.galranex.forms.web.DocumentSetResource;
import com.galranex.forms.web.DocumentSetResource2;
import com.galranex.forms.web.EmbedFormRawResource;
import com.galranex.forms.web.EmbedFormResource;
import com.galranex.forms.web.EmbedResource;
import com.galranex.forms.web.FormFactoryResource;
import com.galranex.forms.web.FormResource;
import com.galranex.forms.web.FormSaveResource;
import com.galranex.forms.web.FormServiceResource;
import com.galranex.forms.web.FormStateResource;
import com.galranex.forms.web.FormTypeFactoryResource;
import com.galranex.forms.web.FormTypeResource;
import com.galranex.forms.web.LoadDocumentFilter;
import com.galranex.forms.web.LoadDocumentSetFilter;
import com.galranex.forms.web.SignatureControlResource;
import com.galranex.forms.web.SnapshotResource;
import com.galranex.forms.web.UploadResource;
import com.obvefen.security.ControlSignResource;

/**
 * Form types of an application, opening and filling in a form, submitting it, saving it for
 * later, attachments, signatures, print and snapshot, embed, form service, document sets.
 *
 * <pre>
 * {o}/app/{a}/formtype             form type list, new, upload          (owner, publisher)
 * {o}/app/{a}/formtype/{ft}        GET new-form page, POST new instance -> {o}/app/{a}/form/{f}?typeId=, DELETE
 * {o}/app/{a}/formtype/{ft}/embed  GET type=js|html: script (or page) embedding a new form
 * {o}/app/{a}/formtype/{ft}/popupform?_submission=  GET the new-form page opening a submission's form
 * {o}/app/{a}/formtype/{ft}/docset        document sets of the form type: GET list, DELETE all (owner)
 * {o}/app/{a}/formtype/{ft}/docset/{id}   GET output.type=html|uri-list (else redirect to the zip), DELETE (owner)
 * {o}/app/{a}/formtype/{ft}/docset/{id}/file/{id}.zip   GET the set's documents as a zip (owner)
 * {o}/app/{a}/formtype/{ft}/docset/{id}/document/{doc}  GET one document's XML (owner)
 * {o}/app/{a}/form                 new form page
 * {o}/app/{a}/form/{f}             GET form (XHTML cache; format=pdf a PDF), POST formAction=Submit
 * {o}/app/{a}/form/{f}/state       GET the instance's state (JSON), applied by the cached page
 * {o}/app/{a}/form/{f}/save        POST save for later (a SAVED submission)
 * {o}/app/{a}/form/{f}/control/{c} control GET/POST/PUT
 * {o}/app/{a}/form/{f}/control/{c}/upload     GET upload dialog, POST multipart files
 * {o}/app/{a}/form/{f}/control/{c}/sign       PUT sign / unsign (signatureData: base64 PNG)
 * {o}/app/{a}/form/{f}/control/{c}/signature  GET the signature control with its image
 * {o}/app/{a}/form/{f}/attachment/{id}[/name] GET an attachment's file
 * {o}/app/{a}/form/{f}/document/{id}          GET a document (XML) or redirect to its attachment
 * {o}/app/{a}/form/{f}/snapshot    GET format=pdf|png|jpg... an image of the form
 * {o}/app/{a}/form/{f}/embed[/raw] GET type=js|html: script (or page) embedding this form
 * {o}/app/{a}/form/{f}/service     POST target=URL: posts the form's document set to the target
 * /tn/{t}/embed                    GET url=, type=js|html: script embedding any page of the program
 * /tn/{t}/docset                   POST a document set (multipart): the page showing it
 * /tn/{t}/subject/{s}/thanksMessage  the page after a submission (message, title)
 * /thanksMessage                   the same for a visitor who is not signed in
 * [/tn/{t}/subject/{s}]/message_m  the same on a phone or tablet (mobile/message.xsl)
 * </pre>
 */
public class FormRoutes extends AreaRoutes {

	public static final String FORMTYPE_LIST_PAGE = "/WEB-INF/xsl/app/formtypes.xsl";
	public static final String NEW_FORMTYPE_PAGE = "/WEB-INF/xsl/app/newformtype.xsl";
	public static final String UPLOAD_FORMTYPE_PAGE = "/WEB-INF/xsl/app/uploadformtype.xsl";
	public static final String NEW_FORM_PAGE = "/WEB-INF/xsl/app/newform.xsl";
	public static final String THANKS_PAGE = "/WEB-INF/xsl/app/thanksMessage.xsl";
	public static final String UPLOAD_PAGE = "/WEB-INF/xsl/app/upload.xsl";
	public static final String UPLOAD_RESPONSE_PAGE = "/WEB-INF/xsl/app/uploadResponse.xsl";
	public static final String SIGNATURE_PAGE = "/WEB-INF/xsl/app/signature.xsl";
	public static final String DOCSETS_PAGE = "/WEB-INF/xsl/app/docsets.xsl";
	public static final String DOCSET_PAGE = "/WEB-INF/xsl/app/docset.xsl";
	public static final String DOCSET_POST_PAGE = "/WEB-INF/xsl/app/docsetPost.xsl";

	/** .../docset/{id} and .../attachment|document/{id}. */
	public static final String DOCSET_ID = "docset.id";
	public static final String DOCSET = "docset";
	public static final String DOCUMENT_ID = "document.id";
	public static final String DOCUMENT = "document";

	@Override
	protected void root(Mapper m) {
		// the page after a submission of a visitor who is not signed in (ActionTypeUtil.makeDefaultUrl)
		m.attach("/thanksMessage/?$", end(resource("GET", forward(THANKS_PAGE))));
		m.attach("/message_m/?$", end(resource("GET", forward(ApplicationContainer.MOBILE_MESSAGE_URL))));
	}

	@Override
	protected void tenant(Mapper m) {
		m.attach("/embed/?$", end(new EmbedResource()));
		m.attach("/docset/?$", end(new DocumentSetPostResource(DOCSET_POST_PAGE)));
	}

	@Override
	protected void subject(Mapper m) {
		m.attach("/thanksMessage/?$", end(resource("GET", forward(THANKS_PAGE))));
		m.attach("/message_m/?$", end(resource("GET", forward(ApplicationContainer.MOBILE_MESSAGE_URL))));
	}

	@Override
	protected void app(Mapper m) {
		m.attach("/formtype/?$", guarded(new FormTypeFactoryResource(FORMTYPE_LIST_PAGE, NEW_FORMTYPE_PAGE,
				UPLOAD_FORMTYPE_PAGE), scopes().ownerOrPublisher()));
		m.attach("/form/?$", guarded(new FormFactoryResource(NEW_FORM_PAGE), scopes().owner()));
	}

	@Override
	protected void formType(Mapper m) {
		m.attach("/?$", end(new FormTypeResource(Attrs.FORMTYPE_ID, Attrs.CURRENT_USER, Attrs.USER,
				Attrs.APPLICATION, NEW_FORM_PAGE, scopes().appError())));
		m.attach("/embed/?$", end(new EmbedFormResource()));
		// a task's link (TaskResource, task.perform.url of a posted set): the new-form page, which
		// opens the form of the submission (_submission)
		m.attach("/popupform/?$", end(resource("GET", new FormTypeResource(Attrs.FORMTYPE_ID, Attrs.CURRENT_USER,
				Attrs.USER, Attrs.APPLICATION, NEW_FORM_PAGE, scopes().appError()).method("GET"))));
		m.attach("/docset/?$", guarded(new DocumentSetResource2(Attrs.FORMTYPE, DOCSETS_PAGE), scopes().owner()));
		m.attach("/docset/([^/]+)/?$", guarded(new DocumentSetResource(DOCSET, DOCSET_PAGE, Attrs.OUTPUT),
				scopes().owner(), new LoadDocumentSetFilter(DOCSET_ID, DOCSET)), DOCSET_ID);
		m.attach("/docset/([^/]+)/file/[^/]+$", guarded(new DocumentSetFileResource(DOCSET, DOCUMENT_ID),
				scopes().owner(), new LoadDocumentSetFilter(DOCSET_ID, DOCSET)), DOCSET_ID);
		m.attach("/docset/([^/]+)/document/([^/]+)$", guarded(new DocumentSetFileResource(DOCSET, DOCUMENT_ID),
				scopes().owner(), new LoadDocumentSetFilter(DOCSET_ID, DOCSET)), DOCSET_ID, DOCUMENT_ID);
	}

	@Override
	protected void form(Mapper m) {
		m.attach("/?$", guarded(new FormResource(scopes().appError(), Attrs.CURRENT_USER, Attrs.USER,
				Attrs.APPLICATION, Attrs.FORM, Attrs.EDIT), scopes().formCache()));
		m.attach("/state/?$", end(new FormStateResource(Attrs.FORM)));
		m.attach("/save/?$", end(new FormSaveResource(Attrs.CURRENT_USER, Attrs.APP_USER, Attrs.USER,
				Attrs.APPLICATION, Attrs.FORM)));
		m.attach("/control/([^/]+)", guarded(new ControlResource(Attrs.USER, Attrs.CURRENT_USER, Attrs.APP_USER,
				Attrs.APPLICATION, Attrs.CONTROL, Attrs.OUTPUT), scopes().control()), Attrs.CONTROL_ID);
		m.attach("/control/([^/]+)/upload/?$", guarded(new UploadResource(new Redirector(UPLOAD_PAGE).forward(),
				new Redirector(UPLOAD_RESPONSE_PAGE).forward(), Attrs.USER, Attrs.CURRENT_USER, Attrs.APP_USER,
				Attrs.APPLICATION, Attrs.FORM, Attrs.CONTROL), scopes().control()), Attrs.CONTROL_ID);
		m.attach("/control/([^/]+)/sign/?$", guarded(new ControlSignResource(), scopes().control()),
				Attrs.CONTROL_ID);
		m.attach("/control/([^/]+)/signature/?$", guarded(new SignatureControlResource(
				new Redirector(SIGNATURE_PAGE).forward(), Attrs.CONTROL, Attrs.FORM), scopes().control()),
				Attrs.CONTROL_ID);
		// the attachment's file name may follow its id (DocumentResource redirects so)
		m.attach("/attachment/([^/]+)", guarded(new AttachmentResource(Attrs.FORM, DOCUMENT, DOCUMENT_ID),
				new LoadDocumentFilter(Attrs.FORM, DOCUMENT, DOCUMENT_ID)), DOCUMENT_ID);
		m.attach("/document/([^/]+)/?$", guarded(new DocumentResource(Attrs.USER, Attrs.CURRENT_USER,
				Attrs.APP_USER, DOCUMENT), new LoadDocumentFilter(Attrs.FORM, DOCUMENT, DOCUMENT_ID)), DOCUMENT_ID);
		m.attach("/snapshot/?$", end(new SnapshotResource()));
		m.attach("/embed/?$", end(new EmbedFormResource()));
		m.attach("/embed/raw/?$", end(new EmbedFormRawResource()));
		m.attach("/service/?$", end(new FormServiceResource(Attrs.USER, Attrs.APPLICATION, Attrs.FORM)));
	}
}

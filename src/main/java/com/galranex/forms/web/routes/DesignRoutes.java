/*
 * Registers the form-design routes: a SharePoint token callback at the root, copy, fields and
 * thumbnail leaves under a form type, thumbnail leaves under a flow type, and under a form the
 * editor, properties, control, document type, rule, PDF mapping, access control and wizard leaves.
 * Most leaves go through owned(), which puts the owner guard ahead of any loaders before handing
 * them to guarded(); the thumbnail images and the SharePoint callback are attached with end()
 * alone. The string constants are request attribute names: regex groups captured from a path are
 * bound to the names listed after the resource, in order, and the same names are handed to the
 * loaders and resources that read them.
 */
package com.galranex.forms.web.routes;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ControlFactoryResource;
import com.galranex.forms.web.ControlTypeEditorResource;
import com.galranex.forms.web.ControlTypeResource;
import com.galranex.forms.web.DocumentTypeFactoryResource;
import com.galranex.forms.web.DocumentTypeResource;
import com.galranex.forms.web.FormResource;
import com.galranex.forms.web.FormTypeCopyResource;
import com.galranex.forms.web.FormTypeEditorResource;
import com.galranex.forms.web.FormTypeResource2;
import com.galranex.forms.web.GeneratedFormResource;
import com.galranex.forms.web.LoadDocumentTypeFilter;
import com.galranex.forms.web.LoadElementFilter;
import com.galranex.forms.web.LoadNodeTypeFilter;
import com.galranex.forms.web.NodeTypeResource;
import com.galranex.forms.web.PaletteItemResource;
import com.galranex.forms.web.RuleDslResource;
import com.galranex.forms.web.RuleTypeFactoryResource;
import com.galranex.forms.web.RuleTypeResource;
import com.galranex.forms.web.RuleTypesResource;
import com.galranex.forms.web.SecuredOperationResource;
import com.galranex.forms.web.TypeFieldsResource;
import com.galranex.forms.web.UnsavedChangesStateFilter;
import com.obvefen.flows.LoadGeneratedFormFilter;
import com.obvefen.forms.ThumbnailResource;
import com.obvefen.wizards.BasicWizardsResource;
import com.obvefen.wizards.FormWizardsResource;
import com.obvefen.wizards.KeyAndSavedFieldsWizardResource;
import com.obvefen.wizards.SaveToBoxWizardResource;
import com.obvefen.wizards.SaveToFileSystemWizardResource;
import com.obvefen.wizards.SaveToGoogleDocumentsWizardResource;
import com.obvefen.wizards.SaveToGoogleSpreadsheetsWizardResource;
import com.obvefen.wizards.SaveToPaperVisionWizardResource;
import com.obvefen.wizards.SharePointWizardResource;
import com.obvefen.xsd.LoadSchemaFilter;
import com.obvefen.xsd.LoadSchemaWrapperFilter;

/**
 * Form design. The form of .../form/{f} is the editing copy FormTypeResource POST edit=true
 * made; every design resource is for the owner (Scopes.owner()).
 *
 * <pre>
 * {o}/app/{a}/formtype/{ft}/copy               POST copy the form type (GET edit=true / DELETE: FormRoutes)
 * {o}/app/{a}/formtype/{ft}/fields             GET JSON fields of the type
 * {o}/app/{a}/formtype/{ft}/thumbnail[/download]  thumbnail picker, upload, image
 * {o}/app/{a}/flowtype/{ft}/thumbnail[/download]  the same for a flow type
 * {o}/app/{a}/form/{f}/editor?edit=true        form designer page
 * {o}/app/{a}/form/{f}/type                    PUT form properties (state)
 * {o}/app/{a}/form/{f}/control/{c}/controls    POST add controls into c
 * {o}/app/{a}/form/{f}/control/{c}/type        GET/POST/PUT/DELETE the control's type
 * {o}/app/{a}/form/{f}/control/{c}/editor      control properties editor
 * {o}/app/{a}/form/{f}/palette/{c}             DELETE a palette item
 * {o}/app/{a}/form/{f}/schema/{sw}/{x}/element/{e}   POST bind a schema element as document type
 * {o}/app/{a}/form/{f}/doctype/{d}             DELETE a document type
 * {o}/app/{a}/form/{f}/doctype/{d}/nodetype/{n}  GET edit=true node type set
 * {o}/app/{a}/form/{f}/rules                   GET action=validate|loadCompletionData
 * {o}/app/{a}/form/{f}/rule[/{r}[/dsl]]        rule list/new, one rule, its DSL
 * {o}/app/{a}/form/{f}/genform[/{g}]           PDF mapping
 * {o}/app/{a}/form/{f}/acl                     access control
 * {o}/app/{a}/form/{f}/wizards/...             searchable fields, form/doc actions, connectors
 * /sharepoint/token                            SharePoint OAuth callback (no tenant)
 * </pre>
 */
public class DesignRoutes extends AreaRoutes {

	/**
	 * The designer page is the same stylesheet FormResource uses.
	 */
	public static final String FORM_EDITOR_PAGE = FormResource.FORM_XSL;
	public static final String CONTROL_EDITOR_PAGE = "/WEB-INF/xsl/app/controlEditor.xsl";
	public static final String DOCTYPESET_PAGE = "/WEB-INF/xsl/app/core/doctypeset.xsl";
	public static final String RULES_PAGE = "/WEB-INF/xsl/app/rules.xsl";
	public static final String NEW_RULE_PAGE = "/WEB-INF/xsl/app/newrule.xsl";
	public static final String RULE_PAGE = "/WEB-INF/xsl/app/rule.xsl";
	public static final String GENFORM_EDIT_PAGE = "/WEB-INF/xsl/app/genform/editGenForm.xsl";
	public static final String GENFORM_UPLOAD_PAGE = "/WEB-INF/xsl/app/genform/uploadTemplate.xsl";
	public static final String GENFORM_MAPPING_PAGE = "/WEB-INF/xsl/app/genform/editMapping.xsl";
	public static final String GENFORM_RESPONSE_PAGE = "/WEB-INF/xsl/app/genform/genFormResponse.xsl";
	public static final String GENFORM_PRECONDITION_PAGE = "/WEB-INF/xsl/app/genform/editPrecondition.xsl";

	/**
	 * The *_ID names receive path groups captured below; DOCTYPE, NODETYPE and GENFORM are keys
	 * passed to the loaders and resources that share the loaded objects.
	 */
	public static final String DOCTYPE_ID = "doctype.id";
	public static final String DOCTYPE = "com.galranex.forms.document.type.DocumentType";
	public static final String NODETYPE_ID = "nodetype.id";
	public static final String NODETYPE = "com.galranex.forms.document.type.NodeType";
	public static final String ELEMENT_ID = "element.id";
	public static final String XSD_ID = "xsd.id";
	public static final String RULE_ID = "rule.id";
	public static final String GENFORM_ID = "genform.id";
	public static final String GENFORM = "com.galranex.forms.flow.type.FormGenerationMapping";
	/** Set by the flow area for forms of a flow; null here. */
	public static final String FLOW = "flow";
	/**
	 * Passed to GeneratedFormResource together with FLOW.
	 */
	public static final String ACTIVITY = "activity";

	@Override
	protected void root(Mapper m) {
		// Only end(), no owner guard; the form-level SharePoint wizard is attached separately with
		// the form attributes.
		m.attach("/sharepoint/token/?$", end(new SharePointWizardResource()));
	}

	@Override
	protected void formType(Mapper m) {
		// The copy resource is given the form type's attribute name, while the fields resource
		// below is given the id attribute instead.
		m.attach("/copy/?$", guarded(new FormTypeCopyResource(Attrs.FORMTYPE, null), scopes().owner()));
		m.attach("/fields/?$", guarded(new TypeFieldsResource(Attrs.FORMTYPE_ID), scopes().owner()));
		// The trailing $ keeps this guarded picker route from matching .../thumbnail/download, so
		// the unguarded image route below is reached only with that suffix.
		m.attach("/thumbnail/?$", guarded(new ThumbnailResource(false), scopes().owner()));
		// the image itself: forms of other users show it
		m.attach("/thumbnail/download/?$", end(new ThumbnailResource(true)));
	}

	@Override
	protected void flowType(Mapper m) {
		// Same split as for form types: guarded picker (false), unguarded image (true).
		m.attach("/thumbnail/?$", guarded(new ThumbnailResource(false), scopes().owner()));
		m.attach("/thumbnail/download/?$", end(new ThumbnailResource(true)));
	}

	@Override
	protected void form(Mapper m) {
		// No loaders here, so the owner guard is the only filter in front of the designer.
		m.attach("/editor/?$", owned(new FormTypeEditorResource(Attrs.FORM, FORM_EDITOR_PAGE)));
		m.attach("/type/?$", owned(new FormTypeResource2(Attrs.FORM, Attrs.USER, Attrs.APPLICATION, Attrs.OBVEFEN_USER)));
		controls(m);
		documentTypes(m);
		rules(m);
		m.attach("/genform/?$", owned(genForm()));
		// Written out with guarded() rather than owned(), but the order is the same: owner first,
		// then the loader that reads GENFORM_ID. The two genForm() calls build separate resource
		// instances.
		m.attach("/genform/([^/]+)/?$", guarded(genForm(), scopes().owner(),
				new LoadGeneratedFormFilter(Attrs.FORM, FLOW, GENFORM_ID, GENFORM)), GENFORM_ID);
		m.attach("/acl/?$", owned(new SecuredOperationResource(Attrs.FORM)));
		wizards(m);
	}

	private void controls(Mapper m) {
		// Each control route adds scopes().control() after the owner guard; for
		// .../control/c7/type the group sets CONTROL_ID to "c7" before that loader runs.
		m.attach("/control/([^/]+)/controls/?$", owned(new ControlFactoryResource(Attrs.FORM, Attrs.CONTROL,
				CONTROL_EDITOR_PAGE), scopes().control()), Attrs.CONTROL_ID);
		m.attach("/control/([^/]+)/type/?$", owned(new ControlTypeResource(Attrs.USER, Attrs.CONTROL,
				CONTROL_EDITOR_PAGE), scopes().control()), Attrs.CONTROL_ID);
		m.attach("/control/([^/]+)/editor/?$", owned(new ControlTypeEditorResource(Attrs.CONTROL,
				CONTROL_EDITOR_PAGE, true), scopes().control()), Attrs.CONTROL_ID);
		// No control loader here: the palette resource receives CONTROL_ID itself alongside
		// CONTROL.
		m.attach("/palette/([^/]+)/?$", owned(new PaletteItemResource(Attrs.USER, Attrs.OBVEFEN_USER, Attrs.FORM,
				Attrs.CONTROL, Attrs.CONTROL_ID)), Attrs.CONTROL_ID);
	}

	private void documentTypes(Mapper m) {
		// The three groups bind in order, so .../schema/w1/x1/element/e1 sets SCHEMA_ID "w1",
		// XSD_ID "x1" and ELEMENT_ID "e1". The loaders run wrapper, then schema, then element; the
		// element loader is handed ELEMENT_ATTRIBUTE, the same key the factory resource is given.
		m.attach("/schema/([^/]+)/([^/]+)/element/([^/]+)/?$", owned(new DocumentTypeFactoryResource(Attrs.FORM,
				ApplicationContainer.ELEMENT_ATTRIBUTE, DOCTYPESET_PAGE), new LoadSchemaWrapperFilter(Attrs.SCHEMA_ID),
				new LoadSchemaFilter(XSD_ID), new LoadElementFilter(ApplicationContainer.SCHEMA_ATTRIBUTE, ELEMENT_ID,
						ApplicationContainer.ELEMENT_ATTRIBUTE)), Attrs.SCHEMA_ID, XSD_ID, ELEMENT_ID);
		// The $ keeps this route off the longer nodetype path; this resource gets DOCTYPE_ID
		// directly and has no loaders.
		m.attach("/doctype/([^/]+)/?$", owned(new DocumentTypeResource(Attrs.FORM, DOCTYPE_ID)), DOCTYPE_ID);
		// The array from docTypeLoaders() fills the varargs of owned(), behind the owner guard.
		m.attach("/doctype/([^/]+)/nodetype/([^/]+)/?$", owned(new NodeTypeResource(NODETYPE, Attrs.FORM),
				docTypeLoaders()), DOCTYPE_ID, NODETYPE_ID);
	}

	/** The document type and node type of .../doctype/{d}/nodetype/{n}. */
	protected Filter[] docTypeLoaders() {
		// Document type first, since the node type loader is handed DOCTYPE as its source key;
		// both report through scopes().appError(). Being protected, a subclass can replace the
		// pair.
		return new Filter[] { new LoadDocumentTypeFilter(DOCTYPE_ID, Attrs.FORM, DOCTYPE, scopes().appError()),
				new LoadNodeTypeFilter(NODETYPE_ID, DOCTYPE, NODETYPE, scopes().appError()) };
	}

	private void rules(Mapper m) {
		// /rules and /rule use different resources but are given the same list and new-rule pages.
		m.attach("/rules/?$", owned(new RuleTypesResource(Attrs.FORM, RULES_PAGE, NEW_RULE_PAGE)));
		m.attach("/rule/?$", owned(new RuleTypeFactoryResource(Attrs.FORM, RULES_PAGE, NEW_RULE_PAGE)));
		m.attach("/rule/([^/]+)/?$", owned(new RuleTypeResource(RULE_ID, Attrs.FORM, RULE_PAGE)), RULE_ID);
		// The $ on the single-rule route keeps it from matching .../dsl, so the two stay distinct.
		m.attach("/rule/([^/]+)/dsl/?$", owned(new RuleDslResource(RULE_ID, Attrs.FORM, null, null, null)),
				RULE_ID);
	}

	private Baselet genForm() {
		// Each call builds a new instance.
		return new GeneratedFormResource(GENFORM_EDIT_PAGE, GENFORM_UPLOAD_PAGE, GENFORM_MAPPING_PAGE,
				GENFORM_RESPONSE_PAGE, GENFORM_PRECONDITION_PAGE, Attrs.APPLICATION, FLOW, ACTIVITY, GENFORM);
	}

	private void wizards(Mapper m) {
		m.attach("/wizards/keyfields/?$", owned(new KeyAndSavedFieldsWizardResource(Attrs.FORM)));
		m.attach("/wizards/formactions/?$", owned(new FormWizardsResource(FormWizardsResource.Wizards.FormActionsWizard,
				Attrs.FORM)));
		m.attach("/wizards/docactions/?$", owned(new FormWizardsResource(FormWizardsResource.Wizards.DocActionsWizard,
				Attrs.FORM)));
		// One route per enum constant, with the path taken from name(); adding a constant adds a
		// route without touching this method. The same pattern holds for the connector loops
		// below.
		for (BasicWizardsResource.Actions a : BasicWizardsResource.Actions.values()) {
			m.attach("/wizards/" + a.name() + "/?$", owned(new BasicWizardsResource(a, Attrs.FORM)));
		}
		for (SaveToBoxWizardResource.Actions a : SaveToBoxWizardResource.Actions.values()) {
			m.attach("/wizards/box/" + a.name() + "/?$", owned(new SaveToBoxWizardResource(a, Attrs.FORM)));
		}
		for (SaveToGoogleDocumentsWizardResource.Actions a : SaveToGoogleDocumentsWizardResource.Actions.values()) {
			m.attach("/wizards/googledocs/" + a.name() + "/?$", owned(new SaveToGoogleDocumentsWizardResource(a,
					Attrs.FORM)));
		}
		for (SaveToGoogleSpreadsheetsWizardResource.Actions a : SaveToGoogleSpreadsheetsWizardResource.Actions.values()) {
			m.attach("/wizards/googlesheets/" + a.name() + "/?$", owned(new SaveToGoogleSpreadsheetsWizardResource(a,
					Attrs.FORM)));
		}
		for (SaveToPaperVisionWizardResource.Actions a : SaveToPaperVisionWizardResource.Actions.values()) {
			m.attach("/wizards/papervision/" + a.name() + "/?$", owned(new SaveToPaperVisionWizardResource(a,
					Attrs.FORM)));
		}
		// These two wizards are given FORM_ID as well as FORM.
		m.attach("/wizards/filesystem/?$", owned(new SaveToFileSystemWizardResource(Attrs.FORM_ID, Attrs.FORM)));
		m.attach("/wizards/sharepoint/?$", owned(new SharePointWizardResource(Attrs.FORM_ID, Attrs.FORM)));
	}

	/** A leaf for the owner, behind the given loaders (outermost first). */
	private Baselet owned(Baselet resource, Filter... loaders) {
		// One slot longer than the loaders so the owner guard fits at index 0; arraycopy moves the
		// loaders to 1..n. With two loaders the result is [owner, l1, l2]; with none it is just
		// [owner].
		Filter[] guards = new Filter[loaders.length + 1];
		guards[0] = scopes().owner();
		System.arraycopy(loaders, 0, guards, 1, loaders.length);
		return guarded(resource, guards);
	}
}

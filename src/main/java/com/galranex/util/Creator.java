package com.galranex.util;

import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.DocumentActionType;
import com.galranex.forms.action.type.DocumentActions;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.flow.type.FlowTypeFactory;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.security.Operation;
import com.galranex.forms.security.SecuredOperation;
import com.galranex.forms.security.SecurityFactory;

/**
 * Creates new model objects with their required parts.
 */
public class Creator {

	/**
	 * A new form type with its document type set, its form, error, document, URI and email
	 * actions and its secured operations.
	 */
	public static FormType createFormType() {
		FormType formType = FormTypeFactory.eINSTANCE.createFormType();
		formType.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
		formType.setFormAction(ActionTypeFactory.eINSTANCE.createFormActionType());
		formType.setErrorAction(ActionTypeFactory.eINSTANCE.createErrorActionType());
		formType.setDocumentAction(ActionTypeFactory.eINSTANCE.createDocumentActionType());
		formType.setUriAction(ActionTypeFactory.eINSTANCE.createURIActionType());
		// its email action, as FlowTypeService gives an edited flow type: a PDF snapshot, no XML,
		// sent only once the wizard gives it an address (ActionTypeUtil.isEmailActionConfigured)
		DocumentActionType email = ActionTypeFactory.eINSTANCE.createDocumentActionType();
		email.setAttachXml(false);
		email.setAttachSnapshot(SnapshotFormat.PDF);
		email.setAction(DocumentActions.EMAIL_ACTION_LITERAL);
		formType.setEmailAction(email);
		// the secured operations the upgrade gives every form type (Upgrade: 5.3, 7.1), with no
		// users or roles: they grant nothing beyond the owner's and the roles' rights
		// (SecuredUtil.canDoOperation), as an absent one, but the access control page
		// (SecuredOperationResource) lists and sets only the operations the type has
		formType.getOperations().add(createSecuredOperation(Operation.USE));
		formType.getOperations().add(createSecuredOperation(Operation.SUBMISSION_VIEW));
		formType.getOperations().add(createSecuredOperation(Operation.SUBMISSION_EDIT));
		formType.getOperations().add(createSecuredOperation(Operation.EDIT));
		return formType;
	}

	/**
	 * A new flow type with the given id, document version and name, its document type set
	 * holding an empty from-scratch document type (a root element "form" with an empty
	 * sequence, as a new form's), empty custom types and its form, error, document and URI
	 * actions.
	 */
	public static FlowType createFlowType(String id, int docVersion, String name) {
		FlowType flowType = FlowTypeFactory.eINSTANCE.createFlowType();
		flowType.setId(id);
		flowType.setDocVersion(docVersion);
		flowType.setName(name);
		// no description yet, but one there (the default strings of its translations list it)
		flowType.setDescription("");
		flowType.setDocumentTypeSet(DocumentTypeFactory.eINSTANCE.createDocumentTypeSet());
		DocumentType dt = DocumentTypeFactory.eINSTANCE.createDocumentType();
		dt.setId(UUIDGenerator.generateUUID());
		dt.setName(name);
		ComplexElementType root = DocumentTypeFactory.eINSTANCE.createComplexElementType();
		root.setId(UUIDGenerator.generateUUID());
		root.setName("form");
		ModelGroupType sequence = DocumentTypeFactory.eINSTANCE.createModelGroupType();
		sequence.setId(UUIDGenerator.generateUUID());
		sequence.setName("sequence");
		root.setModelGroupType(sequence);
		dt.setRootElementType(root);
		flowType.getDocumentTypeSet().getDocumentTypes().add(dt);
		// its custom types, as FlowsUtil.fixDocumentsForEditedFormType makes them anew
		flowType.setCustomTypes(FormTypeUtil.makeSchema("../../../types.xsd"));
		flowType.setFormAction(ActionTypeFactory.eINSTANCE.createFormActionType());
		flowType.setErrorAction(ActionTypeFactory.eINSTANCE.createErrorActionType());
		flowType.setDocumentAction(ActionTypeFactory.eINSTANCE.createDocumentActionType());
		flowType.setUriAction(ActionTypeFactory.eINSTANCE.createURIActionType());
		// the secured operations the upgrade gives every flow type (Upgrade: 5.3, 6.0, 7.1), with
		// no users or roles, as a new form type's: the access control page sets them
		flowType.getOperations().add(createSecuredOperation(Operation.USE));
		flowType.getOperations().add(createSecuredOperation(Operation.SUBMISSION_VIEW));
		flowType.getOperations().add(createSecuredOperation(Operation.SUBMISSION_EDIT));
		flowType.getOperations().add(createSecuredOperation(Operation.AUDIT_VIEW));
		flowType.getOperations().add(createSecuredOperation(Operation.MODIFY_TASK));
		flowType.getOperations().add(createSecuredOperation(Operation.EDIT));
		return flowType;
	}

	/**
	 * A new secured operation for the operation, with no users or roles.
	 */
	public static SecuredOperation createSecuredOperation(Operation operation) {
		SecuredOperation op = SecurityFactory.eINSTANCE.createSecuredOperation();
		op.setOperation(operation);
		return op;
	}
}

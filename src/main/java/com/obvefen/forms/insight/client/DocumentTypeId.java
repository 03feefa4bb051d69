package com.obvefen.forms.insight.client;

import com.galranex.forms.submission.type.FormSubmissionType;

/**
 * The id under which the submissions of a form/flow type are indexed: "typeId!appId!ownerId",
 * the type's secured resource id without its tenant part.
 */
public final class DocumentTypeId {

	public static final char SEPARATOR = '!';

	private DocumentTypeId() {
	}

	/**
	 * @param userId the id of the application's owner
	 */
	public static String value(String typeId, String appId, String userId) {
		return typeId + SEPARATOR + appId + SEPARATOR + userId;
	}

	/**
	 * @return the id of the submission type, or null when the type is not known
	 */
	public static String value(FormSubmissionType type) {
		if (type == null || type.getFormTypeId() == null)
			return null;
		return value(type.getFormTypeId(), type.getApplicationId(), type.getOwnerId());
	}
}

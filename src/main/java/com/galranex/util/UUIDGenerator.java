package com.galranex.util;

import java.util.UUID;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Generates unique ids.
 */
public class UUIDGenerator {

	/**
	 * An EMF-style id: '_' followed by the 22 character URL-safe base64 form of a time based
	 * UUID, for example "_EGlcYNLtEeS1raCvUyACXg". Model ids, ids in URLs and file names use
	 * this form.
	 */
	public static String generateUUID() {
		return EcoreUtil.generateUUID();
	}

	/**
	 * A random (version 4) UUID in its canonical 36 character form, for example
	 * "3b241101-e2bb-4255-8caf-4136c566a962". Used for secrets, tokens and user uuids.
	 */
	public static String generateRandomUUID() {
		return UUID.randomUUID().toString();
	}
}

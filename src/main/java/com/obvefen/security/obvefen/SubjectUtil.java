/*
 * Builds a short label for whoever submitted something: "Anonymous" for an anonymous subject,
 * otherwise the first and last names, and null when no subject is given.
 */
package com.obvefen.security.obvefen;

import com.obvefen.security.Subject;

import java.text.MessageFormat;

public class SubjectUtil
{
	private static final String SUBMITTER_INFO_TEMPLATE = "{0} {1}";

	public static String getSubmitterInfo(Subject s) {
		String submitterInfo = null;
		if (s != null) {
			if (s.isAnonymous()) {
				submitterInfo = "Anonymous";
			} else {
				// Null names become empty strings, so a first name "Mary" with no last name gives
				// "Mary " with a trailing space.
				submitterInfo = MessageFormat.format(
						SUBMITTER_INFO_TEMPLATE,
						s.getFirstName() != null ? s.getFirstName() : "",
								s.getLastName() != null ? s.getLastName() : "",
										s.getEmail() != null ? s.getEmail() : "");
			}
		}
		return submitterInfo;
	}
}

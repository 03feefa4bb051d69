/*
 * Unchecked exception with no message, fields or extra constructors.
 */
package com.galranex.forms.ui.util;

public class ObvefenIgnoreableException extends RuntimeException {
}

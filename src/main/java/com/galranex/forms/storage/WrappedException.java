package com.galranex.forms.storage;

/**
 * Unchecked carrier for an exception thrown inside Persister.doInTransaction, so callables may
 * throw checked exceptions. unwrap gives back the original exception.
 */
public class WrappedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WrappedException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	/**
	 * Nested wrappers are peeled off, so the first exception that is not a WrappedException is
	 * returned.
	 */
	public Throwable unwrap() {
		Throwable t = getCause();
		while (t instanceof WrappedException && t.getCause() != null) {
			t = t.getCause();
		}
		return t;
	}
}

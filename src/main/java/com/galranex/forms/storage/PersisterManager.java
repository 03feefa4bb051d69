package com.galranex.forms.storage;

/**
 * Holds the persister of the application.
 */
public class PersisterManager {

	private static volatile Persister persister;

	/**
	 * Installs the persister and returns it.
	 */
	public static Persister init(Persister p) {
		persister = p;
		return p;
	}

	/**
	 * Throws IllegalStateException before init.
	 */
	public static Persister getPersister() {
		Persister p = persister;
		if (p == null) {
			throw new IllegalStateException("Persister not initialized");
		}
		return p;
	}

	public static boolean isInitialized() {
		return persister != null;
	}
}

package com.galranex.forms.database;

/**
 *  This class represents plans one can attach to a user object (FREE, INDIVIDUAL, 
 *  DEPARTMENTAL or CORPORATE).
 *
 */
public class Plan {

	/**
	 * Plan's type name.
	 */
	private final String type;

	/**
	 * Only private constructor accessible inside this class. Only pre-defined
	 * plans can be used.
	 * @param t is plan's type.
	 */
	private Plan(final String t) {
		// With the constructor private, the four constants are the only instances, so plans can be
		// compared with ==.
		type = t;
	}

	/**
	 * Returns the lowercase type name, for example "free" for FREE.
	 */
	public String toString() {
		return type;
	}

	/**
	 * FREE plan.
	 */
	public static final Plan FREE = new Plan("free");

	/**
	 * INDIVIDUAL plan.
	 */
	public static final Plan INDIVIDUAL = new Plan("individual");

	/**
	 * DEPARTMENTAL plan.
	 */
	public static final Plan DEPARTMENTAL = new Plan("departmental");

	/**
	 * CORPORATE plan.
	 */
	public static final Plan CORPORATE = new Plan("corporate");

}

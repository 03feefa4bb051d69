/*
 * Abstract base for filters; it adds nothing to Filter's chaining behaviour.
 */
package com.galranex.forms.core;

public abstract class FilterBean extends Filter {

}

/*
 * Pairs a value with a public, mutable flag telling whether it changed.
 */
package com.obvefen.user.tenant;

public class Revision<T> {
    public T value;
    public boolean changed;
    public Revision(T value, boolean changed) {
        this.value = value;
        this.changed = changed;
    }
}

package com.galranex.forms.api.query;

/**
 * An Atom category term of a query, as parsed from the "/-/" part of the path info.
 */
public class Category {

    private final String term;

    public Category(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }
}

/*
 * Gives Liquibase custom task changes a no-op set-up, validation that always passes and a
 * confirmation message built from the class name: a subclass named Foo reports "Foo executed".
 * getResourceAccessor returns null until Liquibase calls setFileOpener.
 */
package com.obvefen.liquibase;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Base of the project's Liquibase custom task changes: subclasses only implement
 * {@link #execute(Database)}; the resource accessor is kept for them.
 */
public abstract class CustomTaskChangeSupport implements CustomTaskChange {

    private ResourceAccessor resourceAccessor;

    @Override
    public abstract void execute(Database database) throws CustomChangeException;

    @Override
    public String getConfirmationMessage() {
        return getClass().getSimpleName() + " executed";
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        this.resourceAccessor = resourceAccessor;
    }

    protected ResourceAccessor getResourceAccessor() {
        return resourceAccessor;
    }

    @Override
    public ValidationErrors validate(Database database) {
        // A new, empty ValidationErrors means the change always validates; a subclass overrides
        // this to check its parameters.
        return new ValidationErrors();
    }
}

package com.galranex.forms.database;

/**
 *  This is the interface to persist UserRecord object. Its implementation persists
 *  the UserRecord objects to the underlying database.
 *
 */
public interface UserPersister {

    public void writeUser(final UserRecord userRecord);
    
    /**
     * Looks up the record stored under the given user id.
     */
    public UserRecord readUser(final String userId);

}

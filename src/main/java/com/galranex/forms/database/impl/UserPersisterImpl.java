package com.galranex.forms.database.impl;

import com.galranex.forms.database.UserPersister;
import com.galranex.forms.database.UserRecord;

/**
 *  This is the implementation that persist UserRecord object to the
 *  underlying database.
 *
 */
public class UserPersisterImpl implements UserPersister {

    /**
     * Stores nothing, and readUser below returns null for every id, so callers must handle a null
     * record.
     */
    public void writeUser(final UserRecord userRecord) {
    }
    
    public UserRecord readUser(final String userId) {
    	return null;
    }

}

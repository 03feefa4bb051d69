package com.galranex.forms.database.impl;

import com.galranex.forms.database.DocumentPersister;
import com.galranex.forms.database.DocumentRecord;

/**
 *  This is the implementation that persist DocumentRecord object to the
 *  underlying database.
 *
 */
public class DocumentPersisterImpl implements DocumentPersister {

    /**
     * Stores nothing, and readDocument below returns null for every id, so callers must handle a
     * null record.
     */
    public void writeDocument(final DocumentRecord documentRecord) {
    }
    
    public DocumentRecord readDocument(final String documentId) {
    	return null;
    }

}

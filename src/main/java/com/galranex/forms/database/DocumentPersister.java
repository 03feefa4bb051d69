package com.galranex.forms.database;

/**
 *  This is the interface to persist DocumentRecord object. Its implementation persists
 *  the DocumentRecord objects to the underlying database.
 *
 */
public interface DocumentPersister {

    public void writeDocument(final DocumentRecord documentRecord);
    
    /**
     * Looks up the record stored under the given document id.
     */
    public DocumentRecord readDocument(final String documentId);

}

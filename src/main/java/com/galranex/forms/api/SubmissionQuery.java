package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;

/**
 * This class stands empty, but it's here to serve as 
 * an identifier of the object class for the query.
 */
public class SubmissionQuery extends AtomQuery {

}

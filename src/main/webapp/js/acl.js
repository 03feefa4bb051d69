/*
 * Access control of the designer's pages (SecuredOperationResource): not used by an embedded
 * form, whose access the program checks itself (AuthGuardFilter).
 */
obvefen.acl = obvefen.acl || {};

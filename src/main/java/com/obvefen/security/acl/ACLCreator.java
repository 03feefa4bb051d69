/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvefen.security.acl;

public class ACLCreator {
}

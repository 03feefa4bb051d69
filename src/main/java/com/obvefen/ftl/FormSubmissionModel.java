/*
 * Declares a public class whose body has no fields or methods.
 */
package com.obvefen.ftl;

public class FormSubmissionModel {

}

package com.galranex.forms.rule.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  This annotation marks a field with the lint option. It is retained at
 *  runtime so that it can be read reflectively.
 *  
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LINT_OPTION {
}

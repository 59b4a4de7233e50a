package com.ixravio.careaware.ibus.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a <code>String</code> constructor parameter that the
 * {@link com.ixravio.careaware.ibus.core.bind.ObjectLoader} fills with the environment name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Environment {
}

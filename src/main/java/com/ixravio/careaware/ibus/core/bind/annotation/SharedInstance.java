package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes the {@link com.ixravio.careaware.ibus.core.bind.ObjectLoader} share one instance of the annotated class
 * within a scope instead of creating one per request.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SharedInstance {
    /** The scope; <code>"environment"</code> shares one instance per environment. */
    String value();
}

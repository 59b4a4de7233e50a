package com.ixravio.careaware.ibus.core.bind.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class the {@link com.ixravio.careaware.ibus.core.bind.ObjectLoader} creates when asked for the
 * annotated abstract type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DefaultBinding {
    /** The implementing class. */
    Class<?> value();
}

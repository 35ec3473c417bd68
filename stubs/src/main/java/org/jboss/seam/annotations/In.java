// Stand-in for Seam 2's @In: only the attributes this project uses.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects the named context variable before each call of the component.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface In {
    /** the context variable; empty means the field or property name */
    String value() default "";

    /** if true, a missing value is an error */
    boolean required() default true;

    /** if true, a missing value is created as the component of that name */
    boolean create() default false;
}

// Stand-in for Seam 2's @Out: only the attributes this project uses.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

/**
 * Outjects the field or property to a context variable after each call of the component.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
    /** the context variable; empty means the field or property name */
    String value() default "";

    /** if true, a null value is an error */
    boolean required() default true;

    /** the context to outject to; UNSPECIFIED means the component's own scope */
    ScopeType scope() default ScopeType.UNSPECIFIED;
}

// Stand-in for Seam 2's @DataModel: only the attributes this project uses.
package org.jboss.seam.annotations.datamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Outjects the field or property as a data model for a page table.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DataModel {
    /** the context variable; empty means the field or property name */
    String value() default "";
}

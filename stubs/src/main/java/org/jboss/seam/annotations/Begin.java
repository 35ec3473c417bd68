// Stand-in for Seam 2's @Begin: only the attributes this project uses.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Begins a long-running conversation when the method returns.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Begin {
    /** if true, an already long-running conversation is joined instead of being an error */
    boolean join() default false;

    /** if true, a nested conversation is begun inside the current one */
    boolean nested() default false;
}

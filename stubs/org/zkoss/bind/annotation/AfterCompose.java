/* Stand-in for the framework's AfterCompose annotation: a view-model method that runs after composing. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface AfterCompose {
    /** On the class: whether the superclass's methods run too. */
    boolean superclass() default false;
}

/* Stand-in for the framework's SmartNotifyChange annotation: the properties a method changes, notified when they differ. */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface SmartNotifyChange {
    String[] value() default {};
}

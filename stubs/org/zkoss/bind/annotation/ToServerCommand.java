/* Stand-in for the framework's ToServerCommand annotation: the commands the client may run ("*" for all). */
package org.zkoss.bind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ToServerCommand {
    String[] value();
}

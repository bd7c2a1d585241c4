/* Stand-in for the framework's ViewModelAnnotationResolvers: annotations as Java reflection gives them. */
package org.zkoss.bind.init;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public class ViewModelAnnotationResolvers {
    public static <A extends Annotation> A getAnnotation(AnnotatedElement element, Class<A> annotationClass) {
        return element.getAnnotation(annotationClass);
    }
}

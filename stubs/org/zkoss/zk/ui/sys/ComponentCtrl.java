/* Stand-in for the framework's ComponentCtrl, kept to what this project and the example hosts call. */
package org.zkoss.zk.ui.sys;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;

public interface ComponentCtrl {
    /** The last annotation of that name on the property, or null. */
    Annotation getAnnotation(String propName, String annotName);

    Collection<Annotation> getAnnotations(String propName);

    Collection<Annotation> getAnnotations(String propName, String annotName);

    AnnotationMap getAnnotationMap();

    void setAnnotationMap(AnnotationMap annots);

    List<ShadowElement> getShadowRoots();

    /** Writes the component and its children as widget code. */
    void redraw(Writer out) throws IOException;

    /** Handles an event posted to this component. */
    void service(Event event);
}

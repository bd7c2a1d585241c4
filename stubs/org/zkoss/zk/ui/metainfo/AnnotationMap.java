/* Stand-in for the framework's AnnotationMap: the annotations of each property, in their order. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AnnotationMap {
    private final Map<String, List<Annotation>> _annots = new LinkedHashMap<>();

    /**
     * This takes a built Annotation, whereas ZK's addAnnotation takes the annotation's name,
     * attributes and location.
     */
    public void addAnnotation(String propName, Annotation annot) {
        _annots.computeIfAbsent(propName, k -> new ArrayList<>()).add(annot);
    }

    public boolean isEmpty() {
        return _annots.isEmpty();
    }

    public Collection<String> getAnnotatedProperties() {
        return _annots.keySet();
    }

    public List<Annotation> getAnnotations(String propName) {
        return _annots.getOrDefault(propName, new ArrayList<>());
    }

    public List<Annotation> getAnnotations(String propName, String annotName) {
        return getAnnotations(propName).stream().filter(a -> a.getName().equals(annotName)).collect(Collectors.toList());
    }
}

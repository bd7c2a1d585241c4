/* Stand-in for the framework's AnnotationUtil, kept to what this project calls. */
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.sys.ComponentCtrl;

public class AnnotationUtil {
    /** The properties the page annotated; the system annotations stay on the component's definition. */
    public static List<String> getNonSystemProperties(Component comp) {
        return new ArrayList<>(((ComponentCtrl) comp).getAnnotationMap().getAnnotatedProperties());
    }

    /** The last system ("ZKBIND") annotation that the component's definition puts on the property, or null. */
    public static Annotation getSystemAnnotation(ComponentCtrl comp, String propName) {
        List<Annotation> annots = ((Component) comp).getDefinition().getAnnotationMap().getAnnotations(propName, "ZKBIND");
        return annots.isEmpty() ? null : annots.get(annots.size() - 1);
    }

    /** The single value, or null; more than one is a syntax error. */
    public static String testString(String[] values, Annotation annot) {
        if (values == null)
            return null;
        if (values.length != 1)
            throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                    "single value is expected, is " + Arrays.toString(values), annot));
        return values[0];
    }
}

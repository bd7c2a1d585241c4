/* Stand-in for the framework's HtmlNativeComponent, kept to its HTML helper. */
package org.zkoss.zk.ui;

import java.util.Map;

import org.zkoss.html.HTMLs;
import org.zkoss.lang.Objects;
import org.zkoss.xml.XMLs;
import org.zkoss.zk.ui.ext.Native;

/**
 * Apart from its helper, this class adds nothing to AbstractComponent, while ZK's
 * HtmlNativeComponent also keeps a tag name and its prolog and epilog content.
 */
public class HtmlNativeComponent extends AbstractComponent implements Native {
    /** Writes HTML: the opening tag with its namespaces and attributes, the closing tag, and text. */
    public static class HtmlHelper implements Native.Helper {
        public void getFirstHalf(StringBuffer sb, String tag, Map<String, Object> props, Map<String, String> namespaces) {
            sb.append('<').append(tag);
            if (namespaces != null)
                namespaces.forEach((prefix, uri) -> sb.append(" xmlns:").append(prefix).append("=\"")
                        .append(XMLs.encodeAttribute(uri)).append('"'));
            props.forEach((name, value) -> sb.append(' ').append(name).append("=\"")
                    .append(XMLs.encodeAttribute(Objects.toString(value))).append('"'));
            sb.append(HTMLs.isOrphanTag(tag) ? "/>" : ">");
        }

        public void getSecondHalf(StringBuffer sb, String tag) {
            if (!HTMLs.isOrphanTag(tag))
                sb.append("</").append(tag).append('>');
        }

        public void appendText(StringBuffer sb, String text) {
            sb.append(XMLs.escapeXML(text));
        }
    }
}

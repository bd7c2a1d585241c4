/* Stand-in for the framework's HTMLs, kept to what this project calls. */
package org.zkoss.html;

import java.util.Set;

public class HTMLs {
    private static final Set<String> ORPHANS = Set.of("area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr");

    /** Whether the HTML tag has no closing tag. */
    public static boolean isOrphanTag(String tag) {
        return tag != null && ORPHANS.contains(tag.toLowerCase());
    }
}

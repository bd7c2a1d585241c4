/* Stand-in for the framework's JSONObject: a JSON object as an ordered map. */
package org.zkoss.json;

import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> {
}

/* Stand-in for the framework's JSONArray: a JSON array as a list. */
package org.zkoss.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
}

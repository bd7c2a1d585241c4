/* Stand-in for the framework's JSONValue: JSON text written and read with Jackson. */
package org.zkoss.json;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class JSONValue {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new SimpleModule().addSerializer(JavaScriptValue.class, new JsonSerializer<JavaScriptValue>() {
                public void serialize(JavaScriptValue value, JsonGenerator gen, SerializerProvider provider)
                        throws IOException {
                    gen.writeRawValue(value.toString());
                }
            }));

    /** The value as JSON text; a JavaScriptValue inside is written as it is. */
    public static String toJSONString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Parses JSON text: objects become JSONObject, arrays JSONArray, numbers Integer, Long or Double. */
    public static Object parse(String text) {
        try {
            return toValue(MAPPER.readTree(text));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            JSONObject obj = new JSONObject();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                obj.put(e.getKey(), toValue(e.getValue()));
            }
            return obj;
        }
        if (node.isArray()) {
            JSONArray arr = new JSONArray();
            node.forEach(n -> arr.add(toValue(n)));
            return arr;
        }
        if (node.isNull() || node.isMissingNode())
            return null;
        if (node.isTextual())
            return node.textValue();
        return node.isNumber() ? node.numberValue() : (Object) node.booleanValue();
    }
}

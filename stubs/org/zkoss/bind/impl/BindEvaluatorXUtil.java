/* Stand-in for the framework's BindEvaluatorXUtil, kept to what this project calls. */
package org.zkoss.bind.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.zk.ui.Component;

public class BindEvaluatorXUtil {
    /** A new evaluator; no function mapper is used by this stand-in. */
    public static BindEvaluatorX createEvaluator(Object functionMapper) {
        return new BindEvaluatorX();
    }

    public static Object eval(BindEvaluatorX evalx, Component comp, String expr, Class<?> expectedType) {
        return evalx.getValue(null, comp, evalx.parseExpressionX(null, expr, expectedType));
    }

    /** The args parsed, not evaluated: whoever takes one evaluates it against its view. */
    public static Map<String, Object> parseArgs(BindEvaluatorX evalx, Map<String, String[]> args) {
        Map<String, Object> parsed = new LinkedHashMap<>();
        args.forEach((key, values) -> parsed.put(key, evalx.parseExpressionX(null, AnnotationUtil.testString(values, null), Object.class)));
        return parsed;
    }
}

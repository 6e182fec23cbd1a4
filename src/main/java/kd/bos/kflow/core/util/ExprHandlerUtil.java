/*
 * Evaluates a named set of expressions against the current variable values of a context.
 */
package kd.bos.kflow.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.handler.IExprHandler;

public class ExprHandlerUtil {

    public static Map<String, Object> batchInvoke(Map<String, IExprHandler> valueMap, IContext context) {
        // A null or empty map gives null rather than an empty map. Otherwise each handler gets a
        // fresh snapshot of the values, and each result is stored under its handler's key.
        if (valueMap == null || valueMap.isEmpty()) {
            return null;
        }
        Map<String, Object> resultMap = new HashMap<>(valueMap.size());
        for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
            IExprHandler exprHandler = entry.getValue();
            resultMap.put(entry.getKey(),  exprHandler.invoke(VariableUtil.getValues(context.getVariables())));
        }
        return resultMap;
    }
}

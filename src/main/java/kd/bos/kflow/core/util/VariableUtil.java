/*
 * Flattens a variable map into a map of the variables' flow values, keyed by the same names.
 */
package kd.bos.kflow.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;

public class VariableUtil {

    public static Map<String, IFlowValue> getValues(Map<String, IVariable> variableMap) {
        Map<String, IFlowValue> map = new HashMap<>(variableMap.size());
        // A null variable keeps its key with a null value.
        variableMap.forEach((key, value) -> map.put(key, value != null ? value.getValue() : null));
        return map;
    }
}

/*
 * Converts between raw Java values and the flow's IFlowValue wrappers, and checks a wrapper
 * against a declared ValueType. One createFlowValue takes the ValueType as given and wraps the
 * value in the matching wrapper. Another infers the wrapper from the value's Java class, and the
 * third unpacks a FlowParam into the first. checkValue maps each wrapper class back to the
 * ValueType constants it may stand for.
 */
package kd.bos.kflow.core.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.kflow.api.FlowParam;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.value.FlowBoolean;
import kd.bos.kflow.core.value.FlowData;
import kd.bos.kflow.core.value.FlowDateTime;
import kd.bos.kflow.core.value.FlowList;
import kd.bos.kflow.core.value.FlowMap;
import kd.bos.kflow.core.value.FlowNumber;
import kd.bos.kflow.core.value.FlowString;
import kd.bos.kflow.core.value.FlowView;

public class ValueTypeUtil {

    /**
     * A null value matches every type.
     */
    public static boolean checkValue(ValueType valueType, IFlowValue value) {
        if (value == null) {
            return true;
        }
        // FlowNumber covers both Long and Decimal, and FlowData covers both View and DataEntity. A
        // wrapper class not listed here matches no type.
        if (value instanceof FlowString) {
            return valueType == ValueType.String;
        } else if (value instanceof FlowNumber) {
            return valueType == ValueType.Long || valueType == ValueType.Decimal;
        } else if (value instanceof FlowDateTime) {
            return valueType == ValueType.DateTime;
        } else if (value instanceof FlowList) {
            return valueType == ValueType.DataEntityList;
        } else if (value instanceof FlowData) {
            return valueType == ValueType.View || valueType == ValueType.DataEntity;
        } else if (value instanceof FlowMap) {
            return valueType == ValueType.Custom;
        } else if (value instanceof FlowBoolean) {
            return valueType == ValueType.Boolean;
        } else if (value instanceof FlowView) {
            return valueType == ValueType.View;
        }
        return false;
    }

    public static IFlowValue createFlowValue(ValueType valueType, Object value) {

        // A null valueType throws NullPointerException at this switch, since Java cannot switch on
        // a null enum.
        switch (valueType) {
            case String:
                return new FlowString(value);
            case Boolean:
                return new FlowBoolean(value);
            case Long:
            case Decimal:
                return new FlowNumber(value);
            case DateTime:
                return new FlowDateTime(value);
            case View:
                return new FlowView(value);
            case DataEntityList:
                return new FlowList(value);
            case DataEntity:
                return new FlowData(value);
            case Custom:
                // A Custom value must be a map of FlowParam, each converted by its own type in
                // turn, so nested Custom params become nested FlowMaps. For example, {a:
                // FlowParam(Long, 5)} gives FlowMap{a: FlowNumber(5)}.
                if (value instanceof Map) {
                    Map<String, FlowParam> map = (Map<String, FlowParam>) value;
                    Map<String, IFlowValue> newMap = new HashMap<>(map.size());
                    for (Map.Entry<String, FlowParam> entry : map.entrySet()) {
                        newMap.put(entry.getKey(), createFlowValue(entry.getValue()));
                    }
                    return new FlowMap(newMap);
                } else {
                    throw new KFlowException(ErrorCode.InvalidParam, String.format("custom param %s is invalid.", value));
                }
            // Any constant not handled above yields null rather than an error.
            default:
                return null;
        }
    }

    public static IFlowValue createFlowValue(Object value) {
        if (value == null) {
            return null;
        }
        // Every listed boxed or big number type shares FlowNumber. Byte and Character are not
        // listed and fall through to null.
        if (value instanceof String) {
            return new FlowString(value);
        } else if (value instanceof Integer ||
                value instanceof Long ||
                value instanceof Short ||
                value instanceof Float ||
                value instanceof Double ||
                value instanceof BigInteger ||
                value instanceof BigDecimal) {
            return new FlowNumber(value);
        } else if (value instanceof Date) {
            return new FlowDateTime(value);
        } else if (value instanceof Boolean) {
            return new FlowBoolean(value);
        } else if (value instanceof IFormView) {
            return new FlowView(value);
        } else if (value instanceof DynamicObject || value instanceof IDataModel) {
            return new FlowData(value);
        } else if (value instanceof Map) {
            // Unlike the Custom branch above, the map is wrapped as it is, without converting its
            // entries.
            return new FlowMap(value);
        } else if (value instanceof Collection<?>) {
            return new FlowList(value);
        }
        // A value of any other class yields null, the same as a null input.
        return null;
    }

    public static IFlowValue createFlowValue(FlowParam flowParam) {
        return createFlowValue(flowParam.getValueType(), flowParam.getValue());
    }
}

/*
 * Holds one named parameter with its declared value type and its value, all fixed when built;
 * KFlowService turns each one into a context variable under its name.
 */
package kd.bos.kflow.api;

import kd.bos.kflow.api.enums.ValueType;

/**
 * 流程参数
 */
public class FlowParam {

    private final String name;
    private final ValueType valueType;
    private final Object value;

    public FlowParam(String name, ValueType valueType, Object value) {
        this.name = name;
        this.valueType = valueType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public Object getValue() {
        return value;
    }
}

/*
 * Pairs a parameter name with the expression handler that yields its value and the expected
 * ValueType, the same enum that ValueTypeUtil.createFlowValue switches on. It only stores the
 * three values; nothing is checked or evaluated here.
 */
package kd.bos.kflow.core.object;

import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.handler.IExprHandler;

public class ServiceParamObject {
    private String paramName;
    private IExprHandler exprHandler;
    private ValueType valueType;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public ServiceParamObject() {
    }

    public ServiceParamObject(String paramName, IExprHandler exprHandler, ValueType valueType) {
        this.paramName = paramName;
        this.exprHandler = exprHandler;
        this.valueType = valueType;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public IExprHandler getExprHandler() {
        return exprHandler;
    }

    public void setExprHandler(IExprHandler exprHandler) {
        this.exprHandler = exprHandler;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }
}

/*
 * Updates fields of a DynamicObject held in a flow variable. Every expression in valueMap is
 * evaluated against the context, and its result is written to the property of the same name. The
 * variable must exist and its unwrapped value must be a DynamicObject; anything else raises a
 * KFlowException. The object is changed in place, so the variable itself is not written back to
 * the context.
 */
package kd.bos.kflow.core.action.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ExprHandlerUtil;
import kd.bos.kflow.handler.IExprHandler;

/**
 * 改变一个数据填充对象（dataEntity）
 *
 */
public class ChangeObject extends AbstractAction {

    private final Map<String, IExprHandler> valueMap;

    private final String variableName;

    public ChangeObject(String variableName , Map<String, IExprHandler> valueMap) {
        // A null or empty change map is rejected when the node is built.
        checkValueMap(valueMap);
        this.variableName = variableName;
        this.valueMap = valueMap;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(
                    ErrorCode.ChangeDataEntity,
                    this.getId(),
                    this.getName(),
                    String.format("variable [%s] is null.", variableName));
        }
        Object refValue = variable.getUnwrapValue();
        // instanceof is false for null, so a variable holding no value is reported as not
        // supported.
        if (refValue instanceof DynamicObject) {
            changeObject(context, variable, (DynamicObject) refValue);
        } else {
            throw new KFlowException(
                    ErrorCode.ChangeDataEntity,
                    this.getId(),
                    this.getName(),
                    String.format("variable [%s] is not supported.", variableName));
        }
    }

    /**
     * 按表达式结果设置动态对象的属性值
     * @param context 上下文对象
     * @param variable 变量
     * @param dynamicObject 被修改的动态对象
     */
    private void changeObject(IContext context, IVariable variable, DynamicObject dynamicObject) {
        /* 设置属性值 */
        Map<String, Object> resultMap = ExprHandlerUtil.batchInvoke(valueMap, context);
        // Expressions are evaluated in one batch before any property is set, so no expression sees
        // a value written earlier by this same node.
        for (Map.Entry<String, IExprHandler> entry : valueMap.entrySet()) {
            dynamicObject.set(entry.getKey(), resultMap.get(entry.getKey()));
        }
    }

    private void checkValueMap(Map<String, IExprHandler> changeMap) {
        if (changeMap == null) {
            throw new KFlowException(ErrorCode.ChangeDataEntity, this.getId(), this.getName(),
                    "changeMap can not be null.");
        }

        if (changeMap.size() == 0) {
            throw new KFlowException(ErrorCode.ChangeDataEntity, this.getId(), this.getName(),
                    "changeMap value can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "ChangeDataEntity";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), valueMap);
    }
}

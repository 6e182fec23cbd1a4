/*
 * Assigns a new value to a variable that already exists in the flow context. The value is computed
 * by an expression that can read the values of every context variable. The expression handler is
 * checked when the node is built, and exec fails if no variable of that name was created earlier
 * in the flow.
 */
package kd.bos.kflow.core.action;

import java.util.Map;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.handler.IExprHandler;

/**
 * 改变变量的值
 *
 */
public class ChangeVariable extends AbstractAction {

    private final IExprHandler exprHandler;

    private final String variableName;

    public ChangeVariable(String variableName, IExprHandler exprHandler) {
        // Validation runs before the fields are set, so a node whose handler, handler value or
        // expression type is null is never constructed.
        checkExprHandler(exprHandler);
        this.variableName = variableName;
        this.exprHandler = exprHandler;
    }

    @Override
    public void exec(IContext context) throws Exception {
        if (!context.containsVariable(variableName)) {
            throw new KFlowException(ErrorCode.ChangeVariable, this.getId(), this.getName(),
                    String.format("variable [%s] is undefined.", variableName));
        }

        /* 取出限定变量 */
        IVariable variable = context.getVariable(variableName);

        Map<String, IFlowValue> flowValueMap = VariableUtil.getValues(context.getVariables());
        Object value = exprHandler.invoke(flowValueMap);
        // No declared type is passed here, so the new value's type is derived from the result
        // object itself.
        IFlowValue flowObject = ValueTypeUtil.createFlowValue(value);
        variable.setValue(flowObject);
        // The variable object is updated in place and then written back under the same name.
        context.setVariable(variableName, variable);
    }

    private void checkExprHandler(IExprHandler exprHandler) {
        if (exprHandler == null) {
            throw new KFlowException(ErrorCode.ChangeVariable, this.getId(), this.getName(),
                    "exprHandler can not be null.");
        }

        if (exprHandler.getValue() == null) {
            throw new KFlowException(ErrorCode.ChangeVariable, this.getId(), this.getName(),
                    "exprHandler value can not be null.");
        }

        if (exprHandler.getExprType() == null) {
            throw new KFlowException(ErrorCode.ChangeVariable, this.getId(), this.getName(),
                    "exprHandler exprType can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "ChangeVariable";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), this.exprHandler == null ? "null" : exprHandler.toString());
    }

}

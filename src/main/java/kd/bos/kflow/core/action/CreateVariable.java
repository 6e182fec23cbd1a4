/*
 * Declares a new variable in the flow context with a fixed value type. Its optional initial value
 * comes from an expression evaluated over the values of all current variables. It refuses to run
 * when the name is already taken, so a name can be created only once per context.
 */
package kd.bos.kflow.core.action;

import java.util.Map;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.kflow.handler.IExprHandler;

/**
 * 创建变量，支持初始化表达式或者不支持
 *
 */
public class CreateVariable extends AbstractAction {

    private final IExprHandler exprHandler;

    private final ValueType valueType;

    private final String variableName;

    public CreateVariable(String variableName, ValueType valueType, IExprHandler exprHandler) {
        // A null handler is allowed and means no initializer; a non-null handler must have both a
        // value and an expression type.
        checkExprHandler(exprHandler);
        this.variableName = variableName;
        this.valueType = valueType;
        this.exprHandler = exprHandler;
    }

    @Override
    public void exec(IContext context) throws Exception {
        if (context.containsVariable(variableName)) {
            throw new KFlowException(ErrorCode.CreateVariable, this.getId(), this.getName(),
                    String.format("variable [%s] is already exists.", variableName));
        }

        IFlowValue flowValue;
        // Stays null when there is no initializer, so createFlowValue receives the declared type
        // with a null value.
        Object value = null;
        if (this.exprHandler != null) {
            Map<String, IFlowValue> flowValueMap = VariableUtil.getValues(context.getVariables());
            value = exprHandler.invoke(flowValueMap);
        }
        // The declared valueType is passed along with the result, unlike ChangeVariable, which
        // derives the type from the value alone.
        flowValue = ValueTypeUtil.createFlowValue(this.valueType, value);
        context.setVariable(variableName, new Variable(variableName, flowValue));
    }

    private void checkExprHandler(IExprHandler exprHandler) {
        if (exprHandler == null) {
            return;
        }

        if (exprHandler.getValue() == null) {
            throw new KFlowException(ErrorCode.CreateVariable, this.getId(), this.getName(),
                    "exprHandler value can not be null.");
        }

        if (exprHandler.getExprType() == null) {
            throw new KFlowException(ErrorCode.CreateVariable, this.getId(), this.getName(),
                    "exprHandler exprType can not be null.");
        }
    }

    @Override
    public String getNodeType() {
        return "CreateVariable";
    }

    @Override
    public String toString() {
        return String.format("%s:%s", this.getName(), this.exprHandler == null ? "null" : exprHandler.toString());
    }

}

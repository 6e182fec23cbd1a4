/*
 * Closes the form view held by a named variable, and fails with a CloseForm error for any other
 * value.
 */
package kd.bos.kflow.core.action.page;

import kd.bos.form.IFormView;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.exception.KFlowException;

/**
 * 关闭表单Action
 */
public class CloseForm extends AbstractAction {

    private final String variableName;

    public CloseForm(final String variableName) {
        this.variableName = variableName;
    }

    @Override
    public void exec(IContext context) throws Exception {
        IVariable variable = context.getVariable(variableName);
        if (variable == null) {
            throw new KFlowException(ErrorCode.CloseForm, getId(), getName(), String.format("variable [%s] is null.", variableName));
        }
        // Reads the flow value itself rather than the unwrapped one. If the message's real type is
        // unknown, it shows null.
        IFlowValue flowValue = variable.getValue();
        Object value = flowValue.getValue();
        if (value instanceof IFormView) {
            ((IFormView) value).close();
        } else {
            throw new KFlowException(ErrorCode.CloseForm, getId(), getName(), String.format("variable [%s] with type [%s] is not supported.", variableName, flowValue.getRealType() == null ? null : flowValue.getRealType().getName()));
        }
    }

    @Override
    public String getNodeType() {
        return "CloseForm";
    }

}

/*
 * Runs a list of expressions in order for their side effects, discarding each result.
 */
package kd.bos.kflow.core.action.page;

import java.util.List;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.handler.IExprHandler;

/**
 * 依次执行表单表达式
 */
public class Form extends AbstractAction {

    private final List<IExprHandler> exprHandlers;

    public Form(final List<IExprHandler> exprHandlers) {
        this.exprHandlers = exprHandlers;
    }

    @Override
    public void exec(IContext context) throws Exception {
        for (IExprHandler exprHandler : exprHandlers) {
            // Variable values are collected again before each expression, not once for the whole
            // list.
            exprHandler.invoke(VariableUtil.getValues(context.getVariables()));
        }
    }

    @Override
    public String getNodeType() {
        return "Form";
    }
}

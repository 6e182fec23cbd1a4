/*
 * The state of one flow run: named variables, the latest error, the result and the type it must
 * have; createSubContext derives a further context from it.
 */
package kd.bos.kflow.api;

import java.util.Map;

import kd.bos.kflow.api.enums.ValueType;

/**
 * 流程上下文
 */
public interface IContext {

    void setLatestError(Exception ex);

    Exception getLatestError();

    IVariable getVariable(String name);

    boolean containsVariable(String name);

    Map<String, IVariable> getVariables();

    void setVariable(String name, IVariable value);

    IFlowValue getResult();

    void setResult(IFlowValue result);

    ValueType getRetType();

    IContext createSubContext();
}

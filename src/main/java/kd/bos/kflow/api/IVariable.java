/*
 * A named variable that holds a flow value, its unwrapped object, extra data and a parent
 * variable.
 */
package kd.bos.kflow.api;

import java.util.Map;

/**
 * 变量
 */
public interface IVariable {

    String getName();

    IFlowValue getValue();

    Object getUnwrapValue();

    void setValue(IFlowValue value);

    Map<String, Object> getExtData();

    IVariable getParentVariable();
}

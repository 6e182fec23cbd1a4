/*
 * Holds one flow run's named variables, its last caught error and its result, and reports the
 * return type declared by the flow it was built with. Every variable read or write by name passes
 * checkName first. Flow records a failing node's exception here with setLatestError and, after its
 * node walk ends, returns whatever getResult holds. A sub-context starts with the same variable
 * objects as its parent, not copies.
 */
package kd.bos.kflow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlow;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.variable.Variable;
import kd.bos.util.StringUtils;

/**
 *  流程上下文
 */
public class Context implements IContext {

    private final IFlow flow;
    /**
     * A name may map to null when setVariable(String, IVariable) was given a null variable.
     */
    private final Map<String, IVariable> variables = new HashMap<>(16);
    private Exception latestError;
    private IFlowValue result;

    public Context(IFlow flow) {

        checkFlow(flow);

        this.flow = flow;
    }

    @Override
    public void setLatestError(Exception ex) {
        this.latestError = ex;
    }

    @Override
    public Exception getLatestError() {
        return this.latestError;
    }

    @Override
    public IVariable getVariable(String name) {

        checkName(name);

        // This check uses containsKey, so a name stored with a null variable returns null instead
        // of throwing NoSuchVariable.
        if (this.containsVariable(name)) {
            return variables.get(name);
        } else {
            throw new KFlowException(ErrorCode.NoSuchVariable, String.format("variable [%s] is undefined.", name));
        }
    }

    @Override
    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    @Override
    public Map<String, IVariable> getVariables() {
        // The map is new, so adding or removing entries in it leaves this context unchanged, but
        // the variable objects inside are shared.
        Map<String, IVariable> map = new HashMap<>(variables.size());
        map.putAll(variables);
        return map;
    }

    @Override
    public void setVariable(String name, IVariable value) {
        checkName(name);
        variables.put(name, value);
    }

    public void setVariable(String name, IFlowValue value) {

        checkName(name);

        IVariable variable;

        // An existing variable keeps its object and only takes the new value, so any other holder
        // of that IVariable, such as a sub-context, acts on the same object. A missing or null
        // entry gets a new Variable.
        if (variables.get(name) != null) {
            variable = variables.get(name);
            variable.setValue(value);
        } else {
            variable = new Variable(name, value);
        }

        variables.put(name, variable);
    }

    @Override
    public IFlowValue getResult() {
        return result;
    }

    @Override
    public void setResult(IFlowValue result) {
        this.result = result;
    }

    @Override
    public ValueType getRetType() {
        return flow.getRetValueType();
    }

    @Override
    public IContext createSubContext() {

        // The sub-context gets its own map holding each parent variable object by reference, so a
        // variable added later to one map is not seen in the other. latestError and result start
        // null.
        IContext context = new Context(flow);

        for (Map.Entry<String, IVariable> entry : variables.entrySet()) {
            IVariable variable = entry.getValue();
            context.setVariable(entry.getKey(), variable);
        }

        return context;
    }

    private void checkName(String name) {
        // Rejects any name StringUtils.isEmpty reports as empty, for reads and writes alike.
        if (StringUtils.isEmpty(name)) {
            throw new KFlowException(ErrorCode.FlowExecute, "name can not be null.");
        }
    }

    private void checkFlow(IFlow flow) {
        if (flow == null) {
            throw new KFlowException(ErrorCode.FlowExecute, "flow can not be null.");
        }
    }

    @Override
    public String toString() {
        List<String> varList = new ArrayList<>(variables.size());
        for (Map.Entry<String, IVariable> entry : variables.entrySet()) {
            IVariable variable = entry.getValue();
            if (variable != null) {
                varList.add(String.format("{%s:%s}", variable.getName(), variable.getValue()));
            } else {
                varList.add("{null}");
            }
        }

        return String.format("variables=(%s),latestError=(%s),result=(%s)",
                String.join(",", varList),
                this.latestError,
                this.result);
    }
}

package kd.bos.kflow.handler;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.enums.ExprType;

/**
 * 表达式处理器, on Apache Commons JEXL: each variable is seen under its name with its unwrapped value.
 */
public class ExprHandler implements IExprHandler {

    /**
     * JEXL's default permissions refuse the members of the platform's classes, such as a data
     * object's get(String) behind "bill.billno", so the kd.bos packages are allowed.
     */
    private static final JexlEngine JEXL = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.*"))
            .create();

    private final ExprType exprType;

    private final String value;

    public ExprHandler(ExprType exprType, String value) {
        this.exprType = exprType;
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T invoke(Map<String, IFlowValue> values) {
        // A fresh context for each call, so variables from one evaluation never reach the next.
        MapContext jexlContext = new MapContext();
        // A null IFlowValue reaches the expression as null rather than failing. Every other value
        // goes in unwrapped.
        values.forEach((name, flowValue) -> jexlContext.set(name, flowValue == null ? null : flowValue.getValue()));
        // The text is parsed on every call. The cast is unchecked, so a wrong T fails only where
        // the caller uses the result.
        return (T) JEXL.createExpression(value).evaluate(jexlContext);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public ExprType getExprType() {
        return exprType;
    }

    @Override
    public String toString() {
        // For example "Expr:total + n".
        return String.format("%s:%s", exprType, value);
    }
}

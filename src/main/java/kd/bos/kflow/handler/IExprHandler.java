package kd.bos.kflow.handler;

import java.util.Map;

import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.enums.ExprType;

/**
 * 表达式处理器
 */
public interface IExprHandler {

    /**
     * Evaluates the expression over the given variables' values.
     */
    <T> T invoke(Map<String, IFlowValue> values);

    /**
     * The text of the expression.
     */
    String getValue();

    /**
     * ExprHandler shows this only in toString. Evaluation ignores it.
     */
    ExprType getExprType();
}

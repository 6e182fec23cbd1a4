/*
 * Repeats the loop body while a condition expression holds, evaluating it before each pass against
 * the values of the enclosing context's variables. Each pass runs in a new sub-context through
 * Loop.loopExec. Break or Terminal stops the loop, and maxLoopCount caps the number of passes.
 */
package kd.bos.kflow.core.loop;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.VariableUtil;
import kd.bos.kflow.handler.IExprHandler;

public class WhileLoop extends Loop {

    private final IExprHandler exprHandler;

    private long maxLoopCount = 1_000_000L;

    public WhileLoop(IExprHandler exprHandler, INode startNode) {
        if (exprHandler == null) {
            throw new IllegalArgumentException("[WhileLoop] exprHandler can not be null.");
        }
        if (startNode == null) {
            throw new IllegalArgumentException("[WhileLoop] startNode can not be null.");
        }
        this.exprHandler = exprHandler;
        setStartNode(startNode);
    }

    public long getMaxLoopCount() {
        return maxLoopCount;
    }

    public void setMaxLoopCount(long maxLoopCount) {
        this.maxLoopCount = maxLoopCount;
    }

    @Override
    public void exec(IContext context) throws Exception {
        long loopCount = 0;
        // Each exec starts from NodeExec, so a loop that makes no pass reports nothing of its
        // last run.
        flowStatus = FlowStatus.NodeExec;
        // The handler must return a non-null Boolean, or the unboxing throws.
        while ((Boolean) exprHandler.invoke(VariableUtil.getValues(context.getVariables()))) {
            loopCount++;
            IContext subContext = context.createSubContext();
            loopExec(subContext);
            // A pass ended by an EndEvent hands its result on, so it reaches Flow.exec.
            if (flowStatus == FlowStatus.Break || flowStatus == FlowStatus.Terminal) {
                context.setResult(subContext.getResult());
                break;
            }
            // The cap is checked after the pass. With the default of 1,000,000, pass 1,000,001
            // still runs, and only then is the CallLimit error thrown, unless that pass broke out
            // first.
            if (loopCount > maxLoopCount) {
                throw new KFlowException(ErrorCode.CallLimit, "WhileLoop max loop count [" + getMaxLoopCount() + "] is arrived.");
            }
        }
    }

    @Override
    public String getNodeType() {
        return "WhileLoop";
    }
}

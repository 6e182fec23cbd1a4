/*
 * Runs a flow by walking its node chain from the start event, executing each enabled node and
 * following its successor until no node is left or one reports Terminal, then returns the
 * context's result. exec stores the context in a field that internalExec reads and wraps the whole
 * run in a trace span. When concurrent execution is disallowed, it first takes a distributed lock,
 * and a run that cannot get it throws MutualExclusive. A node failure is recorded in the context;
 * if the node has an error handler, the run goes on through that handler's destination, and
 * otherwise the exception is rethrown.
 */
package kd.bos.kflow.core;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dlock.DLock;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.IFlow;
import kd.bos.kflow.api.IFlowValue;
import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  流程
 */
public class Flow implements IFlow {

    private static final Log log = LogFactory.getLog(Flow.class);

    private String id;
    private String name;
    private INode startEvent;
    /**
     * Each exec call replaces this field, and internalExec reads the context from here rather than
     * from a parameter.
     */
    private IContext context;
    private ValueType retValueType;
    private boolean disallowConcurrentExecution;
    private LocaleString concurrentErrorMsg;

    /**
     * These flags make setStartEvent and setRetValueType take effect only once: after
     * setStartEvent(a), a later setStartEvent(b) is ignored and a stays.
     */
    private final AtomicBoolean startEventSetFlag = new AtomicBoolean(false);
    private final AtomicBoolean retValueTypeSetFlag = new AtomicBoolean(false);

    private static final String FLOW_EXEC = "FlowExec";
    private static final String FLOW = "Flow";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String CONTEXT = "context";
    private static final String NODE_TYPE = "nodeType";
    /**
     * This is the lock name pattern: a flow named order gives kflow_dlock_order, and the id
     * formatted the same way is the second argument to DLock.create.
     */
    private static final String DLOCK_TEMP = "kflow_dlock_%s";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public INode getStartEvent() {
        return startEvent;
    }

    public void setStartEvent(INode startEvent) {
        if (startEventSetFlag.compareAndSet(false, true)) {
            this.startEvent = startEvent;
        }
    }

    public IContext getContext() {
        return context;
    }

    @Override
    public ValueType getRetValueType() {
        return retValueType;
    }

    public void setRetValueType(ValueType retValueType) {
        if (retValueTypeSetFlag.compareAndSet(false, true)) {
            this.retValueType = retValueType;
        }
    }

    public boolean isDisallowConcurrentExecution() {
        return disallowConcurrentExecution;
    }

    public void setDisallowConcurrentExecution(boolean disallowConcurrentExecution) {
        this.disallowConcurrentExecution = disallowConcurrentExecution;
    }

    public LocaleString getConcurrentErrorMsg() {
        return concurrentErrorMsg;
    }

    public void setConcurrentErrorMsg(LocaleString concurrentErrorMsg) {
        this.concurrentErrorMsg = concurrentErrorMsg;
    }


    public IFlowValue exec(IContext context) throws Exception {

        checkContext(context);

        this.context = context;

        // Tags are added only when the span is realtime, so building context.toString(), which
        // visits every variable, is skipped otherwise.
        try (EntityTraceSpan span = EntityTracer.create(FLOW, FLOW_EXEC, EntityTraceHint.getHintDisLinkAPM())) {

            if (span.isRealtime()) {
                span.addTag(ID, this.id);
                span.addTag(NAME, this.name);
                span.addTag(CONTEXT, context.toString());
            }

            if (disallowConcurrentExecution) {//互斥执行
                return mutualExclusiveExec();
            } else {
                return internalExec();
            }
        }
    }

    /**
     * 互斥执行
     * @return 执行结果
     */
    private IFlowValue mutualExclusiveExec() throws Exception {
        // Try-with-resources closes the lock on every path. When tryLock returns false, the flow
        // does not run and the call throws MutualExclusive with the configured localized message.
        try (DLock lock = DLock.create(String.format(DLOCK_TEMP, this.name), String.format(DLOCK_TEMP, this.id))) {
            if (lock.tryLock()) {
                return this.internalExec();
            } else {
                throw new KFlowException(ErrorCode.MutualExclusive, concurrentErrorMsg.getLocaleValue());
            }
        }
    }

    /**
     * 内部运行、执行
     * @return 执行结果
     */
    private IFlowValue internalExec() throws Exception {

        checkContext(context);

        checkStartNode();

        // Example walk: S then A then B with A disabled. S runs, A is passed over without exec, B
        // runs, and the loop ends when B yields no next node.
        INode currentNode = startEvent;
        INode nextNode;
        ISequence errHandler;

        while (currentNode != null) {

            try (EntityTraceSpan nodeSpan = EntityTracer.create(FLOW, currentNode.getNodeType(), EntityTraceHint.getHintDisLinkAPM())) {

                if (nodeSpan.isRealtime()) {
                    nodeSpan.addTag(ID, currentNode.getId());
                    nodeSpan.addTag(NAME, currentNode.getName());
                    nodeSpan.addTag(NODE_TYPE, currentNode.getNodeType());
                    nodeSpan.addTag(CONTEXT, context.toString());
                }

                // The handler is read before the node runs. A null handler means a failure in this
                // node ends the run.
                errHandler = currentNode.getErrHandler();

                try {
                    if (currentNode.isDisabled()) {//禁用的节点跳过
                        currentNode = currentNode.getNextNode();
                    } else {
                        currentNode.exec(context);
                        // A Terminal status ends the walk at once without visiting the successor,
                        // so the result is whatever the context holds at that point.
                        if (currentNode.getStatus() != FlowStatus.Terminal) {
                            currentNode = currentNode.getNextNode();
                        } else {//流程执行已被“终止”
                            break;
                        }
                    }
                } catch (Exception e) {

                    // The error is stored before either branch, so a handler node can read it
                    // through getLatestError, and it stays set even when the exception is
                    // rethrown.
                    context.setLatestError(e);

                    if (errHandler != null) {

                        nextNode = errHandler.getDestination();

                        try (EntityTraceSpan errorSpan = EntityTracer.create(FLOW, nextNode.getNodeType(), EntityTraceHint.getHintDisLinkAPM())) {

                            if (errorSpan.isRealtime()) {
                                errorSpan.addTag(ID, nextNode.getId());
                                errorSpan.addTag(NAME, nextNode.getName());
                                errorSpan.addTag(NODE_TYPE, nextNode.getNodeType());
                                errorSpan.addTag(CONTEXT, context.toString());
                            }

                            log.error(e);

                            // Anything the handler node itself throws is outside the enclosing
                            // catch and leaves the run.
                            nextNode.exec(context);
                            // The walk goes on from the handler node's successor.
                            currentNode = nextNode.getNextNode();

                            if (errorSpan.isRealtime()) {
                                errorSpan.error(e);
                            }
                        }
                    } else {//直接抛出异常
                        log.error(e);

                        if (nodeSpan.isRealtime()) {
                            nodeSpan.error(e);
                        }

                        // Rethrows the original exception unchanged, after logging it and marking
                        // the node span.
                        throw e;
                    }
                }
            }
        }

        // This is null if no node has set a result.
        return context.getResult();
    }

    private void checkContext(IContext context) {
        if (context == null) {
            throw new KFlowException(ErrorCode.FlowExecute, "context can not be null.");
        }
    }

    private void checkStartNode() {
        if (startEvent == null) {
            throw new KFlowException(ErrorCode.FlowExecute, "startEvent can not be null.");
        }
    }
}

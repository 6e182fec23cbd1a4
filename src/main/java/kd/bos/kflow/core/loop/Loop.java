/*
 * Supplies the loop-body walk shared by IteratorLoop and WhileLoop. loopExec runs nodes one after
 * another from startNode, wrapping each in a trace span, and stops at Break, Continue or Terminal
 * or at the end of the chain. The status that ended the walk stays in flowStatus, which the
 * subclass's exec reads after each pass to decide whether to go on. A failing node is routed to
 * its error handler when it has one; otherwise the exception leaves the loop.
 */
package kd.bos.kflow.core.loop;

import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.action.AbstractAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base for loop nodes: walks the node chain from startNode and records the status that ended the
 * walk. The walk around the loop sees only Terminal, so a Break or Continue ends or advances only
 * the loop that holds it.
 */
public abstract class Loop extends AbstractAction {

    private static final Log log = LogFactory.getLog(Loop.class);

    /**
     * Span category and tag keys used for every node span and every error-handler span.
     */
    private static final String FLOW = "Flow";

    private static final String ID = "id";

    private static final String NAME = "name";

    private static final String CONTEXT = "context";

    private static final String NODE_TYPE = "nodeType";

    private INode startNode;

    /**
     * Written by loopExec and by the subclasses' exec, and read by getStatus; it describes only
     * the most recent pass.
     */
    protected FlowStatus flowStatus;

    public INode getStartNode() {
        return this.startNode;
    }

    public void setStartNode(INode loopStartNode) {
        startNode = loopStartNode;
    }

    protected void loopExec(IContext context) throws Exception {
        INode currentNode = startNode;
        // Reset before each walk so that a Break or Continue left from the previous pass cannot
        // end this one at once.
        flowStatus = FlowStatus.NodeExec;
        while (currentNode != null) {
            try(EntityTraceSpan nodeSpan = EntityTracer.create(FLOW,currentNode.getNodeType(), EntityTraceHint.getHintDisLinkAPM())) {
                // Tags are gathered only for realtime spans, so context.toString is not called
                // otherwise.
                if (nodeSpan.isRealtime()) {
                    nodeSpan.addTag(ID,currentNode.getId());
                    nodeSpan.addTag(NAME,currentNode.getName());
                    nodeSpan.addTag(NODE_TYPE,currentNode.getNodeType());
                    nodeSpan.addTag(CONTEXT, context.toString());
                }
                ISequence errHandler = currentNode.getErrHandler();
                try {
                    // A disabled node is stepped over without touching flowStatus, and the walk
                    // moves on to its next node.
                    if (!currentNode.isDisabled()) {
                        currentNode.exec(context);
                        flowStatus = currentNode.getStatus();
                    }
                    if (flowStatus == FlowStatus.Break
                            || flowStatus == FlowStatus.Continue
                            || flowStatus == FlowStatus.Terminal) {
                        break;
                    }
                    currentNode = currentNode.getNextNode();
                } catch (Exception e) {
                    currentNode.setError(true);
                    context.setLatestError(e);
                    if (errHandler != null) {
                        // The handler runs in the same context after the error has been stored on
                        // it. Its own status is not read, and an exception it throws leaves
                        // loopExec.
                        INode errNode = errHandler.getDestination();
                        try(EntityTraceSpan errorSpan = EntityTracer.create(FLOW, errNode.getNodeType(), EntityTraceHint.getHintDisLinkAPM())) {
                            if (errorSpan.isRealtime()) {
                                errorSpan.addTag(ID,errNode.getId());
                                errorSpan.addTag(NAME,errNode.getName());
                                errorSpan.addTag(NODE_TYPE,errNode.getNodeType());
                                errorSpan.addTag(CONTEXT, context.toString());
                            }
                            log.error(e);
                            errNode.exec(context);
                            if (errorSpan.isRealtime()) {
                                errorSpan.error(e);
                            }
                            // The error handler has run; keep looping from its successor.
                            currentNode = errNode.getNextNode();
                            continue;
                        }
                    }
                    log.error(e);
                    if (nodeSpan.isRealtime()) {
                        nodeSpan.error(e);
                    }
                    throw e;
                }
            }
        }
    }

    @Override
    public FlowStatus getStatus() {
        return flowStatus == FlowStatus.Terminal ? FlowStatus.Terminal : FlowStatus.NodeExec;
    }
}

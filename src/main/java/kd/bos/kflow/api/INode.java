/*
 * One node of a flow graph: it runs against a context, names its next node and its error sequence,
 * and reports whether it is disabled and its status.
 */
package kd.bos.kflow.api;

import kd.bos.kflow.api.enums.FlowStatus;

/**
 * 节点
 */
public interface INode {

    String getId();

    String getName();

    String getNodeType();

    void exec(IContext context) throws Exception;

    INode getNextNode();

    ISequence getErrHandler();

    void setError(boolean error);

    boolean isDisabled();

    FlowStatus getStatus();
}

/*
 * The statuses a node reports through INode.getStatus.
 */
package kd.bos.kflow.api.enums;

/**
 * 流程状态
 */
public enum FlowStatus {
    Started,
    NodeExec,
    Break,
    Continue,
    Terminal,
    Error
}

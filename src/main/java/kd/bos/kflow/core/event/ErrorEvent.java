/*
 * Terminal node that always fails the flow, with no next sequence and Error status.
 */
package kd.bos.kflow.core.event;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.Node;
import kd.bos.kflow.core.exception.KFlowException;

/**
 * 异常节点
 */
public class ErrorEvent extends Node {
	@Override
	public void exec(IContext context) throws Exception {
		// The context's latest error becomes the cause, so the underlying failure is kept beneath
		// the Internal error code.
		throw new KFlowException(ErrorCode.Internal,
				String.format("[%s] an error occurred.", this.getNodeInfo()), context.getLatestError());
	}

	@Override
	public ISequence getNextSequence() {
		return null;
	}

	@Override
	public String getNodeType() {
		return "ErrorEvent";
	}

	@Override
	public FlowStatus getStatus() {
		return FlowStatus.Error;
	}
}

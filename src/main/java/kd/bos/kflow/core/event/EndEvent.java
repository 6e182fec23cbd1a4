/*
 * Ends a flow and, when the flow declares a return type, publishes one variable as the result.
 * exec does nothing for a Nothing return type; otherwise it requires a return variable name,
 * checks that variable's value against the declared type, then stores the value on the context.
 * The node has no next sequence and reports Terminal status.
 */
package kd.bos.kflow.core.event;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.api.IVariable;
import kd.bos.kflow.api.enums.ErrorCode;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.api.enums.ValueType;
import kd.bos.kflow.core.Node;
import kd.bos.kflow.core.exception.KFlowException;
import kd.bos.kflow.core.util.ValueTypeUtil;
import kd.bos.util.StringUtils;

/**
 * 作为流程结束节点,没有nextsequence
 *
 */
public class EndEvent extends Node {

	/**
	 * Name of the flow variable whose value becomes the result; required unless the return type is
	 * Nothing.
	 */
	private String retValueName;

	public String getRetValueName() {
		return retValueName;
	}

	public void setRetValueName(String retValueName) {
		this.retValueName = retValueName;
	}

	public EndEvent() {

	}

	public EndEvent(String retValueName) {
		this.retValueName = retValueName;
	}

	@Override
	public void exec(IContext context) {
		ValueType retValueType = context.getRetType();
		if (!ValueType.Nothing.equals(retValueType)) {
			if (StringUtils.isEmpty(this.retValueName)) {
				throw new KFlowException(ErrorCode.EndEvent,
						String.format("[%s] retValueName can not be null.", this.getNodeInfo()));
			}
			// An absent variable fails here with NoSuchVariable.
			IVariable variable = context.getVariable(this.retValueName);
			boolean checkResult = ValueTypeUtil.checkValue(retValueType, variable.getValue());
			// A mismatch throws before setResult, so the context never receives a value of the
			// wrong type.
			if (!checkResult) {
				throw new KFlowException(ErrorCode.EndEvent, String.format("[%s] %s can not convert to %s.",
						this.getNodeInfo(), this.retValueName, retValueType));
			}
			context.setResult(variable.getValue());
		}
	}

	@Override
	public ISequence getNextSequence() {
		return null;
	}

	@Override
	public String getNodeType() {
		return "EndEvent";
	}

	@Override
	public FlowStatus getStatus() {
		return FlowStatus.Terminal;
	}
}

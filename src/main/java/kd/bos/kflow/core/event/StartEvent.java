package kd.bos.kflow.core.event;

import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.Node;

/**
 * The node type string is "StartNode", not "StartEvent"; consumers matching on type must use that
 * value.
 */
public class StartEvent extends Node {

	@Override
	public String getNodeType() {
		return "StartNode";
	}

	@Override
	public FlowStatus getStatus() {
		return FlowStatus.Started;
	}
}

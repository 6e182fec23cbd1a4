/*
 * Node that ends its branch with no next sequence and reports Continue status, under node type
 * "ContinueEvent".
 */
package kd.bos.kflow.core.event;

import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.Node;
import kd.bos.kflow.core.Sequence;

public class ContinueEvent extends Node {
	@Override
	public Sequence getNextSequence() {
		return null;
	}

	@Override
	public String getNodeType() {
		return "ContinueEvent";
	}

	@Override
	public FlowStatus getStatus() {
		return FlowStatus.Continue;
	}
}

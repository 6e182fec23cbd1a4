/*
 * Node that ends its branch with no next sequence and reports Break status, under node type
 * "BreakEvent".
 */
package kd.bos.kflow.core.event;

import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.kflow.core.Node;
import kd.bos.kflow.core.Sequence;

public class BreakEvent extends Node {

	@Override
	public Sequence getNextSequence() {
		return null;
	}

	@Override
	public String getNodeType() {
		return "BreakEvent";
	}

	@Override
	public FlowStatus getStatus() {
		return FlowStatus.Break;
	}
}

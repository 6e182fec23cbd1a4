/*
 * Node that does nothing of its own; it extends Node directly rather than AbstractAction.
 */
package kd.bos.kflow.core.action;

import kd.bos.kflow.core.Node;

/**
 * 空节点
 *
 */
public class Empty extends Node {

    public Empty() {}

    @Override
    public String getNodeType() {
        return "Empty";
    }

}

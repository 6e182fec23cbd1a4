package kd.bos.kflow.core.action;

import kd.bos.kflow.core.Node;

/**
 * 动作类节点
 */
public abstract class AbstractAction extends Node {

}

/*
 * Join point node with no behaviour beyond reporting its node type.
 */
package kd.bos.kflow.core.action;

/**
 * 汇聚点节点
 */
public class Merge extends AbstractAction {

    @Override
    public String getNodeType() {
        return "Merge";
    }

}

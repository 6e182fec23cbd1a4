/*
 * Base for flow nodes. It keeps a node's id, name, incoming and outgoing sequences, error handler,
 * and error, disabled and rollback flags, and decides which node comes next. Subclasses must
 * supply getNodeType and may override exec and getStatus. By default exec does nothing and the
 * status is NodeExec, so Flow's walk moves straight on to getNextNode.
 */
package kd.bos.kflow.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kflow.api.IContext;
import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.ISequence;
import kd.bos.kflow.api.enums.FlowStatus;
import kd.bos.util.StringUtils;

/**
 * 节点
 */
public abstract class Node implements INode {

    private String id;
    private String name;
    /**
     * The getters return these lists as they are, so callers see and can change the node's live
     * lists.
     */
    private final List<ISequence> inList = new ArrayList<>(1);
    private final List<ISequence> outList = new ArrayList<>(1);
    private boolean isRollback = true;
    private ISequence errHandler;
    private boolean isError = false;
    private boolean disabled = false;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {

        // The error message calls getNodeType, so that subclass method must already work when
        // setName is called.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException(String.format("[%s] name can not be null.", this.getNodeType()));
        }

        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ISequence> getInList() {
        return inList;
    }

    public void addInSequence(ISequence sequence) {
        inList.add(sequence);
    }

    public List<ISequence> getOutList() {
        return outList;
    }

    public void addOutSequence(ISequence sequence) {
        this.outList.add(sequence);
    }

    public boolean isRollback() {
        return isRollback;
    }

    public void setRollback(boolean rollback) {
        isRollback = rollback;
    }

    @Override
    public ISequence getErrHandler() {
        return errHandler;
    }

    public void setErrHandler(ISequence errHandler) {
        this.errHandler = errHandler;
    }

    public boolean isError() {
        return isError;
    }

    @Override
    public void setError(boolean error) {
        isError = error;
    }

    @Override
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public ISequence getNextSequence() {
        // Only the first outgoing sequence is followed: with [s1, s2] the result is s1, and with
        // none it is null, which ends Flow's walk.
        if (!outList.isEmpty()) {
            return outList.get(0);
        }
        return null;
    }

    @Override
    public INode getNextNode() {

        INode nextNode = null;
        // After setError(true), the node routes to its error handler instead of its first outgoing
        // sequence. If the chosen sequence is null, there is no next node.
        ISequence sequence = this.isError ? this.errHandler : this.getNextSequence();
        if (sequence != null) {
            nextNode = sequence.getDestination();
        }

        return nextNode;
    }

    @Override
    public void exec(IContext context) throws Exception {
        // Do nothing.
    }

    /**
     * A node that simply ran; events and loops report their own status.
     */
    @Override
    public FlowStatus getStatus() {
        return FlowStatus.NodeExec;
    }

    @Override
    public abstract String getNodeType();

    public String getNodeInfo() {
        // A node of type X with id 7 gives X(7).
        return String.format("%s(%s)", this.getNodeType(), this.getId());
    }
}

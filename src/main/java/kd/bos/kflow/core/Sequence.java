package kd.bos.kflow.core;

import kd.bos.kflow.api.INode;
import kd.bos.kflow.api.ISequence;

/**
 * 连线: the edge to a destination node, with the value a Gateway matches.
 */
public class Sequence implements ISequence {

    private final INode destination;

    private final Object value;

    /**
     * For every node but a Gateway, which is how SumExample links its nodes.
     */
    public Sequence(INode destination) {
        this(destination, null);
    }

    public Sequence(INode destination, Object value) {
        this.destination = destination;
        this.value = value;
    }

    @Override
    public INode getDestination() {
        return destination;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
